/*
 * Computes and checks a reflected 16-bit CRC using a 256-entry lookup table built once at class
 * load. compute() returns the CRC with its bytes swapped. verify() reads the trailing two bytes
 * little-endian, which yields the same swapped form, so the two agree.
 */
package com.alvovel.sbir.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Crc16 {

    private static int[] table = new int[256];

    static {
        for (int i = 0; i < 256; ++i) {
            byte data = (byte) i;
            int crc = 0;

            for (int j = 0; j < 8; ++j) {
                // Bits are processed lowest first. The signed byte's arithmetic shift only fills
                // high bits, so the low bit over the eight steps is still the original bits 0 to
                // 7.
                if (((crc ^ data) & 0x01) == 1) {
                    crc = (crc >> 1) ^ 0x8408;
                } else {
                    crc = (crc >> 1);
                }
                data >>= 1;
            }

            table[i] = crc;
        }

    }

    public static int compute(byte[] data) {
        int crc = 0;

        for (byte b : data) {
            crc = (crc >> 8) ^ table[((b & 0xFF) ^ crc) & 0xFF];
        }

        // Swaps the two bytes. Written little-endian by Packet, this puts the CRC's high byte
        // first on the wire.
        return ((0xFF & (crc >> 8))) + ((crc & 0xFF) << 8);
    }

    /**
     * Treats the last two bytes as the CRC of everything before them. Input shorter than two bytes
     * is rejected.
     */
    public static boolean verify(byte[] data) {
        if (data.length < 2) {
            return false;
        }

        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        byte[] dataSegment = new byte[data.length - 2];
        b.get(dataSegment);
        data = dataSegment;

        @SuppressWarnings("UnnecessaryLocalVariable") int crc16 = b.getShort() & 0xFFFF;
        int computedCrc16 = Crc16.compute(data);

        return computedCrc16 == crc16;
    }

}
