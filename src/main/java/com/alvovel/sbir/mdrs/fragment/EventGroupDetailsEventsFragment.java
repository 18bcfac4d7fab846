/*
 * Shows each event of an event group as a row in a RecyclerView, and lets the user open a gauge or
 * toggle an event's NIE mark. Hosting code pushes a group in through showEventGroup, which swaps
 * the adapter's list and redraws it; the adapter binds each row from an Event and its gauge.
 * Toggling NIE changes the Event object in memory at once. A background thread then saves the
 * event, writes an automatic note and asks the pressure and notes fragments' loaders to reload.
 */
package com.alvovel.sbir.mdrs.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.activity.EventGroupDetailsActivity;
import com.alvovel.sbir.mdrs.activity.GaugeDetailsActivity;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.model.Event;
import com.alvovel.sbir.mdrs.data.model.EventGroup;
import com.alvovel.sbir.mdrs.data.model.EventNote;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class EventGroupDetailsEventsFragment extends EventGroupFragment {

    /**
     * The adapter is built once in the constructor rather than in onViewCreated, so when the view
     * is recreated the same adapter, still holding the last list it was given, is attached to the
     * new RecyclerView.
     */
    private EventAdapter adapter;

    public EventGroupDetailsEventsFragment() {
        adapter = new EventAdapter();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_group_details_events, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView eventsList = (RecyclerView) view.findViewById(R.id.event_group_details_events_list);
        eventsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        eventsList.setAdapter(adapter);
    }

    @Override
    public final void showEventGroup(EventGroup eventGroup) {
        // The adapter keeps the list returned by getEvents, and no copy is made here;
        // notifyDataSetChanged rebinds every row because the old and new lists are not compared.
        adapter.events = eventGroup.getEvents();
        adapter.notifyDataSetChanged();
    }

    final class EventAdapter extends RecyclerView.Adapter {
        /**
         * The list starts empty, so getItemCount returns 0 and no row is bound before
         * showEventGroup runs.
         */
        List<Event> events;

        EventAdapter() {
            events = Collections.emptyList();
            // RecyclerView accepts this call only while no observer is registered, which is why it
            // sits in the constructor, ahead of setAdapter in onViewCreated. Stable ids let rows
            // keep their views across notifyDataSetChanged, and they rely on event ids being
            // distinct within the list.
            setHasStableIds(true);
        }

        @Override
        public final long getItemId(int position) {
            return getEvent(position).getId();
        }

        final Event getEvent(int position) {
            return events.get(position);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final EventViewHolder holder = new EventViewHolder(getLayoutInflater().inflate(R.layout.list_item_event_group_details_events, parent, false));

            getMdrsApplication().fonts.applyFonts(holder.itemView);

            // Listeners are attached once per holder, not on each bind. Each one reads
            // holder.getAdapterPosition() at click time, so a recycled holder acts on the event it
            // currently shows.
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Event event = getEvent(holder.getAdapterPosition());

                    Intent intent = new Intent(getActivity(), GaugeDetailsActivity.class);
                    intent.putExtra("EXTRA_GAUGE_ID", event.getGaugeId());
                    // The group id is read from the intent that launched the hosting activity, not
                    // from the event.
                    intent.putExtra("EXTRA_EVENT_GROUP_ID", getActivity().getIntent().getExtras().getLong("EXTRA_EVENT_GROUP_ID"));
                    startActivity(intent);
                }
            });

            holder.nieCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Event event = getEvent(holder.getAdapterPosition());
                    // By the time onClick runs, the CheckBox has already toggled itself, so
                    // isChecked() gives the new state to store.
                    event.setNie(holder.nieCheckBox.isChecked());
                    event.setNieChangeDate(new Date());

                    // Only this row is rebound, so its indicator icon follows the new NIE state at
                    // once, before the save finishes.
                    EventAdapter.this.notifyItemChanged(holder.getAdapterPosition());

                    // Database writes and note building run off the UI thread. The event is saved
                    // before its note. The activity is taken here, as the fragment may be detached
                    // by the time the thread runs.
                    final EventGroupDetailsActivity activity = (EventGroupDetailsActivity) getActivity();
                    final MDRSApplication application = getMdrsApplication();
                    new Thread() {
                        @Override
                        public void run() {
                            application.database.save(event);

                            EventNote eventNote = new EventNote();
                            eventNote.setEventGroupId(event.getEventGroupId());
                            eventNote.setOriginator(activity.getResources().getString(R.string.operator));

                            String mountLocation = application.formatter.formatMountLocation(event.getGauge().getMountLocation());
                            // The note wording depends on the state just set: one string when the
                            // event is marked NIE and another when the mark is cleared. Each fills
                            // in the gauge's formatted mount location.
                            if (event.isNie()) {
                                eventNote.setNoteText(activity.getResources().getString(R.string.nie_auto_note, mountLocation));
                            } else {
                                eventNote.setNoteText(activity.getResources().getString(R.string.non_nie_auto_note, mountLocation));
                            }

                            application.database.save(eventNote);

                            // The pressure and notes fragments may be absent, so each is refreshed
                            // only when found.
                            EventGroupDetailsPressureFragment pressure = activity.findFragment(EventGroupDetailsPressureFragment.class);
                            if (pressure != null) {
                                // The pressure loader skips NIE events, so reloading it adds this
                                // event's curve to the graph or removes it.
                                pressure.loader.onContentChanged();
                            }

                            NotesFragment notes = activity.findFragment(NotesFragment.class);

                            if (notes != null) {
                                notes.loader.onContentChanged();
                            }
                        }
                    }.start();
                }
            });

            return holder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
            EventViewHolder holder = (EventViewHolder) _holder;
            Event event = getEvent(position);

            // Green is set first because holders are recycled and may still show another event's
            // color. The icon stays green when the event has no code, or has a code that is
            // neither severe nor moderate.
            holder.indicatorIcon.setImageResource(R.drawable.ic_indicator_green);

            if (event.getEventCode() != null) {
                // NIE outranks severity, so a severe event marked NIE shows gray. An event without
                // a code stays green even when it is marked NIE.
                if (event.isNie()) {
                    holder.indicatorIcon.setImageResource(R.drawable.ic_indicator_gray);
                } else if (event.getEventCode().isSevere()) {
                    holder.indicatorIcon.setImageResource(R.drawable.ic_indicator_red);
                } else if (event.getEventCode().isModerate()) {
                    holder.indicatorIcon.setImageResource(R.drawable.ic_indicator_yellow);
                }
            }

            holder.mountLocationView.setText(getMdrsApplication().formatter.formatMountLocation(event.getGauge().getMountLocation()));

            holder.pressureView.setText(getMdrsApplication().formatter.formatPressure(event.getPeakOverpressure()));

            holder.impulseView.setText(getMdrsApplication().formatter.formatImpulse(event.getTotalPositiveImpulse()));

            holder.accelView.setText(getMdrsApplication().formatter.formatAcceleration(event.getPeakAcceleration()));

            holder.dateTimeView.setText(getMdrsApplication().formatter.formatDate(event.getTime()));

            // setChecked does not fire the click listener, which reacts only to user clicks, so
            // rebinding a row never saves the event.
            holder.nieCheckBox.setChecked(event.isNie());
        }

        @Override
        public final int getItemCount() {
            return events.size();
        }
    }

    /**
     * Each row's views are looked up once, when the holder is created, so binding only sets
     * values.
     */
    final class EventViewHolder extends RecyclerView.ViewHolder {
        private View rowView;
        private ImageView indicatorIcon;
        private TextView mountLocationView;
        private TextView pressureView;
        private TextView impulseView;
        private TextView accelView;
        private TextView dateTimeView;
        CheckBox nieCheckBox;

        EventViewHolder(View itemView) {
            super(itemView);
            rowView = itemView.findViewById(R.id.event_group_details_events_list_item_row);
            indicatorIcon = (ImageView) itemView.findViewById(R.id.event_group_details_events_list_item_indicator_icon);
            mountLocationView = (TextView) itemView.findViewById(R.id.event_group_details_events_list_item_mount_location);
            pressureView = (TextView) itemView.findViewById(R.id.event_group_details_events_list_item_pressure);
            impulseView = (TextView) itemView.findViewById(R.id.event_group_details_events_list_item_impulse);
            accelView = (TextView) itemView.findViewById(R.id.event_group_details_events_list_item_accel);
            dateTimeView = (TextView) itemView.findViewById(R.id.event_group_details_events_list_item_date_time);
            nieCheckBox = (CheckBox) itemView.findViewById(R.id.event_group_details_events_list_item_nie);
        }
    }
}
