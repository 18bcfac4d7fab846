/*
 * Checks Packet against fixed wire bytes: it parses an answer, serializes it back byte for byte,
 * serializes a bare request, and rejects a packet whose CRC is off or that carries bytes after its
 * CRC.
 */
package com.alvovel.sbir.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PacketTest {
    /**
     * Narrows each int to a byte, so values above 0x7F such as 0xB3 can be written as plain hex.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void packetRoundTripsWithKermitCrc() throws Exception {
        // An answer with seq 0, next 1 and attribute 0 = 3, CRC sent high byte first.
        byte[] wire = bytes(0xB3, 0x40, 0x08, 0x04, 0x00, 0x00, 0x02, 0x03, 0x00, 0x34, 0x61);
        Packet packet = new Packet(wire);
        assertEquals(8, packet.opcode);
        assertEquals(SequenceNumber.ZERO, packet.sequenceNumber);
        assertArrayEquals(bytes(0x00, 0x02, 0x03, 0x00), packet.data);
        assertArrayEquals(wire, packet.serialize());

        Packet request = new Packet(8, SequenceNumber.ZERO, SequenceNumber.ZERO);
        assertArrayEquals(bytes(0xB3, 0x00, 0x08, 0x00, 0x00, 0xC6, 0xC2), request.serialize());
    }

    @Test
    public void corruptOrPaddedPacketsAreRejected() {
        byte[] badCrc = bytes(0xB3, 0x00, 0x08, 0x00, 0x00, 0xC6, 0xC3);
        assertThrows(PacketException.class, () -> new Packet(badCrc));
        Packet request = new Packet(0x18, SequenceNumber.ONE, SequenceNumber.ONE);
        request.data = bytes(0x00, 0x01, 0x01);
        // The request is 5 header bytes, 3 data bytes and 2 CRC bytes, 10 in all, so copying it to
        // 11 bytes appends one zero byte after the CRC.
        byte[] padded = java.util.Arrays.copyOf(request.serialize(), 11);
        assertTrue(padded.length > 10);
        assertThrows(PacketException.class, () -> new Packet(padded));
    }
}
