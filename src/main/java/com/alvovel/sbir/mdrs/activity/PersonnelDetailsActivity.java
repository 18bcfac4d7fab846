/*
 * Shows one personnel record, picked by the required EXTRA_PERSONNEL_ID extra, on two pages:
 * gauges and events. A PersonnelLoader reads the record from the application database. Each result
 * is stored in the public personnel field and handed to every attached PersonnelFragment. While
 * resumed, the activity listens for database saves and asks the loader to reload when a gauge
 * assigned to this person, or the person's own record, is saved. Each resume also starts the
 * Bluetooth service.
 */
package com.alvovel.sbir.mdrs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.MDRSDatabase;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.data.model.Personnel;
import com.alvovel.sbir.mdrs.fragment.PersonnelDetailsDevicesFragment;
import com.alvovel.sbir.mdrs.fragment.PersonnelDetailsEventsFragment;
import com.alvovel.sbir.mdrs.fragment.PersonnelFragment;
import com.alvovel.sbir.mdrs.loader.TimedLoader;
import com.alvovel.sbir.mdrs.service.MDRSBluetoothService;

public class PersonnelDetailsActivity extends BaseActivity implements MDRSDatabase.Listener {
	final class PersonnelPagerAdapter extends FragmentPagerAdapter {
		public PersonnelPagerAdapter() {
			super(PersonnelDetailsActivity.this.getSupportFragmentManager());
		}
		
		@Override
		public Fragment getItem(int position) {
			// Positions 0 and 1 must stay in step with getCount and getPageTitle.
			switch (position) {
				case 0: {
					return new PersonnelDetailsDevicesFragment();
				}
				case 1: {
					return new PersonnelDetailsEventsFragment();
				}
				default: {
					throw new IllegalArgumentException(
						String.format("position is invalid: %1$d", position));
				}
			}
		}
		
		@Override
		public int getCount() {
			return 2;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0: {
					return getResources().getString(R.string.gauges);
				}
				case 1: {
					return getResources().getString(R.string.events);
				}
				default: {
					throw new IllegalArgumentException(
						String.format("position is invalid: %1$d", position));
				}
			}
		}
	}
	static final class PersonnelLoader extends TimedLoader {
		private Long personnelId;
		
		public PersonnelLoader(Context context, Long personnelId) {
			super(context, 1L, true);
			this.personnelId = personnelId;
		}
		
		@Override
		public Object loadInBackground() {
			// A Loader keeps the application context, so the cast to MDRSApplication holds.
			MDRSDatabase database = ((MDRSApplication)getContext()).database;
			return database.getPersonnel(personnelId, true);
		}
	}
	/**
	 * Null until the first load finishes; objectSaved ignores every save until then.
	 */
	public Personnel personnel;
	private android.support.v4.content.Loader loader;
	
	private ViewPager pager;
	
	@Override
	public void objectSaved(Object object) {
		if (object instanceof Gauge) {
			Gauge gauge = (Gauge)object;
			// A saved gauge is relevant when its personnel id equals this person's id, so edits to
			// this person's gauges reload the record.
			if (personnel != null && gauge.getPersonnelId().equals(personnel.getId())) {
				loader.onContentChanged();
			}
		} else if (object instanceof Personnel) {
			Personnel personnel = (Personnel)object;
			if (this.personnel != null && personnel.getId() == this.personnel.getId()) {
				loader.onContentChanged();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personnel_details);
		
		pager = (ViewPager)findViewById(R.id.personnel_details_pager);
		if (pager != null) {
			pager.setAdapter(new PersonnelPagerAdapter());
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public final void onPageSelected(int selected) {
					invalidateOptionsMenu();
				}
				@Override
				public final void onPageScrollStateChanged(int state) {}
				@Override
				public final void onPageScrolled(int position, float unused, int unusedPixels) {}
			});
		}
		
		// Throws IllegalArgumentException when the extra is missing, before the loader is set up.
		com.google.common.base.Preconditions.checkArgument(getIntent().hasExtra("EXTRA_PERSONNEL_ID"), "%s is required", "EXTRA_PERSONNEL_ID");
		loader = LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks() {
			@Override
			public final android.support.v4.content.Loader onCreateLoader(int id, Bundle args) {
				// The id is read from the intent each time a loader is created.
				return new PersonnelLoader(PersonnelDetailsActivity.this, getIntent().getExtras().getLong("EXTRA_PERSONNEL_ID"));
			}
			@Override
			public final void onLoadFinished(android.support.v4.content.Loader loader, Object object) {
				personnel = (Personnel)object;
				
				// Every attached PersonnelFragment gets the new record; pages that are not created
				// yet receive nothing here.
				for (PersonnelFragment fragment : (
					findFragments(PersonnelFragment.class)
				)) {
					fragment.showPersonnel(personnel);
				}
				
				// Rebuilds the options menu after each load.
				invalidateOptionsMenu();
			}
			@Override
			public final void onLoaderReset(android.support.v4.content.Loader loader) {}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_personnel_details, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_settings: {
				startActivity(new Intent(this, SettingsActivity.class));
				// The break leads to the superclass call, whose result is returned.
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		((MDRSApplication)getApplication())
			.database
			.removeListener(this);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		((MDRSApplication)getApplication())
			.database
			.addListener(this);
		
		// Calls startService on every resume; if the service is already running, this only
		// delivers another start request.
		startService(new Intent(this, MDRSBluetoothService.class));
	}
}
