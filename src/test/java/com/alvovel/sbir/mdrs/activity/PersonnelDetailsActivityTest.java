/*
 * Exercises the personnel details screen against records written through DetailsFixtures. Each
 * test opens the activity with only a personnel id extra and waits with MainLooper.await until the
 * asynchronously filled gauge and event lists have rows. It then checks the header values and the
 * intents that row clicks start. The second test opens a person with no gauges and saves one
 * afterwards, so it relies on the screen reacting to later database writes without being reopened.
 */
package com.alvovel.sbir.mdrs.activity;

import static com.alvovel.sbir.mdrs.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alvovel.sbir.mdrs.Commercial.R;
import com.alvovel.sbir.mdrs.data.model.Event;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.data.model.Personnel;
import com.alvovel.sbir.mdrs.data.type.DeviceMountLocations;
import com.alvovel.sbir.mdrs.data.type.EventCode;
import com.alvovel.sbir.mdrs.widget.Battery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PersonnelDetailsActivityTest {
    /**
     * Passes only the person's id, as EXTRA_PERSONNEL_ID; setup() runs create through resume, so
     * loading has begun before this returns.
     */
    private static PersonnelDetailsActivity open(Personnel personnel) {
        Intent intent = new Intent().putExtra("EXTRA_PERSONNEL_ID", personnel.getId());
        return Robolectric.buildActivity(PersonnelDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void showsThePersonsGaugesAndEventsAndOpensThem() throws Exception {
        Personnel personnel = DetailsFixtures.person();
        // The chest gauge is stored first and activated later: the newer gauge is listed first.
        Gauge chest = DetailsFixtures.gauge(personnel, DeviceMountLocations.CHEST, 45);
        Gauge head = DetailsFixtures.gauge(personnel, DeviceMountLocations.HEAD, 80);
        // Saving again after setting activation time 5000 ms makes the chest gauge the newer one,
        // even though it was stored before the head gauge.
        chest.setActivationTime(new Date(5000));
        DetailsFixtures.database().save(chest);
        Event severe = DetailsFixtures.event(head, null, EventCode.SEVERE, 400, 1000);
        Event recent = DetailsFixtures.event(chest, null, EventCode.MODERATE, 100, 2000);

        final PersonnelDetailsActivity activity = open(personnel);
        final RecyclerView gauges = activity.findViewById(R.id.personnel_details_devices_list);
        final RecyclerView events = activity.findViewById(R.id.events_list);
        await(() -> gauges.getChildCount() == 2 && events.getChildCount() == 2);
        // The header battery shows 45, the chest gauge's level, not the head gauge's 80; the chest
        // gauge is also the one listed first.
        assertEquals(45, ((Battery) activity.findViewById(R.id.personnel_details_battery)).getLevel());
        assertEquals("Doe", ((TextView) activity.findViewById(R.id.personnel_details_user_name)).getText().toString());

        gauges.getChildAt(0).performClick();
        // getNextStartedActivity consumes the recorded intent, so each later click is checked
        // against the intent it started itself.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GaugeDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(chest.getId(), (Long) next.getLongExtra("EXTRA_GAUGE_ID", 0));

        // "Most recent" is checked on opening: the newer, later-stored group comes first.
        events.getChildAt(0).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals((long) recent.getEventGroupId(), next.getLongExtra("EXTRA_EVENT_GROUP_ID", 0));

        // In severity order the SEVERE group comes first, even though its time of 1000 ms is older
        // than the MODERATE group's 2000 ms.
        activity.findViewById(R.id.personnel_sort_severity).performClick();
        await(() -> events.getChildCount() == 2);
        events.getChildAt(0).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventGroupDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals((long) severe.getEventGroupId(), next.getLongExtra("EXTRA_EVENT_GROUP_ID", 0));
    }

    @Test
    public void aPersonWithoutGaugesShowsNothingUntilOneIsSaved() throws Exception {
        Personnel personnel = DetailsFixtures.person();
        final PersonnelDetailsActivity activity = open(personnel);
        // The personnel field is filled only when loading finishes, so waiting on it keeps the
        // header checks from running too early.
        await(() -> activity.personnel != null);
        final Battery battery = activity.findViewById(R.id.personnel_details_battery);
        // With no gauge the battery stays at 0 and the unit name is empty.
        assertEquals(0, battery.getLevel());
        assertEquals("", ((TextView) activity.findViewById(R.id.personnel_details_unit_name)).getText().toString());

        // Saved while the screen is already open; the list and the battery must move to this gauge
        // and its level of 80 without a reopen.
        DetailsFixtures.gauge(personnel, DeviceMountLocations.HEAD, 80);
        final RecyclerView gauges = activity.findViewById(R.id.personnel_details_devices_list);
        await(() -> gauges.getChildCount() == 1 && battery.getLevel() == 80);
    }
}
