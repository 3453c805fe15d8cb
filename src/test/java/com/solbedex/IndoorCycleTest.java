/*
 * Tests indoor BLE scanning on the alarm tick. Phone fires the alarm, delivers advertisements to
 * every running LE scan and lets time pass, and the test then checks the beacon reports on the
 * local RestServer and the stored interval. hostStarts configures the MONITORED region and starts
 * the SDK. minutesAgo backdates timestamps in SolbeDexPrefs, so the time-based branches are
 * reached without waiting.
 */
package com.solbedex;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.gms.location.DetectedActivity;
import com.solbedex.utils.ReadProperties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

/** BLE scans on the alarm tick: beacon reports, interval adaptation and the hybrid mode. */
@RunWith(RobolectricTestRunner.class)
public class IndoorCycleTest {

	private static final String MONITORED = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
	/**
	 * A UUID outside the monitored region; hearing it must produce no report.
	 */
	private static final String OTHER = "11111111-2222-3333-4444-555555555555";

	private final Phone phone = new Phone();

	public IndoorCycleTest() throws Exception {
	}

	@After
	public void stopServer() {
		phone.server.stop();
	}

	private void hostStarts(String indoor, String outdoor) {
		phone.bluetooth();
		SolbeDex.init(phone.app);
		SolbeDex.setApiKey("key-1");
		SolbeDex.setTags("coffee");
		SolbeDex.setUUID(MONITORED);
		SolbeDex.setIndoorLocationService(indoor);
		SolbeDex.setOutdoorLocationService(outdoor);
		SolbeDex.setMotionFilter("walking");
		SolbeDex.setUpdateInterval("60");
		SolbeDex.start();
		phone.drive();
	}

	/** Moves a stored timestamp the given number of minutes into the past. */
	private void minutesAgo(String key, int minutes) {
		// commit() writes synchronously, so the next tick already reads the backdated value.
		phone.app.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).edit()
				.putLong(key, System.currentTimeMillis() - minutes * 60000L).commit();
	}

	@Test
	public void indoorTickReportsTheMostFrequentMinorOnce() {
		hostStarts("true", "false");
		phone.fireAlarm();
		phone.advertise(Phone.iBeacon(MONITORED, 1, 7, -59), -60);
		phone.advertise(Phone.iBeacon(MONITORED, 1, 9, -59), -50);
		phone.advertise(Phone.iBeacon(MONITORED, 1, 7, -59), -62);
		// IBeacon.fromScanData returns null for this record, which has no Apple manufacturer data.
		// It is heard at the strongest RSSI of the tick and must still be ignored.
		phone.advertise(new byte[] {2, 1, 6, 3, 3, (byte) 0xaa, (byte) 0xfe}, -40);
		phone.advertise(Phone.iBeacon(MONITORED, 1, 7, -59), -64);
		phone.idle(Duration.ofSeconds(5));

		assertEquals(1, phone.server.beacons.size());
		Map<String, String> beacon = phone.server.beacons.get(0);
		// Minor 7, heard three times, wins over minor 9, heard once at a stronger signal. The
		// reported -62 equals both the mean and the middle of -60, -62 and -64. The UUID comes
		// back lower-cased because fromScanData formats each byte with %02x.
		assertEquals(MONITORED.toLowerCase() + " 1 7 -62 -59 key-1 coffee", String.join(" ", beacon.get("uuid"), beacon.get("major"),
				beacon.get("minor"), beacon.get("rssi"), beacon.get("txPower"), beacon.get("app_key"), beacon.get("tags")));
		// After a detection the alarm runs every 15000 ms, although the host asked for 60 s.
		assertEquals(15000L, phone.alarm().interval);
	}

	@Test
	public void intervalFollowsTheMonitoredBeacon() {
		hostStarts("true", "false");
		// Nothing heard within 5 minutes of the last detection: the interval stays.
		phone.fireAlarm();
		phone.idle(Duration.ofSeconds(5));
		assertEquals("15", ReadProperties.readProperties(phone.app, "interval"));

		// Six minutes is past the five-minute window, so hearing only OTHER sends the interval
		// back to the host's 60 s.
		minutesAgo("LatestTimestamp", 6);
		phone.fireAlarm();
		phone.advertise(Phone.iBeacon(OTHER, 1, 7, -59), -60);
		phone.idle(Duration.ofSeconds(5));
		assertEquals(0, phone.server.beacons.size());
		assertEquals("60", ReadProperties.readProperties(phone.app, "interval"));
		assertEquals(60000L, phone.alarm().interval);

		// With LastCounterTimestamp four minutes old, hearing the monitored beacon reports it and
		// brings the interval back to 15 s.
		minutesAgo("LastCounterTimestamp", 4);
		phone.fireAlarm();
		phone.advertise(Phone.iBeacon(MONITORED, 1, 7, -59), -60);
		phone.idle(Duration.ofSeconds(5));
		assertEquals(1, phone.server.beacons.size());
		assertEquals("15", ReadProperties.readProperties(phone.app, "interval"));
		assertEquals(15000L, phone.alarm().interval);
	}

	@Test
	public void hybridTickScansFirstOnceTheCounterIsOld() throws Exception {
		hostStarts("true", "true");
		// A fresh counter: the outdoor way.
		phone.fireAlarm();
		phone.activity(DetectedActivity.ON_FOOT, 90);
		phone.fix(-33.8688, 151.2093, 12f);
		assertEquals(1, phone.server.alerts.size());
		assertEquals(0, phone.server.beacons.size());

		// An old counter: a forced scan, which finds the monitored beacon.
		minutesAgo("LastCounterTimestamp", 4);
		phone.fireAlarm();
		phone.advertise(Phone.iBeacon(MONITORED, 1, 7, -59), -60);
		phone.idle(Duration.ofSeconds(5));
		assertEquals(1, phone.server.beacons.size());

		// Again, with no beacon in range: the location fix follows the detection wait.
		minutesAgo("LastCounterTimestamp", 4);
		phone.fireAlarm();
		// Seven seconds, two more than the scan tests use, so the detection wait ends before the
		// fix arrives; that fix becomes the second alert.
		phone.idle(Duration.ofSeconds(7));
		phone.fix(-33.8688, 151.2093, 12f);
		assertEquals(1, phone.server.beacons.size());
		assertEquals(2, phone.server.alerts.size());
	}
}
