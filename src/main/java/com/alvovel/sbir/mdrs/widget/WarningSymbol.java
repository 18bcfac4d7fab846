/*
 * Draws an orange hexagon with a white exclamation mark inside (a tapered bar over a round dot),
 * every coordinate scaled from the view's current width and height, and shows the missing_events
 * string as a short toast when tapped. The shorter constructors chain into the three-argument one,
 * and a single Paint is reused for both colours on each draw.
 */
package com.alvovel.sbir.mdrs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.alvovel.sbir.mdrs.Commercial.R;

public class WarningSymbol extends View {
	private Paint paint;
	
	public WarningSymbol(Context context) {
		this(context, null);
	}
	
	public WarningSymbol(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public WarningSymbol(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        
		// A non-clickable view would not turn taps into performClick, so the toast would never
		// appear.
		setClickable(true);
		
		paint = new Paint();
		paint.setAntiAlias(true);
	}
	
	@Override
	protected void onDraw(Canvas c) {
		c.save();
		
		// Stroke scales with height: a 100 px tall view gets a 2 px stroke.
		float strokeWidth = getHeight() / 50f;
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		paint.setColor(getResources().getColor(R.color.b3_orange));
		
		float cx = getWidth() / 2f;
		// The dot sits at about 71% of the height with a radius of one tenth: at 140 px tall, cy
		// is 100 and r is 14.
		float cy = (getHeight() / 1.4f);
		float r = (getHeight() / 10f);
		
		float hexagonRadius = getHeight() / 2f;
		// A hexagon with a vertex at top and bottom is radius times √3/2 wide on each side: at 100
		// px tall, radius 50 gives about 43.3.
		float hexagonHalfWidth = (float)(hexagonRadius * Math.sqrt(3) / 2.0);
		
		float hexagonCenterX = getWidth() / 2f;
		float hexagonCenterY = getHeight() / 2f;
		
		
		// The bar runs from height/5 down to height/1.8 and narrows toward the bottom.
		PointF p0 = new PointF((getWidth()/ 2.15f -1), getHeight() / 1.8f);
		PointF p1 = new PointF((getWidth()/ 2.4f -1), getHeight() / 5f);
		PointF p2 = new PointF((getWidth()/ 1.6f -.5f), getHeight() / 5f);
		PointF p3 = new PointF((getWidth()/ 1.75f -.8f), getHeight() / 1.8f);
		
		// The outline starts at the bottom vertex, goes up the left side to the top, then down the
		// right side.
		PointF p4 = new PointF(hexagonCenterX, hexagonCenterY + hexagonRadius);
		PointF p5 = new PointF(hexagonCenterX - hexagonHalfWidth, hexagonCenterY + hexagonRadius / 2f);
		PointF p6 = new PointF(hexagonCenterX - hexagonHalfWidth, hexagonCenterY - hexagonRadius / 2f);
		PointF p7 = new PointF(hexagonCenterX, hexagonCenterY - hexagonRadius);
		PointF p8 = new PointF(hexagonCenterX + hexagonHalfWidth, hexagonCenterY - hexagonRadius / 2f);
		PointF p9 = new PointF(hexagonCenterX + hexagonHalfWidth, hexagonCenterY + hexagonRadius / 2f);
		
		Path hexagonPath = new Path();
		hexagonPath.moveTo(p4.x, p4.y);
		hexagonPath.lineTo(p5.x, p5.y);
		hexagonPath.lineTo(p6.x, p6.y);
		hexagonPath.lineTo(p7.x, p7.y);
		hexagonPath.lineTo(p8.x, p8.y);
		hexagonPath.lineTo(p9.x, p9.y);
		hexagonPath.lineTo(p4.x, p4.y);
		c.drawPath(hexagonPath, paint);
		
		
		// The dot and bar use FILL_AND_STROKE, so each grows by half a stroke beyond its outline.
		paint.setColor(getResources().getColor(R.color.b3_white));
		c.drawCircle(cx, cy, r, paint);
		
		Path exclamationPath = new Path();
		exclamationPath.moveTo(p0.x, p0.y);
		exclamationPath.lineTo(p1.x, p1.y);
		exclamationPath.lineTo(p2.x, p2.y);
		exclamationPath.lineTo(p3.x, p3.y);
		exclamationPath.lineTo(p0.x, p0.y);
		exclamationPath.close();
		c.drawPath(exclamationPath, paint);

		
		
		c.restore();
	}
	

	@Override
	public boolean performClick() {
		Toast.makeText(getContext(), R.string.missing_events, Toast.LENGTH_SHORT).show();
		return super.performClick();
	}
	
}
