/*
 * Draws a battery icon whose fill height and color follow a charge level from 0 to 100, and shows
 * that level in a toast when tapped. The level comes from the batteryLevel XML attribute or from
 * setLevel, which clamps it and triggers a redraw. onDraw paints the terminal cap, then a clipped
 * fill, then the outline.
 */
package com.alvovel.sbir.mdrs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.alvovel.sbir.mdrs.Commercial.R;

public class Battery extends View {

    /**
     * Charge percentage, kept within 0..100 by setLevel.
     */
    private int level;
    private Paint paint;

    public Battery(Context context) {

        this(context, null);
    }

    public Battery(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public Battery(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        TypedArray a;

        // Makes the view respond to taps so that performClick runs and shows the level toast.
        this.setClickable(true);

        this.paint = new Paint();
        this.paint.setAntiAlias(true);

        a = context.obtainStyledAttributes(attrs, R.styleable.Battery, 0, 0);
        // A missing batteryLevel means a full battery. It goes through setLevel so XML values are
        // clamped too.
        this.setLevel(a.getInt(R.styleable.Battery_batteryLevel, 100));
        a.recycle();

    }

    public int getLevel() {

        return this.level;

    }

    @Override
    protected void onDraw(Canvas canvas) {

        float capHeight, capWidth, capLeft;
        float lineWidth, clipTop;
        float radius;

        canvas.save();

        // Stroke width scales with the view: a 200 px tall view gets 4 px lines, and the same
        // width insets the body outline.
        lineWidth = getHeight() / 50f;
        this.paint.setStrokeWidth(lineWidth);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setColor(getResources().getColor(R.color.b3_black));

        capWidth = getWidth() / 3f;
        capHeight = getHeight() / 20f;
        capLeft = (getWidth() - capWidth) / 2f;

        canvas.drawRect(capLeft, 0, capLeft + capWidth, capHeight, this.paint);

        radius = getHeight() / 10f;

        this.paint.setStyle(Paint.Style.FILL);

        // Color runs from red at 0 through orange to green at 100. Level 30 gives rgb(255, 120,
        // 0), level 50 gives rgb(255, 200, 0) and level 100 gives rgb(0, 200, 0).
        float percentage = (float)this.level / 100f;
        if (percentage < 0.5f) {
            this.paint.setColor(Color.rgb(255, Math.round(200f * percentage * 2f), 0));
        } else {
            this.paint.setColor(Color.rgb(Math.round(255f * (1f - percentage) * 2f), 200, 0));
        }

        // Saved separately so that the clip below limits only the fill and is dropped before the
        // outline is drawn.
        canvas.save();

        // The fill starts at the cap's bottom for a full battery and at the view's bottom for an
        // empty one. With a 200 px height and level 50, the clip top is 10 + 190 × 0.5 = 105.
        clipTop = capHeight + (getHeight() - capHeight) * (1f - (float)this.level / 100f);
        canvas.clipRect(0, clipTop, getWidth(), getHeight());
        canvas.drawRoundRect(lineWidth / 2f, capHeight, getWidth() - lineWidth, getHeight() - lineWidth, radius, radius, this.paint);

        canvas.restore();

        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(getResources().getColor(R.color.b3_black));
        canvas.drawRoundRect(lineWidth / 2f, capHeight, getWidth() - lineWidth, getHeight() - lineWidth, radius, radius, this.paint);

        canvas.restore();

    }

    @Override
    public boolean performClick() {

        final Context context = getContext();
        final String message = getResources().getString(R.string.battery_level_format, this.getLevel());

        // -- make toast with this view's battery level
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

        // Still runs the base click handling, so an attached click listener also fires after the
        // toast.
        return super.performClick();
    }

    public void setLevel(int level) {

        if (level < 0) {

            level = 0;

        } else if (level > 100) {

            level = 100;
        }

        this.level = level;

        invalidate();

    }

}
