/*
 * Requires EXTRA_EVENT_GROUP_ID, loads that group through EventGroupLoader under loader id 0, and
 * keeps it in the public eventGroup field. The five-page adapter is installed only when the first
 * result arrives, so the pages are created after the group exists. Each later result is pushed to
 * every EventGroupFragment through showEventGroup. Selecting a page invalidates the menu, and
 * onPrepareOptionsMenu shows the add-note action only on page 4. A tap on that action goes to the
 * NotesFragment's addNote.
 */
package com.alvovel.sbir.mdrs.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.model.EventGroup;
import com.alvovel.sbir.mdrs.fragment.EventGroupDetailsBodyLoadFragment;
import com.alvovel.sbir.mdrs.fragment.EventGroupDetailsEventsFragment;
import com.alvovel.sbir.mdrs.fragment.EventGroupDetailsNotesFragment;
import com.alvovel.sbir.mdrs.fragment.EventGroupDetailsOverviewFragment;
import com.alvovel.sbir.mdrs.fragment.EventGroupDetailsPressureFragment;
import com.alvovel.sbir.mdrs.fragment.EventGroupFragment;
import com.alvovel.sbir.mdrs.fragment.NotesFragment;
import com.alvovel.sbir.mdrs.loader.TimedLoader;

/**
 * Tabbed detail screen for one event group. It requires EXTRA_EVENT_GROUP_ID, loads the group with
 * its person and events, and hands it to every {@link EventGroupFragment}.
 */
public class EventGroupDetailsActivity extends BaseActivity {
	/**
	 * Uses TimedLoader's one-argument constructor: interval 0 and no reload on start. A load
	 * therefore runs only on the first start, after a content change, or when no result is kept.
	 */
	static final class EventGroupLoader extends TimedLoader {
		private Long eventGroupId;
		
		public EventGroupLoader(Context context, Long eventGroupId) {
			super(context);
			this.eventGroupId = eventGroupId;
		}
		
		@Override
		public Object loadInBackground() {
			// Loader keeps the application context rather than the activity, which is why the cast
			// to MDRSApplication holds.
			return ((MDRSApplication)getContext()).database.getEventGroup(eventGroupId, true, true);
		}
	}
	/**
	 * The page count, getItem cases and getPageTitle cases must stay in step. Index 4 is the notes
	 * page, which shows the add-note action.
	 */
	final class EventGroupPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Pages are added to the activity's own fragment manager, where findFragments and
		 * findFragment look for them.
		 */
		public EventGroupPagerAdapter() {
			super(EventGroupDetailsActivity.this.getSupportFragmentManager());
		}
		
		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0: return new EventGroupDetailsOverviewFragment();
				case 1: return new EventGroupDetailsEventsFragment();
				case 2: return new EventGroupDetailsBodyLoadFragment();
				case 3: return new EventGroupDetailsPressureFragment();
				case 4: return new EventGroupDetailsNotesFragment();
				// Positions past 4 throw rather than return null; getCount of 5 keeps the pager
				// within 0 to 4.
				default: throw new IllegalArgumentException(
					String.format("position is invalid: %1$d", position));
			}
		}
		
		@Override
		public int getCount() {
			return 5;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0: return getResources().getString(R.string.details_overview);
				case 1: return getResources().getString(R.string.events);
				case 2: return getResources().getString(R.string.details_body_load);
				case 3: return getResources().getString(R.string.details_pressure);
				case 4: return getResources().getString(R.string.notes);
				default: throw new IllegalArgumentException(
					String.format("position is invalid: %1$d", position));
			}
		}
	}
	public EventGroup eventGroup;
	
	private ViewPager pager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_group_details);
		
		pager = (ViewPager)findViewById(R.id.event_group_details_pager);
		// Every page stays alive: the events page refreshes the pressure page's loader.
		pager.setOffscreenPageLimit(4);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Menu visibility depends on the current page, so the menu is prepared again on
				// every page change.
				invalidateOptionsMenu();
			}
		});
		
		// Fails at creation when the extra is missing, since getLongExtra alone would quietly give
		// 0.
		com.google.common.base.Preconditions.checkArgument(getIntent().hasExtra("EXTRA_EVENT_GROUP_ID"), "%s is required", "EXTRA_EVENT_GROUP_ID");
		final long eventGroupId = getIntent().getLongExtra("EXTRA_EVENT_GROUP_ID", 0);
		// After a configuration change, initLoader reuses the existing loader with id 0, so
		// onCreateLoader does not run again and the LoaderManager hands any data it holds to these
		// new callbacks.
		LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks() {
			@Override
			public Loader onCreateLoader(int id, Bundle args) {
				return new EventGroupLoader(EventGroupDetailsActivity.this, eventGroupId);
			}
			@Override
			public void onLoadFinished(Loader loader, Object object) {
				// The raw LoaderCallbacks type gives Object, so the result is cast back to the
				// group returned by EventGroupLoader.
				eventGroup = (EventGroup)object;
				// The pages come with the first group, so none of them loads without it; pages
				// already there get the new group.
				if (pager.getAdapter() == null) {
					pager.setAdapter(new EventGroupPagerAdapter());
				}
				// Runs on every delivery, including later reloads, so pages already created are
				// given the newest group.
				for (EventGroupFragment fragment : findFragments(EventGroupFragment.class)) {
					fragment.showEventGroup(eventGroup);
				}
			}
			@Override
			public void onLoaderReset(Loader loader) {}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_event_group_details, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_add_note) {
			// The item is visible only while page 4, the notes page, is showing.
			findFragment(NotesFragment.class).addNote();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// 4 is the notes page's index in EventGroupPagerAdapter; reordering the pages means
		// changing this number as well.
		menu.findItem(R.id.action_add_note).setVisible(pager.getCurrentItem() == 4);
		return true;
	}
}
