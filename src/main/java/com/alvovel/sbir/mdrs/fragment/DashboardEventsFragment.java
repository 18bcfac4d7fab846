/*
 * Shows the dashboard's event groups in a sorted RecyclerView and keeps the list current as groups
 * are saved. onViewCreated restores the sort choice from shared preferences and wires the radio
 * group to EventsAdapter. It then restarts an EventsLoader whose results are appended to the
 * adapter and re-sorted. While the fragment is started it listens to the database: a saved
 * EventGroup posts refreshTask, which reloads the loader, or retries after two seconds while a
 * load is pending. Rows open details on tap and offer EventOptionsDialog on long press; their
 * priority flag toggles in memory and is written to the database on a background thread.
 */
package com.alvovel.sbir.mdrs.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.alvovel.sbir.dialog.BaseDialogFragment;
import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.activity.DashboardActivity;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.MDRSDatabase;
import com.alvovel.sbir.mdrs.data.model.EventGroup;
import com.alvovel.sbir.mdrs.data.type.SeverityLevel;
import com.alvovel.sbir.mdrs.loader.TimedLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DashboardEventsFragment extends TaskFragment implements MDRSDatabase.Listener {

	/**
	 * Created in onViewCreated and shared by the sort listener, the loader callbacks and
	 * EventsLoader, which reads its events to find the highest id.
	 */
	private EventsAdapter adapter;

	private TextView noEventsView;
	
	ProgressBar progressBar;
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dashboard_events, container, false);
	}
	
	@Override
	public final void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		adapter = new EventsAdapter();
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		final RadioGroup sort = (RadioGroup)view.findViewById(R.id.dashboard_events_sort);
		// Each choice is both persisted under dashboard_events_sort and applied to the adapter, so
		// the next onViewCreated restores it.
		sort.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.dashboard_events_sort_most_recent:
						prefs.edit().putString("dashboard_events_sort", "most_recent").apply();
						adapter.setSortMode(SortMode.MOST_RECENT);
						break;
					case R.id.dashboard_events_sort_severity:
						prefs.edit().putString("dashboard_events_sort", "severity").apply();
						adapter.setSortMode(SortMode.SEVERITY);
						break;
					case R.id.dashboard_events_sort_unit_name:
						prefs.edit().putString("dashboard_events_sort", "unit_name").apply();
						adapter.setSortMode(SortMode.UNIT_NAME);
						break;
					case R.id.dashboard_events_sort_user_name:
						prefs.edit().putString("dashboard_events_sort", "user_name").apply();
						adapter.setSortMode(SortMode.USER_NAME);
						break;
				}
			}
		});
		// Any stored value outside the four known ones falls back to most recent. The listener is
		// registered before check(), so a selection change made here also re-sorts the adapter and
		// rewrites the preference.
		int id = R.id.dashboard_events_sort_most_recent;
		String pref = prefs.getString("dashboard_events_sort", "most_recent");
		switch (pref) {
			case "most_recent": id = R.id.dashboard_events_sort_most_recent; break;
			case "severity": id = R.id.dashboard_events_sort_severity; break;
			case "unit_name": id = R.id.dashboard_events_sort_unit_name; break;
			case "user_name": id = R.id.dashboard_events_sort_user_name; break;
		}
		sort.check(id);
		
		noEventsView = (TextView)view.findViewById(R.id.dashboard_events_no_events);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		
		RecyclerView eventsList = (RecyclerView)view.findViewById(R.id.dashboard_events_list);
		eventsList.setLayoutManager(new LinearLayoutManager(getActivity()));
		eventsList.setAdapter(adapter);
		
		// Restarting rather than initialising replaces any earlier loader with id 0, so each new
		// view gets a loader tied to this view's adapter. The loader is kept in task so
		// refreshTask can check and reload it.
		task = (EventsLoader)(Loader)LoaderManager.getInstance(this).restartLoader(0, null, new LoaderManager.LoaderCallbacks<List<EventGroup>>() {
			@Override
			public final Loader<List<EventGroup>> onCreateLoader(int id, Bundle args) {
				return (Loader)new EventsLoader(getActivity(), adapter);
			}
			@Override
			public final void onLoadFinished(Loader<List<EventGroup>> loader, List<EventGroup> data) {
				List<EventGroup> events = data;
				progressBar.setVisibility(View.GONE);
				// The check runs before addAll, and an empty batch alone does not mean the list is
				// empty, so the message shows only when both the batch and the groups already
				// shown are empty.
				noEventsView.setVisibility((events.isEmpty() && adapter.events.isEmpty()) ? View.VISIBLE : View.GONE);
				// An empty unit-name filter in the activity gives no_events; any filter gives
				// no_matching_events.
				noEventsView.setText(((DashboardActivity)getActivity()).getUnitNameFilter().isEmpty() ? R.string.no_events : R.string.no_matching_events);
				adapter.addAll(events);
			}
			@Override
			public final void onLoaderReset(Loader<List<EventGroup>> loader) {}
		});
	}
	
	@Override
	public void objectSaved(Object object) {
		if (object instanceof EventGroup) {
			// Removing before posting collapses a burst of saves into a single queued refresh.
			handler.removeCallbacks(refreshTask);
			handler.post(refreshTask);
		}
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		// Paired with onStop, so the database notifies this fragment only while it is started.
		getMdrsApplication().database.addListener(this);
	}
	
	@Override
	public final void onStop() {
		super.onStop();
		getMdrsApplication().database.removeListener(this);
	}
	
	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates the
	 * fragment, so refreshTask runs there rather than on whichever thread reported the save.
	 */
	private Handler handler = new Handler();
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			// While a load is still pending, the refresh is re-queued after 2000 ms instead of
			// reloading. Clearing callbacks first keeps at most one retry queued.
			if (task.pending) {
				handler.removeCallbacks(refreshTask);
				handler.postDelayed(refreshTask, 2000);
			} else {
				task.reload();
			}
		}
	};
	
	final static class EventsLoader extends TimedLoader {
		private EventsAdapter adapter;
		public EventsLoader(Context context, EventsAdapter adapter) {
			super(context, 1, true);
			this.adapter = adapter;
		}
		@Override
		public final List<EventGroup> loadInBackground() {
			// Scans the adapter's list for the largest group id and passes it, with the unit-name
			// filter preference, to the database query. For example, ids 3, 7 and 5 give 7, and an
			// empty list gives 0.
			long maxId = 0;
			for (EventGroup evt : adapter.events) if (evt.getId() > maxId) maxId = evt.getId();
			// Loader keeps the application context, which is why getContext() can be cast to
			// MDRSApplication here.
			String unitName = ((MDRSApplication)getContext()).getStringPreference(R.string.dashboard_filter_unit_name_key, null);
			return ((MDRSApplication)getContext()).database.getEventGroups((int)maxId, unitName);
		}
	}
	
	/**
	 * Integer constants whose values match the cases handled in EventsAdapter.sortEvents.
	 */
	final static class SortMode {
		public static final int MOST_RECENT = 1;
		public static final int SEVERITY = 2;
		public static final int USER_NAME = 3;
		public static final int UNIT_NAME = 4;
		private final static int[] SORT_MODES = { MOST_RECENT, SEVERITY, USER_NAME, UNIT_NAME };
		/**
		 * Hands out a copy so callers cannot change the shared array.
		 */
		public static int[] getValues() {
			return SORT_MODES.clone();
		}
	}

	final class EventsAdapter extends RecyclerView.Adapter<EventViewHolder> {
		
		/**
		 * CopyOnWriteArrayList lets EventsLoader iterate this list on its background thread while
		 * the main thread appends to it or re-sorts it.
		 */
		List<EventGroup> events = new CopyOnWriteArrayList<>();
		private int sortMode = SortMode.MOST_RECENT;

		public EventsAdapter() {
			// Stable ids come from getItemId, letting RecyclerView match rows by group id after
			// the notifyDataSetChanged that follows every sort. This relies on each group id
			// appearing once in the list.
			setHasStableIds(true);
		}
		
		@Override
		public final EventViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
			final EventViewHolder holder = new EventViewHolder(getLayoutInflater().inflate(R.layout.list_item_dashboard_events, parent, false));
			getMdrsApplication().fonts.applyFonts(holder.itemView);
			
			// Listeners are attached once per holder and read holder.position, which
			// onBindViewHolder updates, so they act on the group currently bound.
			holder.row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((DashboardActivity)getActivity()).openEventGroupDetails(getItem(holder.position).getId());
				}
			});
			holder.row.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					EventGroup event = getItem(holder.position);
					EventOptionsDialog dialog = new EventOptionsDialog(event);
					dialog.show(getFragmentManager(), "event_group_long_hold_popup");
					return true;
				}
			});
			holder.flag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final EventGroup event = getItem(holder.position);
					// The flag flips in memory and the row rebinds at once. The database write
					// runs on a new thread so it stays off the main thread.
					event.setPriorityFlag(!event.isPriorityFlag());
					notifyItemChanged(holder.position);
					new Thread() {
						@Override
						public void run() {
							getMdrsApplication().database.setEventGroupPriorityFlag(event.getId(), event.isPriorityFlag());
						}
					}.start();
				}
			});
			return holder;
		}
		
		@Override
		public final void onBindViewHolder(EventViewHolder holder, int position) {
			holder.position = position;
			EventGroup event = getItem(position);
			// Green is the default; only SEVERE turns red and MODERATE yellow, so a null or any
			// other severity stays green.
			holder.indicator.setImageResource(R.drawable.ic_indicator_green);
			if (event.getHighestSeverityEvent() != null) {
				if (event.getHighestSeverityEvent().equals(SeverityLevel.SEVERE)) {
					holder.indicator.setImageResource(R.drawable.ic_indicator_red);
				} else if (event.getHighestSeverityEvent().equals(SeverityLevel.MODERATE)) {
					holder.indicator.setImageResource(R.drawable.ic_indicator_yellow);
				}
			}
			holder.userName.setText(event.getUserName());
			holder.unitName.setText(event.getUnitName());
			holder.pressure.setText(getMdrsApplication().formatter.formatPressure(event.getPeakOverpressure()));
			holder.eventDate.setText(getMdrsApplication().formatter.formatDate(event.getEventTime()));
			holder.flag.setSelected(event.isPriorityFlag());
		}

		@Override
		public final int getItemCount() {
			return events.size();
		}
		
		@Override
		public final long getItemId(int position) {
			return getItem(position).getId();
		}

		public final void setSortMode(int sortMode) {
			this.sortMode = sortMode;
			sortEvents();
		}
		
		/**
		 * Each mode sorts by a primary key and breaks ties with the following comparators. For
		 * example, under MOST_RECENT two groups with the same event time and peak overpressures 5
		 * and 9 put the 9 first. An unknown mode leaves the order unchanged but still refreshes
		 * the view.
		 */
		final void sortEvents() {
			switch (sortMode) {
				case SortMode.MOST_RECENT:
					Collections.sort(events, eventTimeComparator.compound(peakOverpressureComparator).compound(userNameComparator));
					break;
				case SortMode.SEVERITY:
					Collections.sort(events, peakOverpressureComparator.compound(eventTimeComparator).compound(userNameComparator));
					break;
				case SortMode.USER_NAME:
					Collections.sort(events, userNameComparator.compound(eventTimeComparator).compound(peakOverpressureComparator));
					break;
				case SortMode.UNIT_NAME:
					Collections.sort(events, unitNameComparator.compound(userNameComparator));
					break;
			}
			notifyDataSetChanged();
		}

		public final EventGroup getItem(int position) {
			return events.get(position);
		}
		
		public void addAll(List<EventGroup> events) {
			// Groups are appended as given, then the whole list is re-sorted under the current
			// mode.
			this.events.addAll(events);
			sortEvents();
		}
		
	}
	
	final class EventViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Set on every bind and read by the click listeners created in onCreateViewHolder.
		 */
		int position;
		private View row;
		private ImageView indicator;
		private TextView userName;
		private TextView unitName;
		private TextView pressure;
		private TextView eventDate;
		private ImageView flag;
		public EventViewHolder(View view) {
			super(view);
			row = view.findViewById(R.id.dashboard_events_list_item_row);
			indicator = (ImageView)view.findViewById(R.id.dashboard_events_list_item_indicator_icon);
			userName = (TextView)view.findViewById(R.id.dashboard_events_list_item_user_name);
			unitName = (TextView)view.findViewById(R.id.dashboard_events_list_item_unit_name);
			pressure = (TextView)view.findViewById(R.id.dashboard_events_list_item_pressure);
			eventDate = (TextView)view.findViewById(R.id.dashboard_events_list_item_event_date);
			flag = (ImageView)view.findViewById(R.id.dashboard_events_list_item_flag);
		}
	}

	/**
	 * Newest first: natural Date order reversed, with groups lacking an event time placed after
	 * all others.
	 */
	private final static Ordering<EventGroup> eventTimeComparator = Ordering
			.natural()
			.reverse()
			.nullsLast()
			.onResultOf(new Function<EventGroup, Date>() {
				@Override
				public final Date apply(EventGroup group) {
					return group.getEventTime();
				}
			});

	/**
	 * Highest peak overpressure first.
	 */
	private final static Ordering<EventGroup> peakOverpressureComparator = Ordering
			.natural()
			.reverse()
			.onResultOf(new Function<EventGroup, Integer>() {
				@Override
				public final Integer apply(EventGroup group) {
					return group.getPeakOverpressure();
				}
			});

	/**
	 * Case-insensitive order of user names with null names last; unitNameComparator below does the
	 * same for unit names.
	 */
	private final static Ordering<EventGroup> userNameComparator = Ordering
			.from(String.CASE_INSENSITIVE_ORDER)
			.nullsLast()
			.onResultOf(new Function<EventGroup, String>() {
				@Override
				public final String apply(EventGroup group) {
					return group.getUserName();
				}
			});

	private final static Ordering<EventGroup> unitNameComparator = Ordering
			.from(String.CASE_INSENSITIVE_ORDER)
			.nullsLast()
			.onResultOf(new Function<EventGroup, String>() {
				@Override
				public final String apply(EventGroup group) {
					return group.getUnitName();
				}
			});

	/**
	 * Long-press menu for one event group, which is handed in through the constructor.
	 */
	@SuppressLint("ValidFragment")
	public final static class EventOptionsDialog extends BaseDialogFragment {

		private EventGroup eventGroup;

		public EventOptionsDialog(EventGroup event) {
			this.eventGroup = event;
		}

		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			List<String> options = new ArrayList<>();
			options.add(getResources().getString(R.string.event_details));
			options.add(getResources().getString(R.string.user_details));
			// The find-by-unit entry is added only when the activity's unit filter differs from
			// this group's unit. Index 2 in the click handler can therefore only be chosen when
			// that entry exists.
			if (!((DashboardActivity)getActivity()).getUnitNameFilter().equals(eventGroup.getUnitName())) {
				options.add(getResources().getString(R.string.find_by_unit_dashboard_pattern, eventGroup.getUnitName()));
			}
			builder.setItems(options.toArray(new CharSequence[options.size()]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0: ((DashboardActivity)getActivity()).openEventGroupDetails(eventGroup.getId()); break;
						case 1: ((DashboardActivity)getActivity()).openPersonnelDetails(eventGroup.getPersonnelId()); break;
						case 2: ((DashboardActivity)getActivity()).applyUnitFilter(eventGroup.getUnitName()); break;
					}
				}
			});
			return builder.create();
		}
	}

}
