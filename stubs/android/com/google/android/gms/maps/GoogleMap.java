// Stand-in for Google Maps (play-services-maps), which draws only through the Google Play services app, absent here.
// Nothing is drawn: the map keeps what is put on it, so it can be read back.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final ArrayList<Marker> mMarkers = new ArrayList<>();
    private final ArrayList<PolylineOptions> mPolylines = new ArrayList<>();
    private InfoWindowAdapter mInfoWindowAdapter;
    private LatLngBounds mCameraBounds;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * Returns void here, where the real addPolyline returns a Polyline.
     */
    public void addPolyline(PolylineOptions options) {
        mPolylines.add(options);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /**
     * Keeps only the bounds; size and padding are dropped.
     */
    public void animateCamera(CameraUpdate update) {
        mCameraBounds = update.mBounds;
    }

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public List<PolylineOptions> getPolylines() {
        return mPolylines;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return mInfoWindowAdapter;
    }

    /** The bounds the camera was last moved to fit; its centre is the camera target. */
    public LatLngBounds getCameraBounds() {
        return mCameraBounds;
    }
}
