/*
 * Fills one gauge's overview screen from a Gauge object: severity indicator, identity fields,
 * battery, memory use, last sync and pressure thresholds. bindGauge() writes every view and only
 * then shows the root, so the layout stays hidden until a gauge is first bound. The host must be a
 * GaugeDetailsActivity, whose gauge field is read again on resume and on each timer tick.
 */
package com.alvovel.sbir.mdrs.fragment;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.activity.GaugeDetailsActivity;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.widget.Battery;
import com.alvovel.sbir.mdrs.widget.PressureThresholds;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows one gauge's status. It redraws from the activity's current gauge when onResume() runs
 * and then once a minute.
 */
public class GaugeDetailsOverviewFragment extends BaseFragment {

    /**
     * Kept from onViewCreated() so bindGauge() can find child views. bindGauge() therefore cannot
     * run before onViewCreated().
     */
    private View rootView;
    /**
     * Exists only between onResume() and onPause().
     */
    private Timer refreshTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater
            .inflate(
                R.layout.fragment_gauge_details_overview,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // INVISIBLE keeps the layout's size while hiding the placeholder content until bindGauge()
        // fills it.
        rootView.setVisibility(View.INVISIBLE);
    }

    /**
     * Overwrites every overview view on each call, so repeated calls from the timer simply replace
     * the previous values.
     */
    public void bindGauge(Gauge gauge) {
        int indicatorDrawableId = R.drawable.ic_indicator_green;

        if (gauge != null) {
            // SEVERE gives red, MODERATE gives yellow, and every other severity gives green.
            switch (gauge.getHighestSeverityEvent()) {
                case SEVERE:
                    indicatorDrawableId = R.drawable.ic_indicator_red;
                    break;

                case MODERATE:
                    indicatorDrawableId = R.drawable.ic_indicator_yellow;
                    break;

                default:
                    indicatorDrawableId = R.drawable.ic_indicator_green;
                    break;
            }
        }
        ((ImageView) rootView.findViewById(
            R.id.gauge_details_indicator)).setImageResource(
                indicatorDrawableId);

        ((TextView) rootView
            .findViewById(R.id.gauge_details_uid)).setText(
                gauge.getDeviceUID());

        ((TextView) rootView
            .findViewById(R.id.gauge_details_serial_number)).setText(
                gauge.getSerialNumber());

        ((TextView) rootView
            .findViewById(R.id.gauge_details_fw_ver)).setText(
                gauge.getFirmwareVersion());

        ((TextView) rootView
            .findViewById(R.id.gauge_details_activation_time)).setText(
                getMdrsApplication().formatter
                    .formatDate(gauge.getActivationTime()));

        ((TextView) rootView
            .findViewById(R.id.gauge_details_edi_pi)).setText(
                gauge.getPersonnel().getEdiPi());

        ((TextView) rootView
            .findViewById(R.id.gauge_details_user_name)).setText(
                gauge.getUserName());

        ((TextView) rootView
            .findViewById(R.id.gauge_details_unit_name)).setText(
                gauge.getUnitName());

        ((TextView) rootView
            .findViewById(R.id.gauge_details_location)).setText(
                getMdrsApplication().formatter
                    .formatMountLocation(gauge.getMountLocation()));

        ((TextView) rootView
            .findViewById(R.id.gauge_details_last_sync)).setText(
                getMdrsApplication().formatter.formatTimeAgo(
                    gauge.getLastSyncTime()));

        ((Battery) rootView
            .findViewById(R.id.gauge_details_battery)).setLevel(
                gauge.getBatteryLevel());

        // The warning appears only when the gauge has its events-missing flag set.
        View warningSymbol = rootView
            .findViewById(R.id.gauge_details_overview_warning_symbol);
        warningSymbol.setVisibility(
                (gauge.isEventsMissingFlagSet() ? View.VISIBLE : View.GONE));

        final Integer batteryDays = gauge.getBatteryLife();
        // Under 210 days shows the count through a plural resource; for example, 45 picks the
        // plural form for 45 and inserts 45. A null value, or 210 and above, shows the fixed
        // large-remaining text instead.
        if ((batteryDays != null) && (batteryDays < 210)) {
            ((TextView) rootView
                .findViewById(R.id.gauge_details_battery_days)).setText(
                        getResources().getQuantityString(
                            R.plurals.battery_remaining_format,
                            batteryDays, batteryDays));
        }
        else {
            ((TextView) rootView
                .findViewById(R.id.gauge_details_battery_days)).setText(
                        R.string.battery_remaining_large);
        }

        ((ProgressBar) rootView
            .findViewById(R.id.gauge_details_memory_used)).setProgress(
                gauge.getMemoryUsed());

        PressureThresholds pressure = (PressureThresholds)rootView
                .findViewById(R.id.gauge_details_pressure);

        // All three thresholds go through UnitConverter.toPsi and are passed in the order summary,
        // moderate, severe.
        float level1 = MDRSApplication.UnitConverter.toPsi(gauge.getSummaryThreshold());
        float level2 = MDRSApplication.UnitConverter.toPsi(gauge.getModerateThreshold());
        float level3 = MDRSApplication.UnitConverter.toPsi(gauge.getSevereThreshold());
        pressure.setThresholds(level1, level2, level3);

        // Made visible only after every field above has been set.
        rootView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast requires the host activity to be GaugeDetailsActivity.
        GaugeDetailsActivity gaugeDetail = (GaugeDetailsActivity) getActivity();
        Gauge gauge = gaugeDetail.gauge;
        // While the activity has no gauge yet, nothing is bound and the screen keeps its previous
        // state, which is invisible before the first bind.
        if (gauge != null) {
            bindGauge(gauge);
        }

        refreshTimer = new Timer();
        // The first run is 60 s after onResume(), since the immediate bind above covers time zero.
        // The TimerTask runs off the UI thread, so the rebind is posted back to it.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // Rebinding each minute also refreshes the time-ago text for the last sync, which
                // changes with the clock even when the gauge does not.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The gauge is read again on every tick, so a gauge the activity has since
                        // replaced is picked up.
                        GaugeDetailsActivity gaugeDetail = (GaugeDetailsActivity) getActivity();
                        Gauge gauge = gaugeDetail.gauge;
                        if (gauge != null) {
                            bindGauge(gauge);
                        }
                    }
                });
            }
        }, DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer created in onResume() is cancelled here. Each onResume() makes a new one, so
        // the pair must stay balanced or old timers keep firing.
        refreshTimer.cancel();
        // A cancelled Timer cannot schedule further tasks, so the reference is dropped and
        // onResume() builds a new one.
        refreshTimer = null;
    }

}
