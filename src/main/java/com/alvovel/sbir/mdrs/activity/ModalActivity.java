/*
 * Base for dialog-like screens: touching outside the window does not finish the activity.
 */
package com.alvovel.sbir.mdrs.activity;

import android.os.Bundle;

public class ModalActivity extends FragmentHostActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);
	}
}
