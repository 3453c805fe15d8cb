package com.solbedex.logic;

import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;

/**
 * The SolbedexLocation class gathers location updates using the Fused Location Provider API.
 * It is used both to carry out location requests for the client on demand and initiate periodic location updates in preparation of a call to the SolbeDex server API.
 */
public class SolbedexLocation extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener
{
	private static final String TAG = "SolbeDexLocation";
	/**
	 * Static, so every instance shares one request and each successful init replaces it.
	 */
	private static LocationRequest mLocationRequest = null;
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	/*
	 * Constants for location update parameters
	 */
	private static final int MILLISECONDS_PER_SECOND = 1000;
	// The update interval
	public static final int UPDATE_INTERVAL_IN_SECONDS = 2;
	// A request interval of Two seconds
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	// The fastest update frequency, in seconds
	private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
	// A fast frequency ceiling of One second
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
	// The maximum time to keep a request
	private static final long EXP_DURATION = 5 * MILLISECONDS_PER_SECOND;

	/**
	 * Assigned nowhere here; it stays null.
	 */
	Timer timer1;
	/**
	 * Callback target supplied by init; it receives at most one fix per instance.
	 */
	LocationResult locationResult = null;
	public Context mContext;
	private boolean useGPS;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Last known fix read in onConnected; the baseline for the speed estimate. It stays null when
	 * the provider has no earlier fix.
	 */
	Location mCurrentLocation = null;

	/**
	 * Initialise the location request
	 * @throws InterruptedException
	 */
	public boolean init(Context ctx, LocationResult result) throws InterruptedException {

		this.mContext = ctx;
		locationResult = result;
		Log.i(TAG, "Initialising SolbeDex location updates...");
		/*
		 * Check whether Google Play Services are available for this device
		 */


		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		// Without Play Services no client is built, mGoogleApiClient stays null and no update is
		// ever requested.
		if (resultCode == ConnectionResult.SUCCESS) {
			mGoogleApiClient = new GoogleApiClient.Builder(ctx)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(LocationServices.API)
			.build();
			// Create the request once
			mLocationRequest = LocationRequest.create();
			// The request runs 5 s: updates every 2000 ms, never faster than 1000 ms. After that
			// no more updates come, even if no fix arrived.
			mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			// Set the update interval
			mLocationRequest.setInterval(UPDATE_INTERVAL);
			// Set the fastest update interval
			mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
			// Set the maximum update duration (i.e. expiration time)
			mLocationRequest.setExpirationDuration(EXP_DURATION);
			// Connect the client.
			mGoogleApiClient.connect();
		}
		else 
		{
			Log.i(TAG, "Google Play Service not available for the moment. Will try again soon...");
		}
		// Returns true whether or not Play Services were available.
		return true;
	}

	/**
	 * Abstract function definition: implementing the LocationResult abstract class/interface you can use this result in your class
	 */
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location,float accuracy, float speed,boolean useGPS);
	}

	// Define the callback method that receives location updates
	public LocationListener solbeDexLocationListener = new LocationListener() {

		// One-shot handler: the first fix stops updates, disconnects the client and drops the
		// listener.
		@Override
		public void onLocationChanged(Location location) {
			// Stays 0 when no earlier fix was known, or none older than this one.
			float speed = 0;

			// Remove location updates for this provider
			stopLocationUpdates();
			// Disconnect the Google Client. If no location is received the location request has expired anyhow.
			if (mGoogleApiClient.isConnected()) mGoogleApiClient.disconnect();

			// Estimate speed from the last known location
			if (mCurrentLocation != null && location.getTime() > mCurrentLocation.getTime()) 
			{
				float distanceInMeters = mCurrentLocation.distanceTo(location);
				float timeInSeconds = (location.getTime() - mCurrentLocation.getTime()) / (float) MILLISECONDS_PER_SECOND;
				speed = distanceInMeters / timeInSeconds;
			}
			locationResult.gotLocation(location,location.getAccuracy(),speed,useGPS);
			// Runs after stopLocationUpdates, because removal is matched by this listener
			// reference.
			solbeDexLocationListener = null;
		}

		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status,
				Bundle extras) {

		}
	};

	/**
	* Called by Location Services when the request to connect the
	* client finishes successfully. At this point, you can
	* request the current location or start periodic updates
	*/
	@Override
	public void onConnected(Bundle dataBundle) {
	
		// Read before registering for updates, so the first fix can be compared against it.
		mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		// Register for location updates
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, solbeDexLocationListener);
	}
	/**
	 * Called by Location Services if the connection to the
	 * location client fails.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		/*
		 * Google Play services can resolve some errors it detects.
		 * If the error has a resolution, try sending an Intent to
		 * start a Google Play services activity that can resolve
		 * error.
		 */
		if (connectionResult.hasResolution()) {
			// Request code 9000 tags the result of the resolution activity started on this
			// activity.
			try {
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(
						this,
						CONNECTION_FAILURE_RESOLUTION_REQUEST);
				/*
				 * Thrown if Google Play services canceled the original
				 * PendingIntent
				 */
			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		} else {
			/*
			 * If no resolution is available, stop the location updates.
			 */
			Log.w(TAG, "No resolution is available at that time...");
			// No resolution: updates are removed before the listener is dropped, for the same
			// reason as in onLocationChanged. Removal needs a connected client.
			if (mGoogleApiClient.isConnected()) stopLocationUpdates();
			solbeDexLocationListener = null;
		}
	}

	private void stopLocationUpdates() {
		LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, solbeDexLocationListener);
	}


	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnecting calls onConnected again, which re-registers the listener.
		mGoogleApiClient.connect();

	}


}
