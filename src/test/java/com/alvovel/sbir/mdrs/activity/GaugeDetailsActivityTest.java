/*
 * Robolectric tests for the gauge details screen and its note editor. Each test saves a fresh
 * person and head gauge, opens the screen by gauge id, and waits for its asynchronous loads. The
 * tests check that the overview follows later saves, that the events page opens the tapped event's
 * group, and that the clear-LEDs item asks for confirmation before opening the clearing screen.
 * They also check that a note saved through the editor is stored and listed, and that a note
 * without text is refused.
 */
package com.alvovel.sbir.mdrs.activity;

import static com.alvovel.sbir.mdrs.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.data.model.Event;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.data.model.GaugeNote;
import com.alvovel.sbir.mdrs.data.type.DeviceMountLocations;
import com.alvovel.sbir.mdrs.data.type.EventCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GaugeDetailsActivityTest {
    private static GaugeDetailsActivity open(Gauge gauge) {
        // The screen reads which gauge to show from the "EXTRA_GAUGE_ID" extra.
        Intent intent = new Intent().putExtra("EXTRA_GAUGE_ID", gauge.getId());
        return Robolectric.buildActivity(GaugeDetailsActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void overviewShowsTheGaugeAndFollowsItsSaves() throws Exception {
        Gauge gauge = DetailsFixtures.gauge(DetailsFixtures.person(), DeviceMountLocations.HEAD, 80);
        // A battery life of 45 shows as "45 days". After the second save, 210 shows the
        // battery_remaining_large wording instead.
        gauge.setBatteryLife(45);
        DetailsFixtures.database().save(gauge);

        final GaugeDetailsActivity activity = open(gauge);
        await(() -> text(activity, R.id.gauge_details_battery_days).equals("45 days"));
        assertEquals("SN-HEAD", text(activity, R.id.gauge_details_serial_number));
        assertEquals("Doe", text(activity, R.id.gauge_details_user_name));
        assertEquals("Alpha", text(activity, R.id.gauge_details_unit_name));

        gauge.setBatteryLife(210);
        // The screen stays open across this save, so the second wait shows the overview updates
        // from the database without being reopened.
        DetailsFixtures.database().save(gauge);
        final String large = activity.getString(R.string.battery_remaining_large);
        await(() -> text(activity, R.id.gauge_details_battery_days).equals(large));
    }

    @Test
    public void eventsPageListsNewestFirstAndOpensTheEventsGroup() throws Exception {
        Gauge gauge = DetailsFixtures.gauge(DetailsFixtures.person(), DeviceMountLocations.HEAD, 80);
        // Two events at times 1000 and 2000 each get their own group. Row 0 is expected to be the
        // later one, so its group id is what the started intent carries.
        DetailsFixtures.event(gauge, null, EventCode.MODERATE, 100, 1000);
        Event event = DetailsFixtures.event(gauge, null, EventCode.MODERATE, 100, 2000);

        GaugeDetailsActivity activity = open(gauge);
        final RecyclerView events = activity.findViewById(R.id.events_list);
        await(() -> events.getChildCount() == 2);
        events.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventGroupDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals((long) event.getEventGroupId(), next.getLongExtra("EXTRA_EVENT_GROUP_ID", 0));
    }

    @Test
    public void clearLedsIsOfferedOnceTheGaugeLoadsAndOpensTheClearingScreenWhenConfirmed() throws Exception {
        Gauge gauge = DetailsFixtures.gauge(DetailsFixtures.person(), DeviceMountLocations.HEAD, 80);
        final GaugeDetailsActivity activity = open(gauge);
        // The clear-LEDs item's visibility is checked only after the gauge field has loaded.
        await(() -> activity.gauge != null);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_clear_leds).isVisible());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_clear_leds));
        // The first idle shows the confirmation dialog. The second idle, after the positive
        // button, lets the start of ClearLEDActivity be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClearLEDActivity.class.getName(), next.getComponent().getClassName());
        // The extra is cast to Long so both sides of assertEquals are compared as boxed objects.
        assertEquals(gauge.getId(), (Long) next.getLongExtra("EXTRA_GAUGE_ID", 0));
    }

    @Test
    public void addedNoteIsStoredAndListed() throws Exception {
        Gauge gauge = DetailsFixtures.gauge(DetailsFixtures.person(), DeviceMountLocations.HEAD, 80);
        final GaugeDetailsActivity activity = open(gauge);
        ((ViewPager) activity.findViewById(R.id.gauge_details_pager)).setCurrentItem(2);
        // The pager is first moved to its third page (index 2), and the empty-notes view must be
        // visible before a note is added.
        final View empty = activity.findViewById(R.id.notes_no_notes);
        await(() -> empty.getVisibility() == View.VISIBLE);
        shadowOf(activity).clickMenuItem(R.id.action_add_note);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;

        DetailsFixtures.saveNote(EditGaugeNoteActivity.class, request, "Checked the strap");
        List<GaugeNote> notes = DetailsFixtures.database().getGaugeNotes(gauge.getId());
        assertEquals("Checked the strap", notes.get(0).getNoteText());

        // The screen refreshes its notes list only when the result for its request arrives, so the
        // result is delivered by hand before waiting for one row.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        final RecyclerView list = activity.findViewById(R.id.notes_list);
        await(() -> list.getChildCount() == 1);
    }

    @Test
    public void emptyNoteTextIsRefused() throws Exception {
        Gauge gauge = DetailsFixtures.gauge(DetailsFixtures.person(), DeviceMountLocations.HEAD, 80);
        Intent intent = new Intent().putExtra("EXTRA_GAUGE_ID", gauge.getId());
        // The editor gets only a name, not note text, before save is pressed.
        EditGaugeNoteActivity editor = Robolectric.buildActivity(EditGaugeNoteActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.edit_note_name)).setText("Ann");
        editor.saveClicked(null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A missing note text shows the "note_required" dialog fragment and saves nothing for the
        // gauge.
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("note_required"));
        assertTrue(DetailsFixtures.database().getGaugeNotes(gauge.getId()).isEmpty());
    }
}
