/*
 * Shows one gauge, picked by the required EXTRA_GAUGE_ID extra, across three swipeable pages:
 * info, events and notes. A GaugeLoader reads the gauge from the application database. Each load
 * result is stored in the public gauge field, pushed to the overview fragment and used to refresh
 * the options menu. While resumed, the activity listens for database saves and asks the loader to
 * reload when this gauge is saved; each resume also forces a reload if none is pending. Clearing
 * LEDs passes through a confirmation dialog before ClearLEDActivity is opened.
 */
package com.alvovel.sbir.mdrs.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.alvovel.sbir.dialog.BaseDialogFragment;
import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.MDRSDatabase;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.fragment.GaugeDetailsEventsFragment;
import com.alvovel.sbir.mdrs.fragment.GaugeDetailsNotesFragment;
import com.alvovel.sbir.mdrs.fragment.GaugeDetailsOverviewFragment;
import com.alvovel.sbir.mdrs.fragment.NotesFragment;
import com.alvovel.sbir.mdrs.loader.TimedLoader;
import com.alvovel.sbir.mdrs.service.MDRSBluetoothService;

public class GaugeDetailsActivity extends BaseActivity implements MDRSDatabase.Listener {
	/**
	 * Shown by clearLeds(true). OK calls back into the hosting activity with confirm false, which
	 * skips the dialog and opens ClearLEDActivity.
	 */
	@SuppressLint("ValidFragment") public static final class ClearLedConfirmDialog extends BaseDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.clear_led_confirm);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					((GaugeDetailsActivity)
						getActivity()
					).clearLeds(false);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			return builder.create();
		}
	}
	static final class GaugeLoader extends TimedLoader {
		private Long gaugeId;
		
		public GaugeLoader(Context context, Long gaugeId) {
			super(context);
			this.gaugeId = gaugeId;
		}
		
		@Override
		public Object loadInBackground() {
			// A Loader keeps the application context, which is why the cast to MDRSApplication
			// holds here.
			MDRSDatabase database = ((MDRSApplication)getContext()).database;
			return database.getGauge(gaugeId, true);
		}
	}
	final class GaugePagerAdapter extends FragmentPagerAdapter {
		public GaugePagerAdapter() {
			super(GaugeDetailsActivity.this.getSupportFragmentManager());
		}
		
		@Override
		public Fragment getItem(int position) {
			// Positions 0 to 2 must stay in step with getCount and getPageTitle;
			// onPrepareOptionsMenu also assumes the notes page is position 2.
			switch (position) {
				case 0: {
					return new GaugeDetailsOverviewFragment();
				}
				case 1: {
					return new GaugeDetailsEventsFragment();
				}
				case 2: {
					return new GaugeDetailsNotesFragment();
				}
				default: {
					throw new IllegalArgumentException(
						String.format("position is invalid: %1$d", position));
				}
			}
		}
		
		@Override
		public int getCount() {
			return 3;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0: {
					return getResources().getString(R.string.info);
				}
				case 1: {
					return getResources().getString(R.string.events);
				}
				case 2: {
					return getResources().getString(R.string.notes);
				}
				default: {
					throw new IllegalArgumentException(
						String.format("position is invalid: %1$d", position));
				}
			}
		}
	}
	private Long gaugeId;
	/**
	 * Null until the first load finishes; onPrepareOptionsMenu hides the clear LEDs action while
	 * it is null.
	 */
	public Gauge gauge;
	
	private ViewPager pager;
	
	private TimedLoader loader;
	
	private void clearLeds(boolean confirm) {
		// Confirm.
		if (confirm) {
			ClearLedConfirmDialog dialog = new ClearLedConfirmDialog();
			dialog.show(getSupportFragmentManager(), "clear_led_confirm_dialog");
			return;
		}
		
		// Clear LEDs.
		Intent intent = new Intent(this, ClearLEDActivity.class);
		// The id comes straight from the intent extras rather than the gaugeId field; both are
		// read from EXTRA_GAUGE_ID.
		intent.putExtra("EXTRA_GAUGE_ID", getIntent().getExtras().getLong("EXTRA_GAUGE_ID"));
		startActivity(intent);
	}
	
	public void addNoteClicked(View v) {
		// Looks up whichever NotesFragment is attached; the add-note action is only shown while
		// the notes page is current.
		NotesFragment notesFragment = findFragment(NotesFragment.class);
		notesFragment.addNote();
	}
	
	@Override
	public Intent getParentActivityIntent() {
		Intent intent = null;
		// Up navigation returns to the screen that opened this one. A personnel id takes
		// precedence over an event group id, and with neither extra the declared parent is used.
		if (getIntent().hasExtra("EXTRA_PERSONNEL_ID")) {
			intent = new Intent(this, PersonnelDetailsActivity.class);
			intent.putExtra(
				"EXTRA_PERSONNEL_ID",
				getIntent().getExtras().getLong("EXTRA_PERSONNEL_ID")
			);
		} else if (getIntent().hasExtra("EXTRA_EVENT_GROUP_ID")) {
			intent = new Intent(this, EventGroupDetailsActivity.class);
			intent.putExtra(
				"EXTRA_EVENT_GROUP_ID",
				getIntent().getExtras().getLong("EXTRA_EVENT_GROUP_ID")
			);
		} else {
			return super.getParentActivityIntent();
		}
		return intent;
	}
	
	@Override
	public void objectSaved(Object object) {
		if (object instanceof Gauge) {
			Gauge gauge = (Gauge)object;
			// Only saves of this gauge trigger a reload; saves of other gauges are ignored.
			if (gauge.getId().equals(gaugeId)) {
				loader.onContentChanged();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gauge_details);
		
		pager = (ViewPager)findViewById(R.id.gauge_details_pager);
		// Layouts without the pager are tolerated, and the menu logic checks for a null pager as
		// well.
		if (pager != null) {
			pager.setAdapter(new GaugePagerAdapter());
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public final void onPageSelected(int selected) {
					// Each page change rebuilds the menu so the add-note item follows the current
					// page.
					invalidateOptionsMenu();
				}
				@Override
				public final void onPageScrollStateChanged(int state) {}
				@Override
				public final void onPageScrolled(int position, float unused, int unusedPixels) {}
			});
		}
		
		// Throws IllegalArgumentException when the extra is missing, so the 0 default below is
		// never used.
		com.google.common.base.Preconditions.checkArgument(getIntent().hasExtra("EXTRA_GAUGE_ID"), "%s is required", "EXTRA_GAUGE_ID");
		gaugeId = getIntent().getLongExtra("EXTRA_GAUGE_ID", 0);
		// Uses loader id 0. When the activity is recreated, initLoader reuses the existing loader
		// instead of calling onCreateLoader again.
		loader = (TimedLoader)LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks() {
			@Override
			public final android.support.v4.content.Loader onCreateLoader(int id, Bundle args) {
				return new GaugeLoader(GaugeDetailsActivity.this, gaugeId);
			}
			@Override
			public final void onLoadFinished(android.support.v4.content.Loader loader, Object object) {
				gauge = (Gauge)object;
				
				// The overview fragment may not exist yet, so binding is skipped when it is
				// absent.
				GaugeDetailsOverviewFragment fragment = findFragment(GaugeDetailsOverviewFragment.class);
				if (fragment != null) {
					fragment.bindGauge(gauge);
				}
				
				invalidateOptionsMenu();
			}
			@Override
			public final void onLoaderReset(android.support.v4.content.Loader loader) {}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu, and add it to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_gauge_details, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_add_note: {
				addNoteClicked(null);
				return true;
			}
			case R.id.action_clear_leds: {
				clearLeds(true);
				return true;
			}
			case R.id.action_settings: {
				startActivity(new Intent(this, SettingsActivity.class));
				// The break leads to the superclass call, so its result is returned for settings.
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		((MDRSApplication)getApplication()).database.removeListener(this);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		MenuItem noteItem = menu.findItem(R.id.action_add_note);
		noteItem.setVisible(pager != null && pager.getCurrentItem() == 2);
		
		MenuItem clearLedItem = menu.findItem(R.id.action_clear_leds);
		clearLedItem.setVisible(gauge != null);
		
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		((MDRSApplication)getApplication()).database.addListener(this);
		// Saves made while paused were not heard, because the listener is removed in onPause.
		// Forcing a reload here catches up, unless a load is already pending.
		if (!loader.pending) {
			loader.onContentChanged();
		}
		
		startService(new Intent(this, MDRSBluetoothService.class));
	}
}
