package com.torvera.beaconapp;

import com.google.firebase.FirebaseApp;

import platformstub.PlatformServer;

/**
 * The host's part under Robolectric, before the app's own start: the platform server stand-in
 * that the app's URL setting points at, and FirebaseApp initialised as the platform's init
 * provider does on a phone. Named in robolectric.properties.
 */
public class TestAutoBeaconApp extends AutoBeaconApp {

    @Override
    public void onCreate() {
        // Started before super.onCreate() so the app's first calls already find the server.
        PlatformServer.start();
        // Each test gets a new Application in the same JVM; the earlier default FirebaseApp is
        // dropped, since initialising a second default instance throws.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
