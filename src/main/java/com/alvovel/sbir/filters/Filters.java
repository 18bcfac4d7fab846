/*
 * Loads the native "filters" library when the class is first initialised and declares JNI entry
 * points for widening 8-bit sample buffers to 16 bits and for turning raw pressure data into
 * processed samples with a peak and impulse.
 */
package com.alvovel.sbir.filters;

public class Filters 
{
	static
	{
		// Must run before any native method is called, which class initialisation guarantees.
		System.loadLibrary("filters");
	}
	
	public static class RawData {
		public short[] pressureSamples;
		public short pressureSampleFreqKhz;
		public short pressureSampleCount;
		public short pressureRefLevel;
		public short kpa_per_lsb_q8;
	}
	
	public static class ProcessedData {
		public short[] pressureSamples;
		public short pressurePeak;
		public int pressureImpulse;
		public void setPressureSamples(short[] pressureSamples) {
			this.pressureSamples = pressureSamples;
		}
	}
	
	// Convert from i8 format to i16 format.
	public native static void decompress(byte[] buf_i8, short[] buf_i16);
	
	// Process raw data and return filtered data.
	public native static ProcessedData processRawData(RawData rawData);
}
