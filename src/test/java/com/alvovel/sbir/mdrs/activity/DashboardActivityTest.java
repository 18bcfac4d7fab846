/*
 * Robolectric tests for the dashboard's two lists: personnel, and event groups. Helpers store
 * gauges and events through app.database the same way a scan does. They open the dashboard with
 * its scanner service left unbound, then wait for each list's adapter ids to reach an expected
 * order. The tests cover each sort button and its survival across a destroy and reopen, the
 * find-by-unit filter and its menu clear, priority flags, row taps that open details screens, and
 * a lifecycle round trip that must not duplicate rows.
 */
package com.alvovel.sbir.mdrs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.alvovel.sbir.mdrs.MainLooper.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.model.Event;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.data.model.Personnel;
import com.alvovel.sbir.mdrs.data.type.EventCode;
import com.alvovel.sbir.mdrs.data.type.SeverityLevel;
import com.alvovel.sbir.mdrs.service.MDRSBluetoothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    /**
     * The app's database is shared by the stored rows and the activity, so rows stored before
     * open() are what the lists load.
     */
    private final MDRSApplication app = (MDRSApplication) RuntimeEnvironment.getApplication();

    /** Stores a gauge for a new person and one event of it, as a scan does; returns the event. */
    private Event store(String ediPi, String user, String unit, int minutesAgo, int peak, int code) {
        // The ediPi keys every derived value; for ediPi "1" the serial is "S1" and the UID is
        // "U1".
        Personnel personnel = new Personnel();
        personnel.setEdiPi(ediPi);
        personnel.setHighestSeverityEvent(SeverityLevel.NO_EVENT_RECORDED);
        Gauge gauge = new Gauge();
        gauge.setPersonnel(personnel);
        gauge.setSerialNumber("S" + ediPi);
        gauge.setDeviceUID("U" + ediPi);
        gauge.setFirmwareVersion("1");
        gauge.setActivationTime(new Date(0));
        gauge.setUserName(user);
        gauge.setUnitName(unit);
        // The 60000L literal makes the product a long; with minutesAgo 10 the sync time is 600000
        // ms before now.
        gauge.setLastSyncTime(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        app.database.InsertOrUpdateGauge(gauge);
        Event event = new Event();
        event.setGauge(gauge);
        event.setGaugeId(gauge.getId());
        event.setGaugeEventId(1);
        event.setTime(gauge.getLastSyncTime());
        event.setPeakOverpressure(peak);
        event.setEventCode(new EventCode(code));
        // The event is given no group id here. The groups() helper later reads getEventGroupId, so
        // that id must be filled in by this insert.
        app.database.InsertOrUpdateEvent(event);
        return event;
    }

    /** Zed (Alpha) is older and severe, Amy (Bravo) newer and moderate: each sort flips them. */
    private Event[] storeTwo() {
        // Index 0 is Zed (Alpha, 10 minutes ago, peak 400, SEVERE) and index 1 is Amy (Bravo, 5
        // minutes ago, peak 200, MODERATE). Every sort in the tests therefore puts one clear
        // first.
        return new Event[]{store("1", "Zed", "Alpha", 10, 400, EventCode.SEVERE), store("2", "Amy", "Bravo", 5, 200, EventCode.MODERATE)};
    }

    private static long[] personnel(Event... events) {
        long[] ids = new long[events.length];
        // Rows of the personnel list are identified by the personnel id reached through each
        // event's gauge.
        for (int i = 0; i < events.length; i++) ids[i] = events[i].getGauge().getPersonnelId();
        return ids;
    }

    private static long[] groups(Event... events) {
        long[] ids = new long[events.length];
        // Rows of the events list are identified by event group id, one group per stored event
        // here.
        for (int i = 0; i < events.length; i++) ids[i] = events[i].getEventGroupId();
        return ids;
    }


    private static List<Long> ids(DashboardActivity activity, int listId) {
        // Reads the adapter's stable item ids in position order. This is what expect compares, so
        // the check does not depend on laid-out views.
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(listId)).getAdapter();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) ids.add(adapter.getItemId(i));
        return ids;
    }

    /** Waits for the list to hold the given ids in this order. */
    private static void expect(DashboardActivity activity, int listId, long... expected) throws Exception {
        List<Long> want = new ArrayList<>();
        for (long id : expected) want.add(id);
        // Polls because the lists load off the main thread. The ids must match both in count and
        // in order.
        await(() -> ids(activity, listId).equals(want));
    }

    private static void sort(DashboardActivity activity, int buttonId, int listId, long... expected) throws Exception {
        activity.findViewById(buttonId).performClick();
        expect(activity, listId, expected);
    }

    /** Starts the dashboard; the scanner panel's bind is left unanswered: these tests need no service. */
    private ActivityController<DashboardActivity> open() {
        // The dashboard binds MDRSBluetoothService at start; declaring it unbindable lets setup
        // finish without a service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MDRSBluetoothService.class));
        return Robolectric.buildActivity(DashboardActivity.class).setup();
    }

    private DashboardActivity restart(ActivityController<DashboardActivity> controller) {
        // The old activity is fully destroyed before a new one opens. Anything the new one shows,
        // such as the chosen sort, must therefore come from stored state.
        controller.pause().stop().destroy();
        return open().get();
    }

    private static View row(DashboardActivity activity, int listId, int position) throws Exception {
        RecyclerView list = activity.findViewById(listId);
        // A view holder exists only after the list has laid out that adapter position, so the wait
        // comes before the lookup.
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** One dashboard list's sort buttons over the two rows of storeTwo, whose ids are {@code x}. */
    private void sortsAndKeepsTheSortAcrossRestarts(long[] x, int list, int severity, int userName,
            int unitName, int mostRecent) throws Exception {
        ActivityController<DashboardActivity> controller = open();
        DashboardActivity activity = controller.get();
        // Amy's row is first at open. Then severity puts Zed (400, SEVERE) first, user name puts
        // Amy before Zed, unit name puts Alpha (Zed) first, and most recent puts Amy (5 minutes
        // ago) first.
        expect(activity, list, x[1], x[0]);
        sort(activity, severity, list, x[0], x[1]);
        sort(activity, userName, list, x[1], x[0]);
        sort(activity, unitName, list, x[0], x[1]);
        sort(activity, mostRecent, list, x[1], x[0]);
        // Severity is picked last so the order after the restart (Zed first) differs from the
        // order at first open.
        sort(activity, severity, list, x[0], x[1]);
        DashboardActivity again = restart(controller);
        expect(again, list, x[0], x[1]);
        // The restored choice must show on the radio button as well as in the row order.
        assertTrue(((RadioButton) again.findViewById(severity)).isChecked());
    }

    @Test
    public void personnelListSortsAndKeepsTheSortAcrossRestarts() throws Exception {
        sortsAndKeepsTheSortAcrossRestarts(personnel(storeTwo()), R.id.dashboard_personnel_list,
                R.id.dashboard_personnel_sort_severity, R.id.dashboard_personnel_sort_user_name,
                R.id.dashboard_personnel_sort_unit_name, R.id.dashboard_personnel_sort_most_recent);
    }

    @Test
    public void eventListSortsAndKeepsTheSortAcrossRestarts() throws Exception {
        sortsAndKeepsTheSortAcrossRestarts(groups(storeTwo()), R.id.dashboard_events_list,
                R.id.dashboard_events_sort_severity, R.id.dashboard_events_sort_user_name,
                R.id.dashboard_events_sort_unit_name, R.id.dashboard_events_sort_most_recent);
    }

    @Test
    public void findByUnitFiltersBothListsUntilCleared() throws Exception {
        Event[] two = storeTwo();
        // p holds the personnel ids and g the group ids, both indexed like storeTwo: 0 is Zed, 1
        // is Amy.
        long[] p = personnel(two), g = groups(two);
        DashboardActivity activity = open().get();
        expect(activity, R.id.dashboard_personnel_list, p[1], p[0]);
        // Position 1 in the opening order p[1], p[0] is Zed's row, so the unit offered for the
        // filter is Alpha.
        row(activity, R.id.dashboard_personnel_list, 1).performLongClick();
        // Idling the main looper lets the dialog fragment attach and build its dialog before it is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("personnel_long_hold_popup")).getDialog();
        // Popup item 1 is the one that sets the unit filter. The asserts below show it narrows
        // both lists to Zed's rows and sets the filter to "Alpha".
        dialog.getListView().performItemClick(null, 1, 1);
        expect(activity, R.id.dashboard_personnel_list, p[0]);
        expect(activity, R.id.dashboard_events_list, g[0]);
        assertEquals("Alpha", activity.getUnitNameFilter());
        // With a filter active, the lists' empty-state views carry the no-matching wording.
        assertEquals(activity.getString(R.string.no_matching_personnel), ((TextView) activity.findViewById(R.id.dashboard_personnel_no_personnel)).getText().toString());
        assertEquals(activity.getString(R.string.no_matching_events), ((TextView) activity.findViewById(R.id.dashboard_events_no_events)).getText().toString());

        // A RoboMenu is filled through the activity's own callbacks so the clear-filter item's
        // visibility can be read directly.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_clear_filter).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_clear_filter);
        expect(activity, R.id.dashboard_personnel_list, p[1], p[0]);
        expect(activity, R.id.dashboard_events_list, g[1], g[0]);
        // Visibility is recomputed in onPrepareOptionsMenu, so it must run again after clearing
        // before the item shows as hidden.
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_clear_filter).isVisible());
    }

    @Test
    public void tappingTheFlagSavesIt() throws Exception {
        long[] g = groups(storeTwo());
        ActivityController<DashboardActivity> controller = open();
        DashboardActivity activity = controller.get();
        expect(activity, R.id.dashboard_events_list, g[1], g[0]);
        // Row 1 of the events list is Zed's group g[0], whose flag is tapped.
        row(activity, R.id.dashboard_events_list, 1).findViewById(R.id.dashboard_events_list_item_flag).performClick();
        // The flag is written to the database asynchronously, so the test waits on the stored
        // group rather than the view.
        await(() -> app.database.getEventGroup(g[0], false, false).isPriorityFlag());
        DashboardActivity again = restart(controller);
        expect(again, R.id.dashboard_events_list, g[1], g[0]);
        // After the restart only Zed's row shows its flag selected; Amy's row at position 0 stays
        // unselected.
        assertTrue(row(again, R.id.dashboard_events_list, 1).findViewById(R.id.dashboard_events_list_item_flag).isSelected());
        assertFalse(row(again, R.id.dashboard_events_list, 0).findViewById(R.id.dashboard_events_list_item_flag).isSelected());
    }

    @Test
    public void tappingRowsOpensTheirDetails() throws Exception {
        Event[] two = storeTwo();
        DashboardActivity activity = open().get();
        expect(activity, R.id.dashboard_events_list, groups(two)[1], groups(two)[0]);
        // Personnel row 1 is Zed, so the started intent carries Zed's personnel id. Events row 0
        // is Amy's group, groups(two)[1].
        row(activity, R.id.dashboard_personnel_list, 1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PersonnelDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(personnel(two)[0], started.getLongExtra("EXTRA_PERSONNEL_ID", 0));
        row(activity, R.id.dashboard_events_list, 0).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventGroupDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(groups(two)[1], started.getLongExtra("EXTRA_EVENT_GROUP_ID", 0));
    }

    @Test
    public void returningToTheScreenListsEachEventOnce() throws Exception {
        long[] g = groups(storeTwo());
        ActivityController<DashboardActivity> controller = open();
        expect(controller.get(), R.id.dashboard_events_list, g[1], g[0]);
        // Stopping and resuming makes the dashboard load its lists again. After idling, the list
        // must still hold two ids, not the two repeated.
        controller.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ids(controller.get(), R.id.dashboard_events_list).size());
    }
}
