package com.solbedex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives the activity recognition results through the PendingIntent that SolbedexNotifyService
 * hands to ActivityRecognition, and broadcasts the most probable activity by name as
 * "com.solbedex.activity.detected" with the extra "activityName".
 */
public class SolbedexActivityService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ActivityRecognitionResult.hasResult(intent)) {
			DetectedActivity activity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
			Intent detected = new Intent("com.solbedex.activity.detected");
			detected.putExtra("activityName", getNameFromType(activity.getType()));
			sendBroadcast(detected);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/**
	 * The names that SolbedexNotifyService maps the motion filter to.
	 */
	private String getNameFromType(int activityType) {
		switch (activityType) {
		case DetectedActivity.IN_VEHICLE:
			return "in_vehicle";
		case DetectedActivity.ON_BICYCLE:
			return "on_bicycle";
		case DetectedActivity.ON_FOOT:
			return "on_foot";
		case DetectedActivity.STILL:
			return "still";
		case DetectedActivity.TILTING:
			return "tilting";
		default:
			return "unknown";
		}
	}
}
