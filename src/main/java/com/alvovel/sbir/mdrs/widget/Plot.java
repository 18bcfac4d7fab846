/*
 * Draws a line chart: a light grid with tick labels, darker zero axes, then each visible series as
 * a polyline. The range and step setters shape both the grid and the coordinate mapping, and
 * setData supplies the Series list. The padding getters are overridden to reserve space for tick
 * labels. onDraw translates into the remaining area, where toScreenX and toScreenY map data values
 * to pixels with y growing upward.
 */
package com.alvovel.sbir.mdrs.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.google.common.base.Preconditions;
import com.alvovel.sbir.mdrs.Commercial.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Plot extends View {

    private Path path;
    private TextPaint textPaint;
    private Paint linePaint;

    /**
     * Gap between tick labels and the grid; it is also added to the reserved padding.
     */
    private float innerMargin;

    /**
     * The range setters keep each max strictly above its min. A step of zero or less disables
     * intermediate grid lines.
     */
    private float minX, maxX, minY, maxY, stepX, stepY;

    private List<Series> series;

    private Rect textBounds;

    public Plot(Context context) {

        this(context, null);
    }

    public Plot(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public Plot(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        this.series = Collections.emptyList();
        this.textBounds = new Rect();
        this.path = new Path();

        this.innerMargin = getResources().getDimension(R.dimen.inner_margin);

        this.linePaint = new Paint();
        this.linePaint.setStyle(Paint.Style.STROKE);

        this.textPaint = new TextPaint();
        this.textPaint.setColor(getResources().getColor(R.color.b3_dark_gray));
        this.textPaint.setTextSize(getResources().getDimension(R.dimen.small_text_size));
        this.textPaint.setAntiAlias(true);

        this.setXRange(0, 10);
        this.setStepX(1f);

        this.setYRange(0, 10);
        this.setStepY(1f);

    }

    /**
     * Both measuring helpers reuse the shared textBounds rect, so each call overwrites the
     * previous result.
     */
    private int textHeight(String text) {

        this.textPaint.getTextBounds(text, 0, text.length(), this.textBounds);
        return this.textBounds.height();

    }

    private int textWidth(String text) {

        this.textPaint.getTextBounds(text, 0, text.length(), this.textBounds);
        return this.textBounds.width();

    }

    @SuppressLint("DefaultLocale")
    private static String formatValue(float value) {

        String valueString;

        // Whole numbers print without decimals, so 3.0 becomes "3". Other values use six decimals,
        // and those below 1 in magnitude drop the leading zero: 0.5 becomes ".500000" and 2.5
        // becomes "2.500000".
        if (value % 1 == 0) {

            valueString = String.format("%d", Math.round(value));

        } else if (Math.abs(value) < 1) {

            valueString = String.format("%f", value);
            valueString = valueString.replace("0.", ".");

        } else {

            valueString = String.format("%f", value);
        }

        return valueString;
    }

    private void drawXTick(Canvas canvas, float width, float height, float value) {

        drawXTick(canvas, width, height, value, false);
    }

    /**
     * Draws a vertical line at the value with its label centered below the plot area. Unless
     * alwaysDraw is set, values that map outside 0..width are skipped.
     */
    private void drawXTick(Canvas canvas, float width, float height, float value, boolean alwaysDraw) {

        float x = toScreenX(width, value);

        if (!alwaysDraw && (x < 0 || x > width)) { return; }

        canvas.drawLine(x, 0, x, height, this.linePaint);

        String text = formatValue(value);
        canvas.drawText(text, -textWidth(text) / 2 + x, height + textHeight(text) + this.innerMargin, this.textPaint);
    }

    private void drawYTick(Canvas canvas, float width, float height, float value) {

        drawYTick(canvas, width, height, value, false);
    }

    /**
     * Draws a horizontal line at the value with its label right-aligned to the left of the area,
     * offset by innerMargin and roughly centered on the line.
     */
    private void drawYTick(Canvas canvas, float width, float height, float value, boolean alwaysDraw) {

        float y = toScreenY(height, value);

        if (!alwaysDraw && (y < 0 || y > height)) { return; }

        canvas.drawLine(0, y, width, y, this.linePaint);

        String text = formatValue(value);
        canvas.drawText(text, 0 - textWidth(text) - this.innerMargin, y + textHeight(text) / 2, this.textPaint);

    }

    private float toScreenX(float width, float value) {

        float m;

        // Linear mapping: with width 500 and range 0..10, m is 50 and value 4 lands at 200. The
        // range setters keep the divisor from being zero.
        m = (width / (this.maxX - this.minX));

        return (m * value) - (m * this.minX);

    }

    private float toScreenY(float height, float value) {

        float m;

        m = (height / (this.maxY - this.minY));

        // Subtracted from height because screen y grows downward. With height 300 and range 0..10,
        // value 4 maps to 300 − 120 = 180.
        return height - ((m * value) - (m * this.minY));
    }

    /**
     * One plotted line; its points are joined in list order, not sorted by x. The package-private
     * visible flag is toggled by the Graph legend.
     */
    public static final class Series {

        public String name;
        public int color = Color.BLACK;
        boolean visible = true;
        public List<PointF> points = new ArrayList<PointF>();

        public Series() { }

        public void addPoint(float x, float y) {

            PointF point = new PointF(x, y);
            this.points.add(point);
        }

    }

    public final void setXRange(float minX, float maxX) {

        this.minX = minX;
        // A max that is not above the min is replaced by min + 1, so setXRange(5, 5) gives 5..6.
        this.maxX = (maxX <= minX) ? minX + 1f : maxX;

        invalidate();
    }

    public final void setYRange(float minY, float maxY) {

        this.minY = minY;
        this.maxY = (maxY <= minY) ? minY + 1f : maxY;

        invalidate();

    }

    public List<Series> getData() {

        return this.series;
    }

    @Override
    public int getPaddingBottom() {

        // Reserves room for the tallest x label by walking every tick from minX to maxX, or only
        // the two bounds when the step is not positive. This is recomputed on every call.
        int textHeight = 0;

        if (this.stepX > 0) {

            for (float x = minX; x <= maxX; x = addPrecise(x, this.stepX)) {
                textHeight = Math.max(textHeight, textHeight(formatValue(x)));
            }

        } else {

            textHeight = Math.max(textHeight(formatValue(minX)), textHeight(formatValue(maxX)));
        }

        return super.getPaddingBottom() + textHeight + (int)this.innerMargin;
    }

    @Override
    public int getPaddingLeft() {

        int textWidth = 0;

        if (this.stepY > 0) {

            for (float y = minY; y <= maxY; y = addPrecise(y, this.stepY)) {
                textWidth = Math.max(textWidth, textWidth(formatValue(y)));
            }

        } else {

            textWidth = Math.max(textWidth(formatValue(minY)), textWidth(formatValue(maxY)));
        }

        return super.getPaddingLeft() + textWidth + (int)this.innerMargin;
    }

    @Override
    public int getPaddingRight() {

        // Half the width of the last x label, because x labels are centered on their tick and the
        // one at maxX would otherwise overhang the right edge.
        return super.getPaddingRight() + textWidth(formatValue(maxX)) / 2;
    }

    @Override
    public int getPaddingTop() {

        // Half the height of the top y label, which is vertically centered on the maxY line.
        return super.getPaddingTop() + textHeight(formatValue(maxY)) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        final float drawWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final float drawHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());

        float value;

        // -- draw grid first
        this.linePaint.setAntiAlias(false);
        this.linePaint.setStrokeWidth(getResources().getDimension(R.dimen.thin_line_width));

        this.linePaint.setColor(getResources().getColor(R.color.b3_light_gray));

        // -- draw bounds, always visible

        if (this.minX != 0) { drawXTick(canvas, drawWidth, drawHeight, this.minX, true); }
        // Bounds are drawn even if they map just outside the area. A bound at zero is skipped
        // because the zero line is drawn later in the darker color.
        if (this.maxX != 0) { drawXTick(canvas, drawWidth, drawHeight, this.maxX, true); }

        // -- draw intermediate grid lines

        if (this.stepX > 0) {

            // Negative ticks start at minX + stepX, while positive ticks start at stepX counted
            // from zero, so positive lines fall on multiples of the step. With minX −2.5 and step
            // 1, lines are drawn at −1.5 and −0.5, then at 1, 2 and onward below maxX.
            value = this.minX + this.stepX;
            while (value < 0) {
                drawXTick(canvas, drawWidth, drawHeight, value);
                value = addPrecise(value, this.stepX);
            }

            value = 0 + this.stepX;
            while (value < this.maxX) {
                drawXTick(canvas, drawWidth, drawHeight, value);
                value = addPrecise(value, this.stepX);
            }

        }

        // -- y

        if (this.minY != 0) { drawYTick(canvas, drawWidth, drawHeight, this.minY, true); }
        if (this.maxY != 0) { drawYTick(canvas, drawWidth, drawHeight, this.maxY, true); }

        if (this.stepY > 0) {

            value = this.minY + this.stepY;
            while (value < 0) {
                drawYTick(canvas, drawWidth, drawHeight, value);
                value = addPrecise(value, this.stepY);
            }

            value = 0 + this.stepY;
            while (value < this.maxY) {
                drawYTick(canvas, drawWidth, drawHeight, value);
                value = addPrecise(value, this.stepY);
            }

        }

        // -- add zero lines in darker color
        this.linePaint.setColor(getResources().getColor(R.color.b3_dark_gray));

        // Zero axes use the non-forced variants, so they are skipped when zero lies outside the
        // range.
        drawXTick(canvas, drawWidth, drawHeight, 0);
        drawYTick(canvas, drawWidth, drawHeight, 0);

        // This clip applies only to the series lines below, keeping them out of the label margins;
        // the final restore removes it.
        canvas.clipRect(0, 0, drawWidth, drawHeight);

        this.linePaint.setAntiAlias(true);
        this.linePaint.setStrokeWidth(getResources().getDimension(R.dimen.thick_line_width));

        for (Series series : this.series) {

            // Hidden series are skipped. The shared path is reset for each series, so lines never
            // join across series.
            if (!series.visible) { continue; }

            this.linePaint.setColor(series.color);

            this.path.reset();

            boolean firstPoint = true;
            for (PointF p : series.points) {

                float x = toScreenX(drawWidth, p.x);
                float y = toScreenY(drawHeight, p.y);

                if (firstPoint) {
                    this.path.moveTo(x, y);
                    firstPoint = false;
                } else {
                    this.path.lineTo(x, y);
                }

            }

            canvas.drawPath(this.path, this.linePaint);

        }

        canvas.restore();

    }

    public void setData(List<Series> series) {

        // Throws IllegalStateException for null. The list is stored as given, so later changes to
        // it appear on the next draw.
        Preconditions.checkState(series != null, "data can not be null");

        this.series = series;

        invalidate();
    }

    public void setStepX(float x) {

        this.stepX = x;
        invalidate();
    }

    public void setStepY(float y) {

        this.stepY = y;
        invalidate();
    }

    // -- adds via decimal strings to avoid accumulating float rounding errors
    private static float addPrecise(float f1, float f2) {

        // Going through the float's decimal string keeps steps exact. Ten additions of 0.1 reach
        // 1.0 rather than 1.0000001, so the tick loops still include a max such as 1.0.
        BigDecimal b1 = new BigDecimal(String.valueOf(f1));
        BigDecimal b2 = new BigDecimal(String.valueOf(f2));

        return b1.add(b2).floatValue();
    }

}
