/*
 * Stand-in for Google Play services location (com.google.android.gms:play-services-location),
 * which works only through the Google Play services app, absent here.
 * The recogniser's result as it travels in the extras of the request's PendingIntent.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable here; the real class is Parcelable instead.
 */
public class ActivityRecognitionResult implements Serializable {

    /** The extra that carries the result in the intent the recogniser fires. */
    public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final ArrayList<DetectedActivity> mProbableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        mProbableActivities = new ArrayList<>(probableActivities);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT);
    }

    public List<DetectedActivity> getProbableActivities() {
        return mProbableActivities;
    }
}
