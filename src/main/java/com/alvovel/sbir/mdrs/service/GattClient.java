/*
 * Base for a Bluetooth GATT client. It holds the Android context and a GattClientCallback, through
 * which an implementation reports scan, connection, descriptor and value events. Callers drive it
 * through start, writeValue, disconnect and stop.
 */
package com.alvovel.sbir.mdrs.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public abstract class GattClient {
    /**
     * Events that the client implementation reports back to whoever owns the connection.
     */
    public interface GattClientCallback {
        void onScanStarted();
        void onScanFailed(int errorCode);

        void onConnected(BluetoothDevice device);
        void onDisconnected(BluetoothDevice device);

        boolean isConnected(BluetoothDevice device);

        void onDescriptorWritten(BluetoothDevice device);
        void onExecuteWrite(BluetoothDevice device, boolean execute);

        void onValueRead(BluetoothDevice device, byte[] data);

        byte[] readValue(BluetoothDevice device);
        void onValueWritten(BluetoothDevice device, byte[] data);
    }

    /**
     * Used by subclasses, for example as the context for connectGatt.
     */
    protected Context context;
    protected GattClientCallback callback;

    public GattClient(Context context, GattClientCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public abstract void start();
    public abstract void disconnect(BluetoothDevice device);
    public abstract void writeValue(BluetoothDevice device, byte[] data);
    public abstract void stop();
}
