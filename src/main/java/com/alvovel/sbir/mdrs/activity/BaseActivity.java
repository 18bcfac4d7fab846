/*
 * Turns on the action bar's up button once the host activity is created, so every subclass offers
 * up navigation without setup of its own.
 */
package com.alvovel.sbir.mdrs.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

/**
 * A {@link FragmentHostActivity} whose action bar offers up navigation to the parent screen
 * given by {@link #getParentActivityIntent()}.
 */
public abstract class BaseActivity extends FragmentHostActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar returns null when the theme has no action bar, so this check lets
		// such screens start without failing.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
}
