/*
 * A command rebuilt from one or more packets' payloads. With no arguments it uses opcode 0xF0;
 * otherwise it parses the given attribute bytes.
 */
package com.alvovel.sbir.protocol;

/**
 * Represents a complete command message composed of multiple data packets.
 */
public final class DataMessage
        extends Command {

    public DataMessage() {
        super(0xF0);
    }

    public DataMessage(int opcode, byte[] data) {
        super(opcode, data);
    }

    /**
     * Allows construction of data messages.
     */
    public static final class DataBuilder
            extends Builder {

        @Override
        public final DataBuilder append(Packet packet) {
            return (DataBuilder) super.append(packet);
        }

        /**
         * Needs at least one appended packet, because -1 is not a valid opcode.
         */
        public final DataMessage build() {
            if (this.opcode == -1) {
                throw new IllegalStateException("no data packets appended");
            }
            return new DataMessage(this.opcode, this.buffer.toByteArray());
        }

    }

}
