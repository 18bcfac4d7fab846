/*
 * Runs a scan session. On construction it starts fine-accuracy location updates if permission is
 * granted, and it registers as a database listener. Each device it connects to is handled by a
 * SummaryConnection. A saved object sets dataChanged, and location callbacks keep the latest fix.
 * stop writes the current time under last_scan_key, stops location updates, broadcasts a
 * scan-complete intent carrying dataChanged, unregisters the listener and then runs the parent
 * stop.
 */
package com.alvovel.sbir.mdrs.service;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.MDRSDatabase;

public final class ScanManager extends ConnectionManager implements LocationListener, MDRSDatabase.Listener {
    private LocationManager locationManager;
    private Location lastLocation;
    private boolean dataChanged = false;

    public ScanManager(MDRSApplication app) {
        super(app);

        // Without fine location permission, locationManager stays null, so stop has to check it
        // before removing updates.
        boolean havePerm = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (havePerm) {
            locationManager = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // Asks for updates at most every 1000 ms or every 5 m of movement. The null Looper
            // sends callbacks on the calling thread's looper.
            locationManager.requestLocationUpdates(1000, 5, criteria, this, null);
        }

        app.database.addListener(this);
    }

    @Override
    protected final PacketSession createConnection(BluetoothDevice device) {
        return new SummaryConnection(this, device);
    }

    @Override
    protected final BluetoothDevice getAdvertisedDevice() {
        return null;
    }

    @Override
    protected final void stop() {
        // The early return stops a repeated stop from writing the time, broadcasting or
        // unregistering a second time.
        if (state == State.STOPPED) {
            return;
        }

        //
        // Store last scan time
        //
        long now = System.currentTimeMillis();
        app.preferences.edit().putLong(app.getResources().getString(R.string.last_scan_key), now).apply();

        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }

        Intent intent = new Intent("com.alvovel.sbir.mdrs.action.SCAN_COMPLETE");
        intent.putExtra("data_changed", dataChanged);
        // Only receivers that hold the named permission get this broadcast.
        app.sendBroadcast(intent, "com.alvovel.sbir.mdrs.permission.BROADCAST");

        app.database.removeListener(this);

        super.stop();
    }

    @Override
    public final void objectSaved(Object o) {
        // A saved object of any type sets the flag, and nothing in this class resets it.
        dataChanged = true;
    }

    @Override
    public final void onLocationChanged(Location location) {
        lastLocation = location;
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }
}
