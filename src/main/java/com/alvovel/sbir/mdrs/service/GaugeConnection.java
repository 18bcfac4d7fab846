/*
 * Base for connections tied to one Gauge, which is kept in a package-visible field for subclasses.
 * It fixes the advertised-device lookup and gives every disconnect a set order of handling.
 */
package com.alvovel.sbir.mdrs.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.model.Gauge;

public abstract class GaugeConnection extends ConnectionManager {
    Gauge gauge;

    protected GaugeConnection(MDRSApplication app, Gauge gauge) {
        super(app);

        this.gauge = gauge;
    }

    @Override
    protected final BluetoothDevice getAdvertisedDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:00");
    }

    @Override
    protected final void onDeviceDisconnected(BluetoothDevice device) {
        // The scan-timeout handling runs before the parent's disconnect handling, on every
        // disconnect.
        onScanTimeout();

        super.onDeviceDisconnected(device);
    }
}
