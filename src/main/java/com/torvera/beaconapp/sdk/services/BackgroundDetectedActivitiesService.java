/*
 * A short-lived service whose behaviour depends on the action of its start intent. For
 * "start_service" it briefly goes to the foreground with a notification, asks CommonMethods to
 * start activity tracking, then leaves the foreground and stops. For "stop_service" it tells
 * AccelerometerService to stop if that service is running, then stops. Any other or missing action
 * just stops it. onCreate points the shared Singleton's log folders at a fixed main folder and
 * today's date, so LogUtil output lands under them. Activity updates can also be requested through
 * a PendingIntent that targets DetectedActivitiesIntentService.
 */
package com.torvera.beaconapp.sdk.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.torvera.beaconapp.sdk.R;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.Constants;
import com.torvera.beaconapp.sdk.utils.LogUtil;
import com.torvera.beaconapp.sdk.utils.Singleton;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Service that starts activity recognition tracking, or stops the accelerometer service on request.
 */
public class BackgroundDetectedActivitiesService extends Service {
    private static final String TAG = "BackgroundDetectedActivitiesService";
    private static final String uTAG = "PhoneApp";
    private boolean restartService = true;
    private String mChannelId = "Sensor Service";
    /**
     * Non-null once startForeground has been called; startForegroundService uses it as a guard so
     * the notification is built only once per instance.
     */
    private Notification mNotif = null;
    /**
     * Uses mChannelId, the same id that createNotificationChannel registers; on Android O and
     * above the ids must match for the notification to show.
     */
    private NotificationCompat.Builder mNotifBuilder = new NotificationCompat.Builder(this, mChannelId);
    private String mNotifTitle = "AutoBeacon";
    /**
     * Set in startForegroundService before createNotificationChannel runs, which depends on it
     * being non-null.
     */
    private NotificationManager mNotificationManager;
    private ActivityRecognitionClient mActivityRecognitionClient;
    private Intent mIntentService;
    private PendingIntent mPendingIntent;
    private Singleton mSingleton;

    @Override
    public void onCreate() {
        super.onCreate();
        mSingleton = Singleton.getInstance();
        mSingleton.mMainFolder = "PhoneAppR";
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        // The subfolder name is today's date as two-digit day, two-digit month and four-digit
        // year, separated by dashes, so logs are grouped per day.
        mSingleton.mSubFolder = sdf.format(new Date());
        LogUtil.writeToTxtFile(TAG + " onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts as "" so a null intent, such as a system restart of the service, falls through to
        // the final stopSelf; an intent with no action gives null and also reaches that branch.
        String action = "";
        if (intent != null) {
            action = intent.getAction();
        }
        if (action != null && action.equals("stop_service")) {
            restartService = false;
            stopAccelService();
            stopForeground(true);
            stopSelf();
        } else if (action != null && action.equals("start_service")) {
            LogUtil.writeToTxtFile(TAG + " Start Activity Detection");
            // Goes to the foreground before any other work, because a service started with
            // startForegroundService on Android O and above must call startForeground soon or the
            // system stops the app.
            startForegroundService();
            CommonMethods.startActivityTracking(this);
            // stopForeground(true) also removes the notification, so it appears only while
            // tracking is being started.
            stopForeground(true);
            stopSelf();
        } else {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void stopAccelService() {
        // Sends the stop intent only if the service is running, since startService would otherwise
        // create AccelerometerService just to deliver the stop.
        if (CommonMethods.isMyServiceRunning(AccelerometerService.class, this)) {
            Intent intent1 = new Intent(getApplicationContext(), AccelerometerService.class);
            intent1.setAction("stop_service");
            startService(intent1);
        }
    }

    private void requestActivityUpdates() {
        mActivityRecognitionClient = new ActivityRecognitionClient(this);
        // Get a PendingIntent containing the entry point to the Activity Recognition API for the
        // request.
        mIntentService = new Intent(this, DetectedActivitiesIntentService.class);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each call,
        // updating its extras instead of creating a second one.
        mPendingIntent =
                PendingIntent.getService(this, 1, mIntentService, PendingIntent.FLAG_UPDATE_CURRENT);
        requestActivityUpdatesButtonHandler();
    }

    public void requestActivityUpdatesButtonHandler() {
        LogUtil.writeToTxtFile("Requesting activity updates");

        // Asks for detections about every 10000 ms, delivered through mPendingIntent; the task's
        // outcome is only written to the log.
        Task<Void> task = mActivityRecognitionClient.requestActivityUpdates(
                10000,
                mPendingIntent);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                LogUtil.writeToTxtFile("Successfully requested activity updates");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                LogUtil.writeToTxtFile("Requesting activity updates failed to start");
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startForegroundService() {
        if (mNotif != null) return;
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Tapping the notification opens the app's launch activity; FLAG_ACTIVITY_BROUGHT_TO_FRONT
        // brings an existing task forward.
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // The current time in ms, cast to int, gives a request code that differs from call to
        // call, so older pending intents are not reused.
        int requestID = (int) System.currentTimeMillis();

        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        createNotificationChannel();
        mNotifBuilder.setContentText("Initializing...")
                .setContentTitle(mNotifTitle)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        mNotif = mNotifBuilder.build();
        // Uses NOTIF_ID_ACTIVITY, so this notification does not replace the one shown by another
        // service that uses a different id.
        startForeground(Constants.NOTIF_ID_ACTIVITY, mNotif);
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android O; on older versions the builder's channel
        // id is ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String name = "AutoBeacon";
            String description = "AutoBeacon";
            NotificationChannel notificationChannel = new NotificationChannel(mChannelId, name, importance);
            notificationChannel.setDescription(description);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.writeToTxtFile(TAG + "Activity service OnDestroy");
    }


}
