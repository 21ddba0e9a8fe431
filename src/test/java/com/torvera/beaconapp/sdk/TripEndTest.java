/*
 * Runs a recorded trip through its end under Robolectric and checks each result. Each test writes
 * a made drive with TripScoringTest.writeDrive, then lets AccelerometerService activity reports or
 * WorkerService actions score it. It then checks the rows in trip_history, driving_alerts and
 * gps_points through query, the trips PlatformServer received, and the preferences
 * last_trip_update_to_db_phone and last_trip_update_to_server_phone, which mark when a trip was
 * saved and when it was uploaded. The last two tests send GPSDataRequestModel lists to
 * GPSDataSyncService to fetch a trip's track back into gps_points.
 */
package com.torvera.beaconapp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.torvera.beaconapp.TestHost;
import com.torvera.beaconapp.sdk.model.DBModule;
import com.torvera.beaconapp.sdk.network.VolleyResult;
import com.torvera.beaconapp.sdk.network.VolleyService;
import com.torvera.beaconapp.sdk.services.AccelerometerService;
import com.torvera.beaconapp.sdk.services.GPSDataSyncService;
import com.torvera.beaconapp.sdk.services.TrackerService;
import com.torvera.beaconapp.sdk.services.WorkerService;
import com.torvera.beaconapp.sdk.utils.Constants;
import com.torvera.beaconapp.sdk.utils.GPSDataRequestModel;
import com.torvera.beaconapp.sdk.utils.Singleton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import platformstub.PlatformServer;

/** A recorded trip to its end: scored, saved, uploaded (and retried), its GPS track synced. */
@RunWith(RobolectricTestRunner.class)
public class TripEndTest {

    private Application mApp;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // commit() writes synchronously, so the mode is stored before any service started later in
        // the test reads it.
        mPrefs.edit().putString("app_mode", "DEVICE_ACCEL").commit();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A sticky broadcast stays available after sending, so any later registerReceiver(null,
        // filter) for ACTION_BATTERY_CHANGED reads level 80 of scale 100, that is 80%.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, passing or failing, so a trip left processing cannot write into
        // the next test's folders or database.
        waitForTripProcessing();
    }

    /** A trip still being processed in the background would write into the next test's folders. */
    static void waitForTripProcessing() throws Exception {
        // The condition holds once no thread other than the caller has any stack frame in a class
        // under com.torvera.beaconapp.sdk; the caller is left out because this test class sits in
        // that package.
        TestHost.waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("com.torvera.beaconapp.sdk."))));
    }

    /**
     * Returns each row as its columns joined with "|", so a row of 3 and 30 reads "3|30"; a SQL
     * NULL becomes the text "null" and no match gives an empty list.
     */
    static List<String> query(String sql, String... args) {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the cursor even when an assertion inside the caller's later
        // code fails.
        try (Cursor c = DBModule.getDatabase(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void tripEndsOnSixteenNonVehicleReportsInARowAndIsScoredSavedAndUploaded() throws Exception {
        TestHost.logIn("trip.end@example.com", "Asha");
        List<String> messages = new ArrayList<>();
        // Records the "message" extra of every local data_update broadcast; the test expects
        // exactly one, script_called, by the end of the trip.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("data_update"));
        SensorManager sensors = (SensorManager) mApp.getSystemService(SensorManager.class);
        // Without an accelerometer the service would have no sensor to listen to, and the
        // hasListener checks below could not tell recording from not recording.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        // start_service with start id 1 begins recording; later reports reuse the same controller
        // with rising start ids.
        ServiceController<AccelerometerService> service = Robolectric.buildService(AccelerometerService.class,
                new Intent().setAction("start_service")).create().startCommand(0, 1);
        // The file name is the trip's start time in milliseconds, which is why it parses as a long
        // and is matched against trip_start_time and the upload marker.
        String fileName = Singleton.getInstance().mFileName;   // the recording file the service writes: a made drive in its place
        long start = Long.parseLong(fileName);
        TripScoringTest.writeDrive(start, TripScoringTest.steady(20.0, 30));

        // 15 confident non-vehicle reports, a confident IN_VEHICLE one that resets the run, then 16 more
        int id = 2;
        for (int i = 0; i < 15; i++) service.withIntent(report("3")).startCommand(0, id++);
        service.withIntent(report("0")).startCommand(0, id++);
        for (int i = 0; i < 15; i++) service.withIntent(report("7")).startCommand(0, id++);
        // After the reset by the IN_VEHICLE report, 15 non-vehicle reports in a row are not yet
        // enough, so the accelerometer is still registered.
        assertTrue(shadowOf(sensors).hasListener(service.get()));
        service.withIntent(report("7")).startCommand(0, id);
        // The 16th report in a row ends recording and unregisters the sensor listener.
        assertFalse(shadowOf(sensors).hasListener(service.get()));

        // Both conditions are needed: the service stopping itself, and the upload marker reaching
        // this trip's start, which happens after the server accepted it.
        TestHost.waitFor(() -> shadowOf(service.get()).isStoppedBySelf() && mPrefs.getLong("last_trip_update_to_server_phone", 0) == start);
        assertEquals(Collections.singletonList("script_called"), messages);
        JsonObject trip = PlatformServer.trips().stream().filter(t -> t.get("startTime").getAsLong() == start).findFirst().get();
        assertEquals("trip.end@example.com", trip.get("username").getAsString());
        // Three alerts on the server match the three driving_alerts rows checked below.
        assertEquals(3, trip.getAsJsonArray("alerts").size());
        // 30 fixes one second apart at 20 m/s cover 29 s, so 580 m, stored as 0.58 km with score
        // 90 and overspeed score 50.
        assertEquals(Collections.singletonList(trip.get("tripId").getAsInt() + "|0.58|90.0|50.0|Be mindful of Overspeeding|DEVICE_ACCEL"),
                query("SELECT trip_id, trip_total_distance, trip_driving_score, trip_overspeed_score, trip_insight, trip_mode"
                        + " FROM trip_history WHERE trip_start_time = ?", fileName));
        assertEquals(Collections.singletonList("3|30"), query("SELECT (SELECT count(*) FROM driving_alerts WHERE da_igni_timestamp = ?),"
                + " (SELECT count(*) FROM gps_points WHERE gps_igni_ts = ?)", fileName, fileName));
        Notification summary = shadowOf((NotificationManager) mApp.getSystemService(NotificationManager.class)).getNotification(5);
        // The notification rounds the same 0.58 km to one decimal, giving 0.6.
        assertEquals("Distance: 0.6 km, Driving Score: 90. Be mindful of Overspeeding", summary.extras.getString(Notification.EXTRA_TEXT));
        // At trip end TrackerService is started again, tagged with the trip-end origin.
        Intent tracker = shadowOf(mApp).getNextStartedService();
        assertEquals(TrackerService.class.getName(), tracker.getComponent().getClassName());
        assertEquals("service_origin_trip_end", tracker.getStringExtra("service_start_origin"));
    }

    private static Intent report(String activityType) {
        // Type and confidence travel as strings; "0" is the in-vehicle type, and "3" and "7" are
        // types other than vehicle.
        return new Intent().setAction("stop_service").putExtra("activityType", activityType).putExtra("confidence", "80");
    }

    @Test
    public void pendingTripIsUploadedByTheWorkerServiceAndNeverSentTwice() throws Exception {
        TestHost.logIn("pending@example.com", "Asha");
        String token = mPrefs.getString("access_token", "");
        // The two trips start an hour apart, so the upload marker can tell which trip was sent
        // last.
        long first = System.currentTimeMillis() - 2 * 3600 * 1000, second = first + 3600 * 1000;
        TripScoringTest.writeDrive(first, TripScoringTest.steady(20.0, 30));
        mPrefs.edit().putString("access_token", "no-longer-valid").commit();    // the server refuses this trip
        work("run_python_script_phone");
        // The trip is saved locally even though its upload was refused.
        TestHost.waitFor(() -> mPrefs.getLong("last_trip_update_to_db_phone", 0) == first);
        Thread.sleep(500);                       // the refusal comes back meanwhile
        assertEquals(0, mPrefs.getLong("last_trip_update_to_server_phone", 0));

        mPrefs.edit().putString("access_token", token).commit();
        // update_pending_data retries the trip once the good token is back.
        work("update_pending_data");
        TestHost.waitFor(() -> mPrefs.getLong("last_trip_update_to_server_phone", 0) == first);
        assertEquals(first, PlatformServer.trips().stream().filter(t -> t.get("username").getAsString().equals("pending@example.com"))
                .findFirst().get().get("startTime").getAsLong());

        PlatformServer.reset();                  // a server that has forgotten the first trip would take it again
        TestHost.logIn("pending@example.com", "Asha");
        TripScoringTest.writeDrive(second, TripScoringTest.steady(20.0, 30));
        work("run_python_script_phone");
        TestHost.waitFor(() -> mPrefs.getLong("last_trip_update_to_server_phone", 0) == second
                && mPrefs.getLong("last_trip_update_to_db_phone", 0) == second);
        List<JsonObject> trips = PlatformServer.trips();
        // Only the second trip reached the reset server, so the already uploaded first one was not
        // sent again.
        assertEquals(1, trips.size());
        assertEquals(second, trips.get(0).get("startTime").getAsLong());
        // Both trips stay in trip_history with score 90 whatever happened to their uploads.
        assertEquals(Arrays.asList(first + "|90.0", second + "|90.0"), query("SELECT trip_start_time, trip_driving_score FROM trip_history"
                + " WHERE trip_start_time IN (?, ?) ORDER BY trip_start_time", String.valueOf(first), String.valueOf(second)));
    }

    @Test
    public void scriptIntentThatCameWhileRecordingRunsASecondLaterAndWorkIntentsShareOneRequestQueue() throws Exception {
        TestHost.logIn("later@example.com", "Asha");
        long start = System.currentTimeMillis() - 5 * 3600 * 1000;
        TripScoringTest.writeDrive(start, TripScoringTest.steady(20.0, 30));
        ActivityManager.RunningServiceInfo recording = new ActivityManager.RunningServiceInfo();
        recording.service = new ComponentName(mApp, AccelerometerService.class);
        // The ActivityManager now lists AccelerometerService as running, so WorkerService sees a
        // recording in progress when the script intent arrives.
        shadowOf((ActivityManager) mApp.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(recording));
        ServiceController<WorkerService> worker = Robolectric.buildService(WorkerService.class,
                new Intent(mApp, WorkerService.class).setAction("run_python_script_phone")).create().startCommand(0, 1);
        TestHost.waitFor(() -> shadowOf(worker.get()).isStoppedBySelf());
        worker.destroy();                        // as the system does once its intents are handled
        // Advancing the main looper by one second runs work posted with a delay of up to one
        // second, which is when the deferred script is expected to run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestHost.waitFor(() -> mPrefs.getLong("last_trip_update_to_server_phone", 0) == start
                && mPrefs.getLong("last_trip_update_to_db_phone", 0) == start);

        Field queue = WorkerService.class.getDeclaredField("mRequestQueue");   // each queue starts five threads that never end
        queue.setAccessible(true);
        WorkerService next = Robolectric.buildIntentService(WorkerService.class,
                new Intent(mApp, WorkerService.class).setAction("update_pending_data")).create().handleIntent().get();
        // The same object in both instances shows the queue, and its threads, are created once and
        // shared.
        assertSame(queue.get(worker.get()), queue.get(next));
    }

    private void work(String action) {
        // handleIntent runs the action synchronously on the test thread; the work it starts may
        // still finish in the background.
        Robolectric.buildIntentService(WorkerService.class, new Intent(mApp, WorkerService.class).setAction(action)).create().handleIntent();
    }

    @Test
    public void tripGpsTrackIsUploadedWhenEnabledAndFetchedBackIntoGpsPoints() throws Exception {
        TestHost.logIn("gps@example.com", "Asha");
        // With gps_update on, the trip's track is also sent to the server after scoring.
        mPrefs.edit().putBoolean("gps_update", true).commit();
        long start = System.currentTimeMillis() - 3 * 3600 * 1000;
        TripScoringTest.writeDrive(start, TripScoringTest.steady(20.0, 30));
        work("run_python_script_phone");
        Intent[] gps = new Intent[1];
        // The array lets the lambda store the intent it pops; getNextStartedService removes each
        // intent as it returns it.
        TestHost.waitFor(() -> (gps[0] = shadowOf(mApp).getNextStartedService()) != null);
        assertEquals("update_trip_gps_data_to_server", gps[0].getAction());
        // The GPS upload intent is run in its own WorkerService, as the system would deliver it.
        Robolectric.buildIntentService(WorkerService.class, gps[0]).create().handleIntent();
        TestHost.waitFor(() -> mPrefs.getLong("last_trip_update_to_db_phone", 0) == start);
        JsonObject[] trip = new JsonObject[1];
        // One GPS point per second of the 30-second drive is expected on the server.
        TestHost.waitFor(() -> (trip[0] = PlatformServer.trips().stream().filter(t -> t.get("startTime").getAsLong() == start)
                .findFirst().get()).getAsJsonArray("gpsPoints").size() == 30);

        // a phone whose DB has the trip but not its track (e.g. restored after a reinstall) fetches it
        String track = "SELECT gps_gps_ts, gps_lat, gps_lng FROM gps_points WHERE gps_igni_ts = ? ORDER BY gps_gps_ts";
        List<String> saved = query(track, String.valueOf(start));
        assertEquals(30, saved.size());
        // Removing the local track leaves only the server copy to restore it from.
        DBModule.getDatabase(mApp).getWritableDatabase().delete("gps_points", "gps_igni_ts = ?", new String[]{String.valueOf(start)});
        ArrayList<GPSDataRequestModel> list = new ArrayList<>();
        list.add(new GPSDataRequestModel(trip[0].get("tripId").getAsInt(), 0, start));
        Bundle data = new Bundle();
        data.putSerializable("trip_data", list);
        ServiceController<GPSDataSyncService> sync = Robolectric.buildService(GPSDataSyncService.class,
                new Intent().putExtra("data", data)).create().startCommand(0, 1);
        // Lets work the service posted to the main looper start before waiting for it to stop.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        TestHost.waitFor(() -> shadowOf(sync.get()).isStoppedBySelf());
        // The fetched rows match the deleted ones in time, latitude and longitude, in order.
        assertEquals(saved, query(track, String.valueOf(start)));
        assertEquals(Collections.emptyList(), openFiles("_Details.txt"));   // the trip's alert and GPS files were each closed once read
    }

    /** This process's open files whose names end so, as /proc lists them. */
    private static List<String> openFiles(String ending) throws IOException {
        List<String> open = new ArrayList<>();
        // Each entry under /proc/self/fd is a symbolic link to a file this process holds open;
        // this works only on Linux.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    String target = Files.readSymbolicLink(fd).toString();
                    if (target.endsWith(ending)) open.add(target);
                } catch (IOException e) {
                    // closed meanwhile
                }
            }
        }
        return open;
    }

    @Test
    public void gpsSyncSkipsABadPointAndFetchesTheListsOfTwoStartsInTurn() throws Exception {
        TestHost.logIn("sync@example.com", "Asha");
        long start = System.currentTimeMillis() - 4 * 3600 * 1000;
        TripScoringTest.writeDrive(start, TripScoringTest.steady(20.0, 30));
        work("run_python_script_phone");
        TestHost.waitFor(() -> mPrefs.getLong("last_trip_update_to_server_phone", 0) == start
                && mPrefs.getLong("last_trip_update_to_db_phone", 0) == start);
        int tripId = PlatformServer.trips().stream().filter(t -> t.get("startTime").getAsLong() == start).findFirst().get().get("tripId").getAsInt();
        JSONObject[] stored = new JSONObject[1];
        // Posts a track straight to the server: a header row and three points, separated by "&",
        // where the point at 2000 has no latitude.
        new VolleyService(new VolleyResult() {
            @Override
            public void onSuccess(JSONObject request, JSONObject response, String type) {
                stored[0] = response;
            }

            @Override
            public void onError(JSONObject request, VolleyError error, String type) {
            }
        }, mApp).volleyPostRequestWithToken(new JSONObject().put("username", "sync@example.com").put("tripId", tripId).put("data",
                "Timestamp,Lat,Lng,Speed,Heading,Altitude,Accuracy&1000,12.97,77.59,20,0,900,5&2000,,77.59,20,0,900,5&3000,12.98,77.6,20,0,900,5"),
                "gps", Constants.URL_TRIP_GPS_DETAILS_UPDATE);
        TestHost.waitFor(() -> stored[0] != null);

        ServiceController<GPSDataSyncService> sync = Robolectric.buildService(GPSDataSyncService.class).create();
        // onStartCommand is called directly to read its return value; START_REDELIVER_INTENT means
        // the system redelivers the intent if the process is killed.
        assertEquals(Service.START_REDELIVER_INTENT, sync.get().onStartCommand(syncRequest(tripId, 1, 2), 0, 1));  // a kill brings it back
        // A second request, with start id 2, arrives while the first may still be running; both
        // must be handled before the service stops itself.
        sync.get().onStartCommand(syncRequest(tripId, 3), 0, 2);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        TestHost.waitFor(() -> shadowOf(sync.get()).isStoppedBySelf());
        // Of the three points posted, the one without latitude is skipped, so each of the starts
        // 1, 2 and 3 gets two rows.
        assertEquals(Arrays.asList("1|2", "2|2", "3|2"),
                query("SELECT gps_igni_ts, count(*) FROM gps_points WHERE gps_igni_ts IN (1, 2, 3) GROUP BY gps_igni_ts"));
    }

    /**
     * Builds one request per ignition time, all for the same trip, in the Bundle layout
     * GPSDataSyncService reads: a list under trip_data inside the data extra.
     */
    private static Intent syncRequest(int tripId, long... ignitionTimes) {
        ArrayList<GPSDataRequestModel> list = new ArrayList<>();
        for (long ignition : ignitionTimes) list.add(new GPSDataRequestModel(tripId, 0, ignition));
        Bundle data = new Bundle();
        data.putSerializable("trip_data", list);
        return new Intent().putExtra("data", data);
    }
}
