// Stand-in for Google Maps (play-services-maps), which draws only through the Google Play services app, absent here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLngBounds mBounds;
    final int mWidth, mHeight, mPadding;

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }
}
