/*
 * Runs one Bluetooth transport, either a central-mode LeGattClient or a GattTransport chosen by
 * the application's scan mode, and maps each connected device to a PacketSession made by the
 * subclass. The transport callback routes reads, prepared writes and disconnects to the device's
 * session. A session becomes active, and gets its own thread, when a descriptor write arrives. A
 * countdown of the preference-set scan timeout runs while no device is connected; it is cancelled
 * on connect, and when it expires a running manager moves to FAILED and stops. Every state or
 * connection change is reported to the registered StateListeners.
 */
package com.alvovel.sbir.mdrs.service;

import android.bluetooth.BluetoothDevice;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.app.MDRSApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Controls the scanner which is advertising gatt and handling GATT communication */
public abstract class ConnectionManager {
    MDRSApplication app;
    /** Scan timeout */
    long scanTimeout;

    /**
     * Null before start and after stop; writeData and disconnectDevice check for that.
     */
    GattClient transport;

    /** Current state of the scan controller. */
    public int state = State.STOPPED;
    /** Timer that counts down the time until the current scan times out. */
    CountDownTimer countdownTimer;
    /** When a scan is in progress, contains the number of milliseconds left before timeout. */
    public long remainingMillis;

    /** Currently connected devices. */
    Map<BluetoothDevice, PacketSession> connections =
            Collections.synchronizedMap(new HashMap<BluetoothDevice, PacketSession>());
    /** Listeners for state changes. */
    private List<StateListener> listeners = new ArrayList<StateListener>();

    protected ConnectionManager(MDRSApplication app) {
        this.app = app;
        // Handed straight to CountDownTimer, so it is in milliseconds; 0 disables the countdown in
        // startCountdown.
        scanTimeout = app.getLongPreference(R.string.scan_timeout_key,
                R.string.scan_timeout_default_value);
        com.google.common.base.Preconditions.checkArgument(scanTimeout >= 0L, "timeout cannot be less than zero");
    }

    public final void start() {
        // Stays STARTING until the transport calls onScanStarted, which moves it to RUNNING.
        setState(State.STARTING);
        if (app.isScanModeCentral()) {
            transport = new LeGattClient(app, getAdvertisedDevice(), transportListener);
        } else {
            transport = new GattTransport(app, transportListener);
        }
        // transport is assigned before start so that callbacks such as onConnected can already use
        // it.
        transport.start();
    }

    /** Returns the device handed to the central-mode client when starting. */
    protected abstract BluetoothDevice getAdvertisedDevice();

    /** Updates the current state and notifies listeners. */
    final void setState(int state) {
        this.state = state;
        notifyListeners();
    }

    protected final void onDeviceConnected(final BluetoothDevice device) {
        // A second connect for a device already in the map throws rather than replacing its
        // session.
        com.google.common.base.Preconditions.checkArgument(!connections.containsKey(device), "%s already connected", device.getAddress());
        // No timeout runs while a device is connected; onIdle restarts the countdown when the last
        // one leaves.
        cancelTimer();
        final PacketSession session = createConnection(device);
        connections.put(device, session);
        notifyListeners();

        // Drops the device if this session, still its current one, has not become active within
        // three seconds.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
                // Comparing with the map's current session spares a newer one. Example: session
                // A's device drops and reconnects with session B within the three seconds; A's
                // check finds B in the map and leaves the device connected.
                if (!session.active && connections.get(session.device) == session) {
                    disconnectDevice(session.device);
                }
            }
        }.start();
    }

    protected abstract PacketSession createConnection(BluetoothDevice device);

    protected void onDeviceDisconnected(BluetoothDevice device) {
        // Only a device still in the map triggers listeners and onIdle, so a repeated disconnect,
        // from disconnectDevice and then the transport's callback, does nothing the second time.
        if (connections.remove(device) != null) {
            notifyListeners();
            onIdle();
        }
    }

    /**
     * Shares the manager's monitor with writeData and the timer runnables.
     */
    protected synchronized void stop() {
        // Repeated stops, such as from onScanTimeout and then onIdle, return here.
        if (state == State.STOPPED) {
            return;
        }
        cancelTimer();

        try {
            // Exceptions from the transport are ignored so the state still reaches STOPPED.
            transport.stop();
        } catch (Exception e) {
        }
        transport = null;
        setState(State.STOPPED);
    }

    /** Implements scanner listener for gatt client. */
    private GattClient.GattClientCallback transportListener = new GattClient.GattClientCallback() {

        @Override
        public void onValueRead(BluetoothDevice device, byte[] value) {
            PacketSession session = connections.get(device);
            if (session != null) {
                // A value read from an unknown device is dropped.
                session.writeResponse(value);
            }
        }

        @Override
        public boolean isConnected(BluetoothDevice device) {
            PacketSession session = connections.get(device);
            // A device counts as connected only after its session turned active on a descriptor
            // write.
            return session != null && session.active;
        }

        @Override
        public byte[] readValue(BluetoothDevice device) {
            PacketSession session = connections.get(device);
            if (session == null) {
                return null;
            }
            // Null when the device has no session.
            return session.pendingPacket;
        }

        @Override
        public void onValueWritten(BluetoothDevice device, byte[] value) {
            PacketSession session = connections.get(device);
            if (session == null) {
                return;
            }
            // The first chunk of a prepared write starts a buffer; later chunks append to it until
            // onExecuteWrite.
            if (session.outputBuffer == null) {
                session.outputBuffer = new ByteArrayOutputStream();
            }
            try {
                session.outputBuffer.write(value);
            } catch (IOException e) {
                // Shouldn't happen since a ByteArrayOutputStream is written
            }
        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            onDeviceDisconnected(device);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, boolean execute) {
            PacketSession session = connections.get(device);

            // On execute, the chunks form one response; for example, chunks of 3 and 2 bytes give
            // one 5-byte response. On cancel, they are dropped. The buffer is cleared either way,
            // so the next write starts empty.
            if (execute) {
                com.google.common.base.Preconditions.checkNotNull(session.outputBuffer, "response was never prepared");

                byte[] response = session.outputBuffer.toByteArray();
                session.writeResponse(response);
            }
            session.outputBuffer = null;
        }

        @Override
        public void onScanStarted() {
            // The countdown starts once the transport is actually scanning.
            setState(State.RUNNING);
            startCountdown();
        }

        @Override
        public void onScanFailed(int errorCode) {
            Toast.makeText(app, app.getResources().getString(
                    R.string.error_advertising_start_failure, errorCode), Toast.LENGTH_SHORT)
                    .show();
            // FAILED is set before onIdle so that, with no device connected, onIdle stops the
            // manager.
            setState(State.FAILED);
            onIdle();
        }

        @Override
        public void onConnected(BluetoothDevice device) {
            // Once failed, new connections are dropped at the transport instead of getting
            // sessions.
            if (state == State.FAILED) {
                transport.disconnect(device);
            } else {
                onDeviceConnected(device);
            }
        }

        @Override
        public void onDescriptorWritten(BluetoothDevice device) {
            PacketSession session = connections.get(device);
            // Only the first descriptor write activates the session and starts its thread; repeats
            // change nothing.
            if (session != null && !session.active) {
                session.active = true;
                Thread thread = new Thread(session);
                thread.setName("SummaryConnection");
                thread.start();
            }
        }
    };

    /** Updates the scan control state based on the current state of connections. */
    private void onIdle() {
        // While devices remain connected nothing changes; otherwise FAILED leads to stop and any
        // other state restarts the countdown.
        if (!isConnected()) {
            if (state == State.FAILED) {
                stop();
            } else {
                startCountdown();
            }
        }
    }

    /** True if one or more devices are connected. */
    public final boolean isConnected() {
        return !connections.isEmpty();
    }

    public final int getConnectionCount() {
        return connections.size();
    }

    final void disconnectDevice(BluetoothDevice device) {
        // Without a transport nothing happens, and the map entry stays.
        if (transport != null) {
            transport.disconnect(device);
            onDeviceDisconnected(device);
        }
    }

    /**
     * Synchronized with stop, so a write sees either the live transport or null.
     */
    final synchronized void writeData(BluetoothDevice device, byte[] data) {
        if (transport != null) {
            transport.writeValue(device, data);
        }
    }

    /**
     * Called when the current scan times out.
     */
    public final void onScanTimeout() {
        // Only a running scan times out; a timer finishing in any other state is ignored.
        if (state == State.RUNNING) {
            setState(State.FAILED);
            stop();
        }
    }

    /** Cancels the current timer. */
    private void cancelTimer() {
        // Posted to the main looper like startCountdown, so a cancel posted after a start runs
        // after it; the timer fields are guarded by the manager's monitor.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (ConnectionManager.this) {
                    if (countdownTimer == null) {
                        return;
                    }
                    countdownTimer.cancel();
                    countdownTimer = null;
                    remainingMillis = 0;
                }
            }
        });
    }

    /** In central mode, tells the client to ignore the specified device. */
    public final void ignoreDevice(BluetoothDevice device) {
        // In central mode, start sets transport to an LeGattClient.
        if (app.isScanModeCentral()) {
            ((LeGattClient)transport).ignoreDevice(device);
        }
    }

    /** Event that can be listened for state changes in the scanner. */
    public interface StateListener {
        /** Called when the scanner state has changed. */
        void onStateChanged();
    }

    public final void addListener(StateListener listener) {
        listeners.add(listener);
    }

    public final void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    final void notifyListeners() {
        // Iterates over a copy, so a listener may add or remove listeners during the call.
        for (StateListener listener : new ArrayList<StateListener>(listeners)) {
            listener.onStateChanged();
        }
    }

    /** Starts the countdown timer for scanning. */
    final void startCountdown() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (ConnectionManager.this) {
                    // At most one countdown runs, and a timeout of 0 means none.
                    if (countdownTimer != null || scanTimeout == 0) {
                        return;
                    }
                    remainingMillis = scanTimeout;
                    // Ticks every 100 ms, updating remainingMillis and notifying listeners; for
                    // example, a 30000 ms timeout gives about 300 notifications.
                    countdownTimer = new CountDownTimer(scanTimeout, 100) {
                        @Override
                        public void onFinish() {
                            onScanTimeout();
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                            remainingMillis = millisUntilFinished;
                            notifyListeners();
                        }
                    };
                    countdownTimer.start();
                }
            }
        });
    }

    /** Possible service states. */
    public static final class State {
        /** Scanner state: Stopped. */
        public static final int STOPPED = 1;
        /** Scanner state: Failed to start or timed out. */
        public static final int FAILED = 2;
        /** Scanner state: Starting. */
        public static final int STARTING = 3;
        /** Scanner state: Running and listening for connections. */
        public static final int RUNNING = 4;
        /**
         * The class only holds constants.
         */
        protected State() {}
        private static final int[] values = { STOPPED, FAILED, STARTING, RUNNING };
    }
}
