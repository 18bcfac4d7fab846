/*
 * Hosts a two-page pager, personnel at index 0 and events at index 1, and starts
 * MDRSBluetoothService each time it is created. The unit filter lives in the application's
 * preferences. applyUnitFilter writes it, rebuilds every TaskFragment so each reads the new value,
 * and refreshes the menu so the clear-filter action shows only while a filter is set. The menu
 * also opens the settings and export screens. openPersonnelDetails and openEventGroupDetails start
 * detail screens with the EXTRA_PERSONNEL_ID and EXTRA_EVENT_GROUP_ID extras.
 */
package com.alvovel.sbir.mdrs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.fragment.DashboardEventsFragment;
import com.alvovel.sbir.mdrs.fragment.DashboardPersonnelFragment;
import com.alvovel.sbir.mdrs.fragment.TaskFragment;
import com.alvovel.sbir.mdrs.service.MDRSBluetoothService;

/**
 * The main screen, started by {@link SplashActivity}. Pages the personnel and event lists, which
 * both show only the unit set by {@link #applyUnitFilter(String)}.
 */
public class DashboardActivity extends FragmentHostActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);
		((ViewPager) findViewById(R.id.dashboard_pager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Any position other than 0 gives the events page; getCount keeps positions to 0
				// and 1.
				return position == 0 ? new DashboardPersonnelFragment() : new DashboardEventsFragment();
			}

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(position == 0 ? R.string.personnel : R.string.events);
			}
		});
		// Starting an already running service only delivers another start command to it, so
		// recreating the dashboard, for example on rotation, does not create a second service.
		startService(new Intent(this, MDRSBluetoothService.class));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The empty string means no filter, so the action is hidden then.
		menu.findItem(R.id.action_clear_filter).setVisible(!getUnitNameFilter().isEmpty());
		return super.onPrepareOptionsMenu(menu);
	}

	/** @return the stored unit name filter, "" when none */
	public String getUnitNameFilter() {
		return ((MDRSApplication) getApplication()).getStringPreference(R.string.dashboard_filter_unit_name_key, "");
	}

	/**
	 * Stores the unit name filter ("" for none) and builds both lists again with it: the events
	 * list only ever appends groups newer than those it holds.
	 */
	public void applyUnitFilter(String unitName) {
		((MDRSApplication) getApplication()).setDashboardFilterUnit(unitName);
		// Detach followed by attach in one transaction tears down and recreates each fragment's
		// view while keeping the same fragment instance.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (TaskFragment fragment : findFragments(TaskFragment.class)) {
			transaction.detach(fragment).attach(fragment);
		}
		transaction.commit();
		// Re-runs onPrepareOptionsMenu so the clear-filter item follows the new filter.
		invalidateOptionsMenu();
	}

	public void openPersonnelDetails(Long personnelId) {
		// longValue unboxes the id, so a null id throws here before any screen starts.
		startActivity(new Intent(this, PersonnelDetailsActivity.class).putExtra("EXTRA_PERSONNEL_ID", personnelId.longValue()));
	}

	public void openEventGroupDetails(Long eventGroupId) {
		startActivity(new Intent(this, EventGroupDetailsActivity.class).putExtra("EXTRA_EVENT_GROUP_ID", eventGroupId.longValue()));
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
			case R.id.action_clear_filter:
				applyUnitFilter("");
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
