/*
 * Shows the preference screen and fills in two read-only summaries: the installed version name and
 * the current database size. SettingsFragment is hosted through the framework fragment manager
 * under a fixed tag, while the reset confirmation dialog uses the support manager. Resetting
 * removes six stored preference keys, then reloads the fragment's values and recomputes the
 * summaries. The summaries are also recomputed on each resume.
 */
package com.alvovel.sbir.mdrs.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.alvovel.sbir.dialog.BaseDialogFragment;
import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.fragment.SettingsFragment;

public class SettingsActivity extends BaseActivity {
	public static final class ResetSettingsDialog extends BaseDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.reset_settings_confirm);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					SettingsActivity parentActivity = (SettingsActivity)getActivity();
					
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(parentActivity);
					SharedPreferences.Editor editor = preferences.edit();
					// Removing a key lets its preference fall back to its default; keys not listed
					// here keep their stored values.
					editor.remove(parentActivity.getResources().getString(R.string.scan_timeout_key));
					editor.remove(parentActivity.getResources().getString(R.string.connection_timeout_key));
					editor.remove(parentActivity.getResources().getString(R.string.clear_led_on_connect_key));
					editor.remove(parentActivity.getResources().getString(R.string.temperature_unit_key));
					editor.remove(parentActivity.getResources().getString(R.string.pressure_unit_key));
					editor.remove(parentActivity.getResources().getString(R.string.time_zone_key));
					// apply updates the in-memory preferences at once, so the reload below already
					// sees the removed keys even though the disk write happens later.
					editor.apply();
					
					parentActivity.settingsFragment.loadPreferences();
					parentActivity.updateSummaries();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			return builder.create();
		}
	}
	private SettingsFragment settingsFragment;
	
	private void updateSummaries() {
		String mdrsVersionKey = getResources().getString(R.string.mdrs_version_key);
		// This needs the fragment's preference screen, so it is only called once the fragment
		// exists: from onResume and from the reset dialog.
		Preference mdrsVersionPreference = settingsFragment.getPreferenceScreen().findPreference(mdrsVersionKey);
		mdrsVersionPreference.setSummary(getAppVersion());
		
		String mdrsDatabaseKey = getResources().getString(R.string.mdrs_database_key);
		Preference mdrsDatabasePreference = settingsFragment.getPreferenceScreen().findPreference(mdrsDatabaseKey);
		
		long databaseSize = ((MDRSApplication)getApplication()).database.getSize();
		String summary;
		// Thresholds are decimal and strictly greater-than. For example, 2,500,000 bytes gives 2.5
		// with the megabyte format, while exactly 1000 bytes stays in the bytes format.
		if (databaseSize > 1000000000) { // > 1GB
			summary = getResources().getString(R.string.file_size_gigabytes, (float)databaseSize / 1000000000);
		} else if (databaseSize > 1000000) { // > 1MB
			summary = getResources().getString(R.string.file_size_megabytes, (float)databaseSize / 1000000);
		} else if (databaseSize > 1000) { // > 1KB
			summary = getResources().getString(R.string.file_size_kilobytes, (float)databaseSize / 1000);
		} else {
			// The byte count is passed as the long itself, not as a float.
			summary = getResources().getString(R.string.file_size_bytes, databaseSize);
		}
		
		mdrsDatabasePreference.setSummary(summary);
	}
	
	private String getAppVersion() {
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			
			return String.valueOf(
				info.versionName
			);
		} catch (PackageManager.NameNotFoundException e) {
			return getResources().getString(R.string.unknown);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reuses the fragment restored under this tag after recreation, so a second one is not
		// added on top.
		settingsFragment = (SettingsFragment)getFragmentManager().findFragmentByTag("TAG_SETTINGS_FRAGMENT");
		if (settingsFragment == null) {
			settingsFragment = new SettingsFragment();
			getFragmentManager()
				.beginTransaction()
				.replace(android.R.id.content, settingsFragment, "TAG_SETTINGS_FRAGMENT")
				.commit();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu, and add it to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_reset_settings) {
			ResetSettingsDialog dialog = new ResetSettingsDialog();
			dialog.show(getSupportFragmentManager(), "confirm_reset");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateSummaries();
	}
}
