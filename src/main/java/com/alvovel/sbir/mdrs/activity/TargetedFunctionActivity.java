package com.alvovel.sbir.mdrs.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.service.ConnectionManager;
import com.alvovel.sbir.mdrs.service.GaugeConnection;
import com.alvovel.sbir.mdrs.service.MDRSBluetoothService;

/**
 * Base class for activities that must attach the {@link GaugeConnection} to the
 * {@link MDRSBluetoothService}, and abort if this is not possible because scanning
 * is not supported or the service is already busy with another scan.
 */
public abstract class TargetedFunctionActivity extends
		ModalActivity implements ServiceConnection, ConnectionManager.StateListener {

	/**
	 * This holder is returned by onRetainCustomNonConfigurationInstance and read back in onCreate,
	 * carrying the scanner and the scanning flag across a configuration change.
	 */
	private static final class SavedScanState {
		boolean scanning;
		GaugeConnection scanner;
	}
	
	/**
	 * The bound Bluetooth service.
	 */
	private MDRSBluetoothService bluetoothService;
	
	/**
	 * The Bluetooth scanner to be attached to this activity.
	 */
	private GaugeConnection scanner;
	
	/**
	 * Whether scanning has already been started with the given
	 * scanner, possibly before a configuration change.
	 */
	private boolean scanning;
	
	/**
	 * A label that shows the current scan status.
	 */
	private TextView statusText;
	private Button cancelButton;

	/**
	 * Starts scanning once both the service and the scanner are available.
	 * Finishes the activity if scanning is unsupported or the service is busy.
	 */
	private void startScanIfReady() {
		// Both onServiceConnected and attachScanner call this method, in either order, so it
		// proceeds only once both the service and the scanner are present. The scanning flag,
		// which may have been restored, keeps a second scan from being started.
		if (bluetoothService == null || scanner == null || scanning) {
			return;
		}
		int resourceID;
		if (!bluetoothService.isBleSupported()) {
			resourceID = R.string.scanning_not_supported;
		} else if (bluetoothService.activeScan == null) {
			bluetoothService.startScanning(scanner);
			scanning = true;
			return;
		} else {
			resourceID = R.string.bluetooth_busy;
		}
		// An unsupported device or a busy service ends the activity after a long toast.
		Toast.makeText(TargetedFunctionActivity.this, resourceID, Toast.LENGTH_LONG).show();
		finish();
	}
	
	/**
	 * Updates the status text and the cancel button from the scanner state.
	 */
	private void updateStatus() {
		Resources resources = getResources();
		// STOPPED closes the activity. In the FAILED and connected states the cancel button is
		// disabled.
		if (scanner.state == ConnectionManager.State.STOPPED) {
			finish();
		} else if (scanner.state == ConnectionManager.State.STARTING) {
			statusText.setText(resources.getString(R.string.starting_scan));
		} else if (scanner.state == ConnectionManager.State.FAILED) {
			cancelButton.setEnabled(false);
			statusText.setText(resources.getString(R.string.disconnecting));
		} else if (scanner.isConnected()) {
			cancelButton.setEnabled(false);
			statusText.setText(resources.getString(R.string.connected));
		} else {
			// Milliseconds are truncated to whole seconds, so 4999 ms shows 4. The same number
			// picks the plural form.
			int remaining = (int) (scanner.remainingMillis / 1000);
			statusText.setText(resources.getQuantityString(R.plurals.scanning_targeted, remaining, remaining));
		}

	}

	/**
	 * Called after a scanner is attached.
	 */
	protected final void attachScanner(GaugeConnection newScanner) {
		// Only the first scanner is kept, including one restored in onCreate; any later scanner is
		// ignored.
		if (isScannerAttached()) {
			return;
		}
		scanner = newScanner;
		scanner.addListener(this);
		startScanIfReady();
	}

	/**
	 * Retains the scanner and scanning flag across a configuration change.
	 */
	@Override
	public final Object onRetainCustomNonConfigurationInstance() {
		SavedScanState result = new SavedScanState();
		result.scanner = this.scanner;
		// The flag is kept so that the recreated activity does not start a second scan with the
		// same scanner.
		result.scanning = this.scanning;
		return result;
	}

	/**
	 * Called after the layout is set.
	 */
	protected abstract void setupViews();

	protected final boolean isScannerAttached() {
		return scanner != null;
	}

	/**
	 * Updates the state description. Scanner updates may be generated from a
	 * thread that is not the UI thread, so this method wraps the actual update
	 * with a runnable that is executed from the UI thread.
	 */
	@Override
	public final void onStateChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateStatus();
			}
		});
	}

	/**
	 * Back is ignored. The activity ends from updateStatus on STOPPED or from startScanIfReady.
	 */
	@Override
	public void onBackPressed() {
		// Do nothing -- disable exiting via back button
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_targeted_function);
		statusText = (TextView) findViewById(R.id.targeted_function_message);
		cancelButton = (Button) findViewById(R.id.targeted_function_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps made before a scanner is attached are ignored.
				if (scanner == null) {
					return;
				}
				scanner.onScanTimeout();
			}
		});

		// Restore the scanner retained across a configuration change.
		final Object savedInstance =
			getLastCustomNonConfigurationInstance();

		// Both the retained object and its state are null on a first launch, and then nothing is
		// restored.
		SavedScanState savedState = null;
		if (savedInstance != null) {
			savedState = (SavedScanState) savedInstance;
		}

		if (savedState != null) {
			scanner = savedState.scanner;
			scanning = savedState.scanning;
		}
		// setupViews runs after the restore, so subclasses can use isScannerAttached to see
		// whether a scanner came back.
		setupViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing the listener here and unbinding the service must stay paired with the
		// addListener and bindService calls in onResume.
		if (scanner != null) {
			scanner.removeListener(this);
		}
		unbindService(this);
	}

	@Override
	protected void onResume() {
		// bindService is called with flags 0, without BIND_AUTO_CREATE, so onServiceConnected runs
		// only while the service already exists.
		super.onResume();
		if (scanner != null) {
			// The status is refreshed first, because state changes made while the activity was
			// paused were not delivered.
			updateStatus();
			scanner.addListener(this);
		}
		// Bind to the Bluetooth service in both cases.
		bindService(new Intent(this, MDRSBluetoothService.class), this, 0);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// Every reconnection stores the service again and retries the start. The scanning flag
		// keeps this from starting twice.
		bluetoothService = ((MDRSBluetoothService.ServiceBinder) binder).service;
		startScanIfReady();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		//Intentionally blank
	}

}
