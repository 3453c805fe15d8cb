// Stand-in for Google Play services' activity recognition (see README: stubs/). It keeps the
// PendingIntent of the last request; deliver() plays the phone's part and sends the activities it
// detected through it, as Play services would.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognitionApi {

	private PendingIntent callbackIntent;

	public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
		this.callbackIntent = callbackIntent;
	}

	/** The phone's side: reports the detected activities to the app that asked for updates, if any. */
	public void deliver(Context context, DetectedActivity... activities) throws PendingIntent.CanceledException {
		if (callbackIntent == null) return;
		int[] types = new int[activities.length];
		int[] confidences = new int[activities.length];
		for (int i = 0; i < activities.length; i++) {
			types[i] = activities[i].getType();
			confidences[i] = activities[i].getConfidence();
		}
		Intent result = new Intent()
				.putExtra(ActivityRecognitionResult.EXTRA_TYPES, types)
				.putExtra(ActivityRecognitionResult.EXTRA_CONFIDENCES, confidences);
		callbackIntent.send(context, 0, result);
	}
}
