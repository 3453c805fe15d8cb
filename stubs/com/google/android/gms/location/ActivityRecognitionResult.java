// Stand-in for Google Play services' ActivityRecognitionResult (see README: stubs/): the
// activities that ActivityRecognitionApi.deliver put into the intent, with their confidences.
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {

	static final String EXTRA_TYPES = "com.google.android.gms.location.stub.TYPES";
	static final String EXTRA_CONFIDENCES = "com.google.android.gms.location.stub.CONFIDENCES";

	private final int[] types;
	private final int[] confidences;

	private ActivityRecognitionResult(int[] types, int[] confidences) {
		this.types = types;
		this.confidences = confidences;
	}

	public static boolean hasResult(Intent intent) {
		return intent.hasExtra(EXTRA_TYPES);
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		if (!hasResult(intent)) return null;
		return new ActivityRecognitionResult(intent.getIntArrayExtra(EXTRA_TYPES), intent.getIntArrayExtra(EXTRA_CONFIDENCES));
	}

	/** The activity with the highest confidence; UNKNOWN when none was detected. */
	public DetectedActivity getMostProbableActivity() {
		int best = -1;
		for (int i = 0; i < types.length; i++) {
			if (best < 0 || confidences[i] > confidences[best]) best = i;
		}
		return best < 0 ? new DetectedActivity(DetectedActivity.UNKNOWN, 0) : new DetectedActivity(types[best], confidences[best]);
	}
}
