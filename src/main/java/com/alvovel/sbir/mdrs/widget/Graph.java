/*
 * Composite view that inflates a layout holding axis labels, a Plot and a legend. It configures
 * the plot's ranges, steps and labels from XML attributes and forwards data to the plot. setData
 * hands the series to the plot and rebuilds one legend row per series, whose checkbox toggles that
 * series' visibility and redraws the plot. Visibility flags are saved with the instance state.
 * Because restoration runs before data is set, the flags are held until a setData call with the
 * same series count.
 */
package com.alvovel.sbir.mdrs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.app.MDRSApplication;

import java.util.List;

public class Graph extends FrameLayout {

    private TextView xAxisLabelView, yAxisLabelView;
    private ViewGroup legendContainer;
    private boolean[] checkedState;

    Plot plot;

    public Graph(Context context) {

        this(context, null);
    }

    public Graph(final Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public Graph(final Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        TypedArray a;

        // Inflates with this view as the parent and attaches the result, so the lookups below find
        // the children inside this layout.
        LayoutInflater.from(context).inflate(R.layout.widget_graph, this, true);

        this.xAxisLabelView = (TextView)findViewById(R.id.graph_x_axis_label);
        this.yAxisLabelView = (TextView)findViewById(R.id.graph_y_axis_label);
        this.plot = (Plot)findViewById(R.id.graph_plot);
        this.legendContainer = (ViewGroup)findViewById(R.id.graph_legend);

        // With no attributes the range is 0..10 with step 1.
        a = context.obtainStyledAttributes(attrs, R.styleable.Graph, 0, 0);

        // -- range

        setXAxisLabel(a.getString(R.styleable.Graph_graphXAxisLabel));
        this.plot.setXRange(a.getFloat(R.styleable.Graph_graphMinX, 0), a.getFloat(R.styleable.Graph_graphMaxX, 10));
        this.plot.setStepX(a.getFloat(R.styleable.Graph_graphStepX, 1));

        setYAxisLabel(a.getString(R.styleable.Graph_graphYAxisLabel));
        this.plot.setYRange(a.getFloat(R.styleable.Graph_graphMinY, 0), a.getFloat(R.styleable.Graph_graphMaxY, 10));
        this.plot.setStepY(a.getFloat(R.styleable.Graph_graphStepY, 1));

        // -- legend
        setLegendDisplayed(a.getBoolean(R.styleable.Graph_graphLegendDisplayed, true));

        a.recycle();

    }

    public List<Plot.Series> getData() {

        return this.plot.getData();

    }

    public Plot getPlot() {

        return this.plot;
    }

    public String getXAxisLabel() {

        return this.xAxisLabelView.getText().toString();

    }

    public String getYAxisLabel() {

        return this.yAxisLabelView.getText().toString();

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // The flags are only stored here, not applied, because the series they belong to arrive
        // later through setData.
        this.checkedState = ss.checkedStates;

    }

    @Override
    protected Parcelable onSaveInstanceState() {

        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);

        // One flag per series, in list order, taken from each series' visible field.
        boolean[] checkedState = new boolean[this.plot.getData().size()];
        for (int i = 0; i < this.plot.getData().size(); i++) {
            checkedState[i] = this.plot.getData().get(i).visible;
        }

        ss.checkedStates = checkedState;
        return ss;

    }

    public void setData(List<Plot.Series> data) {

        // Handle dumb shit from the fact the setData() happens after onRestoreInstanceState().
        if (this.checkedState != null && checkedState.length == data.size()) {
            for (int i = 0; i < checkedState.length; i++) {
                data.get(i).visible = checkedState[i];
            }
            this.checkedState = null;
        }

        this.plot.setData(data);

        // -- rebuild legend

        this.legendContainer.removeAllViews();

        // Rows are built from plot.getData(), the same list just passed in, after the container
        // has been emptied of earlier rows.
        for (final Plot.Series s : this.plot.getData()) {

            // Inflated against this view to get layout params but not attached. The row is added
            // to the legend container below with its own params.
            View v = LayoutInflater.from(getContext()).inflate(R.layout.list_item_graph_legend, this, false);

            ((MDRSApplication)getContext().getApplicationContext()).fonts.applyFonts(v);

            CheckBox checkbox = (CheckBox)v.findViewById(R.id.graph_legend_list_item_checkbox);
            checkbox.setChecked(s.visible);
            // The listener writes straight into the series object and redraws only the plot, so
            // the change is also captured by the next saved state.
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    s.visible = isChecked;
                    plot.invalidate();
                }
            });

            // -- color

            v.findViewById(R.id.graph_legend_list_item_line).setBackgroundColor(s.color);

            // -- name

            TextView textView = (TextView)v.findViewById(R.id.graph_legend_list_item_label);
            textView.setText(s.name);
            textView.setTextColor(s.color);

            // -- make legend item clickable, such that cb is toggled when tapping anywhere in the view

            final CheckBox cb = checkbox;
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // performClick toggles the checkbox, which then fires its change listener
                    // above.
                    cb.performClick();
                }});

            // -- add

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Equal weights let the rows share spare space evenly when the container lays them out
            // as a LinearLayout.
            params.weight = 1;

            this.legendContainer.addView(v, params);

        }

    }

    public void setLegendDisplayed(boolean displayed) {

        // Uses GONE rather than INVISIBLE, so a hidden legend takes no layout space.
        this.legendContainer.setVisibility((displayed) ? View.VISIBLE : View.GONE);

    }

    public void setXAxisLabel(String label) {

        this.xAxisLabelView.setText(label);

    }

    public void setYAxisLabel(String label) {

        this.yAxisLabelView.setText(label);
    }

    /**
     * The parcel holds the superclass state followed by the boolean array. The Parcel constructor
     * reads them back in that same order.
     */
    static final class SavedState extends BaseSavedState {

        boolean[] checkedStates;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            this.checkedStates = in.createBooleanArray();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeBooleanArray(this.checkedStates);
        }

        /**
         * The static CREATOR is what the platform uses to rebuild a SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

        };

    }

}
