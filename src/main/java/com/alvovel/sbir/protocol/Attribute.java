/*
 * Holds one protocol attribute: an id byte and a raw value. The value's maximum length depends on
 * the id, so that it fits the length field AttributeList reads. Ids 0x80 and up are "extended" and
 * take a two-byte length.
 */
package com.alvovel.sbir.protocol;

import java.io.UnsupportedEncodingException;

public final class Attribute {

    public int id;
    public byte[] value;

    public Attribute(int id) {
        this(id, new byte[0]);
    }

    /**
     * Rejects ids outside 0..255, because AttributeList stores the id in a single byte.
     */
    protected Attribute(int id, byte[] value) {
        com.google.common.base.Preconditions.checkArgument(id >= 0, "id cannot be less than zero");
        com.google.common.base.Preconditions.checkArgument(id <= 0xFF, "id cannot be greater than 255");
        this.id = id;
        this.setValue(value);
    }

    public static boolean isExtended(int id) {
        return id >= 0x80;
    }

    /**
     * Decodes the raw bytes as UTF-8. Command.getString then strips NUL padding from the result.
     */
    public final String getString() {
        try {
            return new String(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // this should never happen because
            // UTF-8 is required to be supported by Java
            throw new RuntimeException();
        }
    }

    /**
     * The caps match AttributeList's length prefix. For id 0x05 a 256-byte value fails, but for id
     * 0x80 it is accepted. The check reads this.id, so the id must be set first.
     */
    final void setValue(byte[] value) {
        com.google.common.base.Preconditions.checkNotNull(value, "data cannot be null");
        if (isExtended(this.id)) {
            com.google.common.base.Preconditions.checkArgument(value.length <= 0xFFFF,
                    "data cannot be longer than 65535 bytes");
        } else {
            com.google.common.base.Preconditions.checkArgument(value.length <= 0xFF,
                    "data cannot be longer than 255 bytes");
        }
        this.value = value;
    }

}
