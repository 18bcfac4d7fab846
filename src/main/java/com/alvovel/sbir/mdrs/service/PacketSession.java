package com.alvovel.sbir.mdrs.service;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.alvovel.sbir.protocol.Command;
import com.alvovel.sbir.protocol.Constants;
import com.alvovel.sbir.protocol.DataMessage;
import com.alvovel.sbir.protocol.Packet;
import com.alvovel.sbir.protocol.PacketException;
import com.alvovel.sbir.protocol.SequenceNumber;
import com.alvovel.sbir.protocol.Attribute;
import com.alvovel.sbir.protocol.AttributeList;
import com.alvovel.sbir.mdrs.Commercial.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;

/**
 * One request/response conversation with a single device. Subclasses implement execute(). Bytes
 * arrive through writeResponse on another thread and are consumed by receivePacket, both under
 * lock.
 */
public abstract class PacketSession implements Runnable {
    private SequenceNumber txSequence = SequenceNumber.ZERO;
    private SequenceNumber rxSequence = SequenceNumber.ZERO;

    ConnectionManager manager;
    ByteArrayOutputStream outputBuffer;

    private ByteArrayOutputStream receiveBuffer;
    private int receiveState = ReceiveState.Header;
    BluetoothDevice device;
    byte[] pendingPacket;
    boolean active;

    private final Object lock = new Object();

    /**
     * Sends a packet and waits for the reply, with at most two attempts. txSequence flips only
     * after the first send, so a resend is byte-identical. rxSequence flips only when a reply
     * matches it, so a stale or duplicate reply leads to a resend. Returns null if both attempts
     * fail.
     */
    private Packet exchangePacket(Packet packet) {
        int count = 0;
        Packet responsePacket = null;

        do {
            ++count;
            com.google.common.base.Preconditions.checkArgument(manager.connections.containsKey(device),
                    "device %s is not connected", device.getAddress());
            boolean isResend = count != 1;

            pendingPacket = packet.serialize();
            manager.writeData(device, pendingPacket);

            if (!isResend) {
                this.txSequence = this.txSequence.flip();
            }

            // need to read a response packet from the buffer (set by callback)
            responsePacket = this.receivePacket();

            if (responsePacket == null) {
                Log.e("send()", "no response");
            } else if (responsePacket.sequenceNumber != rxSequence) {
                Log.e("send()", "bad sequence number");
            } else {
                // all good
                this.rxSequence = this.rxSequence.flip();
                break;
            }

            responsePacket = null;
        } while (count < 2);

        return responsePacket;
    }

    /**
     * Parse states run Header, then PacketLengthReached while bytes are still missing, then Data,
     * then a packet. Returns null if no new bytes arrive within the connection_timeout preference,
     * or if the bytes do not parse.
     */
    private Packet receivePacket() {
        synchronized (lock) {
            receiveState = ReceiveState.Header;

            restart:
            while (true) {
                int receivedLength = 0;
                int pduLength = 0;

                while (receiveState != ReceiveState.PacketAvailable) {
                    // wait for more data unless a complete packet is already buffered
                    if (receiveState != ReceiveState.Data) {
                        // Waits only when nothing has arrived beyond receivedLength;
                        // writeResponse ends the wait. An interrupted or early wakeup falls
                        // through to the size check below, which then returns null.
                        if (receiveBuffer.size() <= receivedLength) {
                            try {
                                long connection_timeout = manager.app.getLongPreference(
                                        R.string.connection_timeout_key,
                                        R.string.connection_timeout_timeout_default_value);

                                lock.wait(connection_timeout);
                            } catch (InterruptedException e) {
                            }
                        }

                        if (receiveBuffer.size() <= receivedLength) {
                            return null;
                        }
                    }

                    switch (receiveState) {
                        case ReceiveState.Header:
                            // read the header and state whether we will expect more
                            ByteBuffer decoded = ByteBuffer
                                    .wrap(receiveBuffer.toByteArray())
                                    .order(ByteOrder.LITTLE_ENDIAN);

                            // check if that really is the header byte
                            if (decoded.get(0) != Constants.magic[0]) {
                                receiveState = ReceiveState.Header;
                                // Data that does not start with the header byte is dropped
                                // entirely, and parsing starts again on the next bytes received.
                                receiveBuffer.reset();
                                continue restart;
                            }

                            // header byte found, the payload length follows at offset 3
                            if (decoded.limit() < 5) {
                                // length field not complete yet, wait for more data
                                receivedLength = receiveBuffer.size();
                                break;
                            }
                            // Unsigned little-endian 16-bit length at offsets 3 and 4. For
                            // example, the bytes 10 00 give 16, so 23 bytes are needed in total.
                            pduLength = decoded.getShort(3) & 0xFFFF;

                            // total packet length is the payload length plus 7 bytes
                            pduLength += 7;
                            if (pduLength <= receiveBuffer.size()) {
                                receiveState = ReceiveState.Data;
                            } else if (receiveBuffer.size() < pduLength) {
                                receiveState = ReceiveState.PacketLengthReached;
                                receivedLength = receiveBuffer.size();
                            }

                            break;
                        case ReceiveState.PacketLengthReached:
                            receivedLength = receiveBuffer.size();
                            receiveState = (receiveBuffer.size() >= pduLength) ?
                                    ReceiveState.Data :
                                    ReceiveState.PacketLengthReached;

                            break;
                        case ReceiveState.Data:
                            receiveState = ReceiveState.PacketAvailable;

                            try {
                                byte[] data = receiveBuffer.toByteArray();
                                // Only the first pduLength bytes form the packet. reset() then
                                // discards anything that follows them as well.
                                byte[] packetData = Arrays.copyOfRange(data, 0, pduLength);
                                receiveBuffer.reset();
                                return new Packet(packetData);
                            } catch (PacketException e) {
                                Log.e("receivePacket()", e.getMessage());
                            }
                            break;
                    }
                }

                // the received packet could not be parsed
                return null;
            }
        }
    }

    protected PacketSession(ConnectionManager manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;
        receiveBuffer = new ByteArrayOutputStream();
    }

    protected abstract void execute();

    /**
     * Called for each received chunk. Appends under lock and wakes the single waiting receiver.
     */
    final void writeResponse(byte[] responseValue) {
        pendingPacket = null;
        synchronized (lock) {
            try {
                receiveBuffer.write(responseValue);
            } catch (IOException e) {
                Log.e("writeResponse()", e.getMessage());
            }

            lock.notify();
        }
    }

    /**
     * Each attribute is encoded as id, length, value. Ids accepted by isExtended get a 2-byte
     * little-endian length, others a 1-byte length; for example, a 1-byte value with a plain id
     * takes 3 bytes.
     */
    protected final DataMessage sendRequest(Command command) {
        // serialize all attributes of the command into one payload
        AttributeList attrList = command.attributes;

        ByteArrayOutputStream requestStream = new ByteArrayOutputStream();
        for (Attribute attr : Collections.unmodifiableList(attrList.attributes)) {

            int extra = Attribute.isExtended(attr.id) ? 3 : 2;
            ByteBuffer buf = ByteBuffer
                    .allocate(attr.value.length + extra)
                    .order(ByteOrder.LITTLE_ENDIAN);

            buf.put((byte) attr.id);

            if (Attribute.isExtended(attr.id)) {
                buf.putShort((short) attr.value.length);
            } else {
                buf.put((byte) attr.value.length);
            }

            buf.put(attr.value);

            byte[] array = buf.array();
            requestStream.write(array, 0, array.length);
        }

        byte[] payload = requestStream.toByteArray();

        int offset = 0;
        Packet resPacket = null;

        // The payload is split into fragments of at most 505 bytes, and an empty payload still
        // sends one packet. For example, 1200 bytes go out as 505, 505 and 190, with ackRequested
        // set on the first two.
        while (payload.length == 0 || offset < payload.length) {
            byte[] splitPacketData = new byte[Math.min(payload.length - offset, 505)];
            System.arraycopy(payload, offset, splitPacketData, 0, splitPacketData.length);
            offset += splitPacketData.length;

            Packet request = new Packet(command.opcode, txSequence, rxSequence);
            com.google.common.base.Preconditions.checkNotNull(splitPacketData, "dataPayload cannot be null");
            request.data = splitPacketData;

            if (offset < payload.length) {
                request.ackRequested = true;
                resPacket = exchangePacket(request);

                if (resPacket == null) {
                    return null;
                }
                // anything but a continue response aborts the transfer
                if (resPacket.opcode != 255) {
                    DataMessage errorMessage = new DataMessage();
                    errorMessage.setUint8(0, 1);
                    // The abort message goes through sendRequest itself, and its result is
                    // ignored.
                    sendRequest(errorMessage);
                    return null;
                }

                continue;
            }

            resPacket = this.exchangePacket(request);
            break;
        }

        if (resPacket == null) {
            return null;
        }

        DataMessage.DataBuilder rspBuilder = new DataMessage.DataBuilder();
        rspBuilder.append(resPacket);

        // Reply fragments are requested one at a time until a packet arrives without ackRequested
        // set. Each fragment must carry the opcode of the first reply.
        while (resPacket != null && resPacket.ackRequested) {
            // more fragments follow, request the next one
            Packet nextRequest = new Packet(255, txSequence, rxSequence);

            resPacket = exchangePacket(nextRequest);
            if (resPacket == null) {
                Log.e("send()", "more data never came back");
                return null;
            }
            if (resPacket.opcode != rspBuilder.getOpcode()) {
                Log.e("send()", "different opcode while building more data response");
                return null;
            }

            rspBuilder.append(resPacket);
        }

        return rspBuilder.build();
    }

    /**
     * Throwables from execute are logged, not rethrown, and the device is disconnected in every
     * case.
     */
    @Override
    public final void run() {
        try {
            execute();
        } catch (Throwable e) {
            Log.e("run()", "caught throwable", e);
        } finally {
            manager.disconnectDevice(device);
        }
    }

    /**
     * Only compared for equality; the bit values carry no further meaning here.
     */
    private static final class ReceiveState {
        public static final int Header = 1;
        public static final int PacketLengthReached = 2;
        public static final int Data = 4;
        public static final int PacketAvailable = 8;
    }
}
