package com.torvera.beaconapp.sdk.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.Constants;
import com.torvera.beaconapp.sdk.utils.LogUtil;
import com.torvera.beaconapp.sdk.utils.Singleton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * IntentService for handling incoming intents that are generated as a result of requesting
 * activity updates using
 * {@link com.google.android.gms.location.ActivityRecognitionClient#requestActivityUpdates}.
 */
public class DetectedActivitiesIntentService extends IntentService {

    protected static final String TAG = "DetectedActivitiesIntentService";
    private SharedPreferences mSharedPrefs;
    private Singleton mSingleton;


    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public DetectedActivitiesIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    /**
     * Called when a new activity detection update is available.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Refreshes the date subfolder on every update, because this worker can keep running
        // across days.
        mSingleton = Singleton.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        mSingleton.mSubFolder = sdf.format(new Date());
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

        ArrayList<DetectedActivity> detectedActivities = (ArrayList) result.getProbableActivities();

        // Log each activity.
        for (DetectedActivity act : detectedActivities) {
            Log.e(TAG, "Detected activity: " + act.getType() + ", " + act.getConfidence());
            LogUtil.writeToTxtFile("Detected activity: " + act.getType() + ", " + act.getConfidence());
            int activityType = act.getType();
            int confidence = act.getConfidence();
            // Start the service when the vehicle activity is detected with a confidence above 70
            if (activityType == DetectedActivity.IN_VEHICLE && confidence > Constants.MIN_CONFIDENCE) {
                if (!CommonMethods.isMyServiceRunning(AccelerometerService.class, this.getApplicationContext())) {
                    mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                    String appMode = mSharedPrefs.getString("app_mode", "");
                    // Vehicle detection starts the accelerometer service only in DEVICE_ACCEL
                    // mode. In any other mode it shuts activity detection down instead.
                    if (appMode.equals("DEVICE_ACCEL")) {
                        LogUtil.writeToTxtFile("Vehicle Activity Detected");
                        startService();
                    } else {
                        // stop the Activity detection service
                        if (CommonMethods.isMyServiceRunning(BackgroundDetectedActivitiesService.class, this.getApplicationContext())) {
                            Intent intent1 = new Intent(getApplicationContext(), BackgroundDetectedActivitiesService.class);
                            intent1.setAction("stop_service");
                            getApplicationContext().startService(intent1);
                        }
                    }
                } else {// Inform the service about received activity type
                    Intent broadcastIntent = new Intent(this, AccelerometerService.class);
                    // The extras are strings, so the receiver must parse them; for example,
                    // IN_VEHICLE arrives as "0".
                    broadcastIntent.putExtra("activityType", String.valueOf(activityType));
                    broadcastIntent.putExtra("confidence", String.valueOf(confidence));
                    broadcastIntent.setAction("stop_service");
                    startService(broadcastIntent);
                }
            } else {// Any other confident activity except unknown and tilting stops the accelerometer service
                // Confidence must be strictly above MIN_CONFIDENCE. A value equal to it causes no
                // action.
                if ((activityType != DetectedActivity.UNKNOWN && activityType != DetectedActivity.TILTING) && confidence > Constants.MIN_CONFIDENCE) {
                    if (CommonMethods.isMyServiceRunning(AccelerometerService.class, this.getApplicationContext())) {
                        // Inform the service about received activity type
                        Intent broadcastIntent = new Intent(this, AccelerometerService.class);
                        broadcastIntent.putExtra("activityType", String.valueOf(activityType));
                        broadcastIntent.putExtra("confidence", String.valueOf(confidence));
                        broadcastIntent.setAction("stop_service");
                        startService(broadcastIntent);
                    }
                }
            }
        }
    }

    /**
     * Starts the accelerometer service, as a foreground service on Android O and above.
     */
    private void startService() {
        LogUtil.writeToTxtFile("Starting Accelerometer Service");
        Intent intent1 = new Intent(this, AccelerometerService.class);
        intent1.setAction("start_service");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(intent1);
        } else {
            startService(intent1);
        }
    }

}
