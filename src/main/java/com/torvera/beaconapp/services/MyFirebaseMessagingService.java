/*
 * Handles push token refreshes and incoming push messages. A new token is saved in the default
 * shared preferences and then registered with the server for the stored user id. A data message
 * with no notificationType goes to handleNotifPerm. There, the title check_permissions runs a
 * permission and battery-optimisation audit that is reported to the server, posts a reminder when
 * anything is missing, starts activity tracking, and then starts TrackerService or restarts it if
 * it is stale; any other title is simply shown as a notification. notificationType Advertisement
 * builds a tappable notification, optionally with a downloaded picture, and any other non-empty
 * type is ignored. initVolley must run before any call that passes mVolleyService on.
 */
package com.torvera.beaconapp.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torvera.beaconapp.R;
import com.torvera.beaconapp.activities.HomeActivity;
import com.torvera.beaconapp.sdk.network.VolleyResult;
import com.torvera.beaconapp.sdk.network.VolleyService;
import com.torvera.beaconapp.sdk.services.AccelerometerService;
import com.torvera.beaconapp.sdk.services.TrackerService;
import com.torvera.beaconapp.sdk.utils.LogUtil;
import com.torvera.beaconapp.utils.CommonMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Represents Notifications received from the server
 *
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Set only by initVolley; its callback does nothing beyond logging the outcome of
     * api_register_user.
     */
    VolleyService mVolleyService;
    SharedPreferences mSharedPrefs;
    /**
     * Entries are only ever added in this class, so permissions found missing by an earlier check
     * on the same service instance stay here, and a non-empty list makes
     * checkPermissionsAndBatteryOpt return false.
     */
    List<String> mPermissionsNeededList = new ArrayList<>();
    /**
     * Assigned in onMessageReceived; handleNotifAdv and its image callbacks post through it, and
     * createNotificationChannel uses it.
     */
    private NotificationManager mNotificationManager;
    private RequestQueue mRequestQueue;
    /**
     * A single builder shared by every advertisement notification, so a style set for one message
     * stays in place for the next unless it is overwritten. Its channel id, Sensor Service, is the
     * id createNotificationChannel registers.
     */
    private NotificationCompat.Builder mNotifBuilder;

    public MyFirebaseMessagingService() {
        mNotifBuilder = new NotificationCompat.Builder(this,"Sensor Service");
    }

    @Override
    public void onNewToken(String s) {
        // The token is stored under registration_id before registerUser runs, and initVolley runs
        // first because registerUser is handed mVolleyService. A user with no stored id is
        // registered with user_id 0.
        super.onNewToken(s);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        initVolley();
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString("registration_id", s);
        editor.apply();
        CommonMethods.registerUser(mVolleyService,mSharedPrefs,mSharedPrefs.getInt("user_id",0),getApplicationContext());
    }

    /**
     * Handles the notifications
     *
     * @param remoteMessage The notification received
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The manager and request queue are stored in fields because the asynchronous image
        // callbacks in handleNotifAdv use them after this method returns; the queue is created
        // only once per service instance.
        mNotificationManager = (NotificationManager) this.getSystemService
                (this.NOTIFICATION_SERVICE);
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(this);
        LogUtil.writeToTxtFile("FCM, Message Received");

        // Only the data payload drives any behaviour; a notification payload is only logged below.
        if (remoteMessage.getData().size() > 0) {
            LogUtil.writeToTxtFile("FCM, Message data payload: " + remoteMessage.getData());
            String notificationType = "";
            if(remoteMessage.getData().containsKey("notificationType")) {
                notificationType = remoteMessage.getData().get("notificationType");
            }

            // A missing notificationType leaves the empty default, which routes to the permission
            // and plain-message handler.
            if (notificationType.isEmpty()) {
                handleNotifPerm(remoteMessage);
            } else if (notificationType.equals("Advertisement")) {
                handleNotifAdv(remoteMessage);
            }
        }

        if (remoteMessage.getNotification() != null) {
            LogUtil.writeToTxtFile("FCM, Message Notification Body: " +
                    remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Init volley for network request
     */
    private void initVolley() {
        VolleyResult mResultCallback = new VolleyResult() {
            @Override
            public void onSuccess(JSONObject req, JSONObject response, String apiTag) {
                // Only registration results are handled, and success is judged by the presence of
                // a "response" key in the reply, not by its value.
                if (apiTag.equals("api_register_user")) {
                    LogUtil.writeToTxtFile("Firebase Token details updated. New Token");
                    if (response.has("response")) {
                        LogUtil.writeToTxtFile("Registration Successful");
                    } else {
                        LogUtil.writeToTxtFile("Registration Unsuccessful");

                    }
                }
            }

            @Override
            public void onError(JSONObject req, VolleyError error, String apiTag) {

                if (apiTag.equals("api_register_user")) {
                    LogUtil.writeToTxtFile("Firebase details update failed. New Token");
                    LogUtil.writeToTxtFile("Error with Registration");
                }
            }
        };

        mVolleyService = new VolleyService(mResultCallback, this.getApplicationContext());
    }

    /**
     * Uses notification id 100, the same id as the plain messages in handleNotifPerm, so each of
     * these replaces whichever was shown before. Any exception is logged and swallowed.
     */
    private void createPermissionsNotification(NotificationManager nm) {
        try {
            PendingIntent pendingIntent;
            Intent notificationIntent = new Intent(this, HomeActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            NotificationCompat.Builder permBuilder = new NotificationCompat.Builder(this, CommonMethods.createGeneralNotificationChannel(this,nm));
            permBuilder.setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle("AutoBeacon not recording your trips")
                    .setContentText("Kindly grant missing permissions to enable recording")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);


            Notification permNotif = permBuilder.build();
            nm.notify(100, permNotif);
            LogUtil.writeToTxtFile("Permission missing notification shown.");
        } catch (Exception e) {
            LogUtil.writeToTxtFile("Error showing Permission missing notification.");
            e.printStackTrace();
        }
    }

    /**
     * Returns true straight away below API 23, with no checks and no report. From API 23 on, it
     * records each permission as 0 or 1 in permMap, sends the map through registerUser, and
     * returns false if battery optimisation applies or any runtime permission is missing.
     */
    private boolean checkPermissionsAndBatteryOpt() {
        boolean permissionsAvailable = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LogUtil.writeToTxtFile("Notif Recieved - Checking permission");
            HashMap<String, Integer> permMap = new HashMap<String, Integer>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mPermissionsNeededList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permMap.put("locationPermission", 0);
            } else {
                permMap.put("locationPermission", 1);
            }

            // Storage is always reported as granted; it is never checked.
            permMap.put("storagePermission", 1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionsNeededList.add(Manifest.permission.ACTIVITY_RECOGNITION);
                    permMap.put("physicalActivityPermission", 0);
                } else {
                    permMap.put("physicalActivityPermission", 1);
                }

                // On API 29 and up, this result overwrites the fine-location flag. Fine granted
                // with background denied reports 0. Fine denied with background granted reports 1,
                // yet the list still holds fine location, so the method returns false.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionsNeededList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    permMap.put("locationPermission", 0);
                } else {
                    permMap.put("locationPermission", 1);
                }
            } else {

                // Below API 29 there is no separate activity-recognition permission to check, so
                // it is reported as granted.
                permMap.put("physicalActivityPermission", 1);
            }
            //Check battery permission
            String manufacturer = Build.MANUFACTURER;
            String myPackage = getApplicationContext().getPackageName();
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int userId = mSharedPrefs.getInt("user_id", 0);
            // Battery optimisation is checked only for the five manufacturers listed, compared
            // case-insensitively; every other device reports batteryPermission 1.
            if (manufacturer.equalsIgnoreCase("oneplus")
                    || manufacturer.equalsIgnoreCase("vivo")
                    || manufacturer.equalsIgnoreCase("realme")
                    || manufacturer.equalsIgnoreCase("xiaomi")
                    || manufacturer.equalsIgnoreCase("samsung")) {
                PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                if (!pm.isIgnoringBatteryOptimizations(myPackage)) {
                    permissionsAvailable = false;
                    permMap.put("batteryPermission", 0);
                    LogUtil.writeToTxtFile("Notif Recieved - battery Permission missing");
                } else {

                    permMap.put("batteryPermission", 1);
                }
            } else {
                permMap.put("batteryPermission", 1);
            }
            // The report is sent whether or not anything is missing, and it needs mVolleyService,
            // which handleNotifPerm sets up through initVolley just before calling this.
            CommonMethods.registerUser(mVolleyService,mSharedPrefs,userId,getApplicationContext(),permMap);
            if (!mPermissionsNeededList.isEmpty()) {
                permissionsAvailable = false;
                return permissionsAvailable;
            }
        }
        return permissionsAvailable;
    }



    /**
     * Starts TrackerService for serviceDuration minutes only when app_mode is DEVICE_ACCEL and
     * neither AccelerometerService nor TrackerService is already running; every other case only
     * logs. From API 26 it must use startForegroundService.
     */
    private void startTrackerService(int serviceDuration) {
        LogUtil.writeToTxtFile("Push Notif : Starting tracker service : "+serviceDuration+" mins");
        String currentApp = mSharedPrefs.getString("app_mode", "");
        if(currentApp.isEmpty()) {
            LogUtil.writeToTxtFile("Push Notif : Phone mode not enabled");
            return;
        }
        if (currentApp.equals("DEVICE_ACCEL")) {
            if (CommonMethods.isMyServiceRunning(AccelerometerService.class,this)) {
                LogUtil.writeToTxtFile("Push Notif : Accel Service running");
                return;
            }
            if (!CommonMethods.isMyServiceRunning(TrackerService.class,this)) {
                Intent startTrackerService = new Intent(this, TrackerService.class);
                startTrackerService.setAction("start_service");
                startTrackerService.putExtra("service_duration",serviceDuration);
                startTrackerService.putExtra("service_start_origin","service_origin_push_notif");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(startTrackerService);
                } else {
                    startService(startTrackerService);
                }
                return;
            }else{
                LogUtil.writeToTxtFile("Push Notif : Tracker Service already running");
            }
        } else {
            LogUtil.writeToTxtFile("Push Notif : Phone mode not enabled");
        }
    }

    private void stopTrackerService() {
        LogUtil.writeToTxtFile("Notif : Stopping tracker service");
        // The stop is delivered as a stop_service action through startService; if the tracker is
        // not running, nothing is sent.
        if (CommonMethods.isMyServiceRunning(TrackerService.class,this)){
            Intent stopTrackerService = new Intent(this,TrackerService.class);
            stopTrackerService.setAction("stop_service");
            startService(stopTrackerService);
        }
    }



    /**
     * Handles the notifications
     *
     * @param notif The notification received
     */
    private void handleNotifPerm(@NonNull RemoteMessage notif) {
        String title = notif.getData().get("title");
        String summary = notif.getData().get("summary");
        String duration = notif.getData().get("duration");
        // a plain title/summary message may come without a duration; 0 takes the default below
        int serviceDuration = TextUtils.isEmpty(duration) ? 0 : Integer.parseInt(duration);
        // The duration is in minutes: "0" or a missing value becomes 5, and "12" stays 12.
        if (serviceDuration == 0) {
            serviceDuration = 5;
        }

        NotificationManager nm = (NotificationManager) this.getSystemService
                (this.NOTIFICATION_SERVICE);

        // A data message without a title makes title null and throws NullPointerException at this
        // equals call.
        if (title.equals("check_permissions")) {
            // Runs before the audit so that registerUser inside checkPermissionsAndBatteryOpt has
            // a VolleyService.
            initVolley();
            if(!checkPermissionsAndBatteryOpt()) {
                LogUtil.writeToTxtFile("Notif Recieved - Permissions missing");
                createPermissionsNotification(nm);
            } else {
                LogUtil.writeToTxtFile("Notif Recieved - Permissions not missing");
            }
            //start activity tracking; restart the tracker service if it was started more than 30 minutes ago
            CommonMethods.startActivityTracking(getApplicationContext());
            // With no stored start time the default of 0 makes the elapsed time huge, so any
            // running tracker is treated as stale.
            long lastTrackerStartTS = mSharedPrefs.getLong("last_tracker_start_ts", 0);

            // 30 * 60 * 1000 is 1,800,000 ms. A tracker started 40 minutes ago and still running
            // is stopped and started again, while one started 10 minutes ago falls through to
            // startTrackerService, which only logs that it is already running.
            if (System.currentTimeMillis() - lastTrackerStartTS > 30 * 60 * 1000
                    && CommonMethods.isMyServiceRunning(TrackerService.class,this)) {
                stopTrackerService();
                try {
                    // Blocks the calling thread for one second between the stop request and the
                    // new start request.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LogUtil.writeToTxtFile("Push Notif : Restarting tracker service : "+serviceDuration+" mins");
                // Unlike startTrackerService, this restart path does not check app_mode; it only
                // skips the start while AccelerometerService runs.
                if (CommonMethods.isMyServiceRunning(AccelerometerService.class,this)) {
                    LogUtil.writeToTxtFile("Push Notif : Accel Service running");
                } else {
                    Intent startTrackerService = new Intent(this, TrackerService.class);
                    startTrackerService.setAction("start_service");
                    startTrackerService.putExtra("service_duration", serviceDuration);
                    startTrackerService.putExtra("service_start_origin", "service_origin_push_notif");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(startTrackerService);
                    } else {
                        startService(startTrackerService);
                    }
                }
            } else {
                startTrackerService(serviceDuration);
            }

        } else {

            // Any other title is shown as given, with the summary as its text, under id 100;
            // tapping it opens HomeActivity in a cleared task.
            PendingIntent pendingIntent;
            Intent notificationIntent = new Intent(this, HomeActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            NotificationCompat.Builder permBuilder = new NotificationCompat.Builder(this,CommonMethods.createGeneralNotificationChannel(this,nm));
            permBuilder.setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle(title)
                    .setContentText(summary)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);


            Notification permNotif = permBuilder.build();
            nm.notify(100, permNotif);
        }
    }

    /**
     * Handles the notifications
     *
     * @param notif The notification received
     */
    private void handleNotifAdv(@NonNull RemoteMessage notif) {
        String title = notif.getData().get("title");
        String summary = notif.getData().get("summary");
        String urlToOpen = notif.getData().get("url");
        String activityToOpen = notif.getData().get("activityName");
        String imageUrl = notif.getData().get("imageUrl");
        String vehicleName = notif.getData().get("vehicleName");
        String tripId = notif.getData().get("tripId");
        String trackingType = notif.getData().get("trackingType");
        String appId = notif.getData().get("appId");

        TaskStackBuilder stackBuilder;
        Intent notifyIntent;

        stackBuilder = TaskStackBuilder.create(this);
        // The tap target is chosen in order: activityName, then url, then HomeActivity. An
        // activity name is resolved against the package name, so package p with activityName X
        // opens p.X with HomeActivity beneath it in the back stack, and a url opens an ACTION_VIEW
        // intent.
        if (!TextUtils.isEmpty(activityToOpen)) {
            notifyIntent = new Intent();
            notifyIntent.setComponent(new ComponentName(this, getApplicationContext().getPackageName()+ "." + activityToOpen));
            stackBuilder.addNextIntentWithParentStack(new Intent(this, HomeActivity.class));
        } else if(!TextUtils.isEmpty(urlToOpen)) {
            notifyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
        } else {
            notifyIntent = new Intent(this, HomeActivity.class);
        }
        // The id is the current time in ms modulo 1000, so it lies in 0 to 999: 1234567 ms gives
        // 567. Two advertisements with the same remainder share an id, and the later one replaces
        // the earlier.
        int notifId = (int) (System.currentTimeMillis() % 1000);
        stackBuilder.addNextIntent(notifyIntent);

        PendingIntent contentPendingIntent =
                stackBuilder.getPendingIntent(notifId, PendingIntent.FLAG_CANCEL_CURRENT);
        mNotifBuilder.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setContentText(summary)
                .setAutoCancel(true)
                .setContentIntent(contentPendingIntent);

        if (!TextUtils.isEmpty(imageUrl)) {
            // The picture loads asynchronously, so the notification is posted from the callback
            // rather than here. Maximum sizes of 0 and 0 ask Volley not to scale the bitmap down.
            ImageRequest request = new ImageRequest(imageUrl,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            if(bitmap != null) {
                                mNotifBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                                    .bigPicture(bitmap)
                                    .setSummaryText(summary));
                            } else {
                                // A null bitmap falls back to the expanded-text style, so the
                                // summary is still shown.
                                mNotifBuilder.setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(summary));
                            }
                            mNotificationManager.notify(notifId, mNotifBuilder.build());
                        }
                    }, 0, 0, ImageView.ScaleType.CENTER_CROP, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            LogUtil.writeToTxtFile("Push Notif : Error fetching image : "+error.getMessage());
                            // A failed download also posts the notification, with the summary as
                            // expanded text.
                            mNotifBuilder.setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(summary));
                            mNotificationManager.notify(notifId, mNotifBuilder.build());
                        }
                    });
            mRequestQueue.add(request);
        } else {
            mNotificationManager.notify(notifId, mNotifBuilder.build());
        }
    }

    /**
     * Registers the Sensor Service channel that mNotifBuilder names, with low importance, and only
     * on API 26 and up. It relies on mNotificationManager having been set in onMessageReceived.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "AutoBeacon";
            String description = "AutoBeacon";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("Sensor Service", name, importance);
            channel.setDescription(description);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

}
