/*
 * Draws a body silhouette with up to three translucent round markers for head, torso and leg
 * events. Each marker is colored by the event's severity and labelled with a rounded pressure
 * figure. The public event fields and the two setters feed onDraw: setRightShoulder mirrors both
 * the image and the marker positions, and setUsePsi switches the label unit. onMeasure keeps the
 * image's aspect ratio so that the fractional marker positions line up with the picture.
 */
package com.alvovel.sbir.mdrs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.model.Event;

public class BodyLoad extends View {

    /**
     * Events placed on the figure; a null field draws no marker. Assigning these fields does not
     * call invalidate.
     */
    public Event headEvent, torsoEvent, legsEvent;
    private Drawable bodyDrawable;
    private Paint fillPaint, textPaint;
    private Rect textBounds;

    private boolean usePsi = true;
    private boolean rightShoulder = false;

    private static final int GREEN_COLOR = Color.rgb(0, 150, 0);
    private static final int YELLOW_COLOR = Color.rgb(150, 150, 0);
    private static final int RED_COLOR = Color.rgb(150, 0, 0);

    public BodyLoad(Context context) {

        this(context, null);
    }

    public BodyLoad(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public BodyLoad(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        this.textBounds = new Rect();

        this.bodyDrawable = getResources().getDrawable(R.drawable.event_body_load, null);

        this.fillPaint = new Paint();
        this.textPaint = new Paint();

        this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.textPaint.setColor(Color.WHITE);

    }

    /**
     * Positions are fractions of the view size and are mirrored horizontally when rightShoulder is
     * set. For example, xp 0.63 on a 300 px wide view lands at x 189, or at 111 when mirrored.
     */
    private void drawEventMarker(Canvas canvas, Event event, float xp, float yp) {

        if (this.rightShoulder) {
            xp = 1f - xp;
        }

        int x = Math.round(this.getWidth() * xp);
        int y = Math.round(this.getHeight() * yp);

        // Marker diameter is a third of the view width. A 300 px view gives a 100 px marker, a 50
        // px gradient radius and 33 px text.
        int defaultDiameter = getWidth() / 3;
        int dimeterX = defaultDiameter;
        int dimeterY = defaultDiameter;
        int color = GREEN_COLOR;

        // Green is the default. Moderate is checked before severe, so an event reporting both is
        // shown yellow.
        if (event.getEventCode().isModerate()) {
            color = YELLOW_COLOR;
        } else if (event.getEventCode().isSevere()) {
            color = RED_COLOR;
        }

        // The color stays at alpha 150 out to 75% of the radius, then fades to transparent at the
        // edge.
        this.fillPaint.setShader(new RadialGradient(x, y, defaultDiameter / 2,
                new int[] {
                Color.argb(150, Color.red(color), Color.green(color), Color.blue(color)),
                Color.argb(150, Color.red(color), Color.green(color), Color.blue(color)),
                Color.argb(0  , Color.red(color), Color.green(color), Color.blue(color))
                }, new float[] { 0f, 0.75f, 1f }, Shader.TileMode.CLAMP));

        canvas.drawOval(
                x - dimeterX / 2,
                y - dimeterY / 2,
                x + dimeterX / 2,
                y + dimeterY / 2,
                this.fillPaint);

        float value = event.getPeakOverpressure();

        // Peak overpressure is divided by four before display. With usePsi it is further divided
        // by the KPASCAL_TO_PSI constant, then rounded to a whole number.
        value = value / 4f;

        if (this.usePsi) {
            value = value / MDRSApplication.UnitConverter.KPASCAL_TO_PSI;
        }

        String text = String.format("%d", Math.round(value));

        this.textPaint.setTextSize(dimeterX / 3);
        this.textPaint.getTextBounds(text, 0, text.length(), this.textBounds);

        // Centers the label horizontally on the marker. Adding a quarter of the text height to the
        // baseline pulls the glyphs down toward the marker's center.
        canvas.drawText(text, x - this.textBounds.width() / 2, y + this.textBounds.height() / 4, this.textPaint);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        BitmapDrawable drawable;
        float xp, yp;

        // The head marker is painted before the body image, so the image is drawn over it. The
        // torso and leg markers come after and sit on top.
        if (this.headEvent != null) {
            xp = 0.63f;
            yp = 0.18f;
            drawEventMarker(canvas, this.headEvent, xp, yp);
        }

        if (this.rightShoulder) {

            // A horizontally flipped copy of the bitmap is created on every draw while
            // rightShoulder is set.
            Matrix matrix = new Matrix();
            matrix.preScale(-1, 1);

            Bitmap bitmap = ((BitmapDrawable)this.bodyDrawable).getBitmap();
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT); // -- TODO : hard coded, could find an alternative?

            drawable = new BitmapDrawable(bitmap);

        } else {

            drawable = (BitmapDrawable)this.bodyDrawable;
        }

        drawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
        drawable.draw(canvas);

        if (this.torsoEvent != null) {
            xp = 0.7f;
            yp = 0.55f;
            drawEventMarker(canvas, this.torsoEvent, xp, yp);
        }

        if (this.legsEvent != null) {
            xp = 0.35f;
            yp = 0.6f;
            drawEventMarker(canvas, this.legsEvent, xp, yp);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Only the sizes of the specs are used. Height sets the scale first, and if the resulting
        // width does not fit, width sets it instead. For a 100×200 image, a 400 px height gives
        // width 200; with only 150 px of width available, width becomes 150 and height becomes
        // 300.
        int height = MeasureSpec.getSize(heightMeasureSpec);

        float ratioHeight = (height * 1f) / this.bodyDrawable.getIntrinsicHeight();

        int width = Math.round(this.bodyDrawable.getIntrinsicWidth() * ratioHeight);

        if (width > MeasureSpec.getSize(widthMeasureSpec)) {

            // -- image is too large for allocated width, scale at that instead

            width = MeasureSpec.getSize(widthMeasureSpec);

            float ratioWidth = (width * 1f) / this.bodyDrawable.getIntrinsicWidth();
            height = Math.round(this.bodyDrawable.getIntrinsicHeight() * ratioWidth);

        }

        this.setMeasuredDimension(width, height);

    }

    public void setRightShoulder(boolean rightShoulder) {

        this.rightShoulder = rightShoulder;
        invalidate();

    }

    public void setUsePsi(boolean usePsi) {

        this.usePsi = usePsi;
        invalidate();

    }

}
