package com.alvovel.sbir.mdrs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.alvovel.sbir.mdrs.Commercial.R;

/**
 * The main screen, started by {@link SplashActivity}.
 */
public class DashboardActivity extends FragmentHostActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);
		startService(new android.content.Intent(this, com.alvovel.sbir.mdrs.service.MDRSBluetoothService.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_dashboard, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			case R.id.action_export_database:
				startActivity(new Intent(this, ExportDatabaseActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
