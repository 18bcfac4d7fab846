package com.alvovel.sbir.mdrs.service;

import android.bluetooth.BluetoothDevice;

import com.alvovel.sbir.protocol.Command;
import com.alvovel.sbir.protocol.DataMessage;
import com.alvovel.sbir.mdrs.data.model.Gauge;

/**
 * Session that clears the gauge's LEDs, then requests the features and stores the parsed gauge. Any
 * missing reply, or a reply whose opcode does not match the request, ends the session with nothing
 * stored.
 */
public final class GaugeSyncTask extends PacketSession {
    private Gauge gauge;

    public GaugeSyncTask(GaugeGattClient gattClient, BluetoothDevice device) {
        super(gattClient, device);
        gauge = gattClient.gauge;
    }

    @Override
    protected void execute() {
        // clear the LEDs and check that the gauge answers
        Command clearLeds = new Command(15);
        DataMessage clearLedsResponse = sendRequest(clearLeds);

        if (clearLedsResponse == null || clearLedsResponse.opcode != 15) {
            // invalid response
            return;
        }

        // read the gauge data and store it
        Command getFeatures = new Command(1);
        getFeatures.setUint8(48, 0x01);
        DataMessage getFeaturesResponse = sendRequest(getFeatures);

        if (getFeaturesResponse == null || getFeaturesResponse.opcode != 1) {
            // invalid response
            return;
        }

        Gauge currentGauge = SummaryConnection.buildGauge(getFeaturesResponse);

        manager.app.database.InsertOrUpdateGauge(currentGauge);
    }
}
