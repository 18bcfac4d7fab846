package com.alvovel.sbir.protocol;

import java.nio.ByteBuffer;

public final class UInt8Array
        extends IntArray {

    /**
     * Each byte is masked into 0 to 255, so 0xFF gives 255 and no validation is needed.
     */
    public UInt8Array(byte[] data) {
        super();

        this.values = new int[data.length];

        ByteBuffer b = ByteBuffer.wrap(data);

        for (int i = 0; i < this.values.length; ++i) {
            // explicit conversion to unsigned byte
            this.values[i] = b.get() & 0xFF;
        }
    }

    public UInt8Array(int... values) {
        super(values);
    }

    @Override
    protected final void validate(int value) {
        com.google.common.base.Preconditions.checkArgument(value >= 0, "UInt8Array cannot store values less than zero");
        com.google.common.base.Preconditions.checkArgument(value <= 0xFF, "UInt8Array cannot store values larger than 255");
    }

    /**
     * Converts the array of uint8s to a byte array.
     *
     * @return a byte array representation of this UInt8Array
     */
    public final byte[] toBytes() {
        // The byte cast keeps the low 8 bits, so 255 is written as 0xFF and reads back as 255.
        ByteBuffer buffer = ByteBuffer.allocate(this.values.length);

        for (int value : this.values) {
            buffer.put((byte) value);
        }

        return buffer.array();
    }

}
