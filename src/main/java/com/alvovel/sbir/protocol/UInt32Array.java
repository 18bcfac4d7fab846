/*
 * Unsigned 32-bit values held in longs, read from little-endian bytes or given directly and
 * range-checked.
 */
package com.alvovel.sbir.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class UInt32Array
        extends LongArray {

    public UInt32Array(byte[] data) {
        super();

        // The length must be a multiple of four, or an IllegalStateException is thrown.
        com.google.common.base.Preconditions.checkState(data.length % 4 == 0, "data is not correct length");

        this.values = new long[data.length / 4];

        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < this.values.length; ++i) {
            // The mask keeps the value unsigned, so FF FF FF FF gives 4294967295 instead of -1.
            this.values[i] = b.getInt() & 0xFFFFFFFFL;
        }
    }

    public UInt32Array(long... values) {
        super(values);
    }

    /**
     * Called only from the varargs constructor. It accepts 0 through 4294967295.
     */
    @Override
    protected final void validate(long value) {
        com.google.common.base.Preconditions.checkArgument(value >= 0, "UInt16Array cannot store values less than zero");
        com.google.common.base.Preconditions.checkArgument(value <= 0xFFFFFFFFL,
                "UInt16Array cannot store values larger than 4294967295L");
    }

}
