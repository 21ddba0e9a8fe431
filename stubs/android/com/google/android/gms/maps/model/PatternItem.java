// Stand-in for Google Maps (play-services-maps), which draws only through the Google Play services app, absent here.
package com.google.android.gms.maps.model;

/** One step of a line's stroke pattern: a Dash or a Gap, with its length in pixels. */
public class PatternItem {

    public final float length;

    PatternItem(float length) {
        this.length = length;
    }
}
