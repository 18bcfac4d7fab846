/*
 * Base for fixed integer arrays. The varargs path validates every element. Byte-decoding
 * subclasses fill values directly through the no-argument constructor.
 */
package com.alvovel.sbir.protocol;

public abstract class IntArray {

    protected IntArray() {
    }

    protected IntArray(int[] values) {
        com.google.common.base.Preconditions.checkNotNull(values, "array cannot be null");

        for (int value : values) {
            this.validate(value);
        }

        // The caller's array is stored without copying.
        this.values = values;
    }

    protected int[] values;

    public final int size() {
        return this.values.length;
    }

    protected abstract void validate(int value);

    public final int get(int index) {
        return this.values[index];
    }

}
