package com.alvovel.sbir.mdrs.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.alvovel.sbir.mdrs.Commercial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class DashboardMenuTest {
    @Test
    public void menuOpensSettingsAndExport() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(dashboard);
        dashboard.onCreateOptionsMenu(menu);

        dashboard.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        dashboard.onOptionsItemSelected(menu.findItem(R.id.action_export_database));
        assertEquals(ExportDatabaseActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }
}
