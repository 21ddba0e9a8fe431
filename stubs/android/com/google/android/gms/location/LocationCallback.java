/*
 * Stand-in for Google Play services location (com.google.android.gms:play-services-location),
 * which works only through the Google Play services app, absent here.
 * Receives the fixes a FusedLocationProviderClient request delivers.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
