/*
 * Checks that the dashboard's options menu starts the settings screen and the database-export
 * screen. The activity is started without its scanner service, and a RoboMenu is filled from its
 * onCreateOptionsMenu. Each item is selected in turn, and the next intent recorded by Robolectric
 * is checked for the target class.
 */
package com.alvovel.sbir.mdrs.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.service.MDRSBluetoothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class DashboardMenuTest {
    @Test
    public void menuOpensSettingsAndExport() {
        Application app = RuntimeEnvironment.getApplication();
        // The scanner panel's bind is left unanswered: this test needs no service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MDRSBluetoothService.class));
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // A RoboMenu is filled by hand because the test calls the menu callbacks directly rather
        // than opening the action bar.
        RoboMenu menu = new RoboMenu(dashboard);
        dashboard.onCreateOptionsMenu(menu);

        // Each selection leaves one started intent; getNextStartedActivity removes it, so the
        // second check sees only the export intent.
        dashboard.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        dashboard.onOptionsItemSelected(menu.findItem(R.id.action_export_database));
        assertEquals(ExportDatabaseActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }
}
