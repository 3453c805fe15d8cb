/*
 * Calls SolbedexRESTService, IBeaconUUIDFetchAsyncTask and GeoMessage directly against the
 * RestServer that Phone starts. The tests check the fields each request carries and the answers
 * the server gives. They also check the region UUIDs stored after a fetch and that a GeoMessage
 * survives a Parcel round trip. @After stops the server, and some tests stop it earlier to reach
 * the failure paths.
 */
package com.solbedex;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.gson.Gson;
import com.solbedex.async.GeoMessage;
import com.solbedex.async.IBeaconUUIDFetchAsyncTask;
import com.solbedex.rest.SolbedexRESTService;
import com.solbedex.stubs.RestServer;
import com.solbedex.utils.ReadProperties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The calls to the REST server, against the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RestServiceTest {

	private final Phone phone = new Phone();
	private final RestServer server = phone.server;

	public RestServiceTest() throws Exception {
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void reportsReachTheServerWithTheirValues() throws Exception {
		SolbedexRESTService rest = new SolbedexRESTService();
		// The tags contain a comma and a space, and they must reach the server unchanged.
		rest.sendLocation("-33.8688", "151.2093", "coffee, tea", "reg1", 12f, "key-1");
		// A non-ASCII tag, checked to arrive intact.
		rest.sendIBeaconLocation("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 7, -62, -59, 0.9, "reg1", "android1", "key-1", "café");

		Map<String, String> alert = server.alerts.get(0);
		// The type "android" is not passed in; the service adds it.
		assertEquals("-33.8688,151.2093,coffee, tea,reg1,12.0,key-1,android", String.join(",", alert.get("latitude"), alert.get("longitude"),
				alert.get("tags"), alert.get("registration"), alert.get("accuracy"), alert.get("app_key"), alert.get("type")));
		Map<String, String> beacon = server.beacons.get(0);
		assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0,1,7,-62,-59,key-1,café", String.join(",", beacon.get("uuid"),
				beacon.get("major"), beacon.get("minor"), beacon.get("rssi"), beacon.get("txPower"), beacon.get("app_key"), beacon.get("tags")));
	}

	@Test
	public void notificationCallsAnswerFromTheServer() throws Exception {
		SolbedexRESTService rest = new SolbedexRESTService();
		assertEquals("ok", rest.redeemCheck("reg1", "store1"));
		// A second redeem of the same registration and store answers "redeemed" instead of "ok".
		assertEquals("redeemed", rest.redeemCheck("reg1", "store1"));
		rest.clickThrough(7);
		// The server counts each click under its id: one click on 7.
		assertEquals(Integer.valueOf(1), server.clicks.get(7));

		server.stop();
		// With the server down, redeemCheck returns "error" instead of throwing.
		assertEquals("error", rest.redeemCheck("reg1", "store2"));
	}

	@Test
	public void regionFetchStoresTheUuidsLowerCased() {
		// Phone's executor override runs the task at once, and drive() runs anything it started.
		new IBeaconUUIDFetchAsyncTask(phone.app).execute();
		phone.drive();
		String fetched = Phone.UUIDS.toLowerCase();
		assertEquals(fetched, ReadProperties.readProperties(phone.app, "uuids"));

		server.stop();
		new IBeaconUUIDFetchAsyncTask(phone.app).execute();
		phone.drive();
		// A failed fetch leaves the previously stored list as it was.
		assertEquals(fetched, ReadProperties.readProperties(phone.app, "uuids"));
	}

	@Test
	public void geoMessageReadsFromJsonAndTravelsAsParcel() {
		GeoMessage read = new Gson().fromJson("{\"id\": 3, \"title\": \"Sale\", \"siteURL\": \"http://shop.example\","
				+ " \"message\": \"Half price\", \"imageURL\": \"http://shop.example/i.png\", \"latitude\": \"-33.8\","
				+ " \"longitude\": \"151.2\", \"micronodeName\": \"door\", \"micronodeProximity\": 2}", GeoMessage.class);
		Parcel parcel = Parcel.obtain();
		read.writeToParcel(parcel, 0);
		// Rewinds the parcel so that reading starts from the first value written.
		parcel.setDataPosition(0);
		GeoMessage copy = GeoMessage.CREATOR.createFromParcel(parcel);
		assertEquals("3 Sale http://shop.example Half price http://shop.example/i.png -33.8 151.2 door 2",
				String.join(" ", String.valueOf(copy.id), copy.title, copy.siteURL, copy.message, copy.imageURL,
						copy.latitude, copy.longitude, copy.micronodeName, String.valueOf(copy.micronodeProximity)));

		// Without a proximity the message still reads back whole, and what follows it in the parcel too.
		read.micronodeProximity = null;
		parcel = Parcel.obtain();
		read.writeToParcel(parcel, 0);
		// A marker written after the message proves the reader consumes exactly the message's
		// values, even when the proximity is null.
		parcel.writeInt(42);
		parcel.setDataPosition(0);
		copy = GeoMessage.CREATOR.createFromParcel(parcel);
		assertEquals("door null 42", copy.micronodeName + " " + copy.micronodeProximity + " " + parcel.readInt());
	}
}
