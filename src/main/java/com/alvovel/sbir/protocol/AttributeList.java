/*
 * Parses a byte stream into ordered attributes and looks them up by id. Each record is an id byte,
 * a length, then that many value bytes. The length is one byte for ids below 0x80 and two
 * little-endian bytes otherwise.
 */
package com.alvovel.sbir.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public final class AttributeList {

    public List<Attribute> attributes;

    public AttributeList() {
        this.attributes = new ArrayList<Attribute>();
    }

    public AttributeList(byte[] data) {
        this();

        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        Attribute a;

        int id;
        int value_length;

        // Example: 05 02 41 42 gives id 5 with value "AB". 80 03 00 x y z gives id 0x80 with three
        // bytes. A length longer than the remaining data makes get throw BufferUnderflowException.
        while (b.hasRemaining()) {
            id = b.get() & 0xFF;

            boolean extended = Attribute.isExtended(id);
            if (extended) {
                value_length = b.getShort() & 0xFFFF;
            } else {
                value_length = b.get() & 0xFF;
            }

            byte[] attr_data = new byte[value_length];
            b.get(attr_data);

            a = new Attribute(id, attr_data);
            this.add(a);
        }
    }

    /**
     * Returns the first attribute with the id, or null. add() does not reject duplicate ids, so
     * later duplicates are never returned here.
     */
    public final Attribute find(int id) {
        for (Attribute a : this.attributes) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    public final void add(Attribute newAttribute) {
        this.attributes.add(newAttribute);
    }

}
