package com.torvera.beaconapp;

import android.app.Application;

import com.torvera.beaconapp.sdk.utils.AutoBeaconSDKApplication;

/**
 * The app's start: creates the SDK's application object, which every recording, log and scoring
 * path reads its root folder from, before any activity or service runs.
 */
public class AutoBeaconApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on every process start, so the folder is set again whenever the system restarts the
        // app.
        new AutoBeaconSDKApplication(this).setLogFolder();
    }
}
