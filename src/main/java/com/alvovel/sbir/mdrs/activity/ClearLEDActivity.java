/*
 * Builds one GaugeGattClient for the gauge whose id arrives in EXTRA_GAUGE_ID and attaches it as
 * the screen's scanner, so the clearing work runs inside that client's session.
 */
package com.alvovel.sbir.mdrs.activity;

import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.service.GaugeGattClient;

/**
 * Clears the LEDs of the gauge given by EXTRA_GAUGE_ID: its {@link GaugeGattClient} session sends
 * the gauge the clear-LED command, then reads and stores the gauge's info.
 */
public class ClearLEDActivity extends TargetedFunctionActivity {
	@Override
	protected void setupViews() {
		// A client retained across a configuration change is kept.
		if (isScannerAttached()) {
			return;
		}
		MDRSApplication application = (MDRSApplication)getApplication();
		// The id defaults to 0 when the extra is absent.
		Gauge gauge = application.database.getGauge(getIntent().getLongExtra("EXTRA_GAUGE_ID", 0), false);
		attachScanner(new GaugeGattClient(application, gauge));
	}
}
