/*
 * Tests the trip map screen end to end. Each test writes a made-up drive through TripScoringTest
 * and runs the SDK's phone-file processing. It stores every row of the resulting Trip_Summary.csv
 * in the database, then opens TripDetailsMapActivity for the drive's start timestamp. The
 * GoogleMap is captured through getMapAsync into mMap. The route polyline, the markers, the info
 * windows and the toasts are then checked, both unfiltered and after tapping the alert filters.
 * The @Before step empties the trip tables first, because the database outlives each test.
 */
package com.torvera.beaconapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.torvera.beaconapp.activities.TripDetailsMapActivity;
import com.torvera.beaconapp.sdk.TripScoringTest;
import com.torvera.beaconapp.sdk.model.DBModule;
import com.torvera.beaconapp.sdk.utils.AutoBeaconSDKApplication;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.LogUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Issue 10: a scored and stored trip on the map, with its route, alert markers and filters. */
@RunWith(RobolectricTestRunner.class)
public class TripMapTest {

    /**
     * JUnit makes a new instance for each test, so this field is read again from each test's
     * application.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set only by the getMapAsync callback; it stays null until the main looper has run that
     * callback.
     */
    private GoogleMap mMap;

    @Before
    public void forgetEarlierTrips() {          // DBModule's one database outlives each test's app in this JVM
        SQLiteDatabase db = DBModule.getDatabase(mApp).getWritableDatabase();
        // A null where-clause deletes every row, so a lookup by the shared START timestamp finds
        // only the current test's trip.
        for (String table : new String[]{"trip_history", "driving_alerts", "gps_points"}) db.delete(table, null, null);
    }

    /** A made drive, scored and stored in the DB as AccelerometerService does at a trip's end; opens its map. */
    private TripDetailsMapActivity openMapOfDrive(double... speeds) throws Exception {
        // The drive gets one sample per array entry; the route checked below has one point per
        // sample.
        TripScoringTest.writeDrive(TripScoringTest.START, speeds);
        LogUtil.writeToTxtFile("Running phone P 1");
        CommonMethods.processPhoneFiles();
        File summary = new File(AutoBeaconSDKApplication.getRootFile(), "PhoneAppR/output_folder/Trip_Summary.csv");
        // Each summary line becomes one stored trip in DEVICE_ACCEL mode.
        for (String line : Files.readAllLines(summary.toPath())) {
            CommonMethods.updateTripDataToDB(CommonMethods.getTripItem(line.split(","), "DEVICE_ACCEL"), "PhoneAppR",
                    DBModule.getDatabase(mApp), PreferenceManager.getDefaultSharedPreferences(mApp));
        }
        TripDetailsMapActivity activity = Robolectric.buildActivity(TripDetailsMapActivity.class,
                new Intent(mApp, TripDetailsMapActivity.class).putExtra("igni_ts", TripScoringTest.START)).setup().get();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_trip_details)).getMapAsync(map -> mMap = map);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Each marker on the map as its icon's name and position, in the order added. */
    private String markers() {
        // Builds entries like "ic_trip_start_map 12.97;": the icon's resource name and the
        // latitude, in the order the markers were added.
        StringBuilder markers = new StringBuilder();
        for (Marker m : mMap.getMarkers()) {
            markers.append(mApp.getResources().getResourceEntryName(m.getIcon().getResourceId())).append(' ').append(m.getPosition().latitude).append(';');
        }
        return markers.toString();
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void mapShowsRouteAlertsAndFilters() throws Exception {
        // 72 samples at 20.0, which is 72.0 km/h (20 × 3.6) and matches the overspeed value
        // checked below. The first 20 samples are then set to 10.0, samples 20–41 to 16.0, and
        // sample 20 to 13.0.
        double[] speeds = TripScoringTest.steady(20.0, 72);   // hard acceleration at 20 s, then overspeeding from 42 s
        Arrays.fill(speeds, 0, 20, 10.0);
        Arrays.fill(speeds, 20, 42, 16.0);
        speeds[20] = 13.0;
        TripDetailsMapActivity activity = openMapOfDrive(speeds);

        List<LatLng> route = mMap.getPolylines().get(0).getPoints();
        // The route runs from the last point back to the first: index 0 is the end latitude and
        // index 71 is the start.
        assertEquals(72, route.size());
        assertEquals(new LatLng(12.980153, 77.59), route.get(0));
        assertEquals(new LatLng(12.97, 77.59), route.get(71));
        // The camera centre is the midpoint of the route's latitudes: (12.97 + 12.980153) / 2 =
        // 12.9750765.
        assertEquals(12.9750765, mMap.getCameraBounds().getCenter().latitude, 1e-7);
        String startEnd = "ic_trip_end_map 12.980153;ic_trip_start_map 12.97;";
        // The end and start markers come first, followed by the alert markers.
        assertEquals(startEnd + "ic_map_sudden_accel 12.971799;ic_map_sudden_accel 12.974937;"
                + "ic_map_overspeeding 12.974937;ic_map_overspeeding 12.974937;ic_map_overspeeding 12.980153;", markers());
        assertEquals("79", text(activity.getWindow().getDecorView(), R.id.tv_os));
        assertEquals("0", text(activity.getWindow().getDecorView(), R.id.tv_sa));

        activity.findViewById(R.id.ll_map_overspeed).performClick();
        // The overspeed filter keeps the start and end markers and removes the hard-acceleration
        // ones.
        assertEquals(startEnd + "ic_map_overspeeding 12.974937;ic_map_overspeeding 12.974937;ic_map_overspeeding 12.980153;", markers());
        // Index 2 is the first alert marker after the end and start markers.
        View info = mMap.getInfoWindowAdapter().getInfoWindow(mMap.getMarkers().get(2));
        assertEquals("Overspeeding - Start 72.0 km/hr", text(info, R.id.tv_alert_title) + " " + text(info, R.id.tv_alert_value));
        // The end marker has no info window, so the adapter returns null for it.
        assertNull(mMap.getInfoWindowAdapter().getInfoWindow(mMap.getMarkers().get(0)));

        activity.findViewById(R.id.ll_map_sudden_accel).performClick();
        assertEquals(startEnd + "ic_map_sudden_accel 12.971799;ic_map_sudden_accel 12.974937;", markers());
        info = mMap.getInfoWindowAdapter().getInfoWindow(mMap.getMarkers().get(2));
        assertEquals("Hard Acceleration 0.3 g", text(info, R.id.tv_alert_title) + " " + text(info, R.id.tv_alert_value));
    }

    @Test
    public void tripWithoutAlertsSaysSo() throws Exception {
        // 5.0 × 3.6 gives 18 km/h over 30 samples, which produces no alerts, so only the start and
        // end markers appear.
        TripDetailsMapActivity activity = openMapOfDrive(TripScoringTest.steady(5.0, 30));   // 18 km/h, nothing to alert
        assertEquals("ic_trip_end_map 12.971304;ic_trip_start_map 12.97;", markers());
        assertEquals("No alerts to show", ShadowToast.getTextOfLatestToast());

        // Clears the opening toast, so the next check sees only the toast raised by the filter
        // click.
        ShadowToast.reset();
        activity.findViewById(R.id.ll_map_sudden_brake).performClick();
        assertEquals("No alerts to show", ShadowToast.getTextOfLatestToast());

        TripDetailsMapActivity none = Robolectric.buildActivity(TripDetailsMapActivity.class,
                new Intent(mApp, TripDetailsMapActivity.class).putExtra("igni_ts", 1L)).setup().get();    // no such trip
        assertEquals("No data available for the trip!", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }
}
