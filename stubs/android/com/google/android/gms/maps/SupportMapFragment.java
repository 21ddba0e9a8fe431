// Stand-in for Google Maps (play-services-maps), which draws only through the Google Play services app, absent here.
// The fragment has a plain empty view; its map is answered to getMapAsync once that view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();
    private final ArrayList<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        for (OnMapReadyCallback callback : mPendingCallbacks) post(callback);
        mPendingCallbacks.clear();
    }

    /** Answers on the main thread: soon if the map's view exists, else once it is created. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // No main-thread check here; the real fragment throws IllegalStateException when called
        // off it.
        if (getView() != null) post(callback);
        else mPendingCallbacks.add(callback);
    }

    private void post(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
