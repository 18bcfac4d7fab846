/*
 * Launches the app under Robolectric against one StandInGauge, then prints and captures the
 * dashboard. Robolectric runs queued main-looper work only when told to, where a device runs it on
 * its own, so every wait here sleeps and then idles the main looper by hand.
 */
package com.alvovel.sbir.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.activity.SplashActivity;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.data.model.Personnel;
import com.alvovel.sbir.mdrs.service.MDRSBluetoothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The program's start. The app is hosted by Robolectric, so this launcher starts the manifest's
 * launcher activity as a user would, lets the splash pass, follows the started Intent to the
 * dashboard, prints what the screen shows and writes a PNG of it. Run by name only (see README).
 * One stand-in gauge (StandInGauge) is in reach; the start scans for it from the dashboard's
 * scanner panel, waits until the scan has synced it and ended, and shows the dashboard then.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MDRSApplication app = (MDRSApplication) RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInGauge gauge = new StandInGauge("C0:FF:EE:00:00:01", gaugeData());
        gauge.advertise();
        // The system would create the service the dashboard starts and binds; Robolectric only
        // records both, so the start creates it and hands its binder to bindService.
        MDRSBluetoothService service = Robolectric.buildService(MDRSBluetoothService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MDRSBluetoothService.class), service.onBind(null));

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Splash shown: " + texts(splash.getWindow().getDecorView(), new StringBuilder()));
        Intent next = null;
        while (next == null) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        // Robolectric only records the Intent the splash starts and does not launch it, so the
        // activity named in that Intent is built here with it.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.scanner_scan_button).performClick();
        System.out.println("Scan started from the scanner panel");
        long end = System.currentTimeMillis() + 30000;
        while (service.activeScan.isConnected() || !synced(app, gauge)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the stand-in gauge was not synced");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Personnel personnel : app.database.getAllPersonnel(true)) {
            for (Gauge stored : personnel.getGauges()) {
                System.out.println("Synced gauge " + stored.getSerialNumber() + " of EDIPI "
                        + personnel.getEdiPi() + ": " + app.database.getEventsForGauge(-1, stored.getId()).size()
                        + " events, " + personnel.getNumberOfEventGroups() + " event groups");
            }
        }
        // Let the scan run out (its clock is Robolectric's) so the panel shows the last scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                app.getLongPreference(R.string.scan_timeout_key, R.string.scan_timeout_default_value) + 1000));
        show(screen, "dashboard");
    }

    /** One person's gauge holding three events ten minutes apart. */
    private static StandInGauge.Data gaugeData() {
        StandInGauge.Data data = new StandInGauge.Data();
        long start = System.currentTimeMillis() / 1000 - 3600;
        for (int i = 0; i < 3; i++) {
            data.events.add(new StandInGauge.Event(101 + i, start + 600 * i, 2 << i, 120 * (i + 1)));
        }
        return data;
    }

    /** True once the gauge's session has ended and all its events are stored. */
    private static boolean synced(MDRSApplication app, StandInGauge gauge) {
        List<Personnel> personnel = app.database.getAllPersonnel(true);
        return gauge.requests.size() > 0 && !personnel.isEmpty()
                && app.database.getEventsForGauge(-1, personnel.get(0).getGauges().get(0).getId()).size() == 3;
    }

    /** Prints the texts of the screen's visible views and writes a PNG of it. */
    static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + "): "
                + texts(root, new StringBuilder()));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen-" + name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
