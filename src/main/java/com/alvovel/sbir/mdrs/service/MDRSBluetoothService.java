/*
 * Android service that owns at most one active ConnectionManager, kept in activeScan. A start
 * command with the start_scan extra creates a ScanManager when none is active, and startScanning
 * attaches scanListener before starting it. Each state change of the manager, and each Bluetooth
 * adapter state broadcast, calls updateNotification. While a manager exists, updateNotification
 * keeps the service in the foreground with scanning or connected text; otherwise it drops the
 * foreground state. It then notifies every registered StateListener. The manager is detached and
 * discarded when it reports STOPPED or when Bluetooth is disabled.
 */
package com.alvovel.sbir.mdrs.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.activity.SplashActivity;
import com.alvovel.sbir.mdrs.app.MDRSApplication;

import java.util.ArrayList;
import java.util.List;

public class MDRSBluetoothService extends Service {

    /**
     * Clients that bind cast the IBinder to ServiceBinder to reach this instance through its
     * service field.
     */
    private final IBinder binder = new ServiceBinder();
    /**
     * Null on devices without Bluetooth, a case getScanState and isBleSupported both handle.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null when idle; startScanning sets it, and the two teardown paths clear it.
     */
    public ConnectionManager activeScan;
    /**
     * Called after every updateNotification; callers add and remove entries directly.
     */
    public List<StateListener> listeners = new ArrayList<>();

    private ConnectionManager.StateListener scanListener = new ConnectionManager.StateListener() {
        @Override
        public void onStateChanged() {
            // A stopped manager is detached and released, so startScanning's precondition holds
            // for the next scan.
            if (activeScan.state == ConnectionManager.State.STOPPED) {
                if (activeScan != null) {
                    activeScan.removeListener(scanListener);
                    activeScan.stop();
                    activeScan = null;
                }
            }

            updateNotification();
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to every adapter state change; only the disabled state tears down the
            // manager, but the notification is refreshed every time.
            if (getScanState() == ScanState.STATE_DISABLED) {
                // bluetooth is disabled, stop all running operations
                if (activeScan != null) {
                    activeScan.removeListener(scanListener);
                    activeScan.stop();
                    activeScan = null;
                }
            }

            updateNotification();
        }
    };

    public MDRSBluetoothService() {
    }

    public final class ServiceBinder extends Binder {
        public final MDRSBluetoothService service = MDRSBluetoothService.this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Can be null when the device has no Bluetooth adapter.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // watch BLE state changes in order to stop scan in that case
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Must stay paired with the unregisterReceiver call in onDestroy.
        registerReceiver(stateReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (activeScan != null) {
            activeScan.onScanTimeout();
        }

        unregisterReceiver(stateReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The activeScan check stops a repeated start command from tripping the checkState in
            // startScanning.
            if (intent.getBooleanExtra("start_scan", false) && activeScan == null) {
                startScanning(new ScanManager((MDRSApplication) getApplication()));
            }
        }

        // tell the system not to restart the service once stopped
        return START_NOT_STICKY;
    }

    /**
     * The checks are ordered by priority: a disabled adapter wins over everything. With Bluetooth
     * on, a manager that is not connected means scanning, no manager means idle, and a connected
     * manager means connected.
     */
    public final int getScanState() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return ScanState.STATE_DISABLED;
        } else if (activeScan == null || !activeScan.isConnected()) {
            if (activeScan != null) {
                return ScanState.STATE_SCANNING;
            }

            return ScanState.STATE_IDLE;
        }

        return ScanState.STATE_CONNECTED;
    }

    public final boolean isBleSupported() {
        // Central mode needs an LE scanner, and the other mode needs an advertiser.
        return bluetoothAdapter != null &&
                (((MDRSApplication)getApplication()).isScanModeCentral() ?
                        bluetoothAdapter.getBluetoothLeScanner() != null :
                        bluetoothAdapter.getBluetoothLeAdvertiser() != null);
    }

    /**
     * Precondition: no manager is active. The listener is attached before start() so that state
     * changes raised during the start are not missed.
     */
    public final void startScanning(ConnectionManager manager) {
        // Throws IllegalStateException when a manager is already active.
        com.google.common.base.Preconditions.checkState(activeScan == null, "function already running");

        activeScan = manager;
        activeScan.addListener(scanListener);
        activeScan.start();

        updateNotification();
    }

    protected final void updateNotification() {
        String content;

        if (activeScan != null) {
            // determine the notification text
            if (activeScan.isConnected()) {
                // The count is passed both as the plural quantity and as the format argument.
                int count = activeScan.getConnectionCount();
                content = getResources().getQuantityString(R.plurals.connected_to, count, count);
            } else {
                // Integer division truncates, so 4500 ms remaining is shown as 4 seconds.
                int timeLeft = (int) (activeScan.remainingMillis / 1000);
                content = getResources().getQuantityString(R.plurals.scanning, timeLeft, timeLeft);
            }

            // Create pending intent that opens the app
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_UPDATE_CURRENT with request code 0 reuses a single pending intent across
            // updates.
            PendingIntent contentIntent = PendingIntent.getActivity(this,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Notification channels exist from Android O on; registering an existing id again does
            // not create a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                NotificationChannel notificationChannel =
                        new NotificationChannel("channel-01",
                                getString(R.string.channel_01_name),
                                NotificationManager.IMPORTANCE_DEFAULT);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            // The builder must use the same channel id that was registered above.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel-01");
            builder.setContentTitle(getString(R.string.scanning_notification_title));
            builder.setContentText(content);
            builder.setSmallIcon(R.drawable.ic_bluetooth_searching_white);
            builder.setContentIntent(contentIntent);

            // only alert once when the notification is updated
            builder.setOnlyAlertOnce(true);

            // submit notification
            startForeground(1, builder.build());
        } else {
            // With no manager left, the foreground state ends and true removes the notification.
            stopForeground(true);
        }

        // notify all listeners about the new status
        List<StateListener> listenerCopy = new ArrayList<>(listeners);
        // Listeners are called on a copy, so they can unregister during the callback without
        // breaking the loop.
        for (StateListener l : listenerCopy) {
            l.onStateChanged();
        }
    }

    /**
     * Integer constants returned by getScanState.
     */
    public static final class ScanState {
        private static final int[] states;
        public static final int STATE_DISABLED = 1;
        public static final int STATE_IDLE = 2;
        public static final int STATE_SCANNING = 3;
        public static final int STATE_CONNECTED = 4;

        static {
            states = new int[]{STATE_DISABLED, STATE_IDLE, STATE_SCANNING,
                    STATE_CONNECTED};
        }

        /**
         * Returns a copy, so callers cannot change the shared array.
         */
        public static int[] getStates() {
            return states.clone();
        }

        protected ScanState() {
        }
    }

    public interface StateListener {
        void onStateChanged();
    }
}
