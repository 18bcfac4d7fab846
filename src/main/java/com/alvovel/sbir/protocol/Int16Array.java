/*
 * Signed 16-bit values read from bytes, or given directly and range-checked.
 */
package com.alvovel.sbir.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Int16Array
    extends IntArray {
    /**
     * The length must be even, or an IllegalStateException is thrown. Each pair is read
     * little-endian and sign-extended, so FF FF gives -1 and 00 80 gives -32768.
     */
    public Int16Array(byte[] data) {
        super();

        com.google.common.base.Preconditions.checkState(data.length % 2 == 0, "data is not correct length");

        this.values = new int[data.length / 2];

        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < this.values.length; ++i) {
            this.values[i] = b.getShort();
        }
    }

    public Int16Array(int... values) {
        super(values);
    }

    /**
     * Called only through the varargs constructor. The byte constructor's values fit by
     * construction.
     */
    @Override
    protected final void validate(int value) {
        com.google.common.base.Preconditions.checkArgument(value >= Short.MIN_VALUE,
                "Int16Array cannot store values less than -32768");
        com.google.common.base.Preconditions.checkArgument(value <= Short.MAX_VALUE,
                "Int16Array cannot store values larger than 32767");
    }

}
