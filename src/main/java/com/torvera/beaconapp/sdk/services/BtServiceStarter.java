/*
 * Starts services according to the action of each broadcast it receives. The custom accelerometer
 * action starts AccelerometerService after a one-second delay, and the activity action starts
 * BackgroundDetectedActivitiesService. Boot completion and package replacement start that activity
 * service too, but only when the stored "app_mode" is "DEVICE_ACCEL". A change in location
 * providers launches LocationSettingsCheckService only when neither AccelerometerService nor
 * TrackerService is running. Every start goes through startService, which uses a foreground start
 * on Android O and above.
 */
package com.torvera.beaconapp.sdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.LogUtil;

/**
 * This class is a broadcast receiver, it starts the services when the app broadcasts the matching intent.
 * When phone restarts or when the app package is replaced, it restarts the services.
 */

public class BtServiceStarter extends BroadcastReceiver {
    private SharedPreferences mSharedPrefs;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String strAction = intent.getAction();
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to "", so with no stored mode the boot and package-replaced branches start
        // nothing.
        String appMode = mSharedPrefs.getString("app_mode", "");
        if (strAction != null) {
            if (strAction.equals("start_accel_service")) {
                // Handler() binds to the looper of the thread running onReceive, which for a
                // manifest receiver is the main thread; the start runs a second after onReceive
                // has returned.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent1 = new Intent(context.getApplicationContext(), AccelerometerService.class);
                        intent1.setAction("start_service");
                        startService(context, intent1);
                    }
                }, 1000);
            } else if (strAction.equals("activity_conn_service")) {
                Intent intent1 = new Intent(context.getApplicationContext(), BackgroundDetectedActivitiesService.class);
                intent1.setAction("start_service");
                startService(context, intent1);
            } else if (strAction.equals("android.intent.action.BOOT_COMPLETED")) {
                if (appMode.equals("DEVICE_ACCEL")) {
                    Intent intent1 = new Intent(context, BackgroundDetectedActivitiesService.class);
                    intent1.setAction("start_service");
                    startService(context, intent1);
                }
            } else if (strAction.equals("android.intent.action.MY_PACKAGE_REPLACED")) {
                if (appMode.equals("DEVICE_ACCEL")) {
                    Intent intent1 = new Intent(context, BackgroundDetectedActivitiesService.class);
                    intent1.setAction("start_service");
                    startService(context, intent1);
                }
            } else if (strAction.equals("android.location.PROVIDERS_CHANGED")) {
                // Checks location settings only when neither tracking service is running.
                if (!CommonMethods.isMyServiceRunning(AccelerometerService.class, context)) {
                    if (!CommonMethods.isMyServiceRunning(TrackerService.class, context)) {
                        LogUtil.writeToTxtFile("BtServiceStarter: Checking location settings");
                        Intent intent1 = new Intent(context, LocationSettingsCheckService.class);
                        startService(context, intent1);
                    }
                }
            }
        }
    }

    /**
     * On Android O and above a foreground start is required for a background start, and the
     * started service must then call startForeground within the system's time limit.
     */
    private void startService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
