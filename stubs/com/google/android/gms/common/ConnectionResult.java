// Stand-in for Google Play services' ConnectionResult (see README: stubs/). Play services is an app
// on the phone that cannot run here; this stand-in has no resolutions to offer.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	public static final int SUCCESS = 0;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** No error here can be resolved by a Play services activity. */
	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException("no resolution for error " + errorCode);
	}
}
