/*
 * Shows Bluetooth scanning progress and lets the user pick a scan style and start or stop a scan.
 * While resumed it binds to the Bluetooth service and registers as its state listener.
 * onServiceConnected then draws the current state at once, and later changes arrive through
 * onStateChanged, which is posted to the UI thread. Both map the service's active scan to enabled
 * and checked controls, a status or last-scan panel and a state icon. onPause unbinds and disables
 * the controls. The chosen scan style lives in one boolean application preference.
 */
package com.alvovel.sbir.mdrs.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.service.ConnectionManager;
import com.alvovel.sbir.mdrs.service.MDRSBluetoothService;
import com.alvovel.sbir.mdrs.service.ScanManager;

/**
 * Shows the user how the connection process is going.
 */
public class ScannerFragment extends BaseFragment implements MDRSBluetoothService.StateListener {
    /**
     * Non-null only between onServiceConnected and disconnectService; the click handlers and
     * onStateChanged read it.
     */
    private MDRSBluetoothService service;
    private RadioButton defaultScanButton, fullScanButton;
    private ToggleButton scanToggle;
    private View lastScanLayout, scanStatusLayout;
    private TextView lastScanLabel, scanStatusLabel;
    private ImageView bluetoothIcon;
    /**
     * A single connection object serves each bind and unbind pair, so unbindService receives the
     * same instance bindService got.
     */
    private BluetoothServiceConnection connection = new BluetoothServiceConnection();
    /**
     * The scan state the icon was last drawn for. Each refresh compares against it, so the image
     * is replaced, and its animation started, only when the state changes.
     */
    private int lastBluetoothState;

    /**
     * Drops the listener and the reference, then disables every control whose click handler uses
     * the service. Needs the views from onViewCreated to exist.
     */
    private void disconnectService() {
        // Removing this listener stops further onStateChanged calls from the service to this
        // fragment.
        if (service != null) {
            service.listeners.remove(this);
            service = null;
        }

        // The controls stay disabled until the next onServiceConnected enables them again from the
        // service's state.
        defaultScanButton.setEnabled(false);
        fullScanButton.setEnabled(false);
        scanToggle.setEnabled(false);
    }

    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scanner, container, true);
    }

    @Override public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Calls BaseFragment first so fonts are applied before the listeners are attached.
        super.onViewCreated(view, savedInstanceState);

        // Set radio button listeners.
        defaultScanButton = (RadioButton) view.findViewById(R.id.scanner_default_scan);
        // The scan style is one boolean preference: default scan stores false, full scan stores
        // true. onResume() reads it back to check the matching button.
        defaultScanButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Writes on click. setChecked in onResume does not fire click listeners, so
                // restoring the selection never writes the preference back.
                getMdrsApplication().setBooleanPreference(R.string.transfer_raw_data_key, false);
            }
        });
        fullScanButton = (RadioButton) view.findViewById(R.id.scanner_full_scan);
        fullScanButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                getMdrsApplication().setBooleanPreference(R.string.transfer_raw_data_key, true);
            }
        });

        // Set scan toggle listener.
        scanToggle = (ToggleButton) view.findViewById(R.id.scanner_scan_button);
        scanToggle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // isChecked already reflects the new state when the click fires. Checked starts a
                // fresh ScanManager scan; unchecked ends the active scan through its timeout path.
                if (scanToggle.isChecked()) {
                    service.startScanning(new ScanManager(getMdrsApplication()));
                } else {
                    service.activeScan.onScanTimeout();
                }
            }
        });

        lastScanLayout = view.findViewById(R.id.scanner_last_scan);
        lastScanLabel = (TextView) view.findViewById(R.id.scanner_last_scan_label);
        scanStatusLayout = view.findViewById(R.id.scanner_scan_status);
        scanStatusLabel = (TextView) view.findViewById(R.id.scanner_scan_status_label);
        bluetoothIcon = (ImageView) view.findViewById(R.id.scanner_bluetooth_icon);

        // Configure bluetooth icon.
        bluetoothIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // 0 means no message, so no service or an unrecognised state shows no toast.
                int messageId = 0;
                if (service != null) {
                    switch (service.getScanState()) {
                        case MDRSBluetoothService.ScanState.STATE_DISABLED:
                            messageId = R.string.bluetooth_disabled;
                            break;
                        case MDRSBluetoothService.ScanState.STATE_IDLE:
                            messageId = R.string.bluetooth_inactive;
                            break;
                        case MDRSBluetoothService.ScanState.STATE_SCANNING:
                            messageId = R.string.bluetooth_active;
                            break;
                        case MDRSBluetoothService.ScanState.STATE_CONNECTED:
                            messageId = R.string.bluetooth_connected;
                            break;
                    }
                }

                if (messageId != 0) {
                    Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override public final void onStateChanged() {
        // Posted to the UI thread because the views must only be touched there.
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                // disconnectService() may have run since the post; the controls are then off.
                if (service == null) {
                    return;
                }
                // Read once so all the flags below describe the same scan object.
                ConnectionManager activeScan = service.activeScan;
                // For example, a ScanManager in RUNNING gives isDefault false and isScanning and
                // isRunning true. The style buttons are disabled, the toggle is enabled (if BLE is
                // supported) and checked, and the status panel shows. Any other ConnectionManager
                // subclass leaves isDefault and isScanning false, which disables all three
                // controls and shows the last-scan panel.
                boolean isDefault = (activeScan == null),
                        isScanning = activeScan instanceof ScanManager,
                        isFailed = (activeScan != null
                                && activeScan.state == ConnectionManager.State.FAILED),
                        isStarting = (activeScan != null
                                && activeScan.state == ConnectionManager.State.STARTING),
                        isRunning = (activeScan != null
                                && activeScan.state == ConnectionManager.State.RUNNING);

                // Configure the scan style selection buttons.
                defaultScanButton.setEnabled(isDefault);
                // The scan style can only be changed while no scan is active.
                fullScanButton.setEnabled(isDefault);

                // Configure the scan toggle button.
                scanToggle.setEnabled((isDefault || (isScanning && !isFailed && !isStarting))
                        && service.isBleSupported());
                // Shown checked only once the scan is RUNNING. While STARTING it stays unchecked and
                // disabled, since no stop is possible yet.
                scanToggle.setChecked(isScanning && isRunning);

                // Update the status panels displayed.
                if (isScanning) { // Show scanning in progress.
                    // Display status text.
                    if (isStarting) { // Scan is starting.
                        scanStatusLabel.setText(getResources().getString(R.string.starting_scan));
                    } else if (!isFailed) {
                        int value;
                        // Once the scan has a connection, the connection count replaces the
                        // countdown.
                        if (activeScan.isConnected()) { // Connected.
                            // The count feeds both the plural choice and the format argument.
                            value = activeScan.getConnectionCount();
                            scanStatusLabel.setText(getResources().getQuantityString(
                                    R.plurals.connected_to, value, value));
                        } else { // Scanning.
                            // Remaining time in whole seconds, truncated: 12,500 ms shows as 12,
                            // and anything under 1,000 ms shows as 0.
                            value = (int) (activeScan.remainingMillis / 1000);
                            scanStatusLabel.setText(getResources().getQuantityString(
                                    R.plurals.scanning, value, value));
                        }
                    } else { // Scan is failed.
                        // A FAILED scan is still a ScanManager, so the status panel stays visible
                        // with the stopping text.
                        scanStatusLabel.setText(getResources().getString(R.string.stopping_scan));
                    }

                    // Show scan status panel.
                    scanStatusLayout.setVisibility(View.VISIBLE);
                    // After each refresh, exactly one of the two panels is visible.
                    lastScanLayout.setVisibility(View.GONE);
                } else { // Show previous scan.
                    // Read fresh on each refresh, so the label follows the latest stored scan
                    // time.
                    MDRSApplication.ValueFormatter formatter = getMdrsApplication().formatter;
                    MDRSApplication application = getMdrsApplication();
                    // Defaults to 0 when no scan time has been stored yet.
                    long lastScan = application.preferences.getLong(
                            application.getResources().getString(R.string.last_scan_key), 0L);
                    // The time zone choice comes from the formatter's own UTC setting.
                    lastScanLabel.setText(formatter.formatTimestamp(lastScan,
                            formatter.isUtcTimeZone()));
                    scanStatusLayout.setVisibility(View.GONE);
                    lastScanLayout.setVisibility(View.VISIBLE);
                }

                // Update icon on state change.
                if (lastBluetoothState != service.getScanState()) {
                    // Stored before the switch, so an unrecognised state is still remembered and
                    // keeps the previous image.
                    lastBluetoothState = service.getScanState();
                    switch (service.getScanState()) {
                        case MDRSBluetoothService.ScanState.STATE_DISABLED:
                            bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_02);
                            break;
                        case MDRSBluetoothService.ScanState.STATE_IDLE:
                            bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_01);
                            break;
                        case MDRSBluetoothService.ScanState.STATE_SCANNING:
                            bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_flashing);
                            break;
                        case MDRSBluetoothService.ScanState.STATE_CONNECTED:
                            bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_03);
                            break;
                    }

                    Drawable d = bluetoothIcon.getDrawable();
                    // A frame-animated icon does not run by itself, so it is started once set,
                    // unless it is already running.
                    if (d instanceof AnimationDrawable) {
                        AnimationDrawable animation = (AnimationDrawable) d;
                        if (!animation.isRunning()) {
                            animation.start();
                        }
                    }
                }
            }
        });
    }

    @Override public final void onResume() {
        super.onResume();

        // Connect to Bluetooth service.
        Intent intent = new Intent(getActivity(), MDRSBluetoothService.class);
        // Flag 0 omits BIND_AUTO_CREATE, so the connection completes only while the service is
        // already running; this fragment never starts the service.
        getActivity().bindService(intent, connection, 0);

        // Update UI with any previous scan style selected.
        (getMdrsApplication().isTransferRawDataEnabled() ? fullScanButton : defaultScanButton)
                .setChecked(true);
    }

    @Override public final void onPause() {
        super.onPause();

        // Disconnect from Bluetooth service.
        getActivity().unbindService(connection);
        // unbindService does not trigger onServiceDisconnected, so the listener and the controls
        // are cleared here directly.
        disconnectService();
    }

    final class BluetoothServiceConnection implements ServiceConnection {
        @Override public final void onServiceConnected(ComponentName comp, IBinder binder) {
            // The binder is cast to the service's own binder type, which hands back the service
            // object for direct calls.
            service = ((MDRSBluetoothService.ServiceBinder) binder).service;
            // Registers before the first refresh so that later state changes reach this fragment.
            service.listeners.add(ScannerFragment.this);

            ConnectionManager activeScan = service.activeScan;
            // Same state mapping as onStateChanged, run directly because onServiceConnected is
            // delivered on the main thread. It draws the screen for the state found at bind time.
            boolean isDefault = (activeScan == null),
                    isScanning = activeScan instanceof ScanManager,
                    isFailed = (activeScan != null
                            && activeScan.state == ConnectionManager.State.FAILED),
                    isStarting = (activeScan != null
                            && activeScan.state == ConnectionManager.State.STARTING),
                    isRunning = (activeScan != null
                            && activeScan.state == ConnectionManager.State.RUNNING);

            // Configure the scan style selection buttons.
            defaultScanButton.setEnabled(isDefault);
            fullScanButton.setEnabled(isDefault);

            // Configure the scan toggle button.
            scanToggle.setEnabled((isDefault || (isScanning && !isFailed && !isStarting))
                    && service.isBleSupported());
            scanToggle.setChecked(isScanning && isRunning);

            // Update the status panels displayed.
            if (isScanning) { // Show scanning in progress.
                // Display status text.
                if (isStarting) { // Scan is starting.
                    scanStatusLabel.setText(getResources().getString(R.string.starting_scan));
                } else if (!isFailed) {
                    int value;
                    // Same branch order as onStateChanged: STARTING first, then connected, then
                    // the countdown, else the FAILED text.
                    if (activeScan.isConnected()) { // Connected.
                        value = activeScan.getConnectionCount();
                        scanStatusLabel.setText(getResources().getQuantityString(
                                R.plurals.connected_to, value, value));
                    } else { // Scanning.
                        // Whole seconds, truncated as in onStateChanged.
                        value = (int) (activeScan.remainingMillis / 1000);
                        scanStatusLabel.setText(getResources().getQuantityString(
                                R.plurals.scanning, value, value));
                    }
                } else { // Scan is failed.
                    scanStatusLabel.setText(getResources().getString(R.string.stopping_scan));
                }

                // Show scan status panel.
                scanStatusLayout.setVisibility(View.VISIBLE);
                lastScanLayout.setVisibility(View.GONE);
            } else { // Show previous scan.
                MDRSApplication.ValueFormatter formatter = getMdrsApplication().formatter;
                MDRSApplication application = getMdrsApplication();
                long lastScan = application.preferences.getLong(
                        application.getResources().getString(R.string.last_scan_key), 0L);
                lastScanLabel.setText(formatter.formatTimestamp(lastScan,
                        formatter.isUtcTimeZone()));
                scanStatusLayout.setVisibility(View.GONE);
                lastScanLayout.setVisibility(View.VISIBLE);
            }

            // Update icon on state change.
            if (lastBluetoothState != service.getScanState()) {
                lastBluetoothState = service.getScanState();
                switch (service.getScanState()) {
                    case MDRSBluetoothService.ScanState.STATE_DISABLED:
                        bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_02);
                        break;
                    case MDRSBluetoothService.ScanState.STATE_IDLE:
                        bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_01);
                        break;
                    case MDRSBluetoothService.ScanState.STATE_SCANNING:
                        bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_flashing);
                        break;
                    case MDRSBluetoothService.ScanState.STATE_CONNECTED:
                        bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_03);
                        break;
                }

                Drawable d = bluetoothIcon.getDrawable();
                if (d instanceof AnimationDrawable) {
                    AnimationDrawable animation = (AnimationDrawable) d;
                    if (!animation.isRunning()) {
                        animation.start();
                    }
                }
            }
        }

        @Override public final void onServiceDisconnected(ComponentName comp) {
            // Called when the service's process is lost; clears the reference and disables the
            // controls until the next connection.
            disconnectService();
        }
    }
}
