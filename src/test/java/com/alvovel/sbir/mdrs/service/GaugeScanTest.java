/*
 * Runs whole scan-and-sync sessions of MDRSBluetoothService against StandInGauge instances on
 * Robolectric's shadow Bluetooth, in both roles. In the central role the app connects to
 * advertising gauges; in the peripheral role a gauge connects to the service's GATT server. Each
 * test starts the service through a start_scan intent or binds it to the dashboard's scanner
 * panel. It waits with MainLooper.await until the expected rows exist and the connection has
 * closed, then counts rows directly in the SQLite file. setUp enables the adapter, shortens both
 * timeouts and points the shared EventGrouper at this test's database.
 */
package com.alvovel.sbir.mdrs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.alvovel.sbir.mdrs.MainLooper.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.content.ComponentName;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.activity.DashboardActivity;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.protocol.Constants.Uuids;
import com.alvovel.sbir.protocol.DataMessage;
import com.alvovel.sbir.stubs.StandInGauge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GaugeScanTest {
    /**
     * In seconds, since data steps each event 600 from it and its doc calls that ten minutes.
     */
    private static final long T0 = 1_700_000_000L;
    private MDRSApplication app;

    @Before
    public void setUp() {
        app = (MDRSApplication) RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The 2000 scan timeout is below the 2500 ms the tests later idle for, so the scan has
        // timed out by the time they check.
        app.preferences.edit().putString(app.getString(R.string.scan_timeout_key), "2000")
                .putString(app.getString(R.string.connection_timeout_key), "300").apply();
        // The grouper is one per process and keeps the first database it saw: point it at ours.
        EventGrouper.getInstance(app.database).database = app.database;
        app.database.getAllPersonnel(false); // creates the tables
    }

    /** A gauge of one person holding three events ten minutes apart. */
    private static StandInGauge.Data data(int serial, long start) {
        StandInGauge.Data data = new StandInGauge.Data();
        // The second serial byte comes from the argument, so each test's gauge has a serial of its
        // own.
        data.serialNumber = new byte[] {0x0A, (byte) serial};
        data.memoryUsed = 200; // above 127: read unsigned
        for (int i = 0; i < 3; i++) {
            // Three events numbered 41 to 43 at start, start + 600 and start + 1200; 2 << i gives
            // 2, 4, 8 and the last value gives 100, 200, 300.
            data.events.add(new StandInGauge.Event(41 + i, start + 600 * i, 2 << i, 100 * (i + 1)));
        }
        return data;
    }

    private MDRSBluetoothService startScan(boolean central) {
        // The scan mode preference picks the role and must be written before the service is built;
        // apply() updates the in-memory preferences at once.
        app.preferences.edit().putString(app.getString(R.string.scan_mode_key),
                app.getString(central ? R.string.scan_mode_value_central : R.string.scan_mode_value_peripheral)).apply();
        Intent intent = new Intent(app, MDRSBluetoothService.class).putExtra("start_scan", true);
        // startCommand hands the start_scan extra to the service; the idle that follows runs
        // whatever it posted to the main looper.
        MDRSBluetoothService service = Robolectric.buildService(MDRSBluetoothService.class, intent)
                .create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** A service that the scanner panel's bind reaches. */
    private MDRSBluetoothService boundService() {
        MDRSBluetoothService service = Robolectric.buildService(MDRSBluetoothService.class).create().get();
        // Registers this instance's binder, so the dashboard's bindService reaches this service
        // rather than creating another.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MDRSBluetoothService.class), service.onBind(null));
        return service;
    }

    private long count(String tableAndWhere) {
        // Counts through a separate read-only connection to the database file, holding
        // app.database's monitor while it does so.
        synchronized (app.database) {
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mdrs_data").getPath(),
                    null, SQLiteDatabase.OPEN_READONLY)) {
                // tableAndWhere is pasted into the SQL, so it may carry a WHERE clause, as in
                // "gauge WHERE memory_used = 200".
                return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + tableAndWhere, null);
            }
        }
    }


    private void assertStored(long personnel, long gauges, long events, long groups) {
        assertEquals(personnel, count("personnel"));
        assertEquals(gauges, count("gauge"));
        // Only events with a group id are counted, and there must be as many affiliation rows as
        // grouped events.
        assertEquals(events, count("event WHERE event_group_ID IS NOT NULL"));
        assertEquals(groups, count("event_group"));
        assertEquals(events, count("event_group_affiliation"));
    }

    private static String text(MDRSBluetoothService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Null until the service has gone to the foreground with a notification.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void scanFromThePanelSyncsAGaugeInCentralRole() throws Exception {
        StandInGauge.Data data = data(1, T0);
        // Only the third event has raw data, which is why exactly one accel_data row is expected
        // below.
        data.events.get(2).acceleration = new short[3 * 200]; // raw data: answered in pieces
        new StandInGauge("C0:00:00:00:00:01", data).advertise();
        MDRSBluetoothService service = boundService();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = dashboard.findViewById(R.id.scanner_scan_status_label);
        List<String> seen = new ArrayList<>();
        // Each listener call records the panel status and the notification text together, so the
        // checks below can require both to show the same text at the same moment.
        service.listeners.add(() -> seen.add(status.getText() + " / " + text(service)));

        dashboard.findViewById(R.id.scanner_full_scan).performClick();
        dashboard.findViewById(R.id.scanner_scan_button).performClick();
        // activeScan is still set here; it is cleared only once the scan timeout passes.
        await(() -> count("event") == 3 && !service.activeScan.isConnected());
        assertStored(1, 1, 3, 3);
        assertEquals(1, count("gauge WHERE memory_used = 200"));
        assertEquals(1, count("accel_data"));
        // Quantity strings with counts 0 and 1 give the scanning and connected-to texts expected
        // for this scan.
        String scanning = app.getResources().getQuantityString(R.plurals.scanning, 0, 0);
        String connected = app.getResources().getQuantityString(R.plurals.connected_to, 1, 1);
        assertTrue(seen.toString(), seen.contains(scanning + " / " + scanning));
        assertTrue(seen.toString(), seen.contains(connected + " / " + connected));

        // Going past the 2000 ms scan timeout ends the scan: last_scan is stored, shown on the
        // panel, and the service leaves the foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        long lastScan = app.preferences.getLong(app.getString(R.string.last_scan_key), 0);
        assertEquals(app.formatter.formatTimestamp(lastScan, false),
                ((TextView) dashboard.findViewById(R.id.scanner_last_scan_label)).getText().toString());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.scanner_last_scan).getVisibility());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void scanPanelOffersNoStopWhileStartingAndIgnoresAnUpdateThatArrivesAfterAPause() throws Exception {
        MDRSBluetoothService service = boundService();
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        View toggle = dashboard.get().findViewById(R.id.scanner_scan_button);
        toggle.performClick();
        // STARTING is set on the main thread, so the toggle is disabled at once and the scan
        // cannot be stopped while it starts.
        service.activeScan.setState(ConnectionManager.State.STARTING);
        assertFalse(toggle.isEnabled());

        // RUNNING is set from another thread, so the panel handles it only when the main looper
        // runs; pausing before the idle makes the update arrive after the pause, and the toggle
        // must stay disabled.
        Thread update = new Thread(() -> service.activeScan.setState(ConnectionManager.State.RUNNING));
        update.start();
        update.join();
        dashboard.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toggle.isEnabled());
    }

    @Test
    public void scannedGaugeFillsTheDashboardLists() throws Exception {
        new StandInGauge("C0:00:00:00:00:07", data(7, T0)).advertise();
        MDRSBluetoothService service = boundService();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        RecyclerView personnel = dashboard.findViewById(R.id.dashboard_personnel_list);
        RecyclerView events = dashboard.findViewById(R.id.dashboard_events_list);
        // Waiting for the empty-events view shows the dashboard has loaded before the scan, so the
        // counts below come from the scan.
        await(() -> dashboard.findViewById(R.id.dashboard_events_no_events).getVisibility() == View.VISIBLE);

        dashboard.findViewById(R.id.scanner_scan_button).performClick();
        await(() -> personnel.getAdapter().getItemCount() == 1 && events.getAdapter().getItemCount() == 3);
    }

    @Test
    public void startScanIntentSyncsAGaugeInPeripheralRoleAndReportsTheScanEnd() throws Exception {
        // Peripheral role: the service hosts the GATT server and the gauge connects to it.
        MDRSBluetoothService service = startScan(false);
        new StandInGauge("C0:00:00:00:00:02", data(2, T0)).connectTo(service);
        await(() -> count("event") == 3 && !service.activeScan.isConnected());
        assertStored(1, 1, 3, 3);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // After the 2000 ms scan timeout the service has cleared activeScan.
        assertNull(service.activeScan);
        assertTrue(app.preferences.getLong(app.getString(R.string.last_scan_key), 0) > 0);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The scan-complete broadcast is the last one sent, and data_changed is true because rows
        // were stored.
        Intent done = sent.get(sent.size() - 1);
        assertEquals("com.alvovel.sbir.mdrs.action.SCAN_COMPLETE", done.getAction());
        assertTrue(done.getBooleanExtra("data_changed", false));
    }

    @Test
    public void secondGaugeOfThePersonJoinsTheEventGroups() throws Exception {
        new StandInGauge("C0:00:00:00:00:03", data(3, T0)).advertise();
        // Its events are 60 s after the first gauge's, so each pairs with one of them: six events
        // in three groups of two.
        new StandInGauge("C0:00:00:00:00:04", data(4, T0 + 60)).advertise();
        MDRSBluetoothService service = startScan(true);
        await(() -> count("event") == 6 && !service.activeScan.isConnected());
        assertStored(1, 2, 6, 3);
        assertEquals(3, count("event_group WHERE number_of_events = 2"));
    }

    @Test
    public void unsupportedIcdStopsWithAMessageAndStoresNothing() throws Exception {
        StandInGauge.Data data = data(5, T0);
        // With ICD revision 4 the gauge receives only request 0x08 before the session stops.
        data.icdRevision = 4;
        StandInGauge gauge = new StandInGauge("C0:00:00:00:00:05", data);
        gauge.advertise();
        MDRSBluetoothService service = startScan(true);
        await(() -> !gauge.requests.isEmpty() && !service.activeScan.isConnected());
        shadowOf(Looper.getMainLooper()).idle(); // shows the message the sync thread sent
        assertEquals(Arrays.asList(0x08), gauge.requests);
        assertEquals(app.getString(R.string.error_unsupported_icd), ShadowToast.getTextOfLatestToast());
        assertStored(0, 0, 0, 0);
    }

    @Test
    public void gaugeThatStopsAnsweringLeavesNoHalfGauge() throws Exception {
        StandInGauge gauge = new StandInGauge("C0:00:00:00:00:06", data(6, T0));
        // The gauge stops answering at request 0x01, which comes after 0x08 and 0x18; nothing read
        // before it may be stored.
        gauge.stopAnsweringAt(0x01);
        gauge.advertise();
        MDRSBluetoothService service = startScan(true);
        await(() -> gauge.requests.contains(0x01) && !service.activeScan.isConnected());
        assertEquals(Arrays.asList(0x08, 0x18, 0x01), gauge.requests);
        assertStored(0, 0, 0, 0);
    }

    @Test
    public void scanWithBluetoothOffEndsWithAMessageInBothRoles() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false); // LE off too
        // With Bluetooth and LE scanning both off, neither role creates activeScan, and each shows
        // one toast, two in all.
        assertNull(startScan(true).activeScan);
        assertNull(startScan(false).activeScan);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void callbacksForADroppedGaugeAreAnsweredWithoutASession() {
        MDRSBluetoothService service = startScan(false);
        // Reaches the GattTransport's server so the test can call its callback directly, as the
        // framework would.
        BluetoothGattServer server = ((GattTransport) service.activeScan.transport).gattServer;
        BluetoothGattServerCallback callback = shadowOf(server).getGattServerCallback();
        BluetoothGattCharacteristic requests = server.getService(Uuids.serviceUuid).getCharacteristic(Uuids.notifyUuid);
        BluetoothGattCharacteristic answers = server.getService(Uuids.serviceUuid).getCharacteristic(Uuids.responseUuid);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:00:08");
        shadowOf(server).notifyConnection(device);
        service.activeScan.disconnectDevice(device); // as the drop after three idle seconds
        // Descriptor write, characteristic read and characteristic write all arrive after the
        // drop; none may recreate a session, which the zero count checks.
        callback.onDescriptorWriteRequest(device, 1, requests.getDescriptor(Uuids.descriptorUuid), false, true, 0,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        callback.onCharacteristicReadRequest(device, 2, 0, requests);
        callback.onCharacteristicWriteRequest(device, 3, answers, false, true, 0, new byte[] {(byte) 0xB3});
        assertEquals(0, service.activeScan.getConnectionCount());
    }

    @Test
    public void answerThatFailsToParseIsDroppedSoTheResendIsRead() {
        // An answer to opcode 08 with a broken CRC, then the same answer intact.
        ArrayDeque<byte[]> answers = new ArrayDeque<>(Arrays.asList(
                new byte[] {(byte) 0xB3, 0x00, 0x08, 0x00, 0x00, (byte) 0xC6, (byte) 0xC3},
                new byte[] {(byte) 0xB3, 0x00, 0x08, 0x00, 0x00, (byte) 0xC6, (byte) 0xC2}));
        // A bare ScanManager whose transport and connection map are filled by hand, with no scan
        // started.
        ScanManager manager = new ScanManager(app);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:00:09");
        PacketSession session = new PacketSession(manager, device) {
            // Empty, so the session runs no sync of its own and only the sendRequest call below
            // drives it.
            @Override protected void execute() {
            }
        };
        manager.transport = new GattClient(app, null) {
            // Each write is answered at once from the queue, first the answer with the bad CRC and
            // then the intact one, so sendRequest must drop the first and read the second.
            @Override public void writeValue(BluetoothDevice d, byte[] data) {
                session.writeResponse(answers.poll());
            }
            @Override public void start() {
            }
            @Override public void stop() {
            }
            @Override public void disconnect(BluetoothDevice d) {
            }
        };
        manager.connections.put(device, session);
        // A non-null result shows the failed parse did not end the request.
        assertNotNull(session.sendRequest(new DataMessage(0x08, new byte[0])));
    }
}
