/*
 * Drives the crash-detection path of AccelerometerService under Robolectric. setUp puts the app in
 * device-accelerometer mode with CRASH_DETECTION on, logs a user in, grants location, posts a
 * battery level and adds a shadow accelerometer and gyroscope. crash() then feeds the service a
 * moving location and a burst of vertical acceleration until notification 6 appears. The tests
 * check what follows: the cancel button's report, and uploads that are refused or find no
 * connection, which are kept in crash_data_table and later sent by WorkerService's
 * update_pending_crash_data action. One test stores several rows itself and checks that a second
 * replay intent still sends them all.
 */
package com.torvera.beaconapp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.torvera.beaconapp.TestHost;
import com.torvera.beaconapp.sdk.model.DBModule;
import com.torvera.beaconapp.sdk.services.AccelerometerService;
import com.torvera.beaconapp.sdk.services.WorkerService;
import com.torvera.beaconapp.sdk.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.concurrent.TimeUnit;

import platformstub.PlatformServer;

/**
 * Crash detection while recording, with the CRASH_DETECTION preference on as the device's
 * preferences would hold it: a made impact, its countdown notification, cancel, upload and retry.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashDetectionTest {

    private Application mApp;
    private SharedPreferences mPrefs;
    private SensorManager mSensors;
    /**
     * These are the Sensor objects added to the shadow SensorManager in setUp, and crash() sets
     * the same instances on every event it sends.
     */
    private Sensor mAccel, mGyro;
    private NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        // PlatformServer is reset first so that the reports each test reads from
        // PlatformServer.crashes() are its own.
        PlatformServer.reset();
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // commit() writes synchronously, so the mode and the CRASH_DETECTION flag are stored
        // before any service is started.
        mPrefs.edit().putString("app_mode", "DEVICE_ACCEL").putBoolean("CRASH_DETECTION", true).commit();
        TestHost.logIn("crash@example.com", "Asha");
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A level of 80 on a scale of 100 is 80 %. Because the broadcast is sticky, a receiver
        // registered later still gets it.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        mSensors = (SensorManager) mApp.getSystemService(SensorManager.class);
        mAccel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        mGyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(mSensors).addSensor(mAccel);
        shadowOf(mSensors).addSensor(mGyro);
        mNotifications = (NotificationManager) mApp.getSystemService(NotificationManager.class);
    }

    /**
     * Records at 54 km/h with the phone still, then an impact of about 3 g for 0.6 s, until the
     * service's 6-second crash check raises the crash notification. The service samples on wall-clock
     * time, so the test plays the sensors at that pace.
     */
    private Notification crash() throws Exception {
        // create() and then startCommand(0, 1) run onCreate and onStartCommand with start id 1, as
        // for a start_service intent.
        Robolectric.buildService(AccelerometerService.class, new Intent().setAction("start_service")).create().startCommand(0, 1);
        LocationManager locations = (LocationManager) mApp.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        // 15 m/s is 54 km/h (15 × 3.6). The retry test checks the uploaded speed against this
        // value.
        fix.setSpeed(15f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        // Each pass sends one accelerometer sample and one gyroscope sample. The loop ends once
        // notification 6 exists, and the assertion below fails it after 600 passes.
        for (int i = 0; shadowOf(mNotifications).getNotification(6) == null; i++) {
            assertTrue("no crash detected", i < 600);
            // Passes 150 to 179, 30 samples in all, read 29.4 m/s² on z, three times the resting
            // 9.8. Each pass sleeps 20 ms of real time, so the phone is still for about 3 s and
            // then the impact lasts about 0.6 s.
            float az = i >= 150 && i < 180 ? 29.4f : 9.8f;
            shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(mAccel).setValues(new float[]{0.1f, 0.2f, az}).setTimestamp(i).build());
            shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(mGyro).setValues(new float[]{0.01f, 0.02f, 0.01f}).setTimestamp(i).build());
            // Runs the main-looper work due in the next 5 ms so the service's posted tasks keep
            // pace with the samples. The 20 ms sleep supplies the real time its wall-clock
            // sampling needs.
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return shadowOf(mNotifications).getNotification(6);
    }

    /** The notification's custom view as the system shows it. */
    private View shown(Notification notification) {
        // Inflates the notification's RemoteViews into a throwaway FrameLayout parent, so that
        // tests can find views by id and click buttons. Each call builds a new view tree from the
        // notification's current contentView.
        return notification.contentView.apply(mApp, new FrameLayout(mApp));
    }

    private static String text(View view, int id) {
        // If the id is missing or the view is not a TextView, the cast or the call throws, and
        // that fails the test.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void cancelledCrashStopsTheCountdownAndIsReportedAsCancelled() throws Exception {
        Notification notification = crash();
        View view = shown(notification);
        assertEquals("Crash Service", notification.getChannelId());
        assertEquals("Potential Crash Detected", text(view, R.id.tv_custom_notification_crash_detection_message));
        // Right after the prompt is raised, the countdown text must parse as an integer greater
        // than 5.
        assertTrue(Integer.parseInt(text(view, R.id.tv_custom_notification_crash_detection_countdown)) > 5);
        // cd_user_response is true while the prompt is up, and the cancel click must turn it
        // false.
        assertTrue(mPrefs.getBoolean("cd_user_response", false));

        // Clicks the cancel button on the applied view. Idling the main looper afterwards runs
        // whatever the click posted before the preference is read.
        view.findViewById(R.id.bt_custom_notification_crash_detection_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mPrefs.getBoolean("cd_user_response", true));
        // The cancelled report is uploaded in the background, so waitFor polls until the server
        // holds one.
        TestHost.waitFor(() -> !PlatformServer.crashes().isEmpty());
        assertNull(shadowOf(mNotifications).getNotification(6));
        JsonObject report = PlatformServer.crashes().get(0);
        // crashFlag 0 marks the cancelled crash. The uncancelled reports below carry 1.
        assertEquals(0, report.get("crashFlag").getAsInt());
        assertEquals("crash@example.com", report.get("username").getAsString());
        // gVal must be above 1.5 g, which is 1.5 × 9.81 = 14.715 m/s². The 29.4 m/s² impact
        // samples clear this.
        assertTrue(report.get("gVal").getAsDouble() > 1.5 * 9.81);
    }

    @Test
    public void uncancelledCrashIsReportedAndARefusedReportIsSentAgainByTheWorkerService() throws Exception {
        // The next addTripCrashData request is answered with 503, so the service's first upload
        // fails and the report is kept for a retry.
        PlatformServer.refuseNext("addTripCrashData", 503);
        crash();
        // The notification is looked up and re-inflated on each poll, because its countdown text
        // changes. The wait ends when the countdown reads 5.
        TestHost.waitFor(() -> text(shown(shadowOf(mNotifications).getNotification(6)),
                R.id.tv_custom_notification_crash_detection_countdown).equals("5"));
        // The refused report is stored in crash_data_table under URL_ADD_CRASH_DATA.
        TestHost.waitFor(() -> !TripEndTest.query("SELECT url FROM crash_data_table").isEmpty());
        assertEquals(Constants.URL_ADD_CRASH_DATA, TripEndTest.query("SELECT url FROM crash_data_table").get(0));
        // This message is shown even though the server refused the upload; the next assertion
        // confirms the server recorded no crash.
        assertTrue(text(shown(shadowOf(mNotifications).getNotification(6)), R.id.tv_custom_notification_crash_detection_message)
                .startsWith("Crash details sent to server "));
        assertTrue(PlatformServer.crashes().isEmpty());

        // handleIntent runs onHandleIntent for update_pending_crash_data. The wait below ends only
        // when every stored row has been sent and removed.
        Robolectric.buildIntentService(WorkerService.class, new Intent(mApp, WorkerService.class)
                .setAction("update_pending_crash_data")).create().handleIntent();
        TestHost.waitFor(() -> TripEndTest.query("SELECT url FROM crash_data_table").isEmpty());
        List<JsonObject> crashes = PlatformServer.crashes();
        assertEquals(1, crashes.size());
        assertEquals(1, crashes.get(0).get("crashFlag").getAsInt());
        // Speed is uploaded in m/s, so multiplying by 3.6 must give 54.0 km/h (15 × 3.6), within
        // 0.1.
        assertEquals(54.0, crashes.get(0).get("speed").getAsDouble() * 3.6, 0.1);
    }

    @Test
    public void crashReportThatFindsNoConnectionIsSentAgainByTheWorkerService() throws Exception {
        // With the server unreachable, the upload gets no HTTP answer at all. This is the second
        // way a report ends up stored for a retry.
        PlatformServer.setReachable(false);
        crash();
        TestHost.waitFor(() -> !TripEndTest.query("SELECT url FROM crash_data_table").isEmpty());
        // Reachability is restored only after the row is stored, so the worker's replay is the
        // request that succeeds.
        PlatformServer.setReachable(true);
        Robolectric.buildIntentService(WorkerService.class, new Intent(mApp, WorkerService.class)
                .setAction("update_pending_crash_data")).create().handleIntent();
        TestHost.waitFor(() -> TripEndTest.query("SELECT url FROM crash_data_table").isEmpty());
        assertEquals(1, PlatformServer.crashes().size());
    }

    @Test
    public void aSecondPendingCrashIntentWhileTheFirstReplaysStillReplaysAllItsReports() throws Exception {
        // One controller serves both handleIntent calls, so the second intent reaches the same
        // service instance as the first.
        IntentServiceController<WorkerService> worker = Robolectric.buildIntentService(WorkerService.class,
                new Intent(mApp, WorkerService.class).setAction("update_pending_crash_data")).create();
        pending("2024-01-01T10:00:00");
        worker.handleIntent();
        // The pause gives the first replay time to start before two more rows are stored.
        Thread.sleep(100);
        pending("2024-01-01T11:00:00");
        pending("2024-01-01T12:00:00");
        worker.handleIntent();                   // while the first replay runs
        TestHost.waitFor(() -> TripEndTest.query("SELECT url FROM crash_data_table").isEmpty());
        // All three rows must arrive: the one stored before the first replay, plus the two stored
        // while it was running.
        assertEquals(3, PlatformServer.crashes().size());
    }

    /** A report stored for retry as the recording service stores one that failed. */
    private void pending(String timestamp) {
        // Each row holds the upload url, its timestamp and a JSON payload with crashFlag 1. The
        // payload repeats the timestamp, so the rows in the replay test differ.
        ContentValues row = new ContentValues();
        row.put("url", Constants.URL_ADD_CRASH_DATA);
        row.put("timestamp", timestamp);
        row.put("payload", "{\"timestamp\":\"" + timestamp + "\",\"crashFlag\":1}");
        DBModule.getDatabase(mApp).getWritableDatabase().insert("crash_data_table", null, row);
    }
}
