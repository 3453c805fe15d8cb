// Stand-in for Google Play services' LocationRequest (see README: stubs/): the interval and
// duration of a fused-location request, which FusedLocationProviderApi hands to the phone.
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	int priority;
	long interval;
	long fastestInterval;
	long expirationDuration;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setExpirationDuration(long millis) {
		expirationDuration = millis;
		return this;
	}
}
