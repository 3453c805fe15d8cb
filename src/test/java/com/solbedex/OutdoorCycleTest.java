/*
 * Tests the outdoor-only cycle. @Before configures and starts the SDK with no region UUID. tick()
 * fires the alarm, delivers an activity at 90% confidence and a network location fix, and Phone
 * runs whatever each step started. Assertions check the alerts on the local RestServer, the stored
 * latitude and longitude, and whether SolbedexNotifyService is still running.
 */
package com.solbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.location.Location;
import android.os.BatteryManager;

import com.google.android.gms.location.DetectedActivity;
import com.solbedex.logic.SolbedexLocation;
import com.solbedex.service.SolbedexNotifyService;
import com.solbedex.utils.ReadProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

/** Alarm tick, motion, one location fix and the report, with outdoor only. */
@RunWith(RobolectricTestRunner.class)
public class OutdoorCycleTest {

	private final Phone phone = new Phone();

	public OutdoorCycleTest() throws Exception {
	}

	@Before
	public void hostStartsOutdoorOnly() {
		SolbeDex.init(phone.app);
		SolbeDex.setApiKey("key-1");
		SolbeDex.setTags("coffee");
		SolbeDex.setIndoorLocationService("false");
		SolbeDex.setOutdoorLocationService("true");
		SolbeDex.setMotionFilter("walking");
		SolbeDex.setUpdateInterval("60");
		SolbeDex.start();
		phone.drive();
	}

	@After
	public void stopServer() {
		phone.server.stop();
	}

	/**
	 * The alarm comes first because it starts SolbedexNotifyService; the activity and the fix
	 * follow within the same tick.
	 */
	private void tick(int activity) throws Exception {
		phone.fireAlarm();
		phone.activity(activity, 90);
		phone.fix(-33.8688, 151.2093, 12f);
	}

	private boolean notifyServiceRunning() {
		return phone.running.containsKey(SolbedexNotifyService.class.getName());
	}

	@Test
	public void walkingTickReportsTheFix() throws Exception {
		tick(DetectedActivity.ON_FOOT);

		assertEquals(1, phone.server.alerts.size());
		Map<String, String> alert = phone.server.alerts.get(0);
		// Accuracy arrives as "12.0", the float 12f in text form.
		assertEquals("-33.8688 151.2093 12.0 coffee key-1", String.join(" ", alert.get("latitude"), alert.get("longitude"),
				alert.get("accuracy"), alert.get("tags"), alert.get("app_key")));
		assertEquals("-33.8688", ReadProperties.readProperties(phone.app, "latitude"));
		assertEquals("151.2093", ReadProperties.readProperties(phone.app, "longitude"));
		// The service stops once the activity detection delay has passed.
		phone.idle(Duration.ofSeconds(10));
		assertFalse(notifyServiceRunning());
	}

	@Test
	public void fixGivesTheSpeedInMetresPerSecond() throws Exception {
		// The first fix, at 1,000,000 ms, is given before init, and only the second one is
		// reported to the callback.
		phone.fix(-33.8688, 151.2093, 12f, 1_000_000L);
		float[] speed = new float[1];
		new SolbedexLocation().init(phone.app, new SolbedexLocation.LocationResult() {
			@Override
			public void gotLocation(Location location, float accuracy, float metresPerSecond, boolean useGPS) {
				speed[0] = metresPerSecond;
			}
		});
		// About 100 m north, 10 s later.
		phone.fix(-33.8679, 151.2093, 12f, 1_010_000L);
		// 0.0009 degrees of latitude at about 111 km per degree is roughly 100 m. Over the 10,000
		// ms between fixes that gives 10 m/s, checked within 0.1.
		assertEquals(10f, speed[0], 0.1f);
	}

	@Test
	public void batteryChargingAndMotionFilterGateTheReport() throws Exception {
		phone.battery(3, BatteryManager.BATTERY_STATUS_DISCHARGING);
		tick(DetectedActivity.ON_FOOT);
		// At 3% and discharging, the notify service has already stopped when the tick ends.
		assertFalse(notifyServiceRunning());
		phone.battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
		tick(DetectedActivity.ON_FOOT);
		// Charging at 50% does not produce a report either.
		assertEquals(0, phone.server.alerts.size());

		SolbeDex.setDevMode("true");
		tick(DetectedActivity.ON_FOOT);
		phone.battery(3, BatteryManager.BATTERY_STATUS_DISCHARGING);
		tick(DetectedActivity.ON_FOOT);
		// With dev mode on, both the charging tick and the 3% tick are reported, giving two
		// alerts.
		assertEquals(2, phone.server.alerts.size());

		SolbeDex.setDevMode("false");
		phone.battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
		tick(DetectedActivity.IN_VEHICLE);
		// An in-vehicle activity does not pass the "walking" filter: no alert, and the service
		// stops.
		assertEquals(2, phone.server.alerts.size());
		assertFalse(notifyServiceRunning());
		SolbeDex.setMotionFilter("driving");
		tick(DetectedActivity.IN_VEHICLE);
		// Switching the filter to "driving" lets the same in-vehicle tick through.
		assertEquals(3, phone.server.alerts.size());
	}
}
