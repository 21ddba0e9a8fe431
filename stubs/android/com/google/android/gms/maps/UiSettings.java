// Stand-in for Google Maps (play-services-maps), which draws only through the Google Play services app, absent here.
package com.google.android.gms.maps;

/** The map's controls; with nothing drawn, there are none to show or hide. */
public class UiSettings {

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
