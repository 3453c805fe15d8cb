/*
 * Exercises SolbeDex as a host app calls it. The tests cover setters persisting into SolbeDexPrefs
 * and start() scheduling the repeating alarm at an interval that depends on the indoor and outdoor
 * settings. They also cover the alarm tick starting SolbedexNotifyService, stop() clearing the
 * alarm and services, and a boot restarting the SDK only when reboot is set. phone.drive() after
 * each start, stop or broadcast runs the queued services before the assertions.
 */
package com.solbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solbedex.logic.SolbedexStartService;
import com.solbedex.service.SolbedexNotifyService;
import com.solbedex.utils.ReadProperties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Configure, start and stop, as a host app calls them. */
@RunWith(RobolectricTestRunner.class)
public class SdkLifecycleTest {

	private final Phone phone = new Phone();

	public SdkLifecycleTest() throws Exception {
	}

	@After
	public void stopServer() {
		phone.server.stop();
	}

	private String setting(String key) {
		return ReadProperties.readProperties(phone.app, key);
	}

	@Test
	public void settersStoreWhatTheServicesRead() {
		SolbeDex.init(phone.app);
		SolbeDex.setApiKey("key-1");
		SolbeDex.setTags("coffee");
		SolbeDex.setIndoorLocationService("true");
		SolbeDex.setOutdoorLocationService("false");
		SolbeDex.setMotionFilter("walking");
		SolbeDex.setUpdateInterval("90");
		SolbeDex.setDevMode("true");
		SolbeDex.setSilenceTimeStart("22:00");
		SolbeDex.setSilenceTimeStop("07:00");
		SolbeDex.setUUID("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0,B9407F30-F5F8-466E-AFF9-25556B57FE6D");
		SolbeDex.setReboot(true);
		String[][] expected = {{"api_key", "key-1"}, {"tags", "coffee"}, {"indoor", "true"}, {"outdoor", "false"},
				{"motion", "walking"}, {"interval", "90"}, {"mode", "true"}, {"silence_start", "22:00"},
				{"silence_stop", "07:00"}, {"reboot", "true"},
				{"uuids", "e2c56db5-dffb-48d2-b060-d0f5a71096e0,b9407f30-f5f8-466e-aff9-25556b57fe6d"}};
		// Each pair is a preference key that the services read through ReadProperties; the UUID
		// list is stored lower-cased.
		for (String[] pair : expected) assertEquals(pair[0], pair[1], setting(pair[0]));
		// regID is never set here, so ReadProperties returns "".
		assertEquals("", setting("regID"));
	}

	@Test
	public void startSchedulesTheAlarmAtTheEffectiveInterval() {
		SolbeDex.init(phone.app);
		// Columns are indoor, outdoor, requested interval and expected interval in seconds.
		// Indoor-only gives 15 even when 90 is asked for. Outdoor-only gives 30 for both 45 and
		// the non-number "often". Both modes keep the requested 90.
		String[][] cases = {{"true", "false", "90", "15"}, {"false", "true", "45", "30"}, {"false", "true", "often", "30"},
				{"true", "true", "90", "90"}};
		for (String[] c : cases) {
			SolbeDex.setIndoorLocationService(c[0]);
			SolbeDex.setOutdoorLocationService(c[1]);
			SolbeDex.setUpdateInterval(c[2]);
			SolbeDex.start();
			phone.drive();
			// The alarm interval is in milliseconds, the stored setting in seconds.
			assertEquals(Integer.parseInt(c[3]) * 1000L, phone.alarm().interval);
			assertEquals(c[3], setting("interval"));
		}

		// Without a network no alarm is set, and a later start with the network back sets one.
		SolbeDex.stop();
		phone.drive();
		ConnectivityManager connectivity = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network makes ConnectionDetector.isConnectingToInternet return false.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SolbeDex.start();
		phone.drive();
		assertNull(phone.alarm());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		SolbeDex.start();
		phone.drive();
		// 90000 ms, because the last case left both modes on with an interval of 90.
		assertEquals(90000L, phone.alarm().interval);
	}

	@Test
	public void alarmTickStartsTheNotifyServiceAndStopEndsIt() {
		SolbeDex.init(phone.app);
		// Starts with no settings at all before firing the alarm.
		SolbeDex.start();
		phone.drive();
		phone.fireAlarm();
		assertTrue(phone.running.containsKey(SolbedexNotifyService.class.getName()));

		SolbeDex.stop();
		phone.drive();
		assertNull(phone.alarm());
		assertFalse(phone.running.containsKey(SolbedexNotifyService.class.getName()));
		assertFalse(phone.running.containsKey(SolbedexStartService.class.getName()));
	}

	@Test
	public void bootStartsTheSdkAgainOnlyWhenRebootIsSet() {
		SolbeDex.init(phone.app);
		SolbeDex.setReboot(false);
		phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		phone.drive();
		// With reboot off, the boot broadcast starts no service.
		assertTrue(phone.running.isEmpty());

		SolbeDex.setReboot(true);
		phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		phone.drive();
		assertTrue(phone.running.containsKey(SolbedexStartService.class.getName()));
		// 30000 ms, the same interval the outdoor-only cases give, although this test sets no mode
		// and no interval.
		assertEquals(30000L, phone.alarm().interval);
	}
}
