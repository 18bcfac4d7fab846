package com.alvovel.sbir.mdrs.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.model.Event;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.data.model.Personnel;
import com.alvovel.sbir.mdrs.data.type.DeviceMode;
import com.alvovel.sbir.mdrs.data.type.DeviceMountLocations;
import com.alvovel.sbir.mdrs.data.type.DeviceState;
import com.alvovel.sbir.mdrs.data.type.EventCode;
import com.alvovel.sbir.mdrs.data.type.SeverityLevel;
import com.alvovel.sbir.mdrs.data.type.WirelessState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MDRSDatabaseTest {
    private static Gauge gauge(String serial, String ediPi) {
        Personnel personnel = new Personnel();
        personnel.setEdiPi(ediPi);
        personnel.setHighestSeverityEvent(SeverityLevel.NO_EVENT_RECORDED);
        Gauge gauge = new Gauge();
        gauge.setDeviceUID("UID-" + serial);
        gauge.setSerialNumber(serial);
        gauge.setFirmwareVersion("1.0");
        gauge.setMountLocation(DeviceMountLocations.HEAD);
        gauge.setLastSyncTime(new Date());
        gauge.setDeviceMode(DeviceMode.PERSONNEL);
        gauge.setDeviceState(DeviceState.ON);
        gauge.setWirelessState(WirelessState.ACTIVATED);
        gauge.setHighestSeverityEvent(SeverityLevel.NO_EVENT_RECORDED);
        gauge.setActivationTime(new Date(1_600_000_000_000L));
        gauge.setUserName("Doe");
        gauge.setPersonnel(personnel);
        return gauge;
    }

    @Test
    public void storesAndReadsAGaugeWithItsPersonnel() {
        MDRSDatabase database = ((MDRSApplication) RuntimeEnvironment.getApplication()).database;
        long id = database.InsertOrUpdateGauge(gauge("0A1B", "1234567890"));

        Gauge stored = database.getGauge(id, true);
        assertEquals("0A1B", stored.getSerialNumber());
        assertEquals("Doe", stored.getUserName());
        assertEquals("1234567890", stored.getPersonnel().getEdiPi());

        // Same serial and activation time updates the row; another serial of the same person
        // joins that person.
        assertEquals(id, database.InsertOrUpdateGauge(gauge("0A1B", "1234567890")));
        long second = database.InsertOrUpdateGauge(gauge("0C2D", "1234567890"));
        assertNotEquals(id, second);
        assertEquals(stored.getPersonnelId(), database.getGauge(second, false).getPersonnelId());
    }

    private static Event event(Gauge gauge, long gaugeEventId, long time) {
        Event event = new Event();
        event.setGauge(gauge);
        event.setGaugeId(gauge.getId());
        event.setGaugeEventId(gaugeEventId);
        event.setEventCode(new EventCode(EventCode.MODERATE));
        event.setTime(new Date(time));
        return event;
    }

    @Test
    public void eventsOfOnePersonsGaugesShareGroupsAndCountThemFromPersonnelId128On() {
        MDRSDatabase database = ((MDRSApplication) RuntimeEnvironment.getApplication()).database;
        for (int i = 0; i < 127; i++) {
            Personnel other = new Personnel();
            other.setEdiPi("other" + i);
            database.save(other);
        }
        Gauge head = gauge("0A1B", "1234567890");
        Gauge shoulder = gauge("0C2D", "1234567890");
        database.InsertOrUpdateGauge(head);
        database.InsertOrUpdateGauge(shoulder);
        assertEquals(128L, (long) shoulder.getPersonnelId());

        Event first = event(head, 1, 1_600_000_000_000L);
        Event near = event(shoulder, 1, 1_600_000_060_000L);
        database.InsertOrUpdateEvent(first);
        database.InsertOrUpdateEvent(near);
        assertEquals(first.getEventGroupId(), near.getEventGroupId());

        // A new group from the shoulder gauge counts on from the stored row, not its stale copy.
        database.InsertOrUpdateEvent(event(shoulder, 2, 1_600_001_200_000L));
        assertEquals(2, database.getPersonnel(128L, false).getNumberOfEventGroups());
    }
}
