/*
 * Shows the gauges of one person as a list, one row per gauge. Each row has a severity indicator,
 * mount location, last sync time, memory use, battery level, pressure thresholds and a
 * missing-events warning. The host calls showPersonnel, which hands the gauge list to the adapter;
 * the adapter sorts it and rebinds. While the fragment is resumed, a Timer rebinds all rows once a
 * minute and onPause cancels it, so onResume and onPause must stay paired. Tapping a row opens the
 * gauge details screen for that gauge and the person shown.
 */
package com.alvovel.sbir.mdrs.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.activity.GaugeDetailsActivity;
import com.alvovel.sbir.mdrs.activity.PersonnelDetailsActivity;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.data.model.Personnel;
import com.alvovel.sbir.mdrs.data.type.DeviceMountLocations;
import com.alvovel.sbir.mdrs.widget.Battery;
import com.alvovel.sbir.mdrs.widget.PressureThresholds;
import com.alvovel.sbir.mdrs.widget.WarningSymbol;

import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PersonnelDetailsDevicesFragment extends PersonnelFragment {
    /**
     * Tie-break order for gauges activated at the same moment: head, then shoulder, then chest.
     */
    private static final List<DeviceMountLocations> mountLocationOrder = Arrays.asList(DeviceMountLocations.HEAD,
            DeviceMountLocations.SHOULDER, DeviceMountLocations.CHEST);
    private DevicesAdapter adapter = new DevicesAdapter();
    private Timer timer;

    /**
     * Orders gauges newest activation first and falls back to mount location when activation times
     * are equal. Example: two gauges activated together on CHEST (index 2) and HEAD (index 0) give
     * 2 - 0 = 2, so the head gauge comes first.
     */
    private Comparator<Gauge> gaugeComparator = new Comparator<Gauge>() {
        private int indexOfLocation(final DeviceMountLocations location) {
            int index = mountLocationOrder.indexOf(location);
            // Any location not in the list, null included, maps to 3, one past the last listed
            // entry, so such gauges sort after chest ones.
            return index == -1 ? mountLocationOrder.size() : index;
        }

        @Override
        public int compare(Gauge lhs, Gauge rhs) {
            if (lhs.getActivationTime().after(rhs.getActivationTime())) {
                return -1;
            }
            if (rhs.getActivationTime().after(lhs.getActivationTime())) {
                return 1;
            }
            // Both indexes stay between 0 and 3, so this subtraction cannot overflow.
            return indexOfLocation(lhs.getMountLocation()) - indexOfLocation(rhs.getMountLocation());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personnel_details_devices, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView devicesList = (RecyclerView) view.findViewById(R.id.personnel_details_devices_list);
        devicesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        devicesList.setAdapter(adapter);
    }

    @Override
    public void showPersonnel(Personnel personnel) {
        // The adapter sorts this list in place before rebinding.
        adapter.setGauges(personnel.getGauges());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebind the list every minute
        timer = new Timer();
        // The first run is one minute after resume, then every minute after that. TimerTask runs
        // on the Timer's own thread, so the rebind is posted to the UI thread, where RecyclerView
        // changes must be made. Each rebind formats the last-sync time again.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }, DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A cancelled Timer cannot be scheduled again, so the reference is dropped and onResume()
        // creates a new one each time.
        timer.cancel();
        timer = null;
    }

    /**
     * Rows are keyed by gauge id through stable ids, so ids must be unique within the list.
     */
    final class DevicesAdapter extends RecyclerView.Adapter {
        List<Gauge> gauges = Collections.emptyList();

        DevicesAdapter() {
            // RecyclerView accepts this only before the adapter has observers, which is why it is
            // set here, before onViewCreated attaches the adapter.
            setHasStableIds(true);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final DeviceViewHolder viewHolder = new DeviceViewHolder(PersonnelDetailsDevicesFragment.this.getLayoutInflater().inflate(
                    R.layout.list_item_personnel_details_devices, parent, false));
            getMdrsApplication().fonts.applyFonts(viewHolder.itemView);

            // The click handler is attached once per holder and reads the position at click time
            // with getAdapterPosition, since a recycled holder may later be bound to a different
            // gauge.
            viewHolder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast requires the host to be PersonnelDetailsActivity, and the personnel
                    // id forwarded below is read from that activity's launch intent.
                    PersonnelDetailsActivity activity = (PersonnelDetailsActivity) PersonnelDetailsDevicesFragment.this.getActivity();
                    Gauge gauge = getGauge(viewHolder.getAdapterPosition());
                    Intent intent = new Intent(activity, GaugeDetailsActivity.class);
                    intent.putExtra("EXTRA_GAUGE_ID", gauge.getId());
                    intent.putExtra("EXTRA_PERSONNEL_ID",
                            activity.getIntent().getExtras().getLong("EXTRA_PERSONNEL_ID"));
                    activity.startActivity(intent);
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
            Gauge gauge = getGauge(position);

            // Green is set on every bind because holders are recycled and would otherwise keep the
            // color of a gauge bound earlier; only MODERATE and SEVERE replace it.
            deviceViewHolder.indicatorView.setImageResource(R.drawable.ic_indicator_green);

            if (gauge != null) {
                switch (gauge.getHighestSeverityEvent()) {
                case MODERATE:
                    deviceViewHolder.indicatorView.setImageResource(R.drawable.ic_indicator_yellow);
                    break;
                case SEVERE:
                    deviceViewHolder.indicatorView.setImageResource(R.drawable.ic_indicator_red);
                    break;
                }
            }

            String name = getMdrsApplication().formatter.formatMountLocation(gauge.getMountLocation());
            deviceViewHolder.locationText.setText(name);
            // The label collapses when the formatter returns null for the mount location.
            deviceViewHolder.locationText.setVisibility(name != null ? View.VISIBLE : View.GONE);
            deviceViewHolder.lastSyncText.setText(getMdrsApplication().formatter.formatTimeAgo(gauge.getLastSyncTime()));
            deviceViewHolder.memoryBar.setProgress(gauge.getMemoryUsed());
            deviceViewHolder.batteryView.setLevel(gauge.getBatteryLevel());

            // All three thresholds are converted to psi before the widget gets them, in the order
            // summary, moderate, severe.
            deviceViewHolder.pressureThresholds.setThresholds(MDRSApplication.UnitConverter.toPsi(gauge
                    .getSummaryThreshold()),
                    MDRSApplication.UnitConverter.toPsi(gauge.getModerateThreshold()),
                    MDRSApplication.UnitConverter.toPsi(gauge.getSevereThreshold()));

            deviceViewHolder.warningSymbol.setVisibility(gauge.isEventsMissingFlagSet() ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return gauges.size();
        }

        @Override
        public long getItemId(int position) {
            return getGauge(position).getId();
        }

        final Gauge getGauge(int position) {
            return gauges.get(position);
        }

        public void setGauges(List<Gauge> gauges) {
            this.gauges = gauges;
            // Collections.sort reorders the caller's list itself, not a copy, using
            // gaugeComparator.
            Collections.sort(this.gauges, gaugeComparator);
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up every child view once when a row is inflated, so binding only sets values.
     */
    final class DeviceViewHolder extends RecyclerView.ViewHolder {
        private View row;
        private ImageView indicatorView;
        private TextView locationText;
        private TextView lastSyncText;
        private ProgressBar memoryBar;
        private Battery batteryView;
        private WarningSymbol warningSymbol;
        private PressureThresholds pressureThresholds;

        DeviceViewHolder(View view) {
            super(view);

            row = view.findViewById(R.id.personnel_details_devices_list_item_row);
            indicatorView = (ImageView) view.findViewById(R.id.personnel_details_devices_list_item_indicator);
            locationText = (TextView) view.findViewById(R.id.personnel_details_devices_list_item_location);
            lastSyncText = (TextView) view.findViewById(R.id.personnel_details_devices_list_item_last_sync);
            memoryBar = (ProgressBar) view.findViewById(R.id.personnel_details_devices_list_item_memory_used);
            batteryView = (Battery) view.findViewById(R.id.personnel_details_devices_list_item_battery);
            warningSymbol = (WarningSymbol) view.findViewById(R.id.personnel_details_devices_list_item_warning_symbol);
            pressureThresholds = (PressureThresholds) view
                    .findViewById(R.id.personnel_details_devices_list_item_pressure);
        }
    }
}
