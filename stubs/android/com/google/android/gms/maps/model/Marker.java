// Stand-in for Google Maps (play-services-maps), which draws only through the Google Play services app, absent here.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a map; equal only to itself, so it can key a map of the app's own data. */
public final class Marker {

    private final MarkerOptions mOptions;
    private final List<Marker> mMapMarkers;

    /** Made by GoogleMap.addMarker, with the map's list of markers that remove() takes it off. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        mOptions = options;
        mMapMarkers = mapMarkers;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public BitmapDescriptor getIcon() {
        return mOptions.getIcon();
    }
}
