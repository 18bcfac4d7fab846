package com.alvovel.sbir.protocol;

/**
 * A one-bit sequence number packed into packet flags. Packet shifts value into bit 7 or 6.
 */
public enum SequenceNumber {
    ZERO(0), ONE(1);

    int value;

    SequenceNumber(int value) {
        this.value = value;
    }

    /**
     * Only 0 and 1 are accepted; any other value throws.
     */
    public static SequenceNumber fromValue(int value) {
        for (SequenceNumber s : SequenceNumber.values()) {
            if (s.value == value) {
                return s;
            }
        }

        throw new IllegalArgumentException("bad value provided");
    }

    public final SequenceNumber flip() {
        if (this == ZERO) {
            return ONE;
        } else {
            return ZERO;
        }
    }

}
