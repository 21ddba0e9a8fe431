/*
 * On each broadcast, cancels the notification whose id arrives in the notification_id extra and
 * stores false as the crash-detection user response.
 */
package com.torvera.beaconapp.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationManagerCompat;

public class CrashNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Dismiss the crash notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // A missing extra yields -1, which matches none of the NOTIF_ID_ values.
        notificationManager.cancel(intent.getIntExtra("notification_id", -1));

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(Constants.KEY_CRASH_DETECTION_USER_RESPONSE, false);
        edit.apply();
    }
}
