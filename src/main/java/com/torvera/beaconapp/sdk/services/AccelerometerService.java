/*
 * Records phone accelerometer, gyroscope and fused-location samples to a data file while a trip is
 * in progress, checks the buffered samples for a possible crash, and ends the trip once activity
 * updates or GPS speed show the user has stopped. A "start_service" intent raises the foreground
 * notification, starts location and sensor updates, and starts runnableData. Every 5 ms,
 * runnableData writes the latest cached values through writeDataAcc and writeDataGyro, which also
 * fill the crash buffers, and it checks for two minutes without activity updates. "stop_service"
 * intents carry activity type and confidence extras that count toward a stop, and a stop runs
 * runPythonScript on a worker thread that processes the phone files, uploads new trips and tears
 * the service down through stopForegroundService. Crash reports that fail to upload are kept in
 * crash_data_table and retried every five minutes by mFailedReqRunnable.
 */
package com.torvera.beaconapp.sdk.services;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.torvera.beaconapp.sdk.R;
import com.torvera.beaconapp.sdk.model.AccBufferDataModel;
import com.torvera.beaconapp.sdk.model.DBModule;
import com.torvera.beaconapp.sdk.model.GyroBufferDataModel;
import com.torvera.beaconapp.sdk.model.OAuthResponseModel;
import com.torvera.beaconapp.sdk.model.SimpleMovingAverage;
import com.torvera.beaconapp.sdk.model.TripItemModel;
import com.torvera.beaconapp.sdk.network.VolleyResult;
import com.torvera.beaconapp.sdk.network.VolleyService;
import com.torvera.beaconapp.sdk.utils.AutoBeaconSDKApplication;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.Constants;
import com.torvera.beaconapp.sdk.utils.CrashNotificationReceiver;
import com.torvera.beaconapp.sdk.utils.LogUtil;
import com.torvera.beaconapp.sdk.utils.Singleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onSensorChanged only caches the newest reading per sensor. Rows are written on the handler loop
 * in runnableData, so a reading can be written more than once or be replaced before it is written.
 */
public class AccelerometerService extends Service implements SensorEventListener {
    private static final int NOTIF_ID = 1;
    private static final int NOTIF_ALERT_ID = 2;
    /**
     * Id for the next crash alert. createCustomCrashNotification captures the current value and
     * then adds one, so alerts get ids 6, 7, 8 and so on. These do not collide with the foreground
     * notification (1), the alert id (2) or the trip summary (5).
     */
    private int mCrashDetectionNotifID = 6;
    private static final int mTripSummaryNotifId = 5;
    private static final int a_flag = 4;
    private static final int g_flag = 3;
    private static final int gps_flag = 1;
    private FusedLocationProviderClient fusedLocationClient;
    private static final String ACTION_GPS = "android.location.PROVIDERS_CHANGED";
    String dPath = "";
    /**
     * These pairs act as rate gates. tStart/tStop belong to accelerometer rows, tStart2/tStop2 to
     * gyroscope rows, and tStart3/tStop3 to the GPS fields. tStop3 is shared by writeDataAcc and
     * writeDataGPS, so both methods count toward the same one-second GPS spacing.
     */
    long tStart = 0;
    long tStop = 0;
    long tStart2 = 0;
    long tStop2 = 0;
    long tStart3 = 0;
    long tStop3 = 0;
    private NotificationManager mNotificationManager;
    private NotificationManager mCrashNotificationManager;
    private NotificationCompat.Builder mNotifBuilder;
    /**
     * A non-null value means the foreground notification is already up, and startForegroundService
     * returns early on a repeated start command.
     */
    private Notification mNotif = null;
    private Singleton mSingleton;
    private Location mCurrentLocation = null;
    private String mServiceStartTime = "";
    /**
     * Set once a movement check in the location callback finds the user moving. After that, the
     * callback stops rechecking and the notification text is left as "Recording your trip".
     */
    private boolean speedCheck = false;
    private long lastspeedCheckTs = 0;
    RequestQueue mRequestQueue;
    Handler mHandler = new Handler();
    /**
     * Read once in onCreate from the "CRASH_DETECTION" preference. While it is false, no samples
     * go into accBuffer, accCircularBuffer or gyroBuffer, so checkForCrash is never reached.
     */
    private boolean crash_detection_mode = false;
    private DBModule dbModule;
    private int mFailedReqCount;
    /**
     * Filled by getDataFromDB from crash_data_table and walked by the thread built in
     * updateFailedRequests. That thread clears the list when it finishes.
     */
    private ArrayList<JSONObject> mFailedRequests;
    private Handler mFailedReqHandler = new Handler();
    private Thread mFailedReqThread = new Thread();
    private SharedPreferences mSharedPrefs;
    private static int mDataCounter = 0;
    private ArrayList<String> mData;
    /**
     * stopService is true once a stop has begun, and later "stop_service" intents are then
     * ignored. restartService makes onDestroy broadcast a restart to BtServiceStarter until
     * runPythonScript finishes processing and clears it.
     */
    private boolean stopService = false;
    private boolean restartService = true;
    /**
     * While true, onDestroy hands file processing to WorkerService. runPythonScript clears it
     * after processing itself, so the files are not processed twice.
     */
    private boolean runpython = true;
    /**
     * locationCheck becomes true when the settings check succeeds. locationNullCheck becomes true
     * as soon as any settings check starts, and nothing in this class clears it. As a result,
     * runnableData's no-fix branch starts at most one check.
     */
    private boolean locationCheck = false;
    private boolean locationNullCheck = false;
    long gps_timeInMillis;
    private long g_timeInMills;
    private long a_timeInMills;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    private long locationSettingsCheckTS = 0;
    /**
     * Time of the last activity update that had both extras set, seeded in the "start_service"
     * branch. While it is 0, the two-minute inactivity check in runnableData is skipped.
     */
    private long mLastActivityUpdate = 0;
    private boolean isUserMoving = false;
    /**
     * These are the newest sensor and location values. Every written row and buffered sample
     * copies them at write time, not at event time.
     */
    private double axAxis, ayAxis, azAxis, gxAxis, gyAxis, gzAxis;
    double lat, lng, speed, alt, head, accuracy;
    FileWriter writer;
    private static boolean updatingData = false;
    private Thread mPythonScriptThread;
    private SensorManager sensorManager;
    private Sensor g_sensor;
    private Sensor a_sensor;
    /**
     * accBuffer keeps about the last 6 s of samples for analysis. accCircularBuffer keeps about
     * the last 15 s, which are written out when a crash is found. gyroBuffer keeps about 7 s, and
     * mLocationQueue keeps recent fixes for checkIfUserMoving.
     */
    private Queue<AccBufferDataModel> accBuffer = new LinkedList<>();
    private Queue<AccBufferDataModel> accCircularBuffer = new LinkedList<>();
    private Queue<GyroBufferDataModel> gyroBuffer = new LinkedList<>();
    private Queue<Location> mLocationQueue = new LinkedList<>();
    /**
     * Set for the duration of checkForCrash. While it is set, writeDataAcc and writeDataGyro add
     * nothing to the buffers, so the check iterates a fixed set of samples.
     */
    private static boolean checkCrash = false;
    /**
     * Wall-clock time of the last crash check. It stays 0 until the first check, so the first full
     * window is checked at once.
     */
    private long crash_check_last_timestamp = 0;
    Runnable runnableData = new Runnable() {
        @Override
        public void run() {
            // The runnable re-posts itself before doing any work, so the 5 ms loop continues until
            // stopSensorUpdates removes it. The 20 ms and 40 ms gates inside the write methods
            // hold the file rate below the loop rate.
            mHandler.postDelayed(runnableData, 5);
            // No rows are written until the first location fix arrives. Until then, a single
            // location settings check is started if none has run yet.
            if (mCurrentLocation != null) {
                writeDataAcc();
                writeDataGyro();
            } else if (!locationCheck && !locationNullCheck) {
                LogUtil.writeToTxtFile(getString(R.string.log_location_null));
                displayLocationSettingsRequest(AccelerometerService.this);
            }
            // Suppose the last activity update came at T. The check fires on the first pass after
            // T+120,000 ms. From then on, it fires on every pass while mLastActivityUpdate stays
            // that old, unless the moving branch pushes it forward.
            if (mLastActivityUpdate != 0 && (System.currentTimeMillis() - mLastActivityUpdate > 2 * 60 * 1000)) {
                checkIfUserMoving();
                if (isUserMoving == false) {
                    LogUtil.writeToTxtFile("No Activity updates for 2 minutes. Stopping Service");
                    LogUtil.writeToTxtFile("No Activity updates for 2 minutes. GPS not moving");
                    stopService = true;
                    stopSensorUpdates();
                    runPythonScript();
                } else {
                    LogUtil.writeToTxtFile("No Activity updates for 2 minutes. Stopping Service");
                    LogUtil.writeToTxtFile("No Activity updates for 2 minutes. GPS moving. Not Stopping Service");
                    // Moving the timestamp forward by 30,000 ms means the next check comes about
                    // 30 s later instead of on the next 5 ms pass. For example, if T was the last
                    // update, the next check comes after T+150,000.
                    mLastActivityUpdate = mLastActivityUpdate + (30000);
                    // Even while the user counts as moving, a GPS fix older than two minutes ends
                    // the trip. A gps_timeInMillis of 0, meaning no fix yet, skips this test.
                    if (gps_timeInMillis != 0 && (System.currentTimeMillis() - gps_timeInMillis > 2 * 60 * 1000)) {
                        LogUtil.writeToTxtFile("No gps update for 2 minutes. Stopping Service");
                        stopService = true;
                        stopSensorUpdates();
                        runPythonScript();
                    } else {
                        // If GPS is still fresh and shows motion, activity tracking is restarted
                        // through CommonMethods, so new "stop_service" updates can refresh
                        // mLastActivityUpdate.
                        CommonMethods.startActivityTracking(AccelerometerService.this);
                    }
                }
            }
        }
    };
    /**
     * Fallback that runPythonScript posts two minutes ahead. It tears the service down if
     * processing has not finished and removed it by then.
     */
    private Runnable mCloseServiceRunnable = new Runnable() {
        @Override
        public void run() {
            stopForegroundService();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Counts consecutive confident non-zero activity reports. It is reset by a confident report of
     * activity 0, and a stop is considered once it exceeds Constants.ACTIVITY_STOP_THRESHOLD.
     */
    private int mStopRequestCount = 0;
    private VolleyService mVolleyService;
    /**
     * Registered in onCreate and unregistered in onDestroy. It runs a settings check immediately
     * on each providers-changed broadcast. mGpsSwitchStateReceiver listens to the same action but
     * debounces its check.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().matches(ACTION_GPS)) {
                LogUtil.writeToTxtFile("User has changed location settings.");
                displayLocationSettingsRequest(AccelerometerService.this);
            }
        }
    };

    /**
     * A single VolleyResult callback serves every request sent through mVolleyService. Each branch
     * is chosen by the request tag string passed at send time.
     */
    private void initVolley() {
        VolleyResult callback = new VolleyResult() {
            @Override
            public void onSuccess(JSONObject jsonRequest, JSONObject result, String requestTag) {
                if (requestTag.equals("api_refresh_token")) {
                    // A result without the error key is treated as a new token, which is parsed
                    // into OAuthResponseModel and stored in preferences through CommonMethods.
                    if (!result.has(getString(R.string.log_error))) {
                        //Token has been updated
                        OAuthResponseModel oAuthResponseMsg = new Gson().fromJson(result.toString(), OAuthResponseModel.class);
                        CommonMethods.updateTokenDetails(oAuthResponseMsg, mSharedPrefs);
                        LogUtil.writeToTxtFile(getString(R.string.log_token_updated_phone));
                    }
                }
                // A successful live upload is only logged. Nothing is written to crash_data_table
                // unless onError stores it.
                if (requestTag.equals("api_crash_data")) {
                    if (result.has("responseMessage")) {
                        try {
                            String responseResult = result.getString("responseMessage");
                            if (responseResult.equals("Crash Data inserted Successfully!")) {
                                LogUtil.writeToTxtFile("Crash data updated to server");
                            } else if (responseResult.equals("TripCrashDetectionException")) {
                                LogUtil.writeToTxtFile("Crash data update to server exception");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A successful retry deletes the stored row by the request's "timestamp" field.
                // This is the same string getContentValues stored in the timestamp column.
                if (requestTag.equals("api_crash_data_failed_request")) {
                    try {
                        String responseResult = result.getString("responseMessage");
                        if (responseResult.equals("Crash Data inserted Successfully!")) {
                            LogUtil.writeToTxtFile("Failed Crash Request updated successfully");
                            String timeStamp = jsonRequest.getString("timestamp");
                            deleteFromDB(timeStamp);
                        } else if (responseResult.equals("TripCrashDetectionException")) {
                            LogUtil.writeToTxtFile("Failed Crash update to server exception");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(JSONObject jsonRequest, VolleyError error, String requestTag) {
                if (requestTag.equals("api_refresh_token")) {
                    LogUtil.writeToTxtFile(getString(R.string.log_error_updating_token_phone) + CommonMethods.getErrorMessage(error));
                    CommonMethods.checkIfAccessTokenExpired(mSharedPrefs);

                }

                // A failed live upload is stored through writeToDB keyed by its timestamp, so
                // mFailedReqRunnable can resend it later.
                if (requestTag.equals("api_crash_data")) {
                    LogUtil.writeToTxtFile("Error Updating Crash Data to Server " + CommonMethods.getErrorMessage(error));
                    // Rows are queued for retry unless the server answered 413. Errors with no
                    // network response (timeouts, no connectivity) are queued as well.
                    if (error.networkResponse == null || error.networkResponse.statusCode != 413) {
                        LogUtil.writeToTxtFile("Crash Data Ignored due to upload data size limit");
                        writeToDB(getContentValues(jsonRequest, Constants.URL_ADD_CRASH_DATA));
                    }
                }

                // A failed retry keeps its row for the next five-minute pass. Only a 413 status
                // deletes the row, so a payload the server rejects for size is not resent on every
                // pass.
                if (requestTag.equals("api_crash_data_failed_request")) {
                    LogUtil.writeToTxtFile("Error Updating Failed Crash Request to Server " + CommonMethods.getErrorMessage(error));
                    if (error.networkResponse != null && error.networkResponse.statusCode == 413) {
                        try {
                            LogUtil.writeToTxtFile("Crash Data Ignored due to upload data size limit");
                            String timeStamp = jsonRequest.getString("timestamp");
                            deleteFromDB(timeStamp);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        // mVolleyService must exist before onCreate calls checkIfAccessTokenValid and before any
        // crash report is sent. That is why initVolley runs early in onCreate.
        mVolleyService = new VolleyService(callback, getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSingleton = Singleton.getInstance();
        mNotifBuilder = new NotificationCompat.Builder(this, "Sensor Service");
        mData = new ArrayList<>();
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        dbModule = DBModule.getDatabase(getApplicationContext());
        mFailedRequests = new ArrayList<>();
        initVolley();
        // Each service instance gets a new file name from the creation time in milliseconds.
        // "PhoneAppR" is also the folder that updateTripDataToServer and checkForCrash read and
        // write.
        mSingleton.mFileName = String.valueOf(System.currentTimeMillis());
        mSingleton.mMainFolder = "PhoneAppR";
        // gpsReceiver is registered for the whole life of the service. The debounced
        // mGpsSwitchStateReceiver is registered only in the "start_service" branch.
        registerReceiver(gpsReceiver, new IntentFilter(ACTION_GPS));
        mRequestQueue = Volley.newRequestQueue(this);
        LogUtil.writeToTxtFile(getString(R.string.log_checking_token_phone));
        // Sends a token check through mVolleyService. The result comes back through the
        // "api_refresh_token" branches of the callback.
        CommonMethods.checkIfAccessTokenValid(mVolleyService, mSharedPrefs);
        crash_detection_mode = mSharedPrefs.getBoolean("CRASH_DETECTION", false);
        // The first failed-request pass runs immediately. The runnable then re-posts itself every
        // five minutes until stopForegroundService removes it.
        mFailedReqHandler.post(mFailedReqRunnable);
        // "accel_service_status" is true while the service runs. stopForegroundService writes
        // false.
        updateServiceStatus(true);
    }

    private void initLocationRequests() {
        // A repeated start replaces the callback: the earlier one's updates are removed first.
        stopLocationUpdates();
        createLocationRequest();
        initLocationCallback();
        startLocationUpdates();
    }

    @Override
    public void onDestroy() {
        LogUtil.writeToTxtFile(getString(R.string.log_ondestroy_accel));
        super.onDestroy();
        unregisterReceiver(gpsReceiver);
        // If the service is destroyed before runPythonScript has processed the files, runpython is
        // still true. WorkerService is then asked to do the processing instead.
        if (runpython) {
            callpythonScript();
        }

        // The worker thread looks at its interrupt flag only once, before processing. An interrupt
        // after that point lets the upload and teardown steps still run.
        if (mPythonScriptThread != null && mPythonScriptThread.isAlive()) {
            mPythonScriptThread.interrupt();
        }

        // A destroy that did not come through a finished stop sends "start_accel_service" to
        // BtServiceStarter. The flag is cleared so this happens at most once per instance.
        if (restartService) {
            Intent sensorServiceIntent = new Intent(AccelerometerService.this, BtServiceStarter.class);
            sensorServiceIntent.setAction("start_accel_service");
            sendBroadcast(sensorServiceIntent);
            restartService = false;
        }
    }

    /**
     * Hands file processing to WorkerService with the "run_python_script_phone" action. It is used
     * only when this service is destroyed before doing the processing itself.
     */
    private void callpythonScript() {
        LogUtil.writeToTxtFile(getString(R.string.log_call_p_phone));
        Intent workerServiceIntent = new Intent(getApplicationContext(), WorkerService.class);
        workerServiceIntent.setAction("run_python_script_phone");
        startService(workerServiceIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, yields an empty action that matches neither
        // branch, so nothing is started.
        String action = intent != null ? intent.getAction() : "";
        if (action != null && action.equals("start_service")) {
            mSingleton.mMainFolder = "PhoneAppR";
            // While this service records, TrackerService is stopped. stopForegroundService calls
            // startTrackerService to bring it back when the trip ends.
            if (CommonMethods.isMyServiceRunning(TrackerService.class, AccelerometerService.this)) {
                stopTrackerService();
            }
            // Seeding the timestamp starts the two-minute inactivity clock from the moment
            // recording begins.
            mLastActivityUpdate = System.currentTimeMillis();
            writeDeviceDetails();
            startForegroundService();
            initLocationRequests();
            initSensors();
            startSensorUpdates();
            IntentFilter filter = new IntentFilter();
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            // This is the only place mGpsSwitchStateReceiver is registered. stopForegroundService
            // therefore wraps its unregister call in a try, for the case where the receiver was
            // never registered.
            registerReceiver(mGpsSwitchStateReceiver, filter);
            // Removing any queued run before posting keeps a repeated "start_service" from running
            // two copies of the 5 ms loop.
            mHandler.removeCallbacks(runnableData);
            mHandler.post(runnableData);

        } else if (action != null && action.equals("stop_service")) {
            // Once a stop has begun, further activity intents are ignored, so runPythonScript is
            // not started a second time.
            if (stopService == false) {
                String activityType = intent.getStringExtra("activityType");
                String confidence = intent.getStringExtra("confidence");

                if (activityType != null && confidence != null) {
                    if (!activityType.isEmpty() && !confidence.isEmpty()) {
                        mLastActivityUpdate = System.currentTimeMillis();
                        LogUtil.writeToTxtFile(getString(R.string.log_stop_request) + activityType + ", " + confidence);

                        int activity = Integer.parseInt(activityType);
                        int conf = Integer.parseInt(confidence);

                        // With confidence above Constants.MIN_CONFIDENCE, any non-zero activity
                        // adds one and activity 0 resets the count to 0. A report at or below that
                        // confidence leaves the count unchanged but still refreshes
                        // mLastActivityUpdate.
                        if (activity != 0 && conf > Constants.MIN_CONFIDENCE) {
                            mStopRequestCount++;
                            LogUtil.writeToTxtFile(getString(R.string.log_stop_request_incre) + mStopRequestCount);
                        } else if (conf > Constants.MIN_CONFIDENCE) {
                            mStopRequestCount = 0;
                            LogUtil.writeToTxtFile(getString(R.string.log_stop_request_reset) + mStopRequestCount);
                        }
                    } else {
                        LogUtil.writeToTxtFile(getString(R.string.log_stop_request_empty) + activityType + ", " + confidence);
                    }
                    // Once the count passes the threshold, each further report reruns
                    // checkIfUserMoving. GPS showing motion vetoes the stop, and the count is not
                    // reset, so the next report checks again.
                    if (mStopRequestCount > Constants.ACTIVITY_STOP_THRESHOLD) {
                        checkIfUserMoving();
                        if (isUserMoving == false) {
                            LogUtil.writeToTxtFile(getString(R.string.log_stopping_service) + mStopRequestCount);
                            LogUtil.writeToTxtFile(getString(R.string.log_stopping_service) + "GPS not moving");
                            stopService = true;
                            stopSensorUpdates();
                            runPythonScript();
                        } else {
                            LogUtil.writeToTxtFile(getString(R.string.log_stopping_service) + mStopRequestCount);
                            LogUtil.writeToTxtFile(getString(R.string.log_stopping_service) + "GPS moving");
                        }
                    }
                } else {
                    // A "stop_service" intent without both extras ends the trip at once, with no
                    // movement check.
                    stopService = true;
                    stopSensorUpdates();
                    runPythonScript();
                    LogUtil.writeToTxtFile(getString(R.string.log_stop_request_null));
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Restarts TrackerService with a 30 service_duration and the "service_origin_trip_end" origin.
     * This happens only when the app mode is "DEVICE_ACCEL" and the service is not already
     * running. From Android O onward, startForegroundService is required to start it.
     */
    private void startTrackerService() {
        String appMode = mSharedPrefs.getString("app_mode", "");
        if (appMode.isEmpty()) {
            LogUtil.writeToTxtFile("AccelService : App mode not set");
            return;
        }
        if (!appMode.equals("DEVICE_ACCEL")) {
            LogUtil.writeToTxtFile("AccelService : Phone mode not set");
            return;
        }
        LogUtil.writeToTxtFile("AccelService : Starting tracker service");

        if (!CommonMethods.isMyServiceRunning(TrackerService.class, AccelerometerService.this)) {
            Intent serviceIntent = new Intent(AccelerometerService.this, TrackerService.class);
            serviceIntent.setAction("start_service");
            serviceIntent.putExtra("service_duration", 30);
            serviceIntent.putExtra("service_start_origin", "service_origin_trip_end");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } else {
            LogUtil.writeToTxtFile("AccelService : Tracker service already running");
        }
    }

    /**
     * Sends "stop_service" to TrackerService only if it is running, so this is a no-op otherwise.
     */
    private void stopTrackerService() {
        LogUtil.writeToTxtFile("AccelService : Stopping tracker service");
        if (CommonMethods.isMyServiceRunning(TrackerService.class, AccelerometerService.this)) {
            Intent serviceIntent = new Intent(AccelerometerService.this, TrackerService.class);
            serviceIntent.setAction("stop_service");
            startService(serviceIntent);
        }
    }

    /**
     * Sets isUserMoving from the share of queued fixes faster than Constants.SPEED_LOWER_LIMIT.
     * For example, 120 fixes with 90 above the limit give 75 percent, which is then compared with
     * the percent limits.
     */
    private void checkIfUserMoving() {
        int totalSize = mLocationQueue.size();
        int locationCnt = 0;
        int locationCntUp = 0;
        Iterator<Location> itr = mLocationQueue.iterator();
        while (itr.hasNext()) {

            Location l = itr.next();
            if (l.getSpeed() > Constants.SPEED_LOWER_LIMIT) {
                locationCnt++;
            }
            if (l.getSpeed() > Constants.SPEED_MEDIUM_LIMIT) {
                locationCntUp++;
            }
        }

        // On an empty queue, 0 divided by 0 in float gives NaN. Every comparison with NaN is
        // false, so isUserMoving ends up false.
        float percent = ((float) locationCnt / (float) totalSize) * 100;

        LogUtil.writeToTxtFile("Data Size: " + totalSize + ", Speed above 10 km/hr : " + locationCnt + ", Percent above 10 km/hr : " + percent);
        LogUtil.writeToTxtFile("Data Size: " + totalSize + ", Speed above 20 km/hr : " + locationCntUp + ", Percent above 20 km/hr : " + percent);

        if ((percent >= Constants.PERCENT_SPEED_LOWER_LIMIT) || (percent >= Constants.PERCENT_SPEED_MEDIUM_LIMIT)) {
            isUserMoving = true;
            LogUtil.writeToTxtFile("User is moving");
        } else {
            isUserMoving = false;
            LogUtil.writeToTxtFile("User is not moving");
        }
    }

    /**
     * Collapses bursts of providers-changed broadcasts. Broadcasts within 1000 ms of the last
     * accepted one are dropped, and an accepted one schedules a single settings check 1000 ms
     * later, replacing any check still pending.
     */
    private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                if (System.currentTimeMillis() - locationSettingsCheckTS > 1000) {
                    LogUtil.writeToTxtFile("Accel Service - Checking location settings");
                    locationSettingsCheckTS = System.currentTimeMillis();
                    mHandler.removeCallbacks(locationSettingsRunnable);
                    mHandler.postDelayed(locationSettingsRunnable, 1000);
                } else {
                    LogUtil.writeToTxtFile("Accel Service - location check recently done");
                }
            }
        }
    };

    Runnable locationSettingsRunnable = new Runnable() {
        @Override
        public void run() {
            displayLocationSettingsRequest(AccelerometerService.this);
        }
    };

    /**
     * Logs the device model, maker, brand, total RAM and battery state once per "start_service".
     * These lines go to the same text log as the trip events.
     */
    private void writeDeviceDetails() {

        LogUtil.writeToTxtFile("Debug: false");
        LogUtil.writeToTxtFile("MODEL: " + Build.MODEL);
        LogUtil.writeToTxtFile("Manufacture: " + Build.MANUFACTURER);
        LogUtil.writeToTxtFile("brand: " + Build.BRAND);
        ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();

        actManager.getMemoryInfo(memInfo);
        // totalMem is in bytes. For example, 3,950,000,000 is logged as "4.0 GB".
        LogUtil.writeToTxtFile("RAM: " + humanReadableByteCountSI(memInfo.totalMem));

        LogUtil.writeToTxtFile("Battery level: " + getBatteryLevel());
    }

    /**
     * Formats bytes in SI units (powers of 1000). Example: 3,950,000,000 is divided twice to
     * 3,950 with ci on 'G', then printed as "4.0 GB". The 999,950 bound keeps a value like
     * 999,999 from printing as "1000.0 kB".
     */
    private String humanReadableByteCountSI(long bytes) {
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        while (bytes <= -999_950 || bytes >= 999_950) {
            bytes /= 1000;
            ci.next();
        }
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }

    public float getBatteryLevel() {
        // Registering a null receiver for ACTION_BATTERY_CHANGED registers nothing. It returns the
        // last sticky battery broadcast, which is read once here.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        boolean isFull = status == BatteryManager.BATTERY_STATUS_FULL;

        LogUtil.writeToTxtFile("Battery Charging: " + isCharging);
        LogUtil.writeToTxtFile("Battery full: " + isFull);


        if (isCharging) {
            int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

            LogUtil.writeToTxtFile("Battery Charge USB: " + usbCharge);
            LogUtil.writeToTxtFile("Battery Charge AC: " + acCharge);

        }

        // If either extra is missing, 50 is returned in place of a computed level.
        if (level == -1 || scale == -1) {
            return 50.0f;
        }

        // For example, level 37 on scale 100 gives 37.0, and level 150 on scale 200 gives 75.0.
        return ((float) level / (float) scale) * 100.0f;
    }


    /**
     * Ends a trip on a new thread so file processing and the trip upload stay off the handler
     * thread. The thread ends by calling stopForegroundService, which stops the service.
     */
    private void runPythonScript() {
        mPythonScriptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.writeToTxtFile(getString(R.string.log_running_p1_phone));
                if (!mPythonScriptThread.isInterrupted()) {
                    // If processPhoneFiles takes longer than two minutes, the posted
                    // mCloseServiceRunnable stops the service. Once processing returns, the
                    // fallback is removed.
                    mHandler.postDelayed(mCloseServiceRunnable, 2 * 60 * 1000);
                    CommonMethods.processPhoneFiles();
                    LogUtil.writeToTxtFile(getString(R.string.log_running_p2_phone));
                    CommonMethods.sendDataToActivity(getApplicationContext(), "script_called");
                    // Clearing both flags tells onDestroy that processing is done, so it neither
                    // starts WorkerService nor asks BtServiceStarter for a restart.
                    runpython = false;
                    restartService = false;
                    mHandler.removeCallbacks(mCloseServiceRunnable);
                }

                // The upload and teardown run even when the thread was interrupted before
                // processing.
                updateTripDataToServer();
                stopForegroundService();
            }
        });
        mPythonScriptThread.start();
    }

    /**
     * Reads every line of Trip_Summary.csv. Each trip newer than the DB watermark is saved to the
     * database, and each trip newer than the server watermark is posted. This runs on the
     * runPythonScript thread, so the 200 ms sleeps between posts do not block the handler loop.
     */
    private void updateTripDataToServer() {
        LogUtil.writeToTxtFile(getString(R.string.log_updating_to_server_phone));
        File outputFolder = new File(AutoBeaconSDKApplication.getRootFile(), "PhoneAppR" + "/output_folder");
        File tripSummary = new File(outputFolder, "Trip_Summary.csv");
        // There are two separate watermarks. A trip can be in the database but not yet on the
        // server, and it is retried on the next run until a response advances the server
        // watermark.
        long updateToServerLastTimeStamp = mSharedPrefs.getLong("last_trip_update_to_server_phone", 0);
        long updateToDBLastTimeStamp = mSharedPrefs.getLong("last_trip_update_to_db_phone", 0);
        int vehicleId = mSharedPrefs.getInt("vehicle_id", 0);
        String email = mSharedPrefs.getString("email", "");
        String access_token = mSharedPrefs.getString("access_token", "");
        String line;
        BufferedReader br;
        TripItemModel lastTripItem = null;
        try {
            br = new BufferedReader(new FileReader(tripSummary));
            while ((line = br.readLine()) != null) {
                // Column 0 is the device id, which names the alerts file "<id>_Alert_Details.txt".
                // Column 1 is the trip start time, compared with both watermarks.
                String[] tripData = line.split(",");
                TripItemModel tripItem = CommonMethods.getTripItem(tripData, "DEVICE_ACCEL");
                String deviceId = tripData[0];
                String tripAlertsFile = deviceId + "_Alert_Details.txt";
                String tripAlertsData = readAlertsDataFromTextFile(tripAlertsFile);
                long tripStart = Long.parseLong(tripData[1]);
                if (tripStart > updateToDBLastTimeStamp) {
                    CommonMethods.updateTripDataToDB(tripItem, "PhoneAppR", dbModule, mSharedPrefs);
                }
                if (tripStart > updateToServerLastTimeStamp) {
                    JSONObject deviceTripData = new JSONObject();
                    try {
                        deviceTripData.put("username", email);
                        deviceTripData.put("vehicleId", vehicleId);
                        if (!tripAlertsData.isEmpty()) {
                            deviceTripData.put("tripAlertData", tripAlertsData);
                        }
                        // The server receives the CSV header and the raw line joined by "&",
                        // matching the "&" separator used between alert lines.
                        deviceTripData.put("data", "BeaconID,Start_Time,End_Time,GPS_Flag,Start_Lat,Start_Lng,End_Lat,End_Lng,Trip_Distance,Trip_Time,Avg_Speed,Alerts_Count,Scores_list,Insight,Attributes&" + line);
                        Uri.Builder builder = Uri.parse(Constants.URL_CREATE_TRIP_SUMMARY).buildUpon();
                        Uri uri = builder.appendQueryParameter("access_token", access_token).build();
                        String updateURL = "";
                        try {
                            updateURL = String.valueOf(new URL(uri.toString()));
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        JsonObjectRequest objectRequest = new JsonObjectRequest
                                (Request.Method.POST, updateURL, deviceTripData, new Response.Listener<JSONObject>() {

                                    @Override
                                    public void onResponse(JSONObject result) {
                                        // A "response" value is the server's trip id. It is stored
                                        // against this trip's start time and forwarded to
                                        // WorkerService for the GPS upload.
                                        if (result.has("response")) {
                                            int tripID = 0;
                                            try {
                                                tripID = result.getInt("response");
                                                CommonMethods.updateTripIDToDB(tripID, tripItem.getStartTime(), dbModule);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            SharedPreferences.Editor editor = mSharedPrefs.edit();
                                            // The server watermark moves only on a response with a
                                            // trip id. An error or a reply without one leaves the
                                            // trip to be posted again next time.
                                            editor.putLong("last_trip_update_to_server_phone", tripStart);
                                            editor.putLong("last_trip_update_to_server_phone", tripStart);
                                            editor.apply();
                                            LogUtil.writeToTxtFile("Trip updated to server");
                                            if (mSharedPrefs.getBoolean("gps_update", false)) {
                                                LogUtil.writeToTxtFile("Initiating gps update");
                                                Intent updateGPSIntent = new Intent(getApplicationContext(), WorkerService.class);
                                                updateGPSIntent.putExtra("deviceId", deviceId);
                                                updateGPSIntent.putExtra("tripId", tripID);
                                                updateGPSIntent.putExtra("vehicleId", vehicleId);
                                                updateGPSIntent.setAction("update_trip_gps_data_to_server");
                                                startService(updateGPSIntent);
                                            } else {
                                                LogUtil.writeToTxtFile("GPS update disabled for user");
                                            }
                                        } else {
                                            LogUtil.writeToTxtFile("Trip not updated to server " + result.toString());
                                        }
                                    }
                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        LogUtil.writeToTxtFile("Error updating to server : " + CommonMethods.getErrorMessage(error));
                                    }
                                }) {

                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                HashMap<String, String> headers = new HashMap<>();
                                headers.put("Content-Type", "application/json; charset=utf-8");
                                return headers;
                            }

                        };
                        // Each post waits 10,000 ms per attempt and is retried up to 3 times. The
                        // backoff multiplier of 1.0 keeps the timeout at 10 s for every attempt.
                        objectRequest.setRetryPolicy(new DefaultRetryPolicy(
                                (int) TimeUnit.SECONDS.toMillis(10),
                                3,
                                1.0f));
                        objectRequest.setTag("PhoneAppR");
                        mRequestQueue.add(objectRequest);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This records the last trip that was queued for upload, not the last one
                    // confirmed. That trip is the one shown in the summary notification.
                    lastTripItem = tripItem;
                }
            }
            br.close();
        } catch (IOException e) {
        }
        if (lastTripItem != null) {
            createTripSummaryNotification(lastTripItem);
        }
    }

    /**
     * Shows the summary only for a recent, non-trivial trip. Trips under 0.5 km, or ending more
     * than 600,000 ms (10 minutes) ago, are only logged.
     */
    private void createTripSummaryNotification(TripItemModel tripItem) {
        LogUtil.writeToTxtFile("Sending Last Trip Summary Notification");
        LogUtil.writeToTxtFile("Trip Summary: " + tripItem.toString());
        String drivingScore;
        double distanceTrip = Double.parseDouble(tripItem.getTripDistance());
        long tripEndTime = tripItem.getEndTime();
        long currentTime = System.currentTimeMillis();
        long diffTime = currentTime - tripEndTime;
        if (distanceTrip < 0.5 || diffTime > 10 * 60 * 1000) {
            LogUtil.writeToTxtFile("Small Trip or TripEndTime before 10 minutes, cancelled Trip Summary Notification");

        } else {
            int tripScore = tripItem.getDrivingScore().intValue();
            // For example, distance 12.34 and a score of 78.6 give "Distance: 12.3 km, Driving
            // Score: 78", because intValue drops the fraction. A non-empty insight is appended
            // after a period.
            drivingScore = String.format("Distance: %.1f km, Driving Score: %d", distanceTrip, tripScore);
            String insight = tripItem.getInsight();
            if (!insight.isEmpty()) {
                drivingScore = drivingScore + ". " + insight;
            }
            LogUtil.writeToTxtFile(drivingScore);
            PendingIntent notifPendingIntent = CommonMethods.getActivityIntent(mSharedPrefs.getString("notif_activity", ""), this)
                    .getPendingIntent((int) (System.currentTimeMillis() % 1000), PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, "Sensor Service")
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle("Trip Summary")
                    .setContentText(drivingScore)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(notifPendingIntent)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true);
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (null != mNotificationManager) {
                mNotificationManager.notify(mTripSummaryNotifId, notifBuilder.build());
            }
        }
    }

    /**
     * Joins the lines of an alerts file in the output folder with "&". For example, lines "a" and
     * "b" become "a&b". A missing file is logged and yields an empty string, so the trip is posted
     * without tripAlertData.
     */
    private String readAlertsDataFromTextFile(String file) {
        String line = "";
        File outputFolder = new File(AutoBeaconSDKApplication.getRootFile(), "PhoneAppR" + "/output_folder");
        File tripAlerts = new File(outputFolder, file);
        ArrayList<String> alerts = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(tripAlerts))) {
            while ((line = reader.readLine()) != null) {
                alerts.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (String alert : alerts) {
            if (sb.length() == 0) {
                sb.append(alert);
            } else {
                sb.append("&");
                sb.append(alert);
            }
        }
        return sb.toString();
    }

    /**
     * Both channels must exist before a notification is posted on them from Android O onward. They
     * are created here, after the managers are fetched, because the channel methods use those
     * manager fields.
     */
    private void startForegroundService() {
        if (mNotif != null) {
            return;
        }
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mCrashNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        PendingIntent notifPendingIntent = CommonMethods.getActivityIntent(mSharedPrefs.getString("notif_activity", ""), this)
                .getPendingIntent((int) (System.currentTimeMillis() % 1000), PendingIntent.FLAG_UPDATE_CURRENT);
        createNotificationChannel();
        createCrashNotificationChannel();
        mNotifBuilder.setContentText("Checking for driving")
                .setContentTitle("AutoBeacon")
                .setSmallIcon(R.drawable.ic_notify)
                .setContentIntent(notifPendingIntent)
                .setAutoCancel(true);
        mNotif = mNotifBuilder.build();
        // startForeground needs the notification built on the "Sensor Service" channel.
        // updateNotificationMsg later reposts under the same NOTIF_ID to change its text.
        startForeground(NOTIF_ID, mNotif);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Each event carries the three axis values in values[0..2]. The time stored is the phone's
        // wall clock at delivery, not the event's own timestamp.
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            g_timeInMills = System.currentTimeMillis();
            gxAxis = event.values[0];
            gyAxis = event.values[1];
            gzAxis = event.values[2];
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            a_timeInMills = System.currentTimeMillis();
            axAxis = event.values[0];
            ayAxis = event.values[1];
            azAxis = event.values[2];
        }
    }

    /**
     * mNotificationManager is set in startForegroundService. This method is reached only from the
     * location callback, which starts after that call in the "start_service" branch.
     */
    private void updateNotificationMsg(String notifMsg) {
        mNotifBuilder.setContentText(notifMsg);
        mNotificationManager.notify(NOTIF_ID, mNotifBuilder.build());
    }

    /**
     * Teardown order: stop location updates, drop the receiver, cancel queued runnables and
     * pending failed-request retries, restart TrackerService, mark the service stopped in
     * preferences, and finally remove the notification and stop itself.
     */
    private void stopForegroundService() {
        stopLocationUpdates();
        try {
            unregisterReceiver(mGpsSwitchStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHandler.removeCallbacks(locationSettingsRunnable);
        mFailedReqHandler.removeCallbacks(mFailedReqRunnable);
        cancelRequests();
        startTrackerService();
        updateServiceStatus(false);
        stopForeground(true);
        stopSelf();
    }


    private void updateServiceStatus(boolean status) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean("accel_service_status", status);
        editor.apply();
    }

    /**
     * Called every 5 ms from runnableData but writes at most once per 20 ms, which is 50 rows per
     * second. This matches the 20,000 µs accelerometer sampling period.
     */
    public void writeDataAcc() {
        tStart = System.currentTimeMillis();
        if (tStart - tStop < 20) {
            return;
        }
        if (updatingData == false) {
            StringBuilder data = new StringBuilder();
            // A row is "$$", a_flag, the accelerometer time and the three axes. When due, the GPS
            // fields are appended: gps_flag, gps time, lat, lng, speed, altitude, heading and
            // accuracy. The row ends with a newline.
            data.append("$$");
            data.append(a_flag);
            data.append(",");
            data.append(a_timeInMills);
            data.append(",");
            data.append(String.format("%f", axAxis));
            data.append(",");
            data.append(String.format("%f", ayAxis));
            data.append(",");
            data.append(String.format("%f", azAxis));
            // GPS fields are added to at most one accelerometer row per 1000 ms, tracked through
            // tStop3. Other rows carry only acceleration.
            if (mCurrentLocation != null && (tStart - tStop3 >= 1000)) {
                if (!data.toString().isEmpty()) {
                    data.append(",").append(gps_flag).append(",").append(gps_timeInMillis).append(",")
                            .append(String.format("%f", lat)).append(",")
                            .append(String.format("%f", lng)).append(",")
                            .append(String.format("%f", speed)).append(",")
                            .append(String.format("%f", alt)).append(",")
                            .append(String.format("%f", head)).append(",")
                            .append(String.format("%f", accuracy)).append("\n");

                    LogUtil.writeLocData(mServiceStartTime, data.toString());
                }
                tStop3 = System.currentTimeMillis();

            } else {
                if (!data.toString().isEmpty()) {
                    data.append("\n");
                    LogUtil.writeLocData(mServiceStartTime, data.toString());
                }

            }

            // Each sample goes into both queues. Without location, its GPS fields keep their
            // defaults, as set by AccBufferDataModel.
            if (checkCrash == false && crash_detection_mode) {
                AccBufferDataModel accBuffermodel = new AccBufferDataModel();
                accBuffermodel.setTimestamp(a_timeInMills);
                accBuffermodel.setAxAxis(axAxis);
                accBuffermodel.setAyAxis(ayAxis);
                accBuffermodel.setAzAxis(azAxis);
                if (mCurrentLocation != null) {
                    accBuffermodel.setGpsTimeStamp(gps_timeInMillis);
                    accBuffermodel.setLat(lat);
                    accBuffermodel.setLng(lng);
                    accBuffermodel.setSpeed(speed);
                    accBuffermodel.setHeading(head);
                }
                accBuffer.add(accBuffermodel);
                accCircularBuffer.add(accBuffermodel);
                if (accCircularBuffer.peek() != null) {
                    // The oldest sample is dropped once the queue holds 750 samples or spans 15
                    // whole seconds. At 50 rows per second, both limits are reached together, and
                    // the queue ends up holding the last 15 s for the crash file.
                    if ((accCircularBuffer.size() >= 750) || ((Math.round((a_timeInMills - accCircularBuffer.peek().getTimestamp()) / 1000)) >= 15)) {
                        accCircularBuffer.poll();
                    }
                }
                if (accBuffer.peek() != null) {
                    // The analysis window is full at 300 samples or 6 s, which is 6 s at 50 rows
                    // per second. From then on it slides by one sample per row, and a check runs
                    // when at least 5 s have passed since the last one.
                    if ((accBuffer.size() >= 300) || ((Math.round((a_timeInMills - accBuffer.peek().getTimestamp()) / 1000)) >= 6)) {
                        long crashCheckDuration = Math.round((a_timeInMills - crash_check_last_timestamp) / 1000);
                        if ((crashCheckDuration >= 5) || crash_check_last_timestamp == 0) {
                            checkForCrash();
                        }
                        // Dropping the oldest sample after the check keeps the window at its
                        // limit, so every later row can trigger the next check.
                        accBuffer.poll();
                    }
                }
            }
        }
        tStop = System.currentTimeMillis();
    }

    /**
     * Looks for a crash in the current accBuffer window. It requires three things: a smoothed
     * acceleration peak above the threshold, low rotation in the gyroscope samples around that
     * peak, and a smoothed speed of at least 10 km/h. A match is written to a crash file and,
     * unless one was stored recently, raised as an alert.
     */
    private void checkForCrash() {
        LogUtil.writeToTxtFile("AccelService : Crash Check");
        crash_check_last_timestamp = System.currentTimeMillis();
        checkCrash = true;
        double gMaxLat = 0, gMaxLng = 0, gMaxSpeed = 0;
        double movAccAvgMax = 0, speedAverageMax = 0;
        long gMaxGPSTimeStamp = 0;
        int accBufferSize = accBuffer.size();
        int sizeAccThreshold = 5;
        int k = 0;
        boolean detectCrashAccel = false, detectCrashGyro = false, detectCrashSpeed = false, detectDeceleration = false;

        // Each axis is smoothed over 25 samples, which is half a second at 50 rows per second. The
        // magnitude of the three smoothed axes is then tracked.
        SimpleMovingAverage movingAverageAccX = new SimpleMovingAverage(sizeAccThreshold * 5);
        SimpleMovingAverage movingAverageAccY = new SimpleMovingAverage(sizeAccThreshold * 5);
        SimpleMovingAverage movingAverageAccZ = new SimpleMovingAverage(sizeAccThreshold * 5);
        SimpleMovingAverage movingAverageRMSAcc = new SimpleMovingAverage(sizeAccThreshold);
        ArrayList<Double> movingAverageRMSValueList = new ArrayList<>();

        SimpleMovingAverage movingAverageSpeed = new SimpleMovingAverage(100);
        ArrayList<Double> movingAverageSpeedValueList = new ArrayList<>();

        SimpleMovingAverage movingAverageDeceleration = new SimpleMovingAverage(2);
        ArrayList<Double> movingAverageDecelerationValueList = new ArrayList<>();

        ArrayList<Double> movingStdDeviationGyroValueList = new ArrayList<>();
        double crashAmpThres = mSharedPrefs.getFloat("crash_detection_threshold", 1.5f);
        long accTimestamp = 0;

        Iterator<AccBufferDataModel> it = accBuffer.iterator();
        LogUtil.writeToTxtFile("AccelService : Crash Check : accel data");
        double prevSpeed = 0;
        long preGPSTs = 0;

        while (it.hasNext()) {
            k++;
            AccBufferDataModel a = it.next();
            movingAverageAccX.addData(a.getAxAxis());
            movingAverageAccY.addData(a.getAyAxis());
            movingAverageAccZ.addData(a.getAzAxis());

            double movingAvgX = movingAverageAccX.getMean();
            double movingAvgY = movingAverageAccY.getMean();
            double movingAvgZ = movingAverageAccZ.getMean();
            double rmsValAcc = (Math.sqrt(Math.pow(movingAvgX, 2) +
                    Math.pow(movingAvgY, 2) + Math.pow(movingAvgZ, 2)));
            movingAverageRMSAcc.addData(rmsValAcc);

            // The first 24 samples fill the 25-sample averages and are left out of the peak
            // search.
            if (k >= sizeAccThreshold * 5) {
                movingAverageRMSValueList.add(rmsValAcc);
                if (movAccAvgMax == 0) {
                    movAccAvgMax = rmsValAcc;
                }

                // accTimestamp and the GPS position and time are taken from the sample where the
                // magnitude first rises strictly above every earlier value. If the first counted
                // sample is itself the peak, accTimestamp stays 0.
                if (movingAverageRMSValueList.get((movingAverageRMSValueList.size() - 1)) > movAccAvgMax) {
                    movAccAvgMax = movingAverageRMSValueList.get((movingAverageRMSValueList.size() - 1));
                    gMaxLat = a.getLat();
                    gMaxLng = a.getLng();
                    accTimestamp = a.getTimestamp();
                    gMaxGPSTimeStamp = a.getGpsTimeStamp();
                }

            }

            // Speed is stored in m/s and multiplied by 3.6 to get km/h. For example, 5 m/s becomes
            // 18 km/h before entering the 100-sample average.
            movingAverageSpeed.addData(a.getSpeed() * 3.6);
            movingAverageSpeedValueList.add(movingAverageSpeed.getMean());
            // Deceleration is computed only between rows whose GPS times are exactly 1000 ms
            // apart. For example, a drop from 20 to 17 m/s gives (−3 × 3600) / 1000 = −10.8 km/h
            // per second.
            if (k > 1 && (a.getGpsTimeStamp() - preGPSTs) == 1000) {
                movingAverageDeceleration.addData(((a.getSpeed() - prevSpeed) * 3600) / (a.getGpsTimeStamp() - preGPSTs));
                movingAverageDecelerationValueList.add(movingAverageDeceleration.getMean());
            }
            preGPSTs = a.getGpsTimeStamp();
            prevSpeed = a.getSpeed();
        }

        LogUtil.writeToTxtFile("AccelService : Crash Check : gyro data");
        Iterator<GyroBufferDataModel> gyroIT = gyroBuffer.iterator();

        while (gyroIT.hasNext()) {
            GyroBufferDataModel g = gyroIT.next();

            // gyro samples from 2 s before to 1 s after the peak acceleration
            if (g.getTimestamp() >= (accTimestamp - 2000) && g.getTimestamp() < (accTimestamp + 1000)) {
                // Each entry is the sum of the squared gyroscope axes for one sample. The 90th
                // percentile of these values is then compared with 2.
                movingStdDeviationGyroValueList.add(Math.pow(g.getGxAxis(), 2) + Math.pow(g.getGyAxis(), 2) + Math.pow(g.getGzAxis(), 2));
            }
        }

        double gyroStdDeviationMax = 0;
        if (movingStdDeviationGyroValueList.size() > 0) {

            gyroStdDeviationMax = CommonMethods.getPercentile(movingStdDeviationGyroValueList, 90);
        }

        if (movingAverageRMSValueList.size() > 0) {
            // The peak is recomputed over every counted magnitude. The position and time captured
            // during the loop still come from the sample where the running maximum was last
            // raised.
            movAccAvgMax = Collections.max(movingAverageRMSValueList);
        }

        if (movingAverageSpeedValueList.size() > 0) {
            speedAverageMax = Collections.max(movingAverageSpeedValueList);
        }

        double speedAcceleration = 0;
        if (movingAverageDecelerationValueList.size() > 0) {
            speedAcceleration = Collections.min(movingAverageDecelerationValueList);
        }


        // The threshold is in g, multiplied by 9.81 to give m/s². For example, the default of 1.5
        // needs a smoothed magnitude above 14.715.
        if (movAccAvgMax > (crashAmpThres * 9.81)) {
            detectCrashAccel = true;
        } else {
            detectCrashAccel = false;
        }


        // An empty gyroscope list counts as no low-rotation evidence, so the crash condition
        // fails.
        if (movingStdDeviationGyroValueList.size() > 0 && gyroStdDeviationMax < 2) {
            detectCrashGyro = true;
        } else {
            detectCrashGyro = false;
        }
        if (speedAverageMax >= 10) {
            detectCrashSpeed = true;
        } else {
            detectCrashSpeed = false;
        }

        // detectDeceleration appears only in the log line below. It does not take part in deciding
        // whether a crash is reported.
        if (speedAcceleration <= -8.0) {
            detectDeceleration = true;
        } else {
            detectDeceleration = false;
        }


        if (detectCrashAccel && detectCrashSpeed && detectCrashGyro) {
            LogUtil.writeToTxtFile("AccelService : Crash Check : accCircularBuffer data");
            Iterator<AccBufferDataModel> accCircularBufferIT = accCircularBuffer.iterator();
            StringBuilder writeData = new StringBuilder();
            String gpsString = "";
            while (accCircularBufferIT.hasNext()) {
                AccBufferDataModel a = accCircularBufferIT.next();
                // Without a peak GPS time, the first row's GPS time and speed are used. After
                // that, gMaxSpeed tracks the highest speed in rows at or before the peak GPS time.
                if (gMaxGPSTimeStamp == 0) {
                    gMaxGPSTimeStamp = a.getGpsTimeStamp();
                    gMaxSpeed = a.getSpeed();
                }
                if (a.getSpeed() > gMaxSpeed && a.getGpsTimeStamp() <= gMaxGPSTimeStamp) {
                    gMaxSpeed = a.getSpeed();
                }

                // Each crash-file row holds the accelerometer time, the three axes to 3 decimals,
                // then GPS time, lat, lng, speed and heading.
                writeData.append(a.getTimestamp())
                        .append(",")
                        .append(String.format("%.3f", a.getAxAxis()))
                        .append(",")
                        .append(String.format("%.3f", a.getAyAxis()))
                        .append(",")
                        .append(String.format("%.3f", a.getAzAxis()))
                        .append(",")
                        .append(a.getGpsTimeStamp())
                        .append(",")
                        .append(String.format("%f", a.getLat()))
                        .append(",")
                        .append(String.format("%f", a.getLng()))
                        .append(",")
                        .append(String.format("%f", a.getSpeed()))
                        .append(",")
                        .append(String.format("%f", a.getHeading()))
                        .append("\n");
            }


            // The crash file is named after the acceleration peak time. When no peak time was
            // captured, the current time is used instead.
            if (accTimestamp != 0) {
                gpsString = String.valueOf(accTimestamp);
            } else {
                gpsString = String.valueOf(System.currentTimeMillis());
            }
            LogUtil.writeAlertData(gpsString, "PhoneAppR" + "/crash_data", writeData.toString());
            long lastCrashTimestamp = mSharedPrefs.getLong("last_crash_timestamp", 0);
            // Crashes within 180,000 ms (3 minutes) of the stored one are skipped. For example, a
            // stored time of 1,000,000 suppresses any peak whose GPS time is up to 1,180,000.
            if ((lastCrashTimestamp != 0) && (lastCrashTimestamp >= (gMaxGPSTimeStamp - 3 * 60 * 1000))) {
                LogUtil.writeToTxtFile("Crash Detected skipped, since last crash recorded within last 5 minutes");
            } else {
                LogUtil.writeToTxtFile("Crash Detection condition Accelerometer Threshold: " + detectCrashAccel + " GPS Deceleration: " + detectDeceleration);
                LogUtil.writeToTxtFile("Crash Detection Accelerometer RMS Max: " + movAccAvgMax + " Accelerometer Threshold: " + crashAmpThres + "g" + " Gyro Percentile:" + gyroStdDeviationMax);
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                // The peak GPS time is stored before the alert runs, so a check 5 s later on an
                // overlapping window is suppressed.
                editor.putLong("last_crash_timestamp", gMaxGPSTimeStamp);
                editor.apply();
                // Effectively final copies are needed because the anonymous Runnable below
                // captures them.
                double finalMovAccAvgMax = movAccAvgMax;
                double finalGMaxLat = gMaxLat;
                double finalGMaxLng = gMaxLng;
                double finalGMaxSpeed = gMaxSpeed;
                long finalGMaxGPSTimeStamp = gMaxGPSTimeStamp;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        createCustomCrashNotification(writeData.toString(), finalMovAccAvgMax, finalGMaxLat, finalGMaxLng, finalGMaxSpeed, finalGMaxGPSTimeStamp);
                    }
                });
            }
        } else if (detectCrashAccel == true && detectCrashGyro == false && detectCrashSpeed == true) {
            LogUtil.writeToTxtFile("Crash Detected skipped, gyro detects false crash");
        }
        checkCrash = false;
    }

    /**
     * Shows a 10-second countdown notification with a cancel button, then sends the report.
     * "cd_user_response" starts true, and CrashNotificationReceiver clearing it marks the report as
     * cancelled (crashFlag 0).
     */
    private void createCustomCrashNotification(String accData, double movAccVal, double gMaxLat, double gMaxLng, double gMaxSpeed, long gMaxGPSTimeStamp) {
        LogUtil.writeToTxtFile("Crash Detected, from Accelerometer Data");

        PendingIntent pendingIntentHome = CommonMethods.getActivityIntent(mSharedPrefs.getString("notif_activity", ""), this)
                .getPendingIntent(0, 0);
        PendingIntent pendingIntentAlertOptions = PendingIntent.getBroadcast(this, 0, new Intent(this, CrashNotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews collapsedView = new RemoteViews(getPackageName(), R.layout.custom_notification_crash_detection);
        collapsedView.setProgressBar(R.id.pb_custom_notification_crash_detection, 10, 10, false);
        collapsedView.setOnClickPendingIntent(R.id.bt_custom_notification_crash_detection_cancel, pendingIntentAlertOptions);
        collapsedView.setViewVisibility(R.id.pb_custom_notification_crash_detection, View.VISIBLE);
        collapsedView.setViewVisibility(R.id.tv_custom_notification_crash_detection_countdown, View.VISIBLE);
        collapsedView.setViewVisibility(R.id.bt_custom_notification_crash_detection_cancel, View.VISIBLE);
        collapsedView.setTextViewText(R.id.tv_custom_notification_crash_detection_title, "AutoBeacon");
        collapsedView.setTextViewText(R.id.tv_custom_notification_crash_detection_message, "Potential Crash Detected");

        Uri notificationSound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.caralarm);

        Notification notification = new NotificationCompat.Builder(this, "Crash Service")
                .setSmallIcon(R.drawable.ic_notify)
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(collapsedView)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setFullScreenIntent(pendingIntentHome, true)
                .setSound(notificationSound)
                .build();
        // FLAG_ONGOING_EVENT keeps the alert from being swiped away during the countdown. The loop
        // below replaces the flags with FLAG_ONLY_ALERT_ONCE, so updates don't replay the sound.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.when = System.currentTimeMillis();
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        // The flag is reset for each alert. CrashNotificationReceiver, reached from the cancel
        // button, is what turns it false.
        editor.putBoolean("cd_user_response", true);
        editor.apply();
        // The id is captured before the field is incremented below, so this countdown thread keeps
        // updating its own alert.
        final int crashNotifID = mCrashDetectionNotifID;
        new Thread() {
            @Override
            public void run() {
                // There are 11 updates one second apart, roughly 11 s in all. The bar moves from 0
                // to 10 of 10 while the text counts down from 10 to 0.
                for (int j = 0; j <= 10; j++) {
                    if (mSharedPrefs.getBoolean("cd_user_response", true) == false) {
                        mCrashNotificationManager.cancel(crashNotifID);
                        break;
                    }
                    collapsedView.setProgressBar(R.id.pb_custom_notification_crash_detection, 10, j, false);
                    collapsedView.setTextViewText(R.id.tv_custom_notification_crash_detection_countdown, String.valueOf(10 - j));
                    notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
                    mCrashNotificationManager.notify(crashNotifID, notification);
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // If the alert was not cancelled, it is changed to a sent message showing the peak
                // GPS time as HH:mm, and the bar, countdown and button are hidden.
                if ((mSharedPrefs.getBoolean("cd_user_response", true) == true)) {
                    collapsedView.setTextViewText(R.id.tv_custom_notification_crash_detection_message, "Crash details sent to server " + CommonMethods.getDateInFormat(gMaxGPSTimeStamp, "HH:mm"));
                    collapsedView.setViewVisibility(R.id.pb_custom_notification_crash_detection, View.GONE);
                    collapsedView.setViewVisibility(R.id.tv_custom_notification_crash_detection_countdown, View.GONE);
                    collapsedView.setViewVisibility(R.id.bt_custom_notification_crash_detection_cancel, View.GONE);
                    notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
                    mCrashNotificationManager.notify(crashNotifID, notification);
                }
                // The report is sent whether or not the user cancelled. sendCrashReport reads the
                // flag again and marks a cancelled report with crashFlag 0.
                sendCrashReport(accData, movAccVal, gMaxLat, gMaxLng, gMaxSpeed, gMaxGPSTimeStamp);
            }
        }.start();
        mCrashDetectionNotifID++;
    }

    /**
     * Builds the crash payload. "timestamp" is the peak GPS time as a UTC string, and it also
     * serves as the key of the row in crash_data_table. A JSONException is printed and the partly
     * filled object is still returned.
     */
    private JSONObject getAddTripCrashDataRequest(int crashFlag, String accData, double gVal, double latitude, double longitude, double speed, long gMaxGPSTimeStamp) {
        JSONObject crashData = new JSONObject();
        try {
            crashData.put("timestamp", CommonMethods.convertToUTCTime(gMaxGPSTimeStamp, "yyyy-MM-dd'T'HH:mm:ss"));
            crashData.put("accelData", accData);
            crashData.put("gVal", gVal);
            crashData.put("crashFlag", crashFlag);
            crashData.put("lat", latitude);
            crashData.put("lng", longitude);
            crashData.put("address", getLocation(latitude, longitude));
            crashData.put("speed", speed);
            crashData.put("vehicleId", mSharedPrefs.getInt("vehicle_id", 0));
            crashData.put("userId", mSharedPrefs.getInt("user_id", 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return crashData;
    }

    /**
     * Asks the Geocoder for one address and joins its lines, each followed by a tab. Any
     * exception, including an empty result list, is printed and leaves the string empty.
     */
    private String getLocation(Double latitude, Double longitude) {
        Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
        List<Address> addresses;
        StringBuilder strReturnedAddress = new StringBuilder();
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            Address returnedAddress = addresses.get(0);
            for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\t");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strReturnedAddress.toString();
    }

    /**
     * Posts the crash payload with the user's email and access token as query parameters. A
     * failure comes back to onError under "api_crash_data" and is stored for retry.
     */
    private void sendCrashReport(String accData, double movAccAvgMax, double gMaxLat, double gMaxLng, double gMaxSpeed, long gMaxGPSTimeStamp) {
        boolean crashNotCancelled = mSharedPrefs.getBoolean("cd_user_response", true);
        JSONObject crashData;
        if (crashNotCancelled) {
            crashData = getAddTripCrashDataRequest(1, accData, movAccAvgMax, gMaxLat, gMaxLng, gMaxSpeed, gMaxGPSTimeStamp);
        } else {
            crashData = getAddTripCrashDataRequest(0, accData, movAccAvgMax, gMaxLat, gMaxLng, gMaxSpeed, gMaxGPSTimeStamp);
        }
        Uri.Builder builder = Uri.parse(Constants.URL_ADD_CRASH_DATA).buildUpon();
        Uri uri = builder.appendQueryParameter("username", mSharedPrefs.getString("email", ""))
                .appendQueryParameter("access_token", mSharedPrefs.getString("access_token", "")).build();
        String updateURL = "";
        try {
            updateURL = String.valueOf(new URL(uri.toString()));

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        mVolleyService.volleyPostRequest(crashData, "api_crash_data", updateURL);
    }

    /**
     * Every five minutes, reloads stored failed crash uploads and resends them on a background
     * thread. It re-posts itself even when none are found.
     */
    private Runnable mFailedReqRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.writeToTxtFile("Checking for Failed Requests...");
            if (getDataFromDB() > 0) {
                updateFailedRequests();
            } else {
                LogUtil.writeToTxtFile("No Failed Requests found...");
            }
            mFailedReqHandler.postDelayed(mFailedReqRunnable, (60 * 5) * 1000);
        }
    };

    /**
     * Only crash-data URLs produce values: url, timestamp and the full payload string. Any other
     * URL, or a payload without "timestamp", returns the values as they stand, which may be empty.
     */
    private ContentValues getContentValues(JSONObject crashData, String url) {
        ContentValues cv = new ContentValues();
        try {
            if (url.equals(Constants.URL_ADD_CRASH_DATA)) {
                cv.put("url", url);
                cv.put("timestamp", crashData.getString("timestamp"));
                cv.put("payload", crashData.toString());
            }
        } catch (JSONException e) {
            LogUtil.writeToTxtFile("getContentValues Error Message: " + e.getMessage());
            e.printStackTrace();
        } finally {
            return cv;
        }

    }

    /**
     * Acts as an upsert on the timestamp column. An existing row with that timestamp is
     * overwritten, otherwise a new row is inserted, so repeated failures of one report keep a
     * single row.
     */
    private void writeToDB(ContentValues cv) {
        SQLiteDatabase db = dbModule.getWritableDatabase();
        if (cv != null) {
            String timestamp = cv.getAsString("timestamp");
            String where = "timestamp = ?";
            int updatedRows = db.update("crash_data_table", cv, where, new String[]{String.valueOf(timestamp)});
            if (updatedRows == 0) {
                db.insert("crash_data_table", null, cv);
                LogUtil.writeToTxtFile("Insert to Crash Data Table :" + timestamp);
            }
        }

    }

    /**
     * Rebuilds mFailedRequests from every row of crash_data_table and returns the count. A row
     * with a different url adds an empty object, which later fails its "url" lookup and is skipped
     * by updateFailedRequests.
     */
    private int getDataFromDB() {
        mFailedRequests.clear();
        String requestJSONString = "";
        SQLiteDatabase db = dbModule.getReadableDatabase();
        Cursor c = db.query("crash_data_table", null, null, null, null, null, null);
        try {

            while (c.moveToNext()) {
                JSONObject requestDataWithTag = new JSONObject();
                if (c.getString(c.getColumnIndex("url")).equals(Constants.URL_ADD_CRASH_DATA)) {
                    requestDataWithTag.put("url", c.getString(c.getColumnIndex("url")));
                    requestJSONString = c.getString(c.getColumnIndex("payload"));
                    requestDataWithTag.put("payload", requestJSONString);
                }

                mFailedRequests.add(requestDataWithTag);

            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.writeToTxtFile("getDataFromDB Error Message: " + e.getMessage());
        } finally {
            c.close();
            mFailedReqCount = mFailedRequests.size();
            LogUtil.writeToTxtFile("No of Failed Requests: " + mFailedReqCount);
            return mFailedRequests.size();
        }
    }

    /**
     * Resends each stored request 250 ms apart, with the stored username and token added by
     * volleyPostRequestWithTokenAndUserName. Results arrive under "api_crash_data_failed_request",
     * where a success or a 413 deletes the row.
     */
    private void updateFailedRequests() {
        mFailedReqThread = new Thread() {
            @Override
            public void run() {
                for (JSONObject requestData : mFailedRequests) {
                    try {
                        sleep(250);
                        String requestURL = requestData.getString("url");
                        requestData.remove("url");
                        if (requestURL.equals(Constants.URL_ADD_CRASH_DATA)) {
                            mVolleyService.volleyPostRequestWithTokenAndUserName(new JSONObject(requestData.getString("payload")), "api_crash_data_failed_request", requestURL);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        LogUtil.writeToTxtFile(e.getMessage());
                        // An interrupt stops the whole pass. The list is not cleared here, and the
                        // next pass rebuilds it anyway.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.writeToTxtFile("updateFailedRequests Exception Message: " + e.getMessage());
                    }
                }
                mFailedRequests.clear();
                super.run();
            }
        };
        mFailedReqThread.start();
    }

    /**
     * Removes every row with this timestamp string. Because writeToDB keeps one row per timestamp,
     * this is normally a single row.
     */
    private void deleteFromDB(String timeStamp) {
        SQLiteDatabase db = dbModule.getWritableDatabase();
        String whereClause = "timestamp=?";
        String[] whereArgs = new String[]{timeStamp};
        db.delete("crash_data_table", whereClause, whereArgs);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * The "Sensor Service" channel uses low importance for the ongoing recording notice. The trip
     * summary and location alerts are posted on it too.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "AutoBeacon";
            String description = "AutoBeacon";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("Sensor Service", name, importance);
            mChannel.setDescription(description);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * The "Crash Service" channel carries the alarm sound. From Android O onward, the channel's
     * sound is the one played, and the builder's setSound applies only below O.
     */
    private void createCrashNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "AutoBeacon";
            String description = "AutoBeacon";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("Crash Service", name, importance);
            mChannel.setDescription(description);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            Uri notificationSound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.caralarm);

            mChannel.setSound(notificationSound, audioAttributes);
            if (mCrashNotificationManager != null) {
                mCrashNotificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * Fetches the default gyroscope and accelerometer. startSensorUpdates must run after this,
     * since it registers these fields.
     */
    public void initSensors() {

        LogUtil.writeToTxtFile(" initSensors");

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        g_sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        a_sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    protected void createLocationRequest() {
        LogUtil.writeToTxtFile("Creating Location request");
        mLocationRequest = LocationRequest.create();
        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(1000);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(500);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // The client is created here, so stopLocationUpdates does nothing on the first
        // initLocationRequests call, before any client exists.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        if (fusedLocationClient == null)
            LogUtil.writeToTxtFile("Location client null");
    }

    private void initLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    // Every fix in a batch updates the cached fields in turn, so the last fix
                    // wins. Each fix is also queued for checkIfUserMoving.
                    mCurrentLocation = location;
                    if (mCurrentLocation != null) {
                        gps_timeInMillis = mCurrentLocation.getTime();
                        lat = mCurrentLocation.getLatitude();
                        lng = mCurrentLocation.getLongitude();
                        speed = mCurrentLocation.getSpeed();
                        alt = mCurrentLocation.getAltitude();
                        head = mCurrentLocation.getBearing();
                        accuracy = mCurrentLocation.getAccuracy();
                        mLocationQueue.add(location);
                        // Nothing happens until more than 120 fixes are queued, about two minutes
                        // at the 1000 ms interval. Then the oldest fix is dropped past
                        // Constants.BUFFER_SIZE_ACCEL, and movement is checked at most every 10 s
                        // until it first succeeds.
                        if (mLocationQueue.size() > 120) {
                            if (mLocationQueue.size() > Constants.BUFFER_SIZE_ACCEL) {
                                mLocationQueue.poll();
                            }
                            if (!speedCheck && (System.currentTimeMillis() - lastspeedCheckTs > 10 * 1000)) {
                                lastspeedCheckTs = System.currentTimeMillis();
                                checkIfUserMoving();
                                if (isUserMoving) {
                                    updateNotificationMsg("Recording your trip in Phone Mode");
                                    speedCheck = true;
                                }
                            }
                        }
                    } else {
                        LogUtil.writeToTxtFile("Location is null");
                    }
                }
            }
        };
    }

    public void startSensorUpdates() {
        LogUtil.writeToTxtFile(" startSensorUpdates");

        // sampling periods in microseconds
        sensorManager.registerListener(this, g_sensor, 40000);
        sensorManager.registerListener(this, a_sensor, 20000);

    }

    public void stopSensorUpdates() {
        // runnableData is removed first, so no more rows are written once the listeners are gone.
        mHandler.removeCallbacks(runnableData);
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    private void startLocationUpdates() {
        // Without fine or coarse location permission, this returns silently. mCurrentLocation then
        // stays null and no rows are written.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Callbacks arrive on the main looper, the same thread the handler loop runs on, so the
        // cached location fields are read and written on one thread.
        fusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());
    }

    private void stopLocationUpdates() {
        if (fusedLocationClient != null)
            fusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    /**
     * Writes a gyroscope row at most every 40 ms, which is 25 per second. The row is "$$", g_flag,
     * the gyroscope time and the three axes.
     */
    public void writeDataGyro() {

        tStart2 = System.currentTimeMillis();
        if (tStart2 - tStop2 < 40) {
            return;
        }
        if (updatingData == false) {
            StringBuilder data1 = new StringBuilder();

            data1.append("$$")
                    .append(g_flag)
                    .append(",")
                    .append(g_timeInMills)
                    .append(",")
                    .append(String.format("%f", gxAxis))
                    .append(",")
                    .append(String.format("%f", gyAxis))
                    .append(",")
                    .append(String.format("%f", gzAxis))
                    .append("\n");

            LogUtil.writeLocData(mServiceStartTime, data1.toString());
            if (checkCrash == false && crash_detection_mode) {
                GyroBufferDataModel gyroBuffermodel = new GyroBufferDataModel();
                gyroBuffermodel.setTimestamp(g_timeInMills);
                gyroBuffermodel.setGxAxis(gxAxis);
                gyroBuffermodel.setGyAxis(gyAxis);
                gyroBuffermodel.setGzAxis(gzAxis);
                gyroBuffer.add(gyroBuffermodel);
                if (gyroBuffer.peek() != null) {
                    // The oldest sample is dropped at 280 samples or 7 whole seconds. At 25 rows
                    // per second, 7 s is about 175 samples, so the time limit is the one that
                    // usually trims.
                    if ((gyroBuffer.size() >= 280) || ((Math.round((g_timeInMills - gyroBuffer.peek().getTimestamp()) / 1000)) >= 7)) {
                        gyroBuffer.poll();
                    }
                }
            }
        }
        tStop2 = System.currentTimeMillis();
    }

    /**
     * Writes a combined accelerometer and GPS row at most once per 1000 ms, using default number
     * formatting instead of %f. It shares tStop3 with writeDataAcc, so either method's GPS write
     * resets the one-second spacing.
     */
    public void writeDataGPS() {
        tStart3 = System.currentTimeMillis();
        if (tStart3 - tStop3 < 1000) {
            return;
        }
        if (updatingData == false) {
            StringBuilder data = new StringBuilder();
            data.append("$$");
            data.append(a_flag);
            data.append(",");
            data.append(a_timeInMills);
            data.append(",");
            data.append(axAxis);
            data.append(",");
            data.append(ayAxis);
            data.append(",");
            data.append(azAxis);
            if (mCurrentLocation != null) {
                if (!data.toString().isEmpty()) {
                    data.append(",").append(gps_flag).append(",").append(gps_timeInMillis).append(",")
                            .append(lat).append(",").append(lng).append(",").append(speed).append(",")
                            .append(alt).append(",").append(head).append("\n");

                    LogUtil.writeLocData(mServiceStartTime, data.toString());
                }
            } else {
                LogUtil.writeLocData(mServiceStartTime, "\n");
            }
        }
        tStop3 = System.currentTimeMillis();
    }

    /**
     * Cancels only queued "api_crash_data_failed_request" posts through VolleyService. Live crash
     * uploads and the trip posts on mRequestQueue are left to run.
     */
    private void cancelRequests() {
        if (null != mVolleyService) {
            LogUtil.writeToTxtFile("All Requests cancelled");
            mVolleyService.cancelRequests("api_crash_data_failed_request");
        }
    }

    private void displayLocationSettingsRequest(Context context) {
        LogUtil.writeToTxtFile("Checking location settings");
        // Setting this first keeps runnableData's no-fix branch from starting another check while
        // this one is pending, or afterwards.
        locationNullCheck = true;
        LocationRequest locationRequest = LocationRequest.create();
        // This 5000 ms request only describes the settings to verify. It is not used for the
        // actual updates, which createLocationRequest sets to 1000 ms.
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    LocationSettingsResponse locationResponse = task.getResult(ApiException.class);
                    // All location settings are satisfied
                    LogUtil.writeToTxtFile("All location settings are satisfied.");
                    // Satisfied settings set locationCheck and cancel the NOTIF_ALERT_ID
                    // notification if the manager exists.
                    locationCheck = true;
                    if (mNotificationManager != null)
                        mNotificationManager.cancel(NOTIF_ALERT_ID);
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            LogUtil.writeToTxtFile("Location settings are not satisfied. Showing the user a notif to enable location");
                            // When settings can be fixed, a high-priority notification opens the
                            // system location settings. It is posted under Constants.NOTIF_ID_GPS
                            // and locationCheck is reset to false.
                            Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            PendingIntent pendingIntent = PendingIntent.getActivity(AccelerometerService.this, 0, gpsOptionsIntent, 0);
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(AccelerometerService.this, "Sensor Service")
                                    .setSmallIcon(R.drawable.ic_notify)
                                    .setContentTitle("AutoBeacon not recording your trip")
                                    .setContentText("Enable Location to record trip")
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setContentIntent(pendingIntent)
                                    .setAutoCancel(true);
                            mNotificationManager.notify(Constants.NOTIF_ID_GPS, builder.build());
                            locationCheck = false;
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            LogUtil.writeToTxtFile("Location settings are not satisfied. But settings not available for change");
                            break;
                    }
                }
            }
        });
    }
}
