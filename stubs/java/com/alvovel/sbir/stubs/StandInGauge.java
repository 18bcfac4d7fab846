/*
 * Answers the app's packet requests from its Data through Robolectric's Bluetooth shadows. Unlike
 * a device reached over the air, it delivers every answer by calling straight into the app's
 * callbacks on the calling thread.
 */
package com.alvovel.sbir.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alvovel.sbir.mdrs.service.MDRSBluetoothService;
import com.alvovel.sbir.protocol.Attribute;
import com.alvovel.sbir.protocol.Constants.Uuids;
import com.alvovel.sbir.protocol.DataMessage;
import com.alvovel.sbir.protocol.Packet;
import com.alvovel.sbir.protocol.PacketException;
import com.alvovel.sbir.protocol.SequenceNumber;

import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a blast gauge, a device that cannot run here. It takes the gauge's side of the
 * app's packet protocol (protocol/*, service/PacketSession and SummaryConnection) through
 * Robolectric's Bluetooth shadows, so the app's own code runs unchanged, and computes every
 * answer from its {@link Data}: opcode 08 (ICD revision), 18 and 0A (echoed), 01 (info), 02
 * (event summary), 03 (event details, for events with raw data), 0F (clear LEDs: echoed and
 * counted in {@link #ledClears}); any other request, or an id it does not hold, gets F0 with
 * attribute 0 = 1. Packets are built with the app's own
 * Packet (CRC, sequence bits); answers over 505 bytes go out in pieces flagged "more follows".
 *
 * <p>Central role (the app scans): turn Bluetooth on, then call {@link #advertise()} before the
 * scan starts; when the app connects, the gauge takes the connection on the main looper (idle it).
 * Peripheral role (the app advertises): once the scan has started, call
 * {@link #connectTo(MDRSBluetoothService)}; the gauge connects and talks from its own thread.
 *
 * <p>A single targeted connection (GaugeGattClient: 0F, then 01), e.g. ClearLEDActivity: in
 * central role the app only connects to {@link #TARGET_ADDRESS}, so create the gauge with that
 * address and call {@code advertise()} before the activity starts its scan; in peripheral role
 * call {@code connectTo(service)} once the activity has started it. After the session,
 * {@code ledClears} is 1 and the gauge row is stored.
 */
public final class StandInGauge {
    /** The address GaugeConnection targets in central role. */
    public static final String TARGET_ADDRESS = "00:00:00:00:00:00";
    private static final int MAX_PIECE = 505;

    /** What the gauge holds. Times are seconds since the epoch. */
    public static final class Data {
        public int icdRevision = 3;
        public String deviceUid = "B3-0000-0000-0000-0000-0H"; // mount letter at 24: head
        public int uidRevision = 1;
        public byte[] serialNumber = {0x0A, 0x1B, 0x2C, 0x3D};
        public String ediPi = "1234567890";
        public String userName = "Doe";
        public String unitName = "Alpha";
        public long activationTime = 1_600_000_000L;
        public int summaryThreshold = 40, moderateThreshold = 80, severeThreshold = 160;
        public int accelerationThreshold = 20;
        /** Battery counters: nominal and burned mAh, drain rate. */
        public int nominalMah = 1000, burnedMah = 250, drainRate = 500;
        public String firmwareVersion = "1.0";
        public int memoryUsed;
        /** Seconds in standby, monitor, hibernate, usb, then button presses (info attribute 59). */
        public long[] runtimes = new long[5];
        /** Held events in ascending id order; the last one's id is the event sync id. */
        public final List<Event> events = new ArrayList<>();
    }

    /** One recorded blast event. Pressures are in quarter kPa, acceleration in quarter g. */
    public static final class Event {
        public long id;
        public long time;
        /** Severity bits 2/4/8 and condition flags, as the gauge reports them. */
        public int code;
        public int peakOverpressure;
        public int peakAcceleration;
        public long impulse;
        /** Optional raw data: compressed pressure samples (one signed byte each), x,y,z triples. */
        public byte[] pressureSamples;
        public short[] acceleration;

        public Event(long id, long time, int code, int peakOverpressure) {
            this.id = id;
            this.time = time;
            this.code = code;
            this.peakOverpressure = peakOverpressure;
        }

        boolean hasRawData() {
            return pressureSamples != null || acceleration != null;
        }
    }

    private final String address;
    private final Data data;
    /** Opcodes of the requests taken (resends not counted), in order. */
    public final List<Integer> requests = Collections.synchronizedList(new ArrayList<Integer>());
    /** How often the gauge was told to clear its LEDs (opcode 0F). */
    public volatile int ledClears;
    private int silentFrom = -1;
    private boolean silent;

    private int lastSequence = -1;
    private byte[] lastAnswer;
    private final ByteArrayOutputStream requestPieces = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> answerPieces = new ArrayDeque<>();
    private int answerOpcode;

    private BluetoothDevice device;
    private BluetoothGatt gatt;

    public StandInGauge(String address, Data data) {
        this.address = address;
        this.data = data;
    }

    /** From the first request with this opcode on, the gauge answers nothing. */
    public void stopAnsweringAt(int opcode) {
        silentFrom = opcode;
    }

    // ---- the gauge's side of the packet protocol ----

    /** Takes one request packet and returns the answer packet, or null when it stays silent. */
    synchronized byte[] answer(byte[] wire) {
        Packet request;
        try {
            request = new Packet(wire);
        } catch (PacketException | RuntimeException e) {
            return null;
        }
        int sequence = (wire[1] >> 7) & 1, expected = (wire[1] >> 6) & 1;
        if (sequence == lastSequence) {
            return lastAnswer; // a resend: repeat, advance nothing
        }
        lastSequence = sequence;
        requests.add(request.opcode);
        silent |= request.opcode == silentFrom;
        if (silent) {
            return lastAnswer = null;
        }

        int opcode;
        byte[] payload = new byte[0];
        if (request.ackRequested) { // a request piece: ask for the next one
            requestPieces.write(request.data, 0, request.data.length);
            opcode = 0xFF;
        } else if (request.opcode == 0xFF && !answerPieces.isEmpty()) {
            opcode = answerOpcode;
            payload = answerPieces.poll();
        } else {
            requestPieces.write(request.data, 0, request.data.length);
            DataMessage message = new DataMessage(request.opcode, requestPieces.toByteArray());
            requestPieces.reset();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            opcode = answerOpcode = respond(message, out);
            byte[] all = out.toByteArray();
            answerPieces.clear();
            for (int at = 0; at == 0 || at < all.length; at += MAX_PIECE) {
                answerPieces.add(Arrays.copyOfRange(all, at, Math.min(all.length, at + MAX_PIECE)));
            }
            payload = answerPieces.poll();
        }
        Packet answer = new Packet(opcode, SequenceNumber.fromValue(expected),
                SequenceNumber.fromValue(1 - sequence));
        answer.data = payload;
        answer.ackRequested = opcode != 0xFF && !answerPieces.isEmpty();
        return lastAnswer = answer.serialize();
    }

    /** Writes the answer's attributes and returns its opcode. */
    private int respond(DataMessage request, ByteArrayOutputStream out) {
        switch (request.opcode) {
            case 0x08:
                attr(out, 0, le(data.icdRevision, 2));
                return 0x08;
            case 0x18: // session start/end
            case 0x0A: // time set
                return request.opcode;
            case 0x0F:
                ledClears++;
                return 0x0F;
            case 0x01:
                info(out);
                return 0x01;
            case 0x02:
            case 0x03:
                Event event = find(request.getUnsignedLong(0));
                if (event == null || (request.opcode == 0x03 && !event.hasRawData())) {
                    break;
                }
                attr(out, 0, le(event.id, data.icdRevision >= 3 ? 4 : 1));
                if (request.opcode == 0x02) {
                    summary(event, out);
                } else {
                    details(event, out);
                }
                return request.opcode;
        }
        out.reset();
        attr(out, 0, le(1, 1));
        return 0xF0;
    }

    private void info(ByteArrayOutputStream out) {
        List<Event> events = data.events;
        int severity = 0;
        for (Event event : events) {
            severity = Math.max(severity, (event.code & 8) != 0 ? 3 : (event.code & 4) != 0 ? 2
                    : (event.code & 2) != 0 ? 1 : 0);
        }
        attr(out, 0, le(data.icdRevision, 2));
        attr(out, 1, text(data.deviceUid));
        attr(out, 3, text(data.userName));
        attr(out, 4, text(data.unitName));
        attr(out, 5, text(data.ediPi));
        attr(out, 6, le(1, 1));
        attr(out, 8, le(data.activationTime, 4));
        attr(out, 10, le(events.size(), data.icdRevision >= 3 ? 4 : 1));
        attr(out, 11, le(severity, 1));
        attr(out, 13, le(data.summaryThreshold, 2));
        attr(out, 14, le(data.moderateThreshold, 2));
        attr(out, 15, le(data.severeThreshold, 2));
        attr(out, 16, le(data.accelerationThreshold, 1));
        attr(out, 21, data.serialNumber);
        attr(out, 41, le(data.uidRevision, 1));
        attr(out, 51, le(data.nominalMah, 2));
        attr(out, 52, le(data.burnedMah, 2));
        attr(out, 53, le(data.drainRate, 2));
        attr(out, 56, text(data.firmwareVersion));
        ByteBuffer runtimes = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
        runtimes.position(8); // entries 0 and 1 are not read by the app
        for (long value : data.runtimes) {
            runtimes.putInt((int) value);
        }
        attr(out, 59, runtimes.array());
        attr(out, 61, le(data.memoryUsed, 1));
        attr(out, 62, le(events.isEmpty() ? 0 : events.get(events.size() - 1).id, 4));
    }

    private void summary(Event event, ByteArrayOutputStream out) {
        attr(out, 1, le(event.time, 4));
        attr(out, 2, le(event.code, 2));
        attr(out, 3, le(event.peakOverpressure, 2));
        attr(out, 4, le(event.peakAcceleration, 2));
        attr(out, 5, le(event.impulse, 4));
        attr(out, 8, le(event.hasRawData() ? 1 : 0, 1));
    }

    private void details(Event event, ByteArrayOutputStream out) {
        if (event.pressureSamples != null) {
            attr(out, 4, le(event.pressureSamples.length, 2));
            attr(out, 135, event.pressureSamples);
        }
        if (event.acceleration != null) {
            attr(out, 10, le(event.acceleration.length / 3, 2));
            ByteBuffer samples = ByteBuffer.allocate(event.acceleration.length * 2)
                    .order(ByteOrder.LITTLE_ENDIAN);
            samples.asShortBuffer().put(event.acceleration);
            attr(out, 140, samples.array());
        }
    }

    private Event find(long id) {
        for (Event event : data.events) {
            if (event.id == id) {
                return event;
            }
        }
        return null;
    }

    private static void attr(ByteArrayOutputStream out, int id, byte[] value) {
        out.write(id);
        out.write(value.length);
        if (Attribute.isExtended(id)) {
            out.write(value.length >> 8);
        }
        out.write(value, 0, value.length);
    }

    private static byte[] le(long value, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    // ---- central role: the app scans, the gauge is the peripheral ----

    /** Makes the gauge show up in the app's next scan. Bluetooth must be on. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        // Runs inside the app's connectGatt, before the app keeps the gatt: take it afterwards.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            new Handler(Looper.getMainLooper()).post(this::acceptConnection);
        });
        ByteBuffer record = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[] {2, 0x01, 0x06, 17, 0x07}); // flags; complete 128-bit service UUIDs
        record.putLong(Uuids.requestUuid.getLeastSignificantBits());
        record.putLong(Uuids.requestUuid.getMostSignificantBits());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(record.array()), -50, SystemClock.elapsedRealtimeNanos()));
    }

    private void acceptConnection() {
        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(Uuids.requestUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic answers = new BluetoothGattCharacteristic(
                Uuids.responseUuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        answers.addDescriptor(new BluetoothGattDescriptor(Uuids.descriptorUuid,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(answers);
        service.addCharacteristic(new BluetoothGattCharacteristic(Uuids.notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));

        // Passes everything on to the app and answers each request it writes.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                // A real BLE peripheral may notify only after the client has enabled notifications
                // on the descriptor, and the notification arrives in a later callback. Here the
                // answer goes to onCharacteristicChanged inside the write callback, whether or not
                // the app wrote that descriptor.
                byte[] answer = answer(c.getValue());
                if (answer != null) {
                    answers.setValue(answer);
                    app.onCharacteristicChanged(g, answers);
                }
            }
        });
        // Connect first: the app asks for services before it keeps the connection.
        shadowOf(gatt).notifyConnection(address);
        shadowOf(gatt).addDiscoverableService(service);
        gatt.discoverServices();
    }

    // ---- peripheral role: the app advertises, the gauge is the central ----

    /** Connects to the app's GATT server while the service's scan runs, then talks to it. */
    public void connectTo(MDRSBluetoothService service) throws ReflectiveOperationException {
        final BluetoothGattServer server =
                (BluetoothGattServer) field(field(service.activeScan, "transport"), "gattServer");
        final ShadowBluetoothGattServer shadow = shadowOf(server);
        final BluetoothGattServerCallback app = shadow.getGattServerCallback();
        BluetoothGattService appService = server.getService(Uuids.serviceUuid);
        final BluetoothGattCharacteristic requests = appService.getCharacteristic(Uuids.notifyUuid);
        final BluetoothGattCharacteristic answers = appService.getCharacteristic(Uuids.responseUuid);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

        shadow.notifyConnection(device);
        app.onDescriptorWriteRequest(device, 1, requests.getDescriptor(Uuids.descriptorUuid), false,
                true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        Thread central = new Thread(() -> {
            int id = 2;
            try {
                while (!shadow.isConnectionCancelled(device)) {
                    // The app's pending request comes back as the read's response.
                    app.onCharacteristicReadRequest(device, id++, 0, requests);
                    List<byte[]> responses = shadow.getResponses();
                    byte[] request = responses.get(responses.size() - 1);
                    byte[] answer = request == null ? null : answer(request);
                    if (answer == null) {
                        Thread.sleep(2);
                    } else {
                        shadow.notifyOnCharacteristicWriteRequest(device, id++, answers, false,
                                true, 0, answer);
                    }
                }
            } catch (InterruptedException | RuntimeException e) {
                // the app dropped the link (its scan ended)
            }
            shadow.notifyDisconnection(device);
        }, "StandInGauge " + address);
        central.start();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
