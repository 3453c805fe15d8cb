// Stand-in for Google Play services' GooglePlayServicesUtil (see README: stubs/). The stand-in
// Play services of stubs/ are always there, so availability answers SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** No Play store here can install or update Play services. */
	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}
}
