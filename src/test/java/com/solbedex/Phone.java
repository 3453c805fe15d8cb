package com.solbedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;
import com.solbedex.stubs.RestServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Plays Android's and the phone's part around the SDK under Robolectric: runs the services that
 * were started, fires the alarm, and gives battery, activity, location and BLE advertisements.
 */
public class Phone {

	/** The region UUIDs that the server hands out. */
	public static final String UUIDS = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0,B9407F30-F5F8-466E-AFF9-25556B57FE6D";

	public final Application app = RuntimeEnvironment.getApplication();
	/** The REST server stand-in, on a free local port, which the SDK is pointed at. */
	public final RestServer server;
	public final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private int startId;

	public Phone() throws IOException {
		server = new RestServer(0, UUIDS);
		server.start();
		System.setProperty("solbedex.resturl", server.url());
		// Background work runs at once on this thread, so each step finishes before the next.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
	}

	/** Starts, and stops, the services that were asked for or stopped themselves, as Android would, until none is left. */
	@SuppressWarnings("unchecked")
	public void drive() {
		idle(Duration.ZERO);
		for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) {
			ServiceController<? extends Service> service = running.remove(stop.getComponent().getClassName());
			if (service != null) service.destroy();
		}
		running.values().removeIf(service -> {
			if (!shadowOf(service.get()).isStoppedBySelf()) return false;
			service.destroy();
			return true;
		});
		Intent start = shadowOf(app).getNextStartedService();
		if (start == null) return;
		String name = start.getComponent().getClassName();
		if (!running.containsKey(name)) {
			try {
				running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), start).create());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		running.get(name).withIntent(start).startCommand(0, ++startId);
		drive();
	}

	/** Lets time pass on the main thread, then runs what was started meanwhile. */
	public void idle(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
		if (!time.isZero()) drive();
	}

	public ShadowAlarmManager.ScheduledAlarm alarm() {
		return alarms.peekNextScheduledAlarm();
	}

	/** Lets the alarm's interval pass, then fires it. */
	public void fireAlarm() {
		idle(Duration.ofMillis(alarm().interval));
		alarms.fireAlarm(alarm());
		drive();
	}

	public void battery(int percent, int status) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
		idle(Duration.ZERO);
	}

	public void activity(int type, int confidence) throws Exception {
		ActivityRecognition.ActivityRecognitionApi.deliver(app, new DetectedActivity(type, confidence));
		drive();
	}

	public void fix(double latitude, double longitude, float accuracy) {
		fix(latitude, longitude, accuracy, System.currentTimeMillis());
	}

	public void fix(double latitude, double longitude, float accuracy, long time) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(time);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		drive();
	}

	public BluetoothAdapter bluetooth() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	/** An advertisement heard by every running LE scan. */
	public void advertise(byte[] scanRecord, int rssi) {
		BluetoothAdapter adapter = bluetooth();
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, scanRecord);
		}
		drive();
	}

	/** The scan record of an iBeacon: flags, then Apple manufacturer data of type 0x02 0x15. */
	public static byte[] iBeacon(String uuid, int major, int minor, int txPower) {
		UUID id = UUID.fromString(uuid);
		return ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15})
				.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
				.putShort((short) major).putShort((short) minor).put((byte) txPower).array();
	}
}
