package com.alvovel.sbir.mdrs.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.alvovel.sbir.mdrs.app.MDRSApplication;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.data.model.Personnel;
import com.alvovel.sbir.mdrs.data.type.DeviceMode;
import com.alvovel.sbir.mdrs.data.type.DeviceMountLocations;
import com.alvovel.sbir.mdrs.data.type.DeviceState;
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
}
