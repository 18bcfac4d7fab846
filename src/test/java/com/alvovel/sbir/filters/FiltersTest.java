/*
 * Tests Filters: decompress widens signed bytes to shorts and zero-fills the rest of the output,
 * and processRawData smooths a single spike and reports its peak and impulse.
 */
package com.alvovel.sbir.filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in Robolectric's sandbox, the one class loader that loads the native library. */
@RunWith(RobolectricTestRunner.class)
public class FiltersTest {
    @Test
    public void decompressSignExtendsAndZeroFills() {
        short[] out = new short[5];
        // Four bytes go into five slots: -1 and -128 keep their sign, and the fifth slot is 0.
        Filters.decompress(new byte[] {1, -1, 127, -128}, out);
        assertArrayEquals(new short[] {1, -1, 127, -128, 0}, out);
    }

    @Test
    public void processRawDataSmoothsAndMeasuresPeakAndImpulse() {
        Filters.RawData in = new Filters.RawData();
        in.pressureSamples = new short[] {10, 10, 10, 10, 60, 10, 10, 10, 10};
        in.pressureSampleCount = (short) in.pressureSamples.length;
        in.pressureSampleFreqKhz = 100;
        // The reference level equals the flat baseline, so only the spike counts toward peak and
        // impulse.
        in.pressureRefLevel = 10;
        in.kpa_per_lsb_q8 = 512; // 2 kPa per step
        Filters.ProcessedData out = Filters.processRawData(in);
        // The output keeps one sample per input sample.
        assertEquals(9, out.pressureSamples.length);
        // The 5-sample average spreads the spike: 10 + 50 / 5 = 20 around it.
        assertEquals(20, out.pressureSamples[4]);
        // Index 2's five-sample window covers indices 0 to 4, so it reaches the spike and rises
        // like the centre.
        assertEquals(20, out.pressureSamples[2]);
        // Index 1's window covers indices -1 to 3, which misses the spike at 4, so it stays at the
        // baseline.
        assertEquals(10, out.pressureSamples[1]);
        // Peak 10 steps above reference = 20 kPa = 80 quarter kPa.
        assertEquals(80, out.pressurePeak);
        // Five samples 10 steps above: 5 x 20 kPa x 0.01 ms = 1 kPa·ms.
        assertEquals(1, out.pressureImpulse);
        // Index 0 is even farther from the spike and keeps the baseline.
        assertTrue(out.pressureSamples[0] == 10);
    }
}
