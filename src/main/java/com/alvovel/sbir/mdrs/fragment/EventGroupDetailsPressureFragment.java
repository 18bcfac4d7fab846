/*
 * Draws the pressure waveforms of an event group's events as one graph, or shows a no-data message
 * when none can be drawn. showEventGroup hands the group to a loader that runs off the UI thread.
 * For each eligible event, the loader fetches the pressure data, turns it into a plotted series
 * through buildPlot and gives the series a color. When the load ends, the callback sets the graph
 * data, picks a Y range rounded to multiples of 5 and labels the axis in psi or kPa. The public
 * loader field lets other fragments ask for a reload after they change events.
 */
package com.alvovel.sbir.mdrs.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvovel.sbir.filters.Filters;
import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.model.Event;
import com.alvovel.sbir.mdrs.data.model.EventGroup;
import com.alvovel.sbir.mdrs.data.model.PressureData;
import com.alvovel.sbir.mdrs.loader.FlaggedLoader;
import com.alvovel.sbir.mdrs.widget.Graph;
import com.alvovel.sbir.mdrs.widget.Plot;

import java.util.ArrayList;
import java.util.List;

public class EventGroupDetailsPressureFragment extends EventGroupFragment {

    private Graph graph;
    private TextView noDataView;

    public EventGroupDetailsPressureFragment() {
    }

    /**
     * Returns a series whose x values are milliseconds relative to the event and whose y values
     * are pressures. It returns null when the data has no positive sample rate or no samples.
     */
    public static Plot.Series buildPlot(short kpa_per_lsb_q8, PressureData waveform_t, boolean isPressureInPsi) {

        if (waveform_t.getSampleRate() > 0
                && waveform_t.getDataRaw() != null && waveform_t.getDataRaw().length != 0) {

            Plot.Series series = new Plot.Series();
            // The sample count cancels out, leaving 1 / sampleRate; with a sampleRate of 10, each
            // step is 0.1.
            final float millisecondsPerSample = (float) waveform_t.getDataRaw().length / waveform_t.getSampleRate() / waveform_t.getDataRaw().length;

            Filters.RawData in = new Filters.RawData();
            in.pressureSamples = waveform_t.getDataRaw();
            in.pressureSampleFreqKhz = (short) waveform_t.getSampleRate();
            in.pressureRefLevel = (short) waveform_t.getEventRefLevel();
            in.pressureSampleCount = (short) in.pressureSamples.length;
            in.kpa_per_lsb_q8 = kpa_per_lsb_q8;
            Filters.ProcessedData out = Filters.processRawData(in);

            float[] pc = new float[out.pressureSamples.length];
            // The Q8 fixed-point value divided by 256 gives kPa per count, and 0.145038 is the
            // kPa-to-psi factor. For example, 512 gives 2 kPa, about 0.29 per count, so a filtered
            // sample of 1100 against a reference of 1000 becomes 100 × 0.290076 ≈ 29.01.
            final float kpaPerLsb = ((float) in.kpa_per_lsb_q8 / 256.0f) * 0.145038F;
            for (int i = 0; i < pc.length; i++) {
                pc[i] = ((float) out.pressureSamples[i] - (float) in.pressureRefLevel) * kpaPerLsb;
            }

            // Starting at minus the pre-event span puts the first post-trigger sample at x = 0.
            // With 20 pre-event samples and a 0.1 step, x runs from -2.0 upward.
            float x = 0.0f - waveform_t.getPreEventSamples() * millisecondsPerSample;
            for (float y : pc) {
                // psi to kPa
                if (!isPressureInPsi) {
                    y *= MDRSApplication.UnitConverter.KPASCAL_TO_PSI;
                }

                series.addPoint(x, y);
                x += millisecondsPerSample;
            }

            return series;
        }

        return null;

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_group_details_pressure, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        graph = (Graph) view.findViewById(R.id.event_group_details_pressure_graph);
        // Both views stay hidden until the first load finishes and decides which one to show.
        graph.setVisibility(View.GONE);
        noDataView = (TextView) view.findViewById(R.id.event_group_details_pressure_no_data);
        noDataView.setVisibility(View.GONE);
        loader = (PressureLoader) LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks() {

            @Override
            public final Loader onCreateLoader(int id, Bundle args) {
                return new PressureLoader(getActivity());
            }

            @Override
            public final void onLoadFinished(Loader loader, Object o) {
                List<Plot.Series> seriesList = (List<Plot.Series>) o;
                graph.setData(seriesList);
                graph.setVisibility(seriesList.isEmpty() ? View.GONE : View.VISIBLE);
                noDataView.setVisibility(seriesList.isEmpty() ? View.VISIBLE : View.GONE);

                // Starting both bounds at 0 keeps 0 inside the range, so the maximum is never
                // negative and the minimum never positive.
                double maxAmplitude = 0.0;
                double minAmplitude = 0.0;
                for (Plot.Series series : seriesList) {
                    for (PointF point : series.points) {
                        maxAmplitude = Math.max(maxAmplitude, point.y);
                        minAmplitude = Math.min(minAmplitude, point.y);
                    }
                }

                // The bounds are rounded outward to multiples of 5, so a peak of 12.3 and a low of
                // -0.4 give 15 and -5.
                maxAmplitude = Math.ceil(maxAmplitude / 5.0) * 5.0;
                minAmplitude = Math.floor(minAmplitude / 5.0) * 5.0;
                // When no point is below zero, the low bound is 0 and is replaced by -2, giving a
                // range such as -2 to 15.
                minAmplitude = minAmplitude >= 0 ? -2.0 : minAmplitude;

                graph.getPlot().setYRange((int) minAmplitude, (int) maxAmplitude);
                // The Y step equals the size of the low bound: 5 in the example above, and 2 when
                // no point is negative.
                graph.getPlot().setStepY(Math.abs((int) minAmplitude));
                if (getMdrsApplication().isPressureInPsi()) {
                    graph.setYAxisLabel(getString(R.string.overpressure_psi));
                } else {
                    graph.setYAxisLabel(getString(R.string.overpressure_kpa));
                }

            }

            @Override
            public final void onLoaderReset(Loader loader) {
            }
        });
    }

    /**
     * This field is assigned in onViewCreated and is null before that.
     * EventGroupDetailsEventsFragment calls onContentChanged on it from a background thread after
     * an NIE change.
     */
    public PressureLoader loader;

    @Override
    public final void showEventGroup(EventGroup eventGroup) {
        // Must be set before onContentChanged(), because loadInBackground iterates this group.
        loader.eventGroup = eventGroup;
        loader.onContentChanged();
    }

    static final class PressureLoader extends FlaggedLoader {
        EventGroup eventGroup;

        PressureLoader(Context context) {
            super(context);
        }

        @Override
        public final Object loadInBackground() {
            List<Plot.Series> seriesList = new ArrayList<>();
            for (Event event : eventGroup.getEvents()) {
                // Events marked NIE and events without a pressure data id are left out of the
                // graph.
                if (!event.isNie() && event.getPressureDataId() != null) {
                    PressureData pressureData = ((MDRSApplication) getContext()).database.getPressureData(event.getPressureDataId());
                    // The gauge's kPa-per-count value is cast to short and passed as the Q8 scale
                    // that buildPlot divides by 256.
                    Plot.Series series = buildPlot((short) event.getGauge().getkPaPerADC_LSB(), pressureData, ((MDRSApplication) getContext()).isPressureInPsi());
                    if (series != null) {
                        series.name = ((MDRSApplication) getContext()).formatter.formatMountLocation(event.getGauge().getMountLocation());
                        // The color depends on how many series are already in the list. The first
                        // series and any beyond the third get the orange resource, the second gets
                        // blue and the third gets magenta.
                        switch (seriesList.size()) {
                            case 1:
                                series.color = Color.BLUE;
                                break;
                            case 2:
                                series.color = Color.MAGENTA;
                                break;
                            default:
                                series.color = getContext().getResources().getColor(R.color.b3_orange);
                                break;
                        }
                        seriesList.add(series);
                    }
                }
            }

            return seriesList;
        }
    }
}
