/*
 * Scans for BLE devices that advertise the request service UUID and opens GATT connections to at
 * most three of them, or only to targetDevice when one is given. On connect it discovers services
 * and enables notifications on the response characteristic. Each notification starts a read, and
 * the value read is passed to callback.onValueRead. writeValue sends bytes to the notify
 * characteristic. A read that cannot be started is recorded in pendingReads and retried when the
 * next write completes. The connection maps are shared by scan callbacks, GATT callbacks and
 * callers, so they are changed under this object's lock.
 */
package com.alvovel.sbir.mdrs.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.alvovel.sbir.protocol.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LeGattClient extends GattClient {
    /**
     * Non-null while a scan is running; start uses this as its guard and stop clears it.
     */
    private BluetoothLeScanner scanner;
    /**
     * Only the keys matter; these devices are skipped by the scan callback until this client is
     * discarded.
     */
    Map<BluetoothDevice, Boolean> ignoredDevices = new HashMap<>();
    /**
     * An entry is added as soon as connectGatt is called, before the link is up, and is removed on
     * the disconnected state.
     */
    Map<BluetoothDevice, BluetoothGatt> gattConnections = new HashMap<>();
    /**
     * A synchronized map, because GATT callbacks use it without taking the instance lock.
     */
    Map<BluetoothDevice, Boolean> pendingReads = Collections.synchronizedMap(new HashMap<>());

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // A lost match means the device stopped advertising, so it is not a reason to connect.
            if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                return;
            }
            // Connections still being set up are counted too, so with three entries further
            // results are dropped until one device disconnects.
            if (connectedCount() >= 3) {
                // max connections reached
                return;
            }

            final BluetoothDevice device = result.getDevice();

            if (targetDevice != null && !targetDevice.equals(device)) {
                // not the target device, we will ignore it
                return;
            }

            // The check and the put are done together under the lock, so two results for the same
            // device cannot both start a connection.
            synchronized (LeGattClient.this) {
                if (gattConnections.containsKey(device) ||
                        ignoredDevices.containsKey(device)) {
                    // trying multiple connections to the same device is not a good idea, so
                    // prevent this case here.
                    return;
                }

                // autoConnect false asks for a direct connection attempt; all events for it go to
                // gattCallback.
                BluetoothGatt connection = device.connectGatt(context, false, gattCallback);
                gattConnections.put(device, connection);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            callback.onScanFailed(errorCode);
        }
    };

    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt == null) {
                return;
            }

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Discovery finishes later, in onServicesDiscovered, so onConnected fires
                    // before notifications are enabled.
                    gatt.discoverServices();
                    callback.onConnected(gatt.getDevice());
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    // The entry is removed first, so connectedCount drops and a later scan result
                    // can connect to this device again.
                    synchronized (LeGattClient.this) {
                        gattConnections.remove(gatt.getDevice());
                    }
                    callback.onDisconnected(gatt.getDevice());
                    // Frees the GATT client, because a closed handle is never reused; a new
                    // connection goes through connectGatt again.
                    gatt.close();
                    break;
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            // A failed descriptor write is not reported, so the owner never learns that
            // notification setup is done.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onDescriptorWritten(gatt.getDevice());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Any missing service, characteristic or descriptor ends setup without an error being
            // reported.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            BluetoothGattService requestService = gatt.getService(Constants.Uuids.requestUuid);

            if (requestService == null) {
                return;
            }

            BluetoothGattCharacteristic responseCharacteristic =
                    requestService.getCharacteristic(Constants.Uuids.responseUuid);

            if (responseCharacteristic == null) {
                return;
            }

            // This only enables delivery on the phone side; the descriptor write below turns
            // notifications on at the peripheral.
            gatt.setCharacteristicNotification(responseCharacteristic, true);

            BluetoothGattCharacteristic notifyCharacteristic =
                    requestService.getCharacteristic(Constants.Uuids.notifyUuid);

            if (notifyCharacteristic == null) {
                return;
            }

            // enable notifications on the peripheral by writing the descriptor
            BluetoothGattDescriptor descriptor =
                    responseCharacteristic.getDescriptor(Constants.Uuids.descriptorUuid);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Reads of other characteristics are not forwarded.
            if (status == BluetoothGatt.GATT_SUCCESS &&
                    characteristic.getUuid().equals(Constants.Uuids.responseUuid)) {

                callback.onValueRead(gatt.getDevice(), characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            // remove both reads and clears the flag, and a missing entry counts as false.
            Boolean hasPendingRead = pendingReads.remove(gatt.getDevice());
            if (hasPendingRead != null ? hasPendingRead : false) {
                // Reissues the response read that could not be started in onCharacteristicChanged,
                // now that the write is finished.
                gatt.readCharacteristic(gatt
                        .getService(Constants.Uuids.requestUuid)
                        .getCharacteristic(Constants.Uuids.responseUuid));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(Constants.Uuids.responseUuid)) {
                // The notified value is not used; a separate read fetches the response, and
                // readCharacteristic returns false when it cannot start the read right now.
                if (!gatt.readCharacteristic(characteristic)) {
                    // reading failed, remember to read it after the next write completes
                    pendingReads.put(gatt.getDevice(), true);
                }
            }
        }
    };

    /**
     * Null means any device that matches the scan filter may be connected.
     */
    BluetoothDevice targetDevice;

    public LeGattClient(Context context, BluetoothDevice targetDevice, GattClientCallback callback) {
        super(context, callback);
        this.targetDevice = targetDevice;
    }

    @Override
    public synchronized void writeValue(BluetoothDevice device, byte[] value) {
        // A device that has no connection is ignored without any error.
        BluetoothGatt gatt = gattConnections.get(device);

        if (gatt != null) {
            // Requests are written to the notify characteristic, while replies come back on the
            // response characteristic.
            BluetoothGattCharacteristic notifyCharacteristic =
                    gatt.getService(Constants.Uuids.requestUuid)
                            .getCharacteristic(Constants.Uuids.notifyUuid);
            notifyCharacteristic.setValue(value);

            // this will result in a call to BluetoothGattCallback.onCharacteristicWrite()
            gatt.writeCharacteristic(notifyCharacteristic);
        }
    }

    @Override
    public void start() {
        // Calling start again while scanning does nothing.
        if (scanner != null) {
            return;
        }

        // The service UUID filter limits scan results to devices that offer the request service.
        List<ScanFilter> filter = new ArrayList<>();
        filter.add(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(Constants.Uuids.requestUuid))
                .build());

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build();

        // The adapter gives no scanner when Bluetooth is off; scanner then stays null, so start
        // can be called again later.
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        scanner.startScan(filter, settings, scanCallback);

        callback.onScanStarted();
    }

    @Override
    public synchronized void disconnect(BluetoothDevice device) {
        BluetoothGatt gatt = gattConnections.get(device);

        if (gatt != null) {
            gatt.disconnect();
        }
    }

    @Override
    public void stop() {
        // The scan is stopped first, so no new connections start while the existing ones are being
        // closed.
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }

        synchronized (this) {
            // disconnect is synchronized too, and the lock is reentrant; entries leave the map
            // later, in the state callback.
            for (BluetoothDevice device : gattConnections.keySet()) {
                disconnect(device);
            }
        }

        pendingReads.clear();
    }

    /**
     * Marking a device ignored does not close a connection it already has.
     */
    public synchronized void ignoreDevice(BluetoothDevice device) {
        ignoredDevices.put(device, true);
    }

    /**
     * Counts pending as well as established connections.
     */
    final synchronized int connectedCount() {
        return gattConnections.size();
    }
}
