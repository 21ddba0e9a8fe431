/*
 * Stand-in for Google Play services location (com.google.android.gms:play-services-location),
 * which works only through the Google Play services app, absent here.
 * One activity the recogniser found, with its confidence (0-100).
 */
package com.google.android.gms.location;

import java.io.Serializable;

public class DetectedActivity implements Serializable {

    public static final int IN_VEHICLE = 0;
    public static final int UNKNOWN = 4;
    public static final int TILTING = 5;

    private final int mType;
    private final int mConfidence;

    public DetectedActivity(int activityType, int confidence) {
        mType = activityType;
        mConfidence = confidence;
    }

    public int getType() {
        return mType;
    }

    public int getConfidence() {
        return mConfidence;
    }
}
