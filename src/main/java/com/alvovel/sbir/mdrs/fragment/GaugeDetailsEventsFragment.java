/*
 * Lists one gauge's events in a RecyclerView and adds to the list as new events are saved.
 * EventsLoader runs in the background, finds the largest event id the adapter already holds, and
 * passes it to the database query for this gauge. onLoadFinished sorts that batch by time and
 * appends it to the adapter. The fragment listens to MDRSDatabase only between onResume() and
 * onPause(), and a saved event for this gauge makes the loader run again. A radio group re-sorts
 * the whole list by time or by pressure and records the choice in shared preferences.
 */
package com.alvovel.sbir.mdrs.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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
import com.alvovel.sbir.mdrs.data.model.Event;
import com.alvovel.sbir.mdrs.loader.TimedLoader;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GaugeDetailsEventsFragment extends BaseFragment implements
        MDRSDatabase.Listener {

    /**
     * Holds the int codes passed to EventsAdapter.setSortOrder(). Any other value leaves the order
     * unchanged but still redraws the list.
     */
    static final class SortOrder {
        public static final int MOST_RECENT = 1;
        public static final int SEVERITY = 2;

        protected SortOrder() {
        }
    }

    /**
     * Caches the row's child views so binding needs no lookups. position is rewritten on every
     * bind, and the row's click listener reads it, so a click acts on the event currently shown in
     * that row.
     */
    final class EventViewHolder extends RecyclerView.ViewHolder {
        private View                row;
        private ImageView          indicatorIcon;
        private TextView            pressureText;
        private TextView            impulseText;
        private TextView            accelText;
        private TextView            dateTimeText;
        private TextView            extraText;

        int                         position;

        public EventViewHolder(View v) {
            super(v);
            row = v.findViewById(R.id.events_list_item_row);
            indicatorIcon = (ImageView) v.findViewById(
                R.id.events_list_item_indicator_icon);
            pressureText = (TextView) v.findViewById(
                R.id.events_list_item_pressure);
            impulseText = (TextView) v.findViewById(
                R.id.events_list_item_impulse);
            accelText = (TextView) v.findViewById(
                R.id.events_list_item_accel);
            dateTimeText = (TextView) v.findViewById(
                R.id.events_list_item_date_time);
            extraText = (TextView) v.findViewById(
                R.id.events_list_item_extra);
        }

    }

    /**
     * Holds the events on screen, in display order. The UI thread appends to events while
     * EventsLoader's background thread iterates it. A CopyOnWriteArrayList iterates over a
     * snapshot, so that overlap does not throw ConcurrentModificationException.
     */
    final class EventsAdapter extends RecyclerView.Adapter {

        List<Event> events = new CopyOnWriteArrayList<Event>();
        private int sortOrder = SortOrder.MOST_RECENT;

        public EventsAdapter() {
            super();
            // Stable ids come from Event.getId(), so each event in the list must have a unique id.
            // This lets RecyclerView match rows across the full refreshes done by
            // notifyDataSetChanged().
            setHasStableIds(true);
        }

        Event getEvent(int position) {
            return events.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getEvent(position).getId();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(
                R.layout.list_item_events, parent, false);

            final EventViewHolder viewHolder = new EventViewHolder(v);
            getMdrsApplication().fonts.applyFonts(viewHolder.itemView);

            // One listener is made per holder when the holder is created. It looks up the event at
            // the holder's last bound position at click time, not at creation.
            viewHolder.row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Event event = getEvent(viewHolder.position);
                    // An event without a group has no details screen to open, so the click does
                    // nothing.
                    if (event.getEventGroupId() == null) {
                        return;
                    }

                    Intent intent = new Intent(getActivity(), EventGroupDetailsActivity.class);
                    intent.putExtra("EXTRA_EVENT_GROUP_ID", event.getEventGroupId());
                    GaugeDetailsEventsFragment.this.startActivity(intent);
                }

            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            EventViewHolder eventViewHolder = (EventViewHolder) holder;
            eventViewHolder.position = position;
            Event event = getEvent(position);

            // Green is the default. It stays for a null event code or for one that is neither
            // severe nor moderate, and severe is checked before moderate.
            int indicatorDrawableId = R.drawable.ic_indicator_green;
            String extraText = null;

            if (event.getEventCode() != null) {
                if (event.getEventCode().isSevere()) {
                    indicatorDrawableId = R.drawable.ic_indicator_red;
                } else if (event.getEventCode().isModerate()) {
                    indicatorDrawableId = R.drawable.ic_indicator_yellow;
                }
            }
            eventViewHolder.indicatorIcon.setImageResource(indicatorDrawableId);

            eventViewHolder.extraText.setText(extraText);
            // The extra line takes no space unless it has text. A null text reads back as empty,
            // so the line is GONE.
            eventViewHolder.extraText.setVisibility(eventViewHolder.extraText.getText().length() > 0 ? View.VISIBLE : View.GONE);

            eventViewHolder.pressureText
                .setText(getMdrsApplication().formatter.formatPressure(event
                    .getPeakOverpressure()));
            eventViewHolder.impulseText
                .setText(getMdrsApplication().formatter.formatImpulse(event
                    .getTotalPositiveImpulse()));
            eventViewHolder.accelText
                .setText(getMdrsApplication().formatter.formatAcceleration(event
                    .getPeakAcceleration()));
            eventViewHolder.dateTimeText
                .setText(getMdrsApplication().formatter.formatDate(event
                    .getTime()));
        }

        @Override
        public int getItemCount() {
            return events.size();
        }

        /**
         * Sorts the list in place and redraws every row. MOST_RECENT puts the newest time first
         * and breaks ties by higher pressure. SEVERITY puts the highest peak overpressure first
         * and breaks ties by newer time. Example: A (10:00, pressure 5), B (10:00, pressure 8) and
         * C (09:00, pressure 9) give B, A, C under MOST_RECENT and C, B, A under SEVERITY.
         */
        public void setSortOrder(int sortOrder) {
            this.sortOrder = sortOrder;

            switch (this.sortOrder) {
                case SortOrder.MOST_RECENT:
                    Collections.sort(events,
                            BY_TIME.compound(BY_PRESSURE));
                    break;

                case SortOrder.SEVERITY:
                    Collections.sort(events,
                            BY_PRESSURE.compound(BY_TIME));
                    break;
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Reads the list of the adapter it was given from the background thread, so it must receive
     * the same adapter the fragment displays.
     */
    static final class EventsLoader extends TimedLoader {

        private Long          gaugeId;
        private EventsAdapter adapter;

        public EventsLoader(Context context, Long gaugeId, EventsAdapter adapter) {
            super(context, 1L, true);
            this.gaugeId = gaugeId;
            this.adapter = adapter;
        }

        @Override
        public Object loadInBackground() {
            // Starts at 0, so an empty adapter queries with 0. Example: held ids 3, 7 and 5 give
            // 7.
            long largestId = 0L;
            for (Event event : adapter.events) {
                if (event.getId() > largestId) {
                    largestId = event.getId();
                }
            }

            // A Loader keeps the application context, so this cast requires the app's Application
            // class to be MDRSApplication. The long id is narrowed to int for the query.
            return ((MDRSApplication) getContext())
                .database.getEventsForGauge((int) largestId, gaugeId);
        }

    }

    /**
     * Set in onViewCreated(), which runs before onResume() registers the database listener. So it
     * is already set whenever objectSaved() can be called.
     */
    private Loader loader;
    private ProgressBar progressBar;
    private TextView noEventsView;
    private Long gaugeId;

    /**
     * Created with the fragment and handed to both the RecyclerView and EventsLoader, so both work
     * on the same event list.
     */
    private EventsAdapter adapter = new EventsAdapter();

    /**
     * Orders events by peak overpressure, highest first.
     */
    private static final Ordering<Event> BY_PRESSURE =
        Ordering.natural().reverse().onResultOf(new com.google.common.base.Function() {

            @Override
            public Object apply(Object input) {
                return ((Event) input).getPeakOverpressure();
            }
        });

    /**
     * Orders events by time, newest first. Events whose time is null go after all others.
     */
    private static final Ordering<Event> BY_TIME =
        Ordering.natural().reverse().nullsLast().onResultOf(new com.google.common.base.Function() {

            @Override
            public Object apply(Object input) {
                return ((Event) input).getTime();
            }
        });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_events, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to 0 when the launching intent carries no gauge id.
        gaugeId = getActivity().getIntent().getLongExtra(
            "EXTRA_GAUGE_ID", 0L);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final SharedPreferences prefs = PreferenceManager
            .getDefaultSharedPreferences(getActivity());

        RadioGroup sortOptions = (RadioGroup) view.findViewById(
            R.id.personnel_sort);

        // Any checked id other than the severity button selects most-recent order. That includes
        // -1, which RadioGroup reports when the check is cleared.
        sortOptions.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.personnel_sort_severity:
                                prefs.edit().putString(
                                    "dashboard_events_sort",
                                    "severity").apply();
                                adapter.setSortOrder(SortOrder.SEVERITY);
                                break;
                            default:
                                prefs.edit().putString(
                                    "dashboard_events_sort",
                                    "most_recent").apply();
                                adapter.setSortOrder(SortOrder.MOST_RECENT);
                                break;
                        }
                    }
                });

        noEventsView = (TextView) view.findViewById(R.id.events_no_events);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.events_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);

        // initLoader returns the existing loader with id 0 if one is already registered. Only
        // otherwise does it call onCreateLoader.
        loader = LoaderManager
            .getInstance(this)
            .initLoader(0, null,
                new LoaderManager.LoaderCallbacks<List<Event>>() {

                    @Override
                    public Loader<List<Event>> onCreateLoader(int id, Bundle args) {
                        return (Loader) new EventsLoader(getActivity(), gaugeId, adapter);
                    }

                    @Override
                    public void onLoadFinished(Loader<List<Event>> loader, List<Event> updates) {
                        progressBar.setVisibility(View.GONE);

                        // Only the new batch is sorted, newest first, and it is appended after the
                        // events already held. The whole list is re-sorted only when
                        // setSortOrder() runs.
                        Collections.sort(updates, BY_TIME);
                        adapter.events.addAll(updates);
                        adapter.notifyDataSetChanged();

                        // Because the batch was appended just before, the empty message shows only
                        // when the adapter holds no events at all.
                        noEventsView
                            .setVisibility(updates.isEmpty()
                            && adapter.events.isEmpty() ? View.VISIBLE
                                : View.GONE);
                    }

                    @Override
                    public void onLoaderReset(Loader<List<Event>> loader) {
                    }

                });
    }

    @Override
    public void objectSaved(Object object) {
        // Only saved events belonging to this gauge matter. onContentChanged() asks the loader to
        // load again, which reruns loadInBackground() with the adapter's current largest id.
        if (object instanceof Event) {
            Event event = (Event) object;
            if (event.getGaugeId().equals(gaugeId)) {
                loader.onContentChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause(). The two must stay paired, or saves keep
        // reaching a detached fragment.
        getMdrsApplication().database.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getMdrsApplication().database.removeListener(this);
    }

}
