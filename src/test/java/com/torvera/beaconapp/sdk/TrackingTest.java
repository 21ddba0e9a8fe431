/*
 * Plays the device for each way a trip starts or ends: activity recognition results, boot and
 * package-replaced broadcasts, Bluetooth connections and a change of location providers. Each
 * service is built from the intent the shadow application recorded when it was started.
 * AccelerometerService writes sensor and location lines to a CSV file. TrackerService watches
 * location speeds for a set number of minutes and then hands over to recording, extends its run or
 * stops; an alarm also stops it. Timing comes from advancing the main looper five seconds at a
 * time.
 */
package com.torvera.beaconapp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.torvera.beaconapp.TestHost;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.torvera.beaconapp.sdk.services.AccelerometerService;
import com.torvera.beaconapp.sdk.services.BackgroundDetectedActivitiesService;
import com.torvera.beaconapp.sdk.services.DetectedActivitiesIntentService;
import com.torvera.beaconapp.sdk.services.LocationSettingsCheckService;
import com.torvera.beaconapp.sdk.services.TrackerService;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.Singleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Trip detection and recording, each job from its own start; the test plays the device. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private Application mApp;
    private SharedPreferences mPrefs;
    private LocationManager mLocationManager;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // Phone mode is set here; the boot test clears it to show that nothing starts then.
        mPrefs.edit().putString("app_mode", "DEVICE_ACCEL").commit();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        mLocationManager = (LocationManager) mApp.getSystemService(LocationManager.class);
        // getRequests is static, so requests from an earlier test are cleared first.
        ActivityRecognitionClient.getRequests().clear();
    }

    @Test
    public void activityRecognitionStartsRecordingOnlyForAConfidentVehicleResult() throws Exception {
        CommonMethods.startActivityTracking(mApp);
        // FLAG_NO_CREATE returns a PendingIntent only if tracking already made one with request
        // code 1 for this service. The interval registered for it must be 10000 ms.
        PendingIntent registered = PendingIntent.getService(mApp, 1,
                new Intent(mApp, DetectedActivitiesIntentService.class), PendingIntent.FLAG_NO_CREATE);
        assertEquals(Long.valueOf(10000), ActivityRecognitionClient.getRequests().get(registered));

        // Confidence 71 starts recording and 70 starts nothing, so the bar lies between the two
        // values.
        recognise(registered, DetectedActivity.IN_VEHICLE, 71);
        assertStarted(AccelerometerService.class, "start_service");
        recognise(registered, DetectedActivity.IN_VEHICLE, 70);
        // getNextStartedService pops the oldest start. assertStarted has already consumed the
        // first one, so null here means the second result started nothing.
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void bootAndPackageReplacedRegisterActivityUpdatesAgainInPhoneMode() {
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // The request map is cleared each round, so each action must register exactly one
            // request on its own.
            ActivityRecognitionClient.getRequests().clear();
            broadcast(new Intent(action));
            // The service is built from the intent the broadcast receiver started. It registers
            // once and then stops itself.
            ServiceController<BackgroundDetectedActivitiesService> service = Robolectric.buildService(
                    BackgroundDetectedActivitiesService.class,
                    assertStarted(BackgroundDetectedActivitiesService.class, "start_service")).create().startCommand(0, 1);
            assertEquals(1, ActivityRecognitionClient.getRequests().size());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        }
        // With app_mode empty, the same boot broadcast starts no service.
        mPrefs.edit().putString("app_mode", "").commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void recordingWritesSensorAndLocationLinesInTheScorersFormat() throws Exception {
        SensorManager sensors = (SensorManager) mApp.getSystemService(SensorManager.class);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(accel);
        shadowOf(sensors).addSensor(gyro);
        // A sticky battery level of 80 out of 100 is in place before recording starts.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        Robolectric.buildService(AccelerometerService.class, new Intent().setAction("start_service")).create().startCommand(0, 1);

        // The values are exact in binary (0.5, 0.25, 9.75, 0.125, -0.5, 0.0625), so their
        // six-decimal text is known exactly; for example, 0.0625 is written as 0.062500.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accel).setValues(new float[]{0.5f, 0.25f, 9.75f}).setTimestamp(1).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyro).setValues(new float[]{0.125f, -0.5f, 0.0625f}).setTimestamp(1).build());
        shadowOf(mLocationManager).simulateLocation(fix(20f));
        // The file is named from Singleton's mFileName, which is read only after the service has
        // started.
        File csv = new File(mApp.getExternalFilesDir(null), "PhoneAppR/input_data/" + Singleton.getInstance().mFileName + ".csv");
        // the service throttles its lines on the real clock: run it until a plain accelerometer line follows the first
        TestHost.waitFor(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return csv.exists() && Files.readAllLines(csv.toPath()).stream().anyMatch(l -> l.startsWith("$$4") && l.split(",").length == 5);
        });
        // Lines are classed by tag and field count. $$4 with 5 fields is acceleration. $$4 with 13
        // fields and field 5 equal to "1" is a location. Anything else must be a $$3 gyroscope
        // line.
        int accLines = 0, gpsLines = 0, gyroLines = 0;
        for (String line : Files.readAllLines(csv.toPath())) {
            String[] f = line.split(",");
            if (f[0].equals("$$4") && f.length == 5) {
                accLines++;
                assertEquals("0.500000,0.250000,9.750000", f[2] + "," + f[3] + "," + f[4]);
            } else if (f[0].equals("$$4") && f.length == 13 && f[5].equals("1")) {
                gpsLines++;
                // Parsing throws if field 6 is not a whole number, and that fails the test.
                Long.parseLong(f[6]);
                // Latitude 12.97, longitude 77.59 and speed 20 m/s from the location helper, in
                // six-decimal form.
                assertEquals("12.970000,77.590000,20.000000", f[7] + "," + f[8] + "," + f[9]);
            } else {
                gyroLines++;
                assertEquals("$$3", f[0]);
                assertTrue(Long.parseLong(f[1]) != 0);
                assertEquals("0.125000,-0.500000,0.062500", f[2] + "," + f[3] + "," + f[4]);
            }
        }
        // Every kind of line must appear at least once.
        assertTrue(accLines > 0 && gpsLines > 0 && gyroLines > 0);
    }

    @Test
    public void trackerHandsOverToRecordingWhenHalfItsFixesMove() {
        ServiceController<TrackerService> tracker = startTracker(15);
        // 24 readings, 5 s of looper time apart, cover 120 s. Even readings move at 3 m/s and odd
        // ones at 0.5 m/s, so 12 of 24, half, are moving by the 2-minute check.
        for (int i = 0; i < 24; i++) {
            shadowOf(mLocationManager).simulateLocation(fix(i % 2 == 0 ? 3f : 0.5f));
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        assertStarted(AccelerometerService.class, "start_service");
        // After handing over to recording, the tracker stops itself.
        assertTrue(shadowOf(tracker.get()).isStoppedBySelf());
    }

    @Test
    public void trackerStopsAtItsDurationWhenNotMovingAndOnItsAlarm() {
        ServiceController<TrackerService> tracker = startTracker(5);
        // 59 readings × 5 s = 295 s. Only i = 0, 8, …, 56 move, which is 8 of 59, so there is no
        // hand-over and the 5-minute run is still going.
        for (int i = 0; i < 59; i++) {
            shadowOf(mLocationManager).simulateLocation(fix(i % 8 == 0 ? 3f : 0.5f));
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        assertFalse(shadowOf(tracker.get()).isStoppedBySelf());
        // One more 5 s step reaches 300 s, the full 5 minutes. The tracker stops itself and starts
        // nothing.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(shadowOf(tracker.get()).isStoppedBySelf());
        assertNull(shadowOf(mApp).getNextStartedService());

        tracker = startTracker(120);
        // The ActivityManager now lists TrackerService as running before its alarm is fired.
        running(TrackerService.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is due 61 minutes after the stored start time (61 × 60 × 1000 = 3,660,000 ms),
        // not at the 120-minute duration.
        assertEquals(mPrefs.getLong("last_tracker_start_ts", 0) + 61 * 60 * 1000, alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        // Firing the alarm and idling leads to a stop_service start of TrackerService. That intent
        // is delivered to the same instance, which then stops itself.
        tracker.withIntent(assertStarted(TrackerService.class, "stop_service")).startCommand(0, 2);
        assertTrue(shadowOf(tracker.get()).isStoppedBySelf());
    }

    @Test
    @Config(instrumentedPackages = "com.torvera.beaconapp.sdk.services")   // its clock reads follow the looper's time
    public void trackerExtendsItsRunOnceWhenSomeFixesMoveAndMovesItsAlarmPastTheNewStop() {
        ServiceController<TrackerService> tracker = startTracker(5);
        for (int i = 0; i < 179; i++) {          // a third of the fixes move: the run is extended at the 2-minute check
            shadowOf(mLocationManager).simulateLocation(fix(i % 3 == 0 ? 3f : 0.5f));
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        // 179 × 5 s = 895 s and the run continues. The step to 900 s, or 15 minutes, stops it, so
        // the 5-minute run was extended to 15.
        assertFalse(shadowOf(tracker.get()).isStoppedBySelf());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(shadowOf(tracker.get()).isStoppedBySelf());
        long start = mPrefs.getLong("last_tracker_start_ts", 0);
        // The alarm now sits 17 minutes after start (1,020,000 ms), two minutes past the new
        // 15-minute stop.
        assertEquals(start + 17 * 60 * 1000, shadowOf((AlarmManager) mApp.getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void aSecondStartKeepsOneLocationRequestAndAStoppedTrackerHoldsNoWakeLock() {
        shadowOf((PowerManager) mApp.getSystemService(PowerManager.class)).setIsInteractive(false);
        // A second startCommand, with start id 2, reaches the same instance, yet the GPS request
        // list must still hold one entry.
        ServiceController<TrackerService> tracker = startTracker(15).startCommand(0, 2);
        assertEquals(1, shadowOf(mLocationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // After stop_service and destroy(), the location request must be removed and the latest
        // wake lock released.
        tracker.withIntent(new Intent(mApp, TrackerService.class).setAction("stop_service")).startCommand(0, 3).destroy();
        assertTrue(shadowOf(mLocationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        // AccelerometerService, started twice in the same way, must also keep a single GPS
        // request.
        Robolectric.buildService(AccelerometerService.class, new Intent().setAction("start_service")).create()
                .startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, shadowOf(mLocationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void vehicleBluetoothConnectionStartsRecordingOtherDevicesDoNot() {
        // Only the MAC address stored under vehicle_bt_device_mac_address starts recording;
        // another device's ACL connection starts nothing.
        mPrefs.edit().putString("vehicle_bt_device_mac_address", "00:11:22:33:44:55").commit();
        connect("66:77:88:99:AA:BB");
        assertNull(shadowOf(mApp).getNextStartedService());
        connect("00:11:22:33:44:55");
        assertStarted(AccelerometerService.class, "start_service");
    }

    @Test
    public void providersChangePromptsToEnableLocationWhileGpsIsOff() {
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(NotificationManager.class);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        checkSettings();
        // The prompt is notification 4, and its title is read from the notification's extras.
        Notification prompt = shadowOf(notifications).getNotification(4);
        assertEquals("AutoBeacon not recording your trips", prompt.extras.getString(Notification.EXTRA_TITLE));

        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        checkSettings();
        // Once GPS is enabled again, the same check removes notification 4.
        assertNull(shadowOf(notifications).getNotification(4));
    }

    /** BtServiceStarter answers the device's providers change with a LocationSettingsCheckService, which stops when checked. */
    private void checkSettings() {
        // Idling delivers the pending providers-change broadcast, so its receiver starts the check
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<LocationSettingsCheckService> check = Robolectric.buildService(LocationSettingsCheckService.class,
                assertStarted(LocationSettingsCheckService.class, null)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(check.get()).isStoppedBySelf());
        // After the check stops itself, no further service may have been started.
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    private ServiceController<TrackerService> startTracker(int minutes) {
        // service_duration is in minutes. The tests above time it with looper steps; for example,
        // 5 minutes stops at 300 s.
        Intent start = new Intent(mApp, TrackerService.class).setAction("start_service")
                .putExtra("service_duration", minutes).putExtra("service_start_origin", "service_origin_app_open");
        return Robolectric.buildService(TrackerService.class, start).create().startCommand(0, 1);
    }

    /** The device's activity recogniser: fires the registered PendingIntent with its result. */
    private void recognise(PendingIntent registered, int type, int confidence) throws Exception {
        // send() with a fill-in intent adds the result extra to the registered service intent.
        // Robolectric records this as a started service, which is then built and handled on the
        // test thread.
        registered.send(mApp, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT,
                new ActivityRecognitionResult(Collections.singletonList(new DetectedActivity(type, confidence)))));
        Robolectric.buildIntentService(DetectedActivitiesIntentService.class,
                assertStarted(DetectedActivitiesIntentService.class, null)).create().handleIntent();
    }

    private void connect(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Simulates an ACL connection to the device at this address. The broadcast carries the
        // device in EXTRA_DEVICE.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private void broadcast(Intent intent) {
        // Idling the main looper after sending runs the receivers before the caller makes its
        // assertions.
        mApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's list of this app's running services. */
    private void running(Class<?>... services) {
        // Replaces the shadow ActivityManager's list of running services with exactly these
        // classes, so code that lists running services sees them.
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(mApp, service);
            infos.add(info);
        }
        shadowOf((ActivityManager) mApp.getSystemService(ActivityManager.class)).setServices(infos);
    }

    private Location fix(float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(12.97);
        location.setLongitude(77.59);
        location.setSpeed(speed);
        // Every reading has 5 m accuracy at the same spot, whose coordinates the recording test
        // expects in the CSV.
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Pops the oldest recorded service start and checks its class and action; a null action
     * matches an intent started without one. The intent is returned so the caller can build the
     * service from it.
     */
    private Intent assertStarted(Class<?> service, String action) {
        Intent started = shadowOf(mApp).getNextStartedService();
        assertNotNull(started);
        assertEquals(service.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
        return started;
    }
}
