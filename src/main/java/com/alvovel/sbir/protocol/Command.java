/*
 * Holds an opcode and a list of binary attributes, with typed access to them. The getters look up
 * an attribute by id and decode its bytes as little-endian numbers, strings or arrays, returning a
 * default when the id is absent. The setters create the attribute when needed and overwrite its
 * value. A command is either built empty for sending or parsed from the concatenated payloads that
 * Builder collects from packets sharing one opcode.
 */
package com.alvovel.sbir.protocol;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Command {

    public int opcode;
    public AttributeList attributes;

    public Command(int opcode) {
        this.setOpcode(opcode);
        this.attributes = new AttributeList();
    }

    /**
     * Parses data as attribute records, as AttributeList(byte[]) does.
     */
    protected Command(int opcode, byte[] data) {
        this.setOpcode(opcode);

        this.attributes = new AttributeList(data);
    }

    private void setOpcode(int opcode) {
        com.google.common.base.Preconditions.checkArgument(opcode >= 0 && opcode <= 0xFF,
                "opcode must be between 0 and 255");
        this.opcode = opcode;
    }

    /**
     * Lookup and insertion happen together, so a setter updates an existing attribute in place
     * instead of adding a second one with the same id.
     */
    private Attribute getOrCreateAttribute(int id) {
        Attribute attribute = this.attributes.find(id);
        if (null == attribute) {
            attribute = new Attribute(id);
            this.attributes.add(attribute);
        }
        return attribute;
    }

    /**
     * Always reads attribute 14 as a signed little-endian int, returning 0 when it is absent. A
     * value shorter than four bytes makes getInt throw BufferUnderflowException.
     */
    public final int getInt32() {
        Attribute a = this.attributes
                .find(14);
        if (a != null) {
            return ByteBuffer.wrap(a.value).order(ByteOrder.LITTLE_ENDIAN)
                    .getInt();
        } else {
            return 0;
        }
    }

    /**
     * Returns the first byte as 0..255, for example 0xFF gives 255, or 0 when the attribute is
     * absent. An empty value throws BufferUnderflowException.
     */
    public final int getUint8(int id) {
        Attribute a = this.attributes.find(id);
        int value = 0;

        if (a != null) {
            value = ByteBuffer.wrap(a.value).get() & 0xFF;
        }

        return value;
    }

    public final String getString(int id, String default_value) {
        String value = default_value;
        Attribute a = this.attributes.find(id);

        if (a != null) {
            // Removes every NUL character, so a padded "AB\0\0" becomes "AB".
            value = a.getString().replace("\0", "");
        }

        return value;
    }

    public final void setUint8(int id, int value) {
        Attribute attr = this.getOrCreateAttribute(id);

        com.google.common.base.Preconditions.checkArgument(value >= 0,
                "uint8 cannot store values less than zero");
        com.google.common.base.Preconditions.checkArgument(value <= 0xFF,
                "uint8 cannot store values larger than 255");

        // Write directly because the
        // values are already checked above.
        attr.setValue(ByteBuffer.allocate(1).put((byte) value).array());
    }

    /**
     * Always writes attribute id 0 as four little-endian bytes. For example 0xFFFFFFFF casts to
     * int -1 and is stored as FF FF FF FF, which is why the range is checked on the long first.
     */
    public final void setUint32(long value) {
        Attribute attr = this.getOrCreateAttribute(0);

        com.google.common.base.Preconditions.checkArgument(value >= 0,
                "uint32 cannot store values less than zero");
        com.google.common.base.Preconditions.checkArgument(value <= 0xFFFFFFFFL,
                "uint32 cannot store values larger than 4294967295");

        // Write directly because the value is already checked
        // above.
        attr.setValue(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int) value).array());
    }

    /**
     * Reads the first two bytes little-endian and masks them to unsigned, so FF FF gives 65535
     * rather than -1.
     */
    public final int getUint16(int id, int default_value) {
        int value = default_value;
        Attribute a = this.attributes.find(id);

        if (a != null) {
            value = ByteBuffer.wrap(a.value).order(ByteOrder.LITTLE_ENDIAN)
                    .getShort() & 0xFFFF;
        }

        return value;
    }

    /**
     * Attribute 59 is fixed here. A missing attribute gives an empty array rather than null.
     */
    public final UInt32Array getUint32Array() {
        Attribute a = this.attributes
                .find(59);
        if (a != null) {
            return new UInt32Array(a.value);
        } else {
            return new UInt32Array();
        }
    }

    public final UInt8Array getUint8Array(int id) {
        Attribute a = this.attributes.find(id);
        UInt8Array array;

        // If the attribute is not
        // null, then construct the array object from the attribute value.
        // Otherwise, construct an empty array.
        if (null != a) {
            array = new UInt8Array(a.value);
        } else {
            array = new UInt8Array();
        }

        return array;
    }

    public final Int16Array getInt16Array(int id) {
        Attribute a = this.attributes.find(id);
        Int16Array array;

        // If the attribute is not
        // null, then construct the array object from the attribute value.
        // Otherwise, construct an empty array.
        if (null != a) {
            array = new Int16Array(a.value);
        } else {
            array = new Int16Array();
        }

        return array;
    }

    /**
     * The value is little-endian, so the bytes are reversed into the big-endian order BigInteger
     * expects. Signum 1 keeps the result non-negative. For example 01 02 becomes 02 01, which is
     * 513. Only the low 64 bits survive longValue(), and an empty value gives 0.
     */
    public final long getUnsignedLong(int id) {
        Attribute a = this.attributes.find(id);
        if (a != null) {
            byte[] data = a.value;
            byte[] reversed = new byte[data.length];

            for (int i = 0; i < reversed.length; ++i) {
                reversed[i] = data[data.length - i - 1];
            }

            BigInteger number = new BigInteger(1, reversed);
            return number.longValue();
        } else {
            return 0;
        }
    }

    /**
     * Concatenates the payloads of consecutive packets into one buffer. An opcode of -1 means no
     * packet has been appended yet.
     */
    public static class Builder {

        protected int opcode = -1;
        protected ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        public final int getOpcode() {
            return this.opcode;
        }

        /**
         * The first packet fixes the opcode. A later packet with a different opcode throws and
         * adds nothing.
         */
        public Builder append(Packet packet) {
            if (this.opcode == -1) {
                this.opcode = packet.opcode;
            } else if (this.opcode != packet.opcode) {
                throw new IllegalStateException(
                        "cannot append data packet with different opcode");
            }

            byte[] data = packet.data;
            this.buffer.write(data, 0, data.length);

            return this;
        }
    }
}
