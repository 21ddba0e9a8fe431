/*
 * A foreground service that, on a "start_service" intent, collects high-accuracy fused location
 * fixes into a bounded queue for a limited run time and judges from their speeds whether the user
 * is travelling. onStartCommand records the start time and then posts three delayed handler tasks:
 * an auto-stop, a speed check that first runs after two minutes and repeats every 30 seconds, and
 * a one-off location-settings check. It also sets a backup alarm. The speed check may start
 * AccelerometerService and stop this service, extend the run time once, or stop early for one
 * start origin. Receivers registered in onCreate recheck settings when location providers change
 * and hold a partial wake lock while the screen is off.
 */
package com.torvera.beaconapp.sdk.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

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
import com.torvera.beaconapp.sdk.R;
import com.torvera.beaconapp.sdk.utils.AlarmService;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.Constants;
import com.torvera.beaconapp.sdk.utils.LogUtil;

import java.util.LinkedList;
import java.util.Queue;

public class TrackerService extends Service {

    /**
     * Obtained in createLocationRequest, so it stays null until the first start;
     * stopLocationUpdates checks for null because it can run before that.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private SharedPreferences mSharedPrefs;

    private LocationRequest mLocationRequest;
    private NotificationManager mNotificationManager;

    private AlarmManager mAlarmManager;
    /**
     * setAlarm and updateAlarm use the same request code and intent. The second call therefore
     * yields the same PendingIntent, and AlarmManager.set replaces the earlier alarm instead of
     * adding another.
     */
    private final int REQUEST_CODE_STOP_TRACKER_SERVICE = 200;

    private boolean locationCheck = false;
    private long serviceStartTs;
    /**
     * Default run time of 30 minutes (1,800,000 ms), replaced when the start intent carries a
     * non-zero service_duration in minutes.
     */
    private long mServiceDuration = 30 * 60 * 1000;

    /**
     * FIFO of the newest fixes, capped by the location callback and read by checkIfUserMoving.
     * Fixes arrive on the main looper and the handler tasks run on the thread that built the
     * service, so both run on the main thread.
     */
    private Queue<Location> mLocationQueue = new LinkedList();
    private LocationCallback mLocationCallback;

    private boolean isUserMoving;

    Handler mHandler;
    /**
     * Allows only one extension per service instance; onStartCommand never resets it, so a
     * repeated start gets no second extension.
     */
    private boolean serviceTimeExtended = false;
    /**
     * Start time formatted as "HH mm" and passed as the second argument to every
     * LogUtil.writeToLocData call for this run.
     */
    private String serviceStartTime;

    /**
     * Uses channel id "Sensor Service", which must match the channel created in
     * createNotificationChannel on API 26 and above.
     */
    private NotificationCompat.Builder mNotifBuilder = new NotificationCompat.Builder(this, "Sensor Service");
    /**
     * Stays null until the first foreground start and is used as that method's guard, so a
     * repeated start does not post the notification again.
     */
    private Notification mNotif = null;
    /**
     * Set only for the start origin "service_origin_push_notif" and never cleared. It enables the
     * early stop when most fixes are slow.
     */
    private boolean stopIfNoSpeed = false;

    private PowerManager.WakeLock mWakeLock;

    public TrackerService() {

        // A no-argument Handler binds to the looper of the thread that constructs the service,
        // which is where every posted runnable then runs.
        mHandler = new Handler();
    }

    /**
     * Runs the speed check, first two minutes after a start. It then reposts itself every 30
     * seconds as long as CommonMethods.isMyServiceRunning reports this service running.
     */
    Runnable gpsRunnable = new Runnable() {
        @Override
        public void run() {

            checkIfUserMoving();
            if (CommonMethods.isMyServiceRunning(TrackerService.class, getBaseContext())) {
                mHandler.postDelayed(this, 30000);
            }
        }
    };
    /**
     * Posted 3 seconds after a start, and 1.5 seconds after a provider-change broadcast that
     * passes the debounce.
     */
    Runnable locationSettingsRunnable = new Runnable() {
        @Override
        public void run() {

            displayLocationSettingsRequest(TrackerService.this);
        }
    };

    /**
     * Posted for mServiceDuration after a start; updateServiceStopTime removes it and reposts it
     * with a later delay.
     */
    Runnable stopServiceRunnable = new Runnable() {
        @Override
        public void run() {

            LogUtil.writeToTxtFile("Tracker Service - Auto stopping.");
            stopForegroundService();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        // Registered before any start command arrives, so provider changes are watched for the
        // whole life of the instance, even before tracking begins.
        registerReceiver(mGpsSwitchStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        initSleepListener();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogUtil.writeToTxtFile("Starting Tracker Service");
        String action = "";
        String startOrigin = "";
        // A null intent, as on a system restart, leaves the action empty, and neither branch runs.
        if (intent != null) {
            action = intent.getAction();
        }

        if (action != null && action.equals("start_service")) {
            int duration = 0;
            Bundle b = intent.getExtras();
            if (b != null) {
                try{
                    // getInt returns 0 when the key is absent, and the duration check below treats
                    // 0 as "keep the default".
                    duration = b.getInt("service_duration");
                }catch (Exception e){
                    e.printStackTrace();
                }

                try{
                    // Defaults to an empty string, so the isEmpty check below never sees null from
                    // this call.
                    startOrigin = b.getString("service_start_origin", "");
                }catch (Exception e){
                    e.printStackTrace();
                }

               LogUtil.writeToTxtFile("Tracker Service - Run time set to " + duration);
            }else {
               LogUtil.writeToTxtFile("Tracker Service - Default run time set");
            }

            if (duration != 0) {
                // Minutes become milliseconds, e.g. 45 becomes 45*60*1000 = 2,700,000 ms. The
                // product is computed in int before being widened to long.
                mServiceDuration = duration * 60 * 1000;
            }

            if (!startOrigin.isEmpty()){
                if (startOrigin.equals("service_origin_push_notif")){
                    stopIfNoSpeed = true;
                }
            }
            // Every start resets the start time, so run time, wake lock timeout and extension are
            // all measured from the latest start.
            serviceStartTs = System.currentTimeMillis();
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putLong("last_tracker_start_ts", serviceStartTs);
            editor.apply();
            serviceStartTime = CommonMethods.getDateInFormat(serviceStartTs, "HH mm");
            // Posts the foreground notification first; on later starts the mNotif guard makes this
            // a no-op.
            startForegroundService();
            // Must follow the serviceStartTs and mServiceDuration assignments, because
            // acquireWakeLock sizes its timeout from them.
            checkScreenState();
            // A repeated start replaces the callback: the earlier one's updates are removed first.
            stopLocationUpdates();
            // Order matters: startLocationUpdates needs the request, the client and the new
            // callback all in place.
            createLocationRequest();
            initLocationCallback();
            startLocationUpdates();

            mHandler.postDelayed(stopServiceRunnable, mServiceDuration);
            LogUtil.writeToTxtFile("Tracker Service - Run time set to " + mServiceDuration);

            // At one fix every 5 seconds, two minutes gives at most 24 fixes, the minimum
            // checkIfUserMoving needs before deciding.
            mHandler.postDelayed(gpsRunnable, 2 * 60 * 1000);

            mHandler.postDelayed(locationSettingsRunnable, 3000);

            // Backup alarm 61 minutes after the start, 31 minutes past the default stop. It is
            // sent to AlarmService with action "stop_tracker_service".
            setAlarm(serviceStartTs + 61 * 60 * 1000);
        } else if (action != null && action.equals("stop_service")) {
           LogUtil.writeToTxtFile("Tracker Service : Stop request");
            stopForegroundService();
        }

        // Returns Service's default start mode, under which a restart may deliver a null intent,
        // as handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    protected void createLocationRequest() {
        LogUtil.writeToTxtFile("Tracker Service - Creating Location request");
        // Asks for a fix every 5 seconds at high accuracy; the settings check builds an identical
        // request so both ask for the same settings.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(5000);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if (fusedLocationClient == null){
           LogUtil.writeToTxtFile("Location client null");
        }
    }

    private void startLocationUpdates() {

        // Returns without requesting updates when neither fine nor coarse location is granted. No
        // fixes are then queued, and the speed check keeps returning early until the auto-stop
        // runs.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        // Delivers results on the main looper, the same thread that reads the queue.
        fusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());

    }

    private void stopForegroundService() {

        // Location updates are removed first so no new fixes arrive while the rest shuts down. All
        // three handler tasks are then cancelled before the notification is removed and the
        // service stops.
        stopLocationUpdates();

       LogUtil.writeToTxtFile("Tracker Service : Stopping Tracker Service");

        try {
            mHandler.removeCallbacks(stopServiceRunnable);
            mHandler.removeCallbacks(gpsRunnable);
            mHandler.removeCallbacks(locationSettingsRunnable);
        } catch (Exception e) {
           LogUtil.writeToTxtFile("Tracker Service - Error removing handler callbacks");
            e.printStackTrace();
        }

        // Passing true also removes the foreground notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Both receivers are registered in onCreate, so each must be unregistered here exactly
        // once. A wake lock taken while the screen was off is released with them.
        unregisterReceiver(mGpsSwitchStateReceiver);
        unregisterReceiver(mSleepStateReceiver);
        releaseWakeLock();
        super.onDestroy();
    }

    private void stopLocationUpdates() {
        if (fusedLocationClient != null) {
            // Removes only the callback currently held in mLocationCallback, which is why it runs
            // before initLocationCallback replaces that field.
            fusedLocationClient.removeLocationUpdates(mLocationCallback);
        }

    }

    private void initLocationCallback() {

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                // A single result can carry several fixes; each non-null one is logged and queued
                // in order.
                for (Location location : locationResult.getLocations()) {
                    if (location != null) {

                        String locString = "lat : " + location.getLatitude() + ", lng: " + location.getLongitude() + ", Timestamp : " + location.getTime()
                        + ", acc : " + location.getAccuracy()
                                + ", speed: " + String.format("%.6f", location.getSpeed());
                        // Speed accuracy exists only from API 26, so older devices log the line
                        // without it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            locString = locString + ", speed acc : " + String.format("%.6f", location.getSpeedAccuracyMetersPerSecond());
                        }
                        LogUtil.writeToLocData(locString, serviceStartTime);
                        mLocationQueue.add(location);

                        // Adding before trimming keeps the queue at no more than
                        // BUFFER_SIZE_TRACKER fixes, dropping the oldest one.
                        if (mLocationQueue.size() > Constants.BUFFER_SIZE_TRACKER) {
                            mLocationQueue.poll();
                        }
                    }

                }
            }
        };

    }

    private void startForegroundService() {

        if (mNotif != null) {
            return;
        }

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Target activity comes from the "notif_activity" preference. The request code is the
        // current time in milliseconds mod 1000, a value from 0 to 999.
        PendingIntent pendingIntent = CommonMethods.getActivityIntent(mSharedPrefs.getString("notif_activity", ""), this)
                .getPendingIntent((int) (System.currentTimeMillis() % 1000), PendingIntent.FLAG_UPDATE_CURRENT);

        // On API 26 and above, the channel must exist before the notification is shown by
        // startForeground.
        createNotificationChannel();

        mNotifBuilder
                .setContentText("Phone Mode Active")
                .setContentTitle("AutoBeacon")
                .setSmallIcon(R.drawable.ic_notify)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        mNotif = mNotifBuilder.build();

        startForeground(Constants.NOTIF_ID_TRACKER, mNotif);
    }

    private void createNotificationChannel() {
        // Creating a channel whose id already exists does not create a second one, so repeated
        // calls leave a single "Sensor Service" channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelName = "Default";
            NotificationChannel chan = new NotificationChannel("Sensor Service",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setDescription(channelName);
            mNotificationManager.createNotificationChannel(chan);
        }
    }

    private void checkIfUserMoving() {
        int queueSize = mLocationQueue.size();
        // Fewer than 24 fixes means no decision and no state change, so the service keeps running
        // until the next check or the auto-stop.
        if (queueSize < 24) {
            return;
        }

        int locationsAbove10 = 0;
        int locationsBelow5 = 0;

        for (Location location : mLocationQueue) {
            // Comparisons are strict, so a fix exactly at either limit is counted in neither
            // group.
            if (location.getSpeed() > Constants.SPEED_LOWER_LIMIT) {
                locationsAbove10++;
            }

            if (location.getSpeed() < Constants.SPEED_NOT_MOVING) {
                locationsBelow5++;
            }
        }

        // Casting before dividing avoids integer division, which would give 0 for any count below
        // the queue size. For example, 6 of 24 fixes gives 6/24*100 = 25.
        float percentAbove10 = ((float) locationsAbove10 / queueSize) * 100;
        LogUtil.writeToLocData("Data Size: " + queueSize + ", Speed above 10 km/hr : " + locationsAbove10
                + ", Percent above 10 km/hr : " + percentAbove10, serviceStartTime);

        float percentBelow5 = ((float) locationsBelow5 / queueSize) * 100;

        // Three bands: at or above PERCENT_SPEED_LOWER_LIMIT counts as moving. Between
        // PERCENT_MIGHT_BE_MOVING_LIMIT and that limit extends the run time once. Below both, only
        // the slow-fix rule can act.
        if (percentAbove10 >= Constants.PERCENT_SPEED_LOWER_LIMIT) {
            isUserMoving = true;
           LogUtil.writeToTxtFile("User is moving");
        } else {
            isUserMoving = false;
            if (percentAbove10 >= Constants.PERCENT_MIGHT_BE_MOVING_LIMIT) {
                if (!serviceTimeExtended) {
                    LogUtil.writeToTxtFile("20% speed above 10km/hr. extending service time");
                    updateServiceStopTime();
                } else {
                    LogUtil.writeToTxtFile("20% speed above 10km/hr, but service time already extended");
                }
            }
        }

        // On movement, the accelerometer service is started before this one stops, so the hand-off
        // happens inside a single check.
        if (isUserMoving) {
            startAccelerometerServiceCheck();
            stopForegroundService();
        } else {
            // Requires strictly more than PERCENT_NOT_MOVING_LIMIT slow fixes and the push-origin
            // flag; otherwise the service runs on until its stop time.
            if (percentBelow5 > Constants.PERCENT_NOT_MOVING_LIMIT) {
                if (stopIfNoSpeed) {

                    LogUtil.writeToLocData("Data Size: " + queueSize + ", Speed below 5 km/hr : " + locationsBelow5
                            + ", Percent below 5 km/hr : " + percentBelow5, serviceStartTime);
                    LogUtil.writeToLocData("Stopping service", serviceStartTime);
                    stopForegroundService();
                }
            }

        }
    }

    private void startAccelerometerServiceCheck() {
       LogUtil.writeToTxtFile("GPS movement detected. Starting accelerometer service");

        // A running AccelerometerService is restarted only when the "accel_service_status"
        // preference is false; otherwise it is left alone.
        if (!CommonMethods.isMyServiceRunning(AccelerometerService.class, this)) {
            startAccelerometerService();
        } else {
           LogUtil.writeToTxtFile("Accelerometer service already running");
            boolean accelerometerStatus = mSharedPrefs.getBoolean("accel_service_status", false);
            if (!accelerometerStatus) {
               LogUtil.writeToTxtFile("Stopping and starting accelerometer service");
                stopService(new Intent(this, AccelerometerService.class));
                startAccelerometerService();
            }


        }

    }

    private void startAccelerometerService() {
       LogUtil.writeToTxtFile("Starting Accelerometer service");

        Intent startService = new Intent(this, AccelerometerService.class);
        startService.setAction("start_service");
        // From API 26, startForegroundService is the call that lets the service be started while
        // this app may be in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startService);
        } else {
            startService(startService);
        }
    }

    /**
     * Check if the device's location settings are adequate for the app's needs using the
     * {@link SettingsClient#checkLocationSettings(LocationSettingsRequest)} method, with the results
     * provided through a {@link Task}.
     */
    private void displayLocationSettingsRequest(Context context) {
       LogUtil.writeToTxtFile("Tracker Service - Checking location settings");

        // Mirrors the tracking request's 5-second, high-accuracy settings, so the check asks for
        // what tracking will actually need.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(5000);

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(context);


        // The check is asynchronous; the listener runs once the Task completes.
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {

                try {
                    // getResult rethrows the settings failure as ApiException, whose status code
                    // picks the branch below.
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    // All location settings are satisfied. The client can initialize location
                    // requests here.
                   LogUtil.writeToTxtFile("All location settings are satisfied.");
                    locationCheck = true;

                    // The settings check can be posted by the provider receiver before any start,
                    // when the manager is still unset.
                    if (mNotificationManager != null) {
                        mNotificationManager.cancel(Constants.NOTIF_ID_GPS);
                    }


                } catch (ApiException exception) {
                    // Status codes other than these two are ignored, leaving any existing GPS
                    // notification as it is.
                    switch (exception.getStatusCode()) {

                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the
                            // user a notification.
                           LogUtil.writeToTxtFile("Location settings are not satisfied. Showing the user a notif to enable location");

                            // Opens the system location-source settings in a new, cleared task; a
                            // service has no activity to start it from.
                            Intent switchOnLocation = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            switchOnLocation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(TrackerService.this, 0, switchOnLocation, 0);

                            NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(TrackerService.this, "Sensor Service")
                                    .setSmallIcon(R.drawable.ic_notify)

                                    .setContentTitle("AutoBeacon not recording your trip")
                                    .setContentText("Enable Location to record trip")
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setContentIntent(resultPendingIntent)
                                    .setAutoCancel(true); // clear notification after click
                            mNotificationManager.notify(Constants.NOTIF_ID_GPS, notifBuilder.build());
                            locationCheck = false;
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the notification.
                           LogUtil.writeToTxtFile("Location settings are not satisfied. But settings not available for change");
                            break;
                    }
                }
            }
        });
    }


    private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Debounces bursts of provider-change broadcasts. With a broadcast at t=0 and another
            // at t=1.2 s, the second is only logged. Any pending check is then replaced by one
            // posted 1.5 seconds later.
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {

                if ((System.currentTimeMillis() - locationSettingsCheckTS) > 2000) {
                   LogUtil.writeToTxtFile("Tracker Service - User changed location settings");
                    locationSettingsCheckTS = System.currentTimeMillis();
                    mHandler.removeCallbacks(locationSettingsRunnable);
                    mHandler.postDelayed(locationSettingsRunnable, 1500);

                } else {
                   LogUtil.writeToTxtFile("Tracker Service - location check recently done");
                }
            }
        }
    };

    /**
     * Starts at 0, so the first provider-change broadcast always passes the 2-second debounce.
     */
    private long locationSettingsCheckTS = 0;

    private void initSleepListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on and off broadcasts reach only receivers registered at runtime, which is why
        // this registers in code.
        registerReceiver(mSleepStateReceiver, filter);
    }

    private BroadcastReceiver mSleepStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
               LogUtil.writeToTxtFile("Tracker Service - Acquiring wake lock.");
                acquireWakeLock();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
               LogUtil.writeToTxtFile("Tracker Service - Releasing wake lock.");
                releaseWakeLock();
            }
        }
    };

    private void checkScreenState() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // If the screen is already off at start, no SCREEN_OFF broadcast will come, so the lock is
        // taken now.
        boolean isScreenOn = powerManager.isInteractive();
        if (isScreenOn) {
           LogUtil.writeToTxtFile("Tracker Service - Screen on.");
        } else {
            acquireWakeLock();
        }
    }

    private void acquireWakeLock() {
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoBeacon::WakeLock");
            // One release undoes any number of acquires
            mWakeLock.setReferenceCounted(false);
        }

        // The timeout is the remaining run time. A screen-off 10 minutes into a default 30-minute
        // run gives 1,200,000 ms. One second or less remaining takes no lock.
        long timeLeft = (serviceStartTs + mServiceDuration) - System.currentTimeMillis();
        if (timeLeft > 1000){
            try {
                mWakeLock.acquire(timeLeft);
            } catch (Exception e) {
               LogUtil.writeToTxtFile("Tracker Service - Error Acquiring wake lock. " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

    }

    private void releaseWakeLock() {
        try {
            // Does nothing if the lock was never created or has already timed out.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        } catch (Exception e) {
           LogUtil.writeToTxtFile("Tracker Service - Error releasing wake lock. " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private void setAlarm(long ts){

       LogUtil.writeToTxtFile("Tracker Service - Setting alarm.");

        Intent intent = new Intent(this, AlarmService.class);
        intent.setAction("stop_tracker_service");
        // Flags 0 reuses any matching PendingIntent as it stands.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, REQUEST_CODE_STOP_TRACKER_SERVICE, intent, 0);

        if (mAlarmManager != null){
            // RTC_WAKEUP uses wall-clock time and wakes the device. From API 19, set() may deliver
            // the alarm later than the given time.
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, ts, pendingIntent);
        }

    }

    private void updateAlarm(long ts){

       LogUtil.writeToTxtFile("Tracker Service - updating alarm.");

        Intent intent = new Intent(this, AlarmService.class);
        intent.setAction("stop_tracker_service");
        // FLAG_UPDATE_CURRENT with the same request code and intent returns the existing
        // PendingIntent, so set() moves the alarm rather than adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, REQUEST_CODE_STOP_TRACKER_SERVICE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (mAlarmManager != null){
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, ts, pendingIntent);
        }
    }

    private void updateServiceStopTime(){
        long timePassed = System.currentTimeMillis() - serviceStartTs;
        if (timePassed < mServiceDuration) {
            // Remaining time plus ten minutes. With a 30-minute run checked at minute 12:
            // 1,800,000 - 720,000 + 600,000 = 1,680,000 ms, giving a stop at minute 40. If the run
            // time has already passed, nothing changes and the flag stays false.
            long timeLeft = mServiceDuration - timePassed + 10 * 60 * 1000;
            mHandler.removeCallbacks(stopServiceRunnable);
            mHandler.postDelayed(stopServiceRunnable, timeLeft);
           LogUtil.writeToTxtFile("Tracker Service - Service time extended by " + timeLeft);
            serviceTimeExtended = true;
            // The backup alarm is moved to two minutes after the new stop time, now + timeLeft.
            updateAlarm(System.currentTimeMillis() + timeLeft + 2 * 60 * 1000);
        }
    }


}
