/*
 * Styles the support library's pager tab strip. The tab indicator takes the background color when
 * that background is a plain color, and child TextViews get bold, all-caps text.
 */
package com.alvovel.sbir.mdrs.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class PagerTabStrip extends android.support.v4.view.PagerTabStrip {

	public PagerTabStrip(Context context) {

		this(context, null);

	}
	
	public PagerTabStrip(Context context, AttributeSet attrs) {

		super(context, attrs);
		
		// -- make indicator line the same color as background
		if (this.getBackground() instanceof ColorDrawable) {
			this.setTabIndicatorColor(((ColorDrawable)this.getBackground()).getColor());
		}
		
		// Runs after the superclass constructor, so only the children it has already added are
		// styled.
		for (int i = 0; i < this.getChildCount(); i++) {
			if (this.getChildAt(i) instanceof TextView) {
				TextView v = (TextView)this.getChildAt(i);
				v.setAllCaps(true);
				v.setTypeface(null, Typeface.BOLD);
			}
		}

	}

}
