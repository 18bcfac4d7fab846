package com.alvovel.sbir.mdrs.activity;

import android.os.Bundle;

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
}
