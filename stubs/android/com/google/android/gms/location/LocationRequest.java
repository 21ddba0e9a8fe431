/*
 * Stand-in for Google Play services location (com.google.android.gms:play-services-location),
 * which works only through the Google Play services app, absent here.
 * Only the interval is used: it becomes the GPS provider's minimum time between fixes (the
 * provider has no fastest interval and no priority).
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval = 3600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    /**
     * Ignored here, as is the priority; the real request keeps both.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    long getInterval() {
        return mInterval;
    }
}
