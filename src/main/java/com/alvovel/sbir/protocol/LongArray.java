/*
 * Same pattern as IntArray for long elements, used for unsigned 32-bit values. It offers get() but
 * no size().
 */
package com.alvovel.sbir.protocol;

public abstract class LongArray {

    protected LongArray() {
    }

    protected LongArray(long[] values) {
        com.google.common.base.Preconditions.checkNotNull(values, "array cannot be null");

        for (long val : values) {
            this.validate(val);
        }

        this.values = values;
    }

    protected long[] values;

    protected abstract void validate(long value);

    public final long get(int index) {
        return this.values[index];
    }

}
