/*
 * Runs this device as a Bluetooth LE GATT peripheral: start() builds one primary service with a
 * write-only characteristic, a readable and notifiable characteristic and its descriptor, opens a
 * GATT server with it and then begins connectable advertising of the service UUID. Requests
 * reaching the server callback are matched against the known UUIDs, passed on to the inherited
 * callback, and answered with sendResponse, while unknown attributes get a not-permitted status.
 * writeValue pushes data to a client as a notification, and stop() closes the server and ends
 * advertising. gattServer and advertiser hold the shared state, so start() must run before
 * writeValue.
 */
package com.alvovel.sbir.mdrs.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import com.alvovel.sbir.protocol.Constants;

import java.util.Random;

public final class GattTransport extends GattClient {
    private BluetoothLeAdvertiser advertiser;
    /**
     * Non-null from a successful openGattServer in start() until stop(); the request handlers and
     * writeValue all answer through it.
     */
    BluetoothGattServer gattServer;

    public GattTransport(Context app, GattClientCallback transportCallback) {
        super(app, transportCallback);
    }

    @Override
    public void start() {
        // Either resource being set means start() already ran, so a repeated call does nothing.
        if (gattServer != null) {
            return;
        }
        if (advertiser != null) {
            return;
        }

        BluetoothGattService gattService = new BluetoothGattService(Constants.Uuids.serviceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Clients write data here; it reaches onCharacteristicWriteRequest and is handed to the
        // callback.
        gattService.addCharacteristic(new BluetoothGattCharacteristic(
                Constants.Uuids.responseUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));

        // Outgoing data travels on this characteristic, pushed by writeValue as notifications and
        // served to reads through callback.readValue.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                Constants.Uuids.notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);

        // Clients read and write this descriptor to check and switch notifications on the notify
        // characteristic.
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(
                Constants.Uuids.descriptorUuid,
                BluetoothGattCharacteristic.PERMISSION_READ
                | BluetoothGattCharacteristic.PERMISSION_WRITE);

        characteristic.addDescriptor(descriptor);

        gattService.addCharacteristic(characteristic);
        BluetoothManager bluetoothManager =
                (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        // gattCallback is a field initializer, so it already exists by the time start() runs.
        gattServer = bluetoothManager.openGattServer(context, gattCallback);
        if (gattServer == null) {
            // Failure is reported through onScanFailed with the internal-error code, and nothing
            // else has been opened yet.
            callback.onScanFailed(AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR);
            return;
        }

        // The service is added before advertising begins, so a client that connects from an
        // advertisement finds it.
        gattServer.addService(gattService);
                
        advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        if (advertiser == null) {
            // stop() closes the server opened above, leaving both fields null so a later start()
            // can try again.
            stop();
            callback.onScanFailed(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED);
            return;
        }
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setConnectable(true)
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder()
                .addServiceUuid(new ParcelUuid(Constants.Uuids.serviceUuid));
        
      // Four random bytes of manufacturer data under id 0xffff.
      byte[] serviceData = new byte[4];
      Random r = new Random();
      r.nextBytes(serviceData);
      dataBuilder.addManufacturerData(0xffff, serviceData);

        // The result comes back later through advertiseCallback, not from this call.
        advertiser.startAdvertising(settings, dataBuilder.build(), advertiseCallback);
        
    }
        
    @Override
    public void stop() {
        // Each resource is released and cleared on its own, so a second stop() finds both null and
        // does nothing.
        if (gattServer != null) {
            gattServer.close();
            gattServer = null;
        }
        if (advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
            advertiser = null;
        }
    }

    /**
     * Turns the advertising start result into the callback's scan-started or scan-failed events.
     */
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            if (callback != null) {
                callback.onScanFailed(errorCode);
            }
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            if (callback != null) {
                callback.onScanStarted();
            }
        }
    };

    private BluetoothGattServerCallback gattCallback =
            new BluetoothGattServerCallback() {

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                BluetoothGattCharacteristic characteristic) {
            // Any characteristic other than the notify one keeps this status and a null value.
            int status = BluetoothGatt.GATT_READ_NOT_PERMITTED;
            byte[] value = null;
            if (Constants.Uuids.notifyUuid.equals(characteristic.getUuid())) {
                value = callback.readValue(device);
                if (value == null) {
                    // Nothing to read: answer with a failure
                    try {
                        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null);
                    } catch (Exception e) {
                    }
                    return;
                }
                // An offset equal to the length is allowed and gives an empty value. For example,
                // a 10-byte value read at offset 4 returns the 6 bytes at indexes 4 to 9.
                if (offset < 0 || offset > value.length) {
                    try {
                        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
                    } catch (Exception e) {
                    }
                    return;
                }
                status = BluetoothGatt.GATT_SUCCESS;
                if (offset != 0) {
                    byte[] newValue = new byte[value.length - offset];
                    System.arraycopy(value, offset, newValue, 0, newValue.length);
                    value = newValue;
                }
            }
            // The offset is echoed back with the bytes from that offset onward, so a long read
            // continues where it left off.
            gattServer.sendResponse(device, requestId, status, offset, value);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                boolean responseNeeded, int offset, byte[] value) {
            int status = BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            byte[] responseValue = null;
            if (Constants.Uuids.responseUuid.equals(characteristic.getUuid())) {
                // Queued (prepared) writes go to onValueWritten and direct writes go to
                // onValueRead. Both are accepted and the written bytes are echoed back.
                if (preparedWrite) {
                    callback.onValueWritten(device, value);
                } else {
                    callback.onValueRead(device, value);
                }
                status = BluetoothGatt.GATT_SUCCESS;
                responseValue = value;
            }
            // A response is sent even when responseNeeded is false, and the original offset is
            // echoed.
            gattServer.sendResponse(device, requestId, status, offset, responseValue);
        }

        @Override
        public void onConnectionStateChange(final BluetoothDevice device, int status, int newState) {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    callback.onConnected(device);
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    callback.onDisconnected(device);
                    break;
                default:
            }
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                BluetoothGattDescriptor descriptor) {
            int status = BluetoothGatt.GATT_READ_NOT_PERMITTED;
            byte[] value = null;
            if (Constants.Uuids.descriptorUuid.equals(descriptor.getUuid())) {
                // The reported state follows callback.isConnected for the device, not the last
                // value a client wrote to the descriptor.
                value = callback.isConnected(device)
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                status = BluetoothGatt.GATT_SUCCESS;
            }
            gattServer.sendResponse(device, requestId, status, offset, value);
        }

        @Override
        public void onDescriptorWriteRequest(final BluetoothDevice device, int requestId,
                BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded,
                int offset, byte[] value) {
            int status = BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            if (Constants.Uuids.descriptorUuid.equals(descriptor.getUuid())) {
                // The written bytes are ignored, so any write to the descriptor counts and is
                // reported only as a device event.
                callback.onDescriptorWritten(device);
                status = BluetoothGatt.GATT_SUCCESS;
            }
            gattServer.sendResponse(device, requestId, status, offset, null);
        }


        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            // An exception from the callback becomes GATT_FAILURE, and a response is sent in every
            // case so the client's queued-write transaction always gets an answer.
            boolean success = false;
            try {
                callback.onExecuteWrite(device, execute);
                success = true;
            } catch (Exception e) {
            }
            gattServer.sendResponse(device, requestId,
                    (success ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE), 0, null);
        }
    };

    /** Sends the notification to the specified device. */
    @Override
    public void writeValue(BluetoothDevice device, byte[] value) {
        // This looks up the service added in start(), so it needs a running server. The value is
        // stored on the characteristic and then sent with confirm set to false, which makes it a
        // notification rather than an indication.
        BluetoothGattService service = gattServer.getService(Constants.Uuids.serviceUuid);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(Constants.Uuids.notifyUuid);
        characteristic.setValue(value);
        try {
            gattServer.notifyCharacteristicChanged(device, characteristic, false);
        } catch (Exception e) {
            Log.e("sendCommand()", "caught exception while notifying", e);
        }
    }

    /** Disconnect the specified device. */
    @Override
    public void disconnect(BluetoothDevice device) {
        // Before start() or after stop() there is no server, and the call does nothing.
        if (gattServer != null) {
            gattServer.cancelConnection(device);
        }
    }
}
