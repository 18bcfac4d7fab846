/*
 * Holds the protocol's fixed identifiers: the Bluetooth service and characteristic UUIDs, and the
 * packet preamble bytes.
 */
package com.alvovel.sbir.protocol;

import java.util.UUID;

public final class Constants {

    public static final class Uuids {

        private static final UUID base = UUID.fromString("78252EFA-1B41-11E5-B60B-1697F925EC7B");
        /**
         * Each UUID is the base with 1 to 4 added to its low 64 bits. The order is service 1,
         * response 2, notify 3, request 4.
         */
        public static final UUID serviceUuid =
                new UUID(base.getMostSignificantBits(), base.getLeastSignificantBits() + 1);

        public static final UUID requestUuid =
                new UUID(base.getMostSignificantBits(), base.getLeastSignificantBits() + 4);

        public static final UUID responseUuid =
                new UUID(base.getMostSignificantBits(), base.getLeastSignificantBits() + 2);

        public static final UUID notifyUuid =
                new UUID(base.getMostSignificantBits(), base.getLeastSignificantBits() + 3);

        /**
         * This is the standard Bluetooth Client Characteristic Configuration descriptor UUID,
         * which is written to switch notifications on.
         */
        public static final UUID descriptorUuid =
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Packet reads and writes only the first byte, as the frame preamble.
     */
    public static final byte[] magic = { (byte) 0xB3, (byte) 0xFF, (byte) 0xB3, (byte) 0xFF };

}
