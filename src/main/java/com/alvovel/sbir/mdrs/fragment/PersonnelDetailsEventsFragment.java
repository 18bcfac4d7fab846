/*
 * Lists the event groups recorded for one person, whose id comes from the host intent, and keeps
 * the list growing as new groups are saved. A loader fetches groups using the highest id already
 * held, and each result is sorted by event time and appended to the adapter's list. While resumed,
 * the fragment listens for database saves; a save for this person posts refreshRunnable, which
 * asks the loader to reload once any pending load has ended. A radio group re-sorts the whole list
 * by recency or by peak overpressure and stores the choice in shared preferences. Tapping a row
 * opens the group's details, and returning from that screen also reloads.
 */
package com.alvovel.sbir.mdrs.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.common.collect.Ordering;
import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.activity.EventGroupDetailsActivity;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.MDRSDatabase;
import com.alvovel.sbir.mdrs.data.model.EventGroup;
import com.alvovel.sbir.mdrs.loader.FlaggedLoader;
import com.alvovel.sbir.mdrs.loader.TimedLoader;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PersonnelDetailsEventsFragment extends BaseFragment implements MDRSDatabase.Listener {
    /**
     * Puts the latest event time first and groups with no event time last. The function pulls out
     * the time, and the reversed, nulls-last natural order compares it.
     */
    private static final Ordering<EventGroup> byEventTime = Ordering.natural().reverse().nullsLast().onResultOf(new com.google.common.base.Function() {
        @Override
        public Object apply(Object input) {
            return ((EventGroup) input).getEventTime();
        }
    });

    /**
     * Puts the highest peak overpressure first.
     */
    private static final Ordering<EventGroup> byPeakOverpressure = Ordering.natural().reverse().onResultOf(new com.google.common.base.Function() {
        @Override
        public Object apply(Object input) {
            return ((EventGroup) input).getPeakOverpressure();
        }
    });

    /**
     * This is the same object as the loader created in onViewCreated, held as FlaggedLoader to
     * reach its pending flag and onContentChanged.
     */
    private FlaggedLoader refresher;
    private ProgressBar progressBar;
    private TextView emptyView;

    private EventsAdapter adapter = new EventsAdapter();
    private Long personnelId;

    /**
     * A Handler binds to the looper of the thread that constructs the fragment, so refreshRunnable
     * runs on that thread.
     */
    private Handler handler = new Handler();
    // Reloads now, or retries after a delay while a load is still pending
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!refresher.pending) {
                refresher.onContentChanged();
            } else {
                // Removing first keeps at most one retry queued, so several saves during one load
                // cause a single reload two seconds later, repeated until the load is no longer
                // pending.
                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, 2000);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_events, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        // Request code 0 is the one used when opening event group details, so the list reloads on
        // return whatever the result code is.
        case 0:
            refresher.onContentChanged();
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();
        // Defaults to 0 when the intent carries no personnel id.
        personnelId = intent.getLongExtra("EXTRA_PERSONNEL_ID", 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        ((RadioGroup) view.findViewById(R.id.personnel_sort))
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Every checked id other than severity falls back to most recent,
                        // including -1 when the selection is cleared.
                        switch (checkedId) {
                        case R.id.personnel_sort_severity:
                            preferences.edit().putString("dashboard_events_sort", "severity").apply();
                            adapter.sort(SortOrder.SEVERITY);
                            break;
                        default:
                            preferences.edit().putString("dashboard_events_sort", "most_recent").apply();
                            adapter.sort(SortOrder.MOST_RECENT);
                            break;
                        }
                    }
                });

        emptyView = (TextView) view.findViewById(R.id.events_no_events);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        RecyclerView eventsList = (RecyclerView) view.findViewById(R.id.events_list);
        eventsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        eventsList.setAdapter(adapter);

        // Loader id 0 survives configuration changes, so initLoader returns the existing loader
        // and its state when one is present; the cast expects an EventsLoader.
        refresher = (EventsLoader) LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks() {
            @Override
            public android.support.v4.content.Loader onCreateLoader(int id, Bundle args) {
                return new EventsLoader(getActivity(), personnelId, adapter);
            }

            @Override
            public void onLoadFinished(android.support.v4.content.Loader loader, Object result) {
                List<EventGroup> data = (List<EventGroup>) result;
                progressBar.setVisibility(View.GONE);
                // Only the new batch is sorted, by event time, before it is appended after the
                // rows already shown.
                Collections.sort(data, byEventTime);
                adapter.events.addAll(data);
                adapter.notifyDataSetChanged();
                // The empty text shows only when nothing at all has been loaded, and once the
                // adapter holds groups an empty batch keeps it hidden.
                emptyView.setVisibility(data.isEmpty() && adapter.events.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onLoaderReset(android.support.v4.content.Loader loader) {
            }

        });
    }

    @Override
    public void objectSaved(Object object) {
        // Filters to event groups of this person, and remove-then-post folds several saves made
        // before the next run into one.
        if (object instanceof EventGroup && ((EventGroup) object).getPersonnelId() == personnelId) {
            handler.removeCallbacks(refreshRunnable);
            handler.post(refreshRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause(), so saves are only seen between the two calls.
        getMdrsApplication().database.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        getMdrsApplication().database.removeListener(this);
    }

    static final class EventsLoader extends TimedLoader {
        private Long personnelId;
        private EventsAdapter eventsAdapter;

        public EventsLoader(Context context, Long personnelId, EventsAdapter eventsAdapter) {
            super(context, 1L, true);
            this.personnelId = personnelId;
            this.eventsAdapter = eventsAdapter;
        }

        @Override
        public Object loadInBackground() {
            long maxId = 0;

            // Iterating a CopyOnWriteArrayList walks a snapshot, so the UI thread appending at the
            // same time cannot break this loop. Example: held ids 3, 7 and 5 give maxId 7, and an
            // empty list gives 0.
            for (EventGroup event : eventsAdapter.events) {
                maxId = Math.max(maxId, event.getId());
            }

            // The support Loader keeps the application context, which is why getContext can be
            // cast to MDRSApplication to reach the database.
            return ((MDRSApplication) getContext()).database.getEventGroups((int) maxId, personnelId);
        }
    }

    final class EventViewHolder extends RecyclerView.ViewHolder {
        private View row;
        private ImageView indicatorView;
        private TextView pressureText;
        private TextView impulseText;
        private TextView accelText;
        private TextView dateTimeText;

        /**
         * The position recorded at each bind, which the row's click handler reads to pick the
         * group.
         */
        int position;

        public EventViewHolder(View itemView) {
            super(itemView);

            row = itemView.findViewById(R.id.events_list_item_row);
            indicatorView = (ImageView) itemView.findViewById(R.id.events_list_item_indicator_icon);
            pressureText = (TextView) itemView.findViewById(R.id.events_list_item_pressure);
            impulseText = (TextView) itemView.findViewById(R.id.events_list_item_impulse);
            accelText = (TextView) itemView.findViewById(R.id.events_list_item_accel);
            dateTimeText = (TextView) itemView.findViewById(R.id.events_list_item_date_time);
        }
    }

    /**
     * Int constants used as the adapter's sort order; no instances are ever made.
     */
    static final class SortOrder {
        public static final int MOST_RECENT = 1;
        public static final int SEVERITY = 2;

        private static final int[] VALUES = new int[] { MOST_RECENT, SEVERITY };

        public static int[] values() {
            // Returns a copy so callers cannot change VALUES.
            return VALUES.clone();
        }

        private SortOrder() {
        }
    };

    final class EventsAdapter extends RecyclerView.Adapter {
        /**
         * Appended on the UI thread and read by EventsLoader on its background thread; the
         * copy-on-write list lets both happen at once.
         */
        List<EventGroup> events = new CopyOnWriteArrayList<EventGroup>();
        private int sortOrder = SortOrder.MOST_RECENT;

        public EventsAdapter() {
            setHasStableIds(true);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final EventViewHolder viewHolder = new EventViewHolder(PersonnelDetailsEventsFragment.this.getLayoutInflater()
                    .inflate(R.layout.list_item_events, parent, false));
            getMdrsApplication().fonts.applyFonts(viewHolder.itemView);

            viewHolder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PersonnelDetailsEventsFragment.this.getActivity(), EventGroupDetailsActivity.class);
                    EventGroup group = getEvent(viewHolder.position);
                    intent.putExtra("EXTRA_EVENT_GROUP_ID", group.getId());
                    PersonnelDetailsEventsFragment.this.startActivityForResult(intent, 0);
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            EventViewHolder eventViewHolder = (EventViewHolder) holder;
            eventViewHolder.position = position;

            EventGroup event = getEvent(position);
            // Reset to green on each bind because holders are recycled; only MODERATE and SEVERE
            // change it.
            eventViewHolder.indicatorView.setImageResource(R.drawable.ic_indicator_green);

            switch (event.getHighestSeverityEvent()) {
            case MODERATE:
                eventViewHolder.indicatorView.setImageResource(R.drawable.ic_indicator_yellow);
                break;
            case SEVERE:
                eventViewHolder.indicatorView.setImageResource(R.drawable.ic_indicator_red);
                break;
            }

            eventViewHolder.pressureText.setText(getMdrsApplication().formatter
                    .formatPressure(event.getPeakOverpressure()));
            eventViewHolder.impulseText.setText(getMdrsApplication().formatter
                    .formatImpulse(event.getTotalPositiveImpulse()));
            eventViewHolder.accelText.setText(getMdrsApplication().formatter.formatAcceleration(event.getPeakAcceleration()));
            eventViewHolder.dateTimeText.setText(getMdrsApplication().formatter.formatDate(event.getEventTime()));
        }

        @Override
        public int getItemCount() {
            return events.size();
        }

        @Override
        public long getItemId(int position) {
            return getEvent(position).getId();
        }

        /**
         * compound uses the second ordering only to break ties in the first. Example: under
         * MOST_RECENT, two groups at the same time with peaks 5 and 9 put the 9 first. Under
         * SEVERITY, equal peaks put the later group first. Any other value leaves the order as it
         * is but still rebinds.
         */
        public void sort(int sortOrder) {
            this.sortOrder = sortOrder;

            switch (this.sortOrder) {
            case SortOrder.MOST_RECENT:
                Collections.sort(events, byEventTime.compound(byPeakOverpressure));
                break;
            case SortOrder.SEVERITY:
                Collections.sort(events, byPeakOverpressure.compound(byEventTime));
                break;
            }

            notifyDataSetChanged();
        }

        final EventGroup getEvent(int position) {
            return events.get(position);
        }
    }
}
