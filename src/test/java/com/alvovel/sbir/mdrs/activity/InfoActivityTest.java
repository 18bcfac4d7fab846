/*
 * Launches InfoActivity through its full Robolectric lifecycle, so the view hierarchy exists, and
 * checks that the identification text view shows the expected version string.
 */
package com.alvovel.sbir.mdrs.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.alvovel.sbir.mdrs.Commercial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    @Test
    public void showsTheAppVersion() {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals("MDRS version 1.0", ((TextView) activity.findViewById(R.id.info_app_identifiction)).getText().toString());
    }
}
