/*
 * Gauge connection whose createConnection builds a GaugeSyncTask for each device, so each
 * connected device runs that sync session.
 */
package com.alvovel.sbir.mdrs.service;

import android.bluetooth.BluetoothDevice;

import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.model.Gauge;

public final class GaugeGattClient extends GaugeConnection {

    public GaugeGattClient(MDRSApplication app, Gauge gauge) {
        super(app, gauge);
    }

    @Override
    protected PacketSession createConnection(BluetoothDevice device) {
        return new GaugeSyncTask(this, device);
    }
}
