// Stand-in for Google Play services' fused location provider (see README: stubs/). It hands each
// request on to the phone's android.location.LocationManager: balanced power accuracy asks the
// network provider, any other priority GPS. A request ends after its expiration duration.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

	private final Map<LocationListener, android.location.LocationListener> relays =
			new HashMap<LocationListener, android.location.LocationListener>();

	private static LocationManager manager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLastLocation(GoogleApiClient client) {
		return manager(client).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		String provider = request.priority == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
				? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
		android.location.LocationListener relay = location -> listener.onLocationChanged(location);
		relays.put(listener, relay);
		manager(client).requestLocationUpdates(provider, request.fastestInterval, 0, relay, Looper.getMainLooper());
		if (request.expirationDuration > 0) {
			new Handler(Looper.getMainLooper()).postDelayed(() -> removeLocationUpdates(client, listener), request.expirationDuration);
		}
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener relay = relays.remove(listener);
		if (relay != null) manager(client).removeUpdates(relay);
	}
}
