package com.alvovel.sbir.mdrs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.o;
import android.support.v4.app.u;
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

/**
 * Two-page detail screen for one person. It requires EXTRA_PERSONNEL_ID and refreshes when the
 * person, or any gauge assigned to that person, is saved.
 */
public class PersonnelDetailsActivity extends BaseActivity implements MDRSDatabase.Listener {
	/**
	 * The page count, getItem cases and getPageTitle cases must stay in step. Positions outside
	 * 0..1 throw.
	 */
	final class PersonnelPagerAdapter extends o {
		public PersonnelPagerAdapter() {
			super(PersonnelDetailsActivity.this.f());
		}
		
		@Override
		public Fragment getItem(int position) {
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
		public Object d() {
			MDRSDatabase database = ((MDRSApplication)h).database;
			return database.getPersonnel(personnelId, true);
		}
	}
	public Personnel personnel;
	private android.support.v4.a.c loader;
	
	private ViewPager pager;
	
	@Override
	public void objectSaved(Object object) {
		if (object instanceof Gauge) {
			Gauge gauge = (Gauge)object;
			// Until the first load delivers personnel, saves are ignored. A gauge counts when its
			// personnel id matches this person.
			if (personnel != null && gauge.getPersonnelId().equals(personnel.getId())) {
				loader.h();
			}
		} else if (object instanceof Personnel) {
			Personnel personnel = (Personnel)object;
			if (this.personnel != null && personnel.getId() == this.personnel.getId()) {
				loader.h();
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
			pager.a(new ViewPager.f() {
				@Override
				public final void a() {
					invalidateOptionsMenu();
				}
				@Override
				public final void a(int position) {}
				@Override
				public final void a(int position, float unused) {}
			});
		}
		
		// Fails fast when the extra is absent, because the loader below reads it without a default
		// check.
		com.google.common.base.Preconditions.checkArgument(getIntent().hasExtra("EXTRA_PERSONNEL_ID"), "%s is required", "EXTRA_PERSONNEL_ID");
		loader = u.a(this).a(new u.a() {
			@Override
			public final android.support.v4.a.c<Personnel> b_() {
				return new PersonnelLoader(PersonnelDetailsActivity.this, getIntent().getExtras().getLong("EXTRA_PERSONNEL_ID"));
			}
			@Override
			public final void a(Object object) {
				personnel = (Personnel)object;
				
				// Every page that is a PersonnelFragment gets the new data, not just the visible
				// one.
				for (PersonnelFragment fragment : (
					findFragments(PersonnelFragment.class)
				)) {
					fragment.showPersonnel(personnel);
				}
				
				invalidateOptionsMenu();
			}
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
		
		startService(new Intent(this, MDRSBluetoothService.class));
	}
}
