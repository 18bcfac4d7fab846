package com.alvovel.sbir.protocol;

/**
 * Checked exception for a packet that fails CRC, preamble or trailing-length checks.
 */
public final class PacketException
        extends Exception {

    public PacketException(String message) {
        super(message);
    }

}
