/*
 * Runs briefly in the foreground to check whether the device's location settings allow
 * high-accuracy updates, and posts a notification when they do not. Each start shows the
 * foreground notification, starts an asynchronous check through the Play services settings client,
 * and schedules stopServiceRunnable five seconds later as a fallback. When the check completes,
 * its listener cancels or posts the notification under Constants.NOTIF_ID_GPS and then stops the
 * service, which also removes the pending fallback. Whichever of the two runs first ends the
 * service.
 */
package com.torvera.beaconapp.sdk.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.torvera.beaconapp.sdk.R;
import com.torvera.beaconapp.sdk.utils.Constants;
import com.torvera.beaconapp.sdk.utils.LogUtil;

public class LocationSettingsCheckService extends Service {

    /**
     * Builds the foreground notification on the same "Sensor Service" channel that this service
     * and the GPS sync service register.
     */
    private NotificationCompat.Builder mNotifBuilder =
            new NotificationCompat.Builder(this, "Sensor Service");
    private Notification mNotif = null;
    private NotificationManager mNotificationManager;
    private Handler mHandler;

    /**
     * Fallback that ends the service if the settings check has not completed within the 5000 ms
     * delay set in onStartCommand.
     */
    private Runnable stopServiceRunnable = new Runnable() {
        @Override
        public void run() {
            stopForegroundService();
        }
    };

    public LocationSettingsCheckService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mHandler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Must run before the check starts, because it sets mNotificationManager, which the
        // completion listener uses to post or cancel the location notification.
        startForegroundService();
        displayLocationSettingsRequest(this);
        mHandler.postDelayed(stopServiceRunnable, 5000);
        // Uses the base Service's default restart mode for this start.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void stopForegroundService(){
        LogUtil.writeToTxtFile("Location Settings Service : Stopping");
        // Removes every pending fallback stop, so the stop triggered by the completed check is not
        // repeated five seconds later.
        if (mHandler != null) {
            mHandler.removeCallbacks(stopServiceRunnable);
        }
        stopForeground(true);
        stopSelf();

    }

    private void startForegroundService() {
        LogUtil.writeToTxtFile("Location Settings Service : Starting");
        // Only the first start of this instance builds and posts the notification; later starts
        // only log.
        if (mNotif != null) return;

        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Intent intent = getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(getApplicationContext().getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // The request code is the current time cast to int, and tapping the notification brings
        // the app's launch activity to the front.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        createNotificationChannel();

        mNotifBuilder.setContentText("Checking Settings...").setContentTitle("AutoBeacon")
                .setSmallIcon(R.drawable.ic_notify).setContentIntent(pendingIntent)
                .setAutoCancel(true);
        mNotif = mNotifBuilder.build();
        // Id 1002 keeps this notification apart from the GPS sync service's 1001.
        startForeground(1002, mNotif);
    }

    private void createNotificationChannel() {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("Sensor Service",
                    "Default", importance);
            channel.setDescription("Default");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    private void displayLocationSettingsRequest(Context context) {

        LogUtil.writeToTxtFile("Location Settings Service - Checking location settings");

        // Asks for high-accuracy updates every 5 s. Checking this request against the settings
        // reports whether location is on in a mode that can serve it, without receiving any
        // location.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                try {
                    // getResult throws the ApiException carried by a failed task, which selects a
                    // branch below; any other failure skips both branches but still reaches
                    // finally.
                    LocationSettingsResponse response = task.getResult(ApiException.class);

                    LogUtil.writeToTxtFile("All location settings are satisfied.");

                    // Settings are satisfied, so an earlier "enable location" notification posted
                    // under NOTIF_ID_GPS is removed.
                    if(mNotificationManager != null){
                        mNotificationManager.cancel(Constants.NOTIF_ID_GPS);
                    }

                } catch (ApiException exception) {
                    // Status codes other than the two handled here leave the notifications
                    // unchanged.
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied, but the user can fix them;
                            // show a notification that opens the location settings.
                            LogUtil.writeToTxtFile("Location settings are not satisfied. Showing the user a notif to enable location");

                            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Flags are required to start from service
                            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            PendingIntent pendingIntent
                                    = PendingIntent.getActivity(LocationSettingsCheckService.this,0,settingsIntent,0);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(LocationSettingsCheckService.this,
                                    "Sensor Service")
                                    .setSmallIcon(R.drawable.ic_notify)
                                    .setContentTitle("AutoBeacon not recording your trips")
                                    .setContentText("Enable Location to record trips")
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setContentIntent(pendingIntent)
                                    .setAutoCancel(true);

                            // Posted under NOTIF_ID_GPS, the id cancelled on success, so a later
                            // satisfied check clears it. mNotificationManager is already set
                            // because startForegroundService ran in onStartCommand.
                            mNotificationManager.notify(Constants.NOTIF_ID_GPS, builder.build());

                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied and cannot be changed,
                            // so nothing is shown.
                            LogUtil.writeToTxtFile("Location settings are not satisfied. But settings not available for change");
                            break;
                    }
                }
                finally {
                    // Stops the service on every outcome, including a failure other than
                    // ApiException, and cancels the fallback runnable with it.
                    stopForegroundService();
                }
            }
        });
    }
}
