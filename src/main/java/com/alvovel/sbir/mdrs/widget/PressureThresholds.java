package com.alvovel.sbir.mdrs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvovel.sbir.mdrs.Commercial.R;

/**
 * A UI element that shows the summary, moderate and severe pressure thresholds
 * on a scale from 0 to 100.
 * 
 * This View is composed of four horizontal regions whose widths follow the thresholds:
 * - below the summary threshold, no event is recorded.
 * - between the summary and moderate thresholds, a summary event is recorded.
 * - between the moderate and severe thresholds, a moderate event is recorded.
 * - above the severe threshold, a severe event is recorded.
 */
public class PressureThresholds extends FrameLayout {
	
	/**
	 * Kept in the order 0 <= summary <= moderate <= severe <= 100. Every internal setter restores
	 * that order before returning.
	 */
	private float summaryValue;
	private float moderateValue;
	private float severeValue;
	private View noEventRangeView;
	private View summaryEventRangeView;
	private View moderateEventRangeView;
	private View severeEventRangeView;
	private TextView summaryThresholdView;
	private TextView moderateThresholdView;
	private TextView severeThresholdView;
	
	public PressureThresholds(Context context) {
		this(context, null);
	}
	
	public PressureThresholds(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	
	public PressureThresholds(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Inflated with attachToRoot true, so the range and label views become children of this
		// layout and the lookups below can find them.
		LayoutInflater.from(context)
				.inflate(R.layout.widget_pressure_thresholds, this, true);
		
		noEventRangeView = findViewById(R.id.pressure_thresholds_no_event_range);
		summaryEventRangeView = findViewById(R.id.pressure_thresholds_summary_event_range);
		moderateEventRangeView = findViewById(R.id.pressure_thresholds_moderate_event_range);
        severeEventRangeView = findViewById(R.id.pressure_thresholds_severe_event_range);
		summaryThresholdView = (TextView)findViewById(R.id.pressure_thresholds_summary_threshold);
		moderateThresholdView = (TextView)findViewById(R.id.pressure_thresholds_moderate_threshold);
        severeThresholdView = (TextView)findViewById(R.id.pressure_thresholds_severe_threshold);
		
		TypedArray pressureThresholdsAttrs = 
			context.obtainStyledAttributes(attrs, R.styleable.PressureThresholds, 0, 0);

		// Missing attributes give 4, 4 and 16.
		setThresholds(pressureThresholdsAttrs.getFloat(R.styleable.PressureThresholds_pressureThresholdSummary, 4f), 
				pressureThresholdsAttrs.getFloat(R.styleable.PressureThresholds_pressureThresholdModerate, 4f), 
				pressureThresholdsAttrs.getFloat(R.styleable.PressureThresholds_pressureThresholdSevere, 16f));
		
		pressureThresholdsAttrs.recycle();
	}
	/**
	 * Bounds a value to 0..100, e.g. -5 gives 0 and 120 gives 100. NaN passes through, since
	 * Math.max and Math.min return NaN.
	 */
	private static float clampPercent(float f) {
		return Math.min(Math.max(f, 0f), 100f);
	}
	
	/**
	 * Labels use the default locale, so the decimal separator may be a comma. Each range weight is
	 * that range's width over 100. With 4, 4 and 16 the weights are 0.04, 0, 0.12 and 0.84, which
	 * always sum to 1 while the order holds. The casts require each range view's parent to be a
	 * LinearLayout.
	 */
	private void updateLabels() {
		summaryThresholdView.setText(String.format("%.1f", summaryValue));
		moderateThresholdView.setText(String.format("%.1f", moderateValue));
		severeThresholdView.setText(String.format("%.1f", severeValue));
		((LinearLayout.LayoutParams)noEventRangeView.getLayoutParams()).weight = (summaryValue - 0f)   / 100f;
		((LinearLayout.LayoutParams)summaryEventRangeView.getLayoutParams()).weight = (moderateValue - summaryValue) / 100f;
		((LinearLayout.LayoutParams)moderateEventRangeView.getLayoutParams()).weight = (severeValue - moderateValue) / 100f;
		((LinearLayout.LayoutParams)severeEventRangeView.getLayoutParams()).weight = (100f - severeValue) / 100f;
	}

	/**
	 * Set the moderate pressure threshold, expressed as a value
	 * from 0 to 100 on this view.
	 * 
	 * @param f the new threshold: a value from 0 to 100 on this view.
	 */
	private void setModerateInternal(float f) {
		// The recursion ends because a neighbour is set to exactly moderateValue, and equal values
		// trigger no further change.
		moderateValue = clampPercent(f);
		
		// lower the summary threshold if it is above the moderate threshold
		if (moderateValue < summaryValue)
			setSummaryInternal(moderateValue);
		
		// raise the severe threshold if it falls below the moderate threshold
		if (moderateValue > severeValue)
			setSevereInternal(moderateValue);
	}
	private void setSevereInternal(float pressureThresholdSevere) {
		severeValue = clampPercent(pressureThresholdSevere);
		// Pulling moderate down can in turn pull summary down through setModerateInternal.
		if (severeValue < moderateValue)
			setModerateInternal(severeValue);
	}
	/**
	 * Set the summary pressure threshold, expressed as a value
	 * from 0 to 100 on this view.
	 * 
	 * @param f the new threshold: a value from 0 to 100 on this view.
	 */
	private void setSummaryInternal(float f) {
		summaryValue = clampPercent(f);
		
		// Raise the moderate threshold if it falls below the summary threshold
		if (summaryValue > moderateValue)
			setModerateInternal(summaryValue);
	}
	
	/**
	 * Applied in the order summary, moderate, severe, so a later value wins a conflict and drags
	 * the earlier ones along. For example, (50, 10, 5) ends as 5, 5, 5. The layout updates only
	 * once, at the end.
	 */
	public final void setThresholds(float pressureThresholdSummary,
			float pressureThresholdModerate, float pressureThresholdSevere) {
		setSummaryInternal(pressureThresholdSummary);
		setModerateInternal(pressureThresholdModerate);
		setSevereInternal(pressureThresholdSevere);
		updateLabels();
	}
	
	public float getModerate() {
		return moderateValue;
	}
	/**
	 * Get the severe pressure threshold, expressed as a value
	 * from 0 to 100 on this view.
	 * 
	 * @return the threshold: a value from 0 to 100 on this view.
	 */
	public float getSevere() {
		return severeValue;
	}

	public float getSummary() {
		return summaryValue;
	}
	/**
	 * Set the moderate pressure threshold, expressed as a value
	 * from 0 to 100 on this view.
	 * 
	 * @param pressureThresholdModerate the new threshold: a value from 0 to 100 on this view.
	 */
	public void setModerate(float pressureThresholdModerate) {
		setModerateInternal(pressureThresholdModerate);
		updateLabels();
	}
	/**
	 * Set the severe pressure threshold, expressed as a value
	 * from 0 to 100 on this view.
	 * 
	 * @param pressureThresholdSevere the new threshold: a value from 0 to 100 on this view.
	 */
	public void setSevere(float pressureThresholdSevere) {
		setSevereInternal(pressureThresholdSevere);
		updateLabels();
	}
	/**
	 * Set the summary pressure threshold, expressed as a value
	 * from 0 to 100 on this view.
	 * 
	 * @param pressureThresholdSummary the new threshold: a value from 0 to 100 on this view.
	 */
	public void setSummary(float pressureThresholdSummary) {
		setSummaryInternal(pressureThresholdSummary);
		updateLabels();
	}
}
