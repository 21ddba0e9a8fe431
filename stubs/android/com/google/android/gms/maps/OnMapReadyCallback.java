// Stand-in for Google Maps (play-services-maps), which draws only through the Google Play services app, absent here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
