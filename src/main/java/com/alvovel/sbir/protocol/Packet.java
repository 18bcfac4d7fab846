/*
 * Encodes and decodes one framed packet. The frame is a preamble byte, a flags byte, the opcode, a
 * two-byte little-endian payload length, the payload, and a CRC-16 over everything after the
 * preamble. The flags byte carries two one-bit sequence numbers and an ack-request bit.
 * serialize() builds this layout. The byte-array constructor checks the CRC first, then the
 * preamble, then parses the fields and requires exactly the two CRC bytes after the payload.
 */
package com.alvovel.sbir.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Packet {

    private static final byte[] emptyData = {};

    public int opcode;
    public SequenceNumber sequenceNumber;
    private SequenceNumber nextExpectedSequenceNumber;
    /**
     * A shared empty array, so a packet with no payload serializes a zero length instead of
     * failing on null.
     */
    public byte[] data = emptyData;
    public boolean ackRequested;

    public Packet(int opcode, SequenceNumber sequenceNumber, SequenceNumber nextExpectedSequenceNumber) {
        this.setOpcode(opcode);
        this.setSequenceNumber(sequenceNumber);
        this.setNextExpectedSequenceNumber(nextExpectedSequenceNumber);
    }

    public Packet(byte[] data) throws PacketException {
        // The CRC covers the frame without its preamble byte, matching how serialize() computes
        // it.
        if (!Crc16.verify(stripPreamble(data))) {
            throw new PacketException("invalid crc");
        }

        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        if (buffer.get() != Constants.magic[0]) {
            throw new PacketException("invalid preamble");
        }

        byte sbr = buffer.get();

        // Bit 7 is the sequence number, bit 6 the next expected one and bit 5 the ack request.
        // Flags 0xA0 give ONE, ZERO and true.
        this.setSequenceNumber(SequenceNumber.fromValue((sbr & 0x80) >> 7));
        this.setNextExpectedSequenceNumber(SequenceNumber.fromValue((sbr & 0x40) >> 6));
        this.ackRequested = (sbr & 0x20) == 0x20;

        this.setOpcode(buffer.get() & 0xFF);

        // A declared length longer than the remaining bytes makes get throw
        // BufferUnderflowException rather than PacketException.
        byte[] dataSegment = new byte[buffer.getShort() & 0xFFFF];
        buffer.get(dataSegment);
        this.data = dataSegment;

        if (buffer.remaining() != 2) {
            throw new PacketException("there should be 2 bytes following data payload");
        }
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    private void setOpcode(int opcode) {
        com.google.common.base.Preconditions.checkArgument(opcode >= 0 && opcode <= 0xFF,
                "opcode must be between 0 and 255");
        this.opcode = opcode;
    }

    private void setSequenceNumber(SequenceNumber sequenceNumber) {
        com.google.common.base.Preconditions.checkNotNull(sequenceNumber, "sequenceNumber cannot be null");
        this.sequenceNumber = sequenceNumber;
    }

    private static byte[] shortToBytes(short x) {
        // convert the data length to little endian bytes.
        ByteBuffer dbuf = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        dbuf.putShort(x);
        return dbuf.array();
    }

    private void setNextExpectedSequenceNumber(SequenceNumber nextExpectedSequenceNumber) {
        com.google.common.base.Preconditions.checkNotNull(nextExpectedSequenceNumber,
                "nextExpectedSequenceNumber cannot be null");
        this.nextExpectedSequenceNumber = nextExpectedSequenceNumber;
    }

    /**
     * Drops the first byte only when it equals the preamble. Null, empty or unprefixed input is
     * returned as is.
     */
    private static byte[] stripPreamble(byte[] serializedData) {
        if (null == serializedData || serializedData.length == 0) {
            return serializedData;
        }

        if (serializedData[0] == Constants.magic[0]) {
            byte[] newArray = new byte[serializedData.length - 1];
            System.arraycopy(serializedData, 1, newArray, 0, newArray.length);
            return newArray;
        }

        return serializedData;
    }

    public final byte[] serialize() {
        // Seven bytes is the frame size with an empty payload: preamble, flags, opcode, two length
        // bytes and two CRC bytes.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(7);

        DataOutputStream d = new DataOutputStream(stream);

        try {
            d.write(Constants.magic[0]);

            byte sbr = (byte) ((this.nextExpectedSequenceNumber.value << 6)
                    + (this.ackRequested ? 0x20 : 0) + (this.sequenceNumber.value << 7));
            d.write(sbr);

            d.write((byte) this.opcode);

            // The length must fit the two-byte length field.
            com.google.common.base.Preconditions.checkState(this.data.length < 65536, "data payload too large");

            d.write(shortToBytes((short) this.data.length));
            d.write(this.data);

            // The CRC is taken over the bytes written so far minus the preamble, so it has to be
            // appended last.
            byte[] dataToCompute = stripPreamble(stream.toByteArray());

            int crc16 = Crc16.compute(dataToCompute);

            d.write(shortToBytes((short) crc16));
        } catch (IOException e) {
            // since we are using an in-memory output stream, there should never
            // be an IO exception.
            throw new RuntimeException("error occurred while serializing data packet", e);
        }

        return stream.toByteArray();
    }

    @Override
    public final String toString() {
        return toHex(serialize());
    }

}
