/*
 * Robolectric tests for the LED-clearing screen. Each test builds a real MDRSBluetoothService,
 * binds it to the app, and launches the activity for one gauge. The first test has a StandInGauge
 * advertise firmware "2.5". It checks that the activity clears the LEDs once, writes the new
 * firmware back to the stored gauge, and finishes. The second test turns off Bluetooth support and
 * checks that the activity shows the not-supported toast and then closes.
 */
package com.alvovel.sbir.mdrs.activity;

import static com.alvovel.sbir.mdrs.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.data.model.Personnel;
import com.alvovel.sbir.mdrs.data.type.DeviceMountLocations;
import com.alvovel.sbir.mdrs.service.MDRSBluetoothService;
import com.alvovel.sbir.stubs.StandInGauge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClearLEDActivityTest {
    /**
     * JUnit makes a new instance for each test, so these initialisers save a fresh person and head
     * gauge (battery 80, firmware "1.0") in every test.
     */
    private final MDRSApplication app = (MDRSApplication) RuntimeEnvironment.getApplication();
    private final Personnel personnel = DetailsFixtures.person();
    private final Gauge gauge = DetailsFixtures.gauge(personnel, DeviceMountLocations.HEAD, 80);

    /** Binds a created service, as the running app has one, and starts the activity. */
    private ClearLEDActivity start() {
        // The two timeouts are stored as strings under the keys named in the app's string
        // resources, and they are written before the service and activity are built.
        app.preferences.edit().putString(app.getString(R.string.scan_timeout_key), "2000")
                .putString(app.getString(R.string.connection_timeout_key), "300").apply();
        MDRSBluetoothService service = Robolectric.buildService(MDRSBluetoothService.class).create().get();
        // Robolectric returns the created service's binder to any bindService call for this
        // component, so the activity talks to the service built on the line above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MDRSBluetoothService.class), service.onBind(null));
        // The activity reads which gauge to work on from the "EXTRA_GAUGE_ID" extra.
        Intent intent = new Intent().putExtra("EXTRA_GAUGE_ID", gauge.getId());
        return Robolectric.buildActivity(ClearLEDActivity.class, intent).setup().get();
    }

    /**
     * Reloads the person's gauges from the database and returns true once one holds the given
     * firmware version. Because the fixture gauge starts at "1.0", "2.5" can only appear after the
     * activity stores what it read from the gauge.
     */
    private boolean stored(String firmwareVersion) {
        for (Gauge held : DetailsFixtures.database().getPersonnel(personnel.getId(), true).getGauges()) {
            if (firmwareVersion.equals(held.getFirmwareVersion())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void clearsTheGaugesLedsStoresItsInfoAndCloses() throws Exception {
        // The adapter must be enabled, and the StandInGauge must be advertising at TARGET_ADDRESS,
        // before the activity starts scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInGauge.Data data = new StandInGauge.Data();
        data.firmwareVersion = "2.5";
        StandInGauge standIn = new StandInGauge(StandInGauge.TARGET_ADDRESS, data);
        standIn.advertise();

        ClearLEDActivity activity = start();
        // Finishing alone is not enough, since the firmware write may land later, so the wait
        // polls for both conditions.
        await(() -> activity.isFinishing() && stored("2.5"));
        // The StandInGauge counts LED clears and records request bytes, so exactly one clear must
        // happen and the first request must be 0x0F.
        assertEquals(1, standIn.ledClears);
        assertEquals(0x0F, (int) standIn.requests.get(0));
    }

    @Test
    public void withoutBluetoothLeItSaysSoAndCloses() throws Exception {
        // With Bluetooth reported as unsupported, the activity is expected to toast and finish
        // without any StandInGauge present.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ClearLEDActivity activity = start();
        await(activity::isFinishing);
        assertEquals(app.getString(R.string.scanning_not_supported), ShadowToast.getTextOfLatestToast());
    }
}
