/*
 * Runs the SDK the way a host app would, under Robolectric, and prints what happens instead of
 * asserting anything. It first sets up outdoor-only reporting while walking and lets Phone fire
 * the alarm, deliver an activity and give a location fix. It then switches to indoor-only and
 * plays three iBeacon advertisements, and finally stops the SDK and prints whether an alarm is
 * still scheduled. Each group of SolbeDex setters comes before start() or stop(), and
 * phone.drive() then runs the services those calls queued.
 */
package com.solbedex.example;

import com.google.android.gms.location.DetectedActivity;
import com.solbedex.Phone;
import com.solbedex.SolbeDex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * A host app's use of the SDK, run under Robolectric against the REST server stand-in of stubs/,
 * which prints each report it receives. Phone plays the phone's part. Asserts nothing.
 * Run: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

	/**
	 * Passed to setUUID and also used to build the advertised scan records, so the beacon heard
	 * belongs to the monitored region.
	 */
	private static final String REGION = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

	@Test
	public void run() throws Exception {
		Phone phone = new Phone();
		phone.bluetooth();
		System.out.println("REST server stand-in at " + phone.server.url());

		System.out.println("== host: outdoor only, walking, every 60 s");
		SolbeDex.init(phone.app);
		SolbeDex.setApiKey("demo-key");
		SolbeDex.setTags("coffee");
		SolbeDex.setUUID(REGION);
		SolbeDex.setIndoorLocationService("false");
		SolbeDex.setOutdoorLocationService("true");
		SolbeDex.setMotionFilter("walking");
		SolbeDex.setUpdateInterval("60");
		SolbeDex.start();
		phone.drive();

		System.out.println("== phone: alarm, walking, a fix at -33.8688, 151.2093");
		phone.fireAlarm();
		phone.activity(DetectedActivity.ON_FOOT, 90);
		phone.fix(-33.8688, 151.2093, 12f);

		System.out.println("== host: indoor only, started again");
		SolbeDex.setIndoorLocationService("true");
		SolbeDex.setOutdoorLocationService("false");
		// start() is called again after the mode change, and drive() runs what it started.
		SolbeDex.start();
		phone.drive();

		System.out.println("== phone: alarm, three advertisements of the region's beacon");
		phone.fireAlarm();
		for (int rssi : new int[] {-60, -62, -64}) {
			phone.advertise(Phone.iBeacon(REGION, 1, 7, -59), rssi);
		}
		// The indoor tests also let five seconds pass after the advertisements before they check
		// the beacon report.
		phone.idle(Duration.ofSeconds(5));

		System.out.println("== host: stop");
		SolbeDex.stop();
		phone.drive();
		// alarm() gives null when nothing is scheduled, so this prints "none" once stop has
		// cancelled the alarm.
		System.out.println("alarm left after stop: " + (phone.alarm() == null ? "none" : phone.alarm().interval + " ms"));
		phone.server.stop();
	}
}
