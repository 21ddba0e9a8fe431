/*
 * Robolectric tests of Home, the recent and all-trips lists, the trip details and driving-score
 * screens and the role dialog, with trips written straight into the local database. setUp resets
 * PlatformServer, stores a logged-in phone-mode session and empties trip_history. It also builds a
 * VolleyService whose callbacks file each answer in mAnswers under its request tag. Trips are CSV
 * lines made by line and stored by addTrip, and upload sends one to the server when a test needs a
 * server trip id. Score rings are checked through scoreArc, which draws a ring onto a recording
 * canvas; open, selectTab and idle each run the main looper until it is idle.
 */
package com.torvera.beaconapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.android.volley.VolleyError;
import com.torvera.beaconapp.activities.DrivingScoreActivity;
import com.torvera.beaconapp.activities.HomeActivity;
import com.torvera.beaconapp.activities.TripDetailsActivity;
import com.torvera.beaconapp.activities.TripDetailsMapActivity;
import com.torvera.beaconapp.dialogs.PermissionInfoDialogFragment;
import com.torvera.beaconapp.dialogs.UserRoleDialogFragment;
import com.torvera.beaconapp.fragments.MoreFragment;
import com.torvera.beaconapp.sdk.model.DBModule;
import com.torvera.beaconapp.sdk.model.TripItemModel;
import com.torvera.beaconapp.sdk.network.VolleyResult;
import com.torvera.beaconapp.sdk.network.VolleyService;
import com.torvera.beaconapp.sdk.services.TrackerService;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.Constants;
import com.torvera.beaconapp.sdk.utils.DBMethods;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.view.ColumnChartView;
import platformstub.PlatformServer;

/** Issue 9: Home, the trip lists, trip details, the driving score and the role dialog, with trips in the DB. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)   // the score rings are read back from the recorded canvas
public class HomeAndTripsTest {

    private static final String EMAIL = "ravi@example.com";
    /**
     * One hour and one day in milliseconds, used to place trips in time.
     */
    private static final long HOUR = TimeUnit.HOURS.toMillis(1), DAY = TimeUnit.DAYS.toMillis(1);

    private Application mApp;
    private SharedPreferences mPrefs;
    /**
     * Server answers to requests sent through mVolleyService, keyed by request tag; answer waits
     * for each one and removes it.
     */
    private final Map<String, JSONObject> mAnswers = new HashMap<>();
    private VolleyService mVolleyService;

    @Before
    public void setUp() {
        // Each test starts with an empty server.
        PlatformServer.reset();
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // Stores a logged-in phone-mode session with last_script_run set to now. The token test
        // sets it back to 0, together with an expired token.
        mPrefs.edit().putString("email", EMAIL).putString("password", "secret1").putBoolean("login_state", true)
                .putString("app_mode", "DEVICE_ACCEL").putLong("last_script_run", System.currentTimeMillis()).commit();
        // Clears the stored trips, so each test sees only the trips it adds.
        DBModule.getDatabase(mApp).getWritableDatabase().delete("trip_history", null, null);
        // Emptied so that the request count checked in the Home test starts from zero.
        ActivityRecognitionClient.getRequests().clear();
        mVolleyService = new VolleyService(new VolleyResult() {
            @Override
            public void onSuccess(JSONObject request, JSONObject response, String tag) {
                // A success is stored under its tag for answer to pick up.
                mAnswers.put(tag, response);
            }

            @Override
            public void onError(JSONObject request, VolleyError error, String tag) {
                // A failure stores an empty object, so answer returns instead of waiting, and
                // reading response from that object throws a JSONException.
                mAnswers.put(tag, new JSONObject());
            }
        }, mApp);
    }

    // ------------------------------------------------------------------ Home

    @Test
    public void homeRegistersTheDeviceAndStartsTrackingInPhoneMode() throws Exception {
        // A login through TestHost gives Home real server tokens.
        logIn();
        mPrefs.edit().putString("registration_id", "fcm-token-1").commit();
        // With register_user set, Home registers this device with the server under the stored
        // registration_id.
        open(HomeActivity.class, new Intent(mApp, HomeActivity.class).putExtra("register_user", true));

        TestHost.waitFor(() -> "Registration Successful".equals(ShadowToast.getTextOfLatestToast()));
        List<JsonObject> devices = PlatformServer.devices();
        // There is exactly one device record, for this user, with the stored token and the type
        // ANDROID.
        assertEquals(1, devices.size());
        assertEquals(EMAIL, devices.get(0).get("username").getAsString());
        assertEquals("fcm-token-1", devices.get(0).get("registrationId").getAsString());
        assertEquals("ANDROID", devices.get(0).get("deviceType").getAsString());

        // In phone mode, Home starts TrackerService with the start action, a duration of 15 and
        // the app-open origin, and it makes one activity-recognition request.
        Intent tracker = started(TrackerService.class);
        assertEquals("start_service", tracker.getAction());
        assertEquals(15, tracker.getIntExtra("service_duration", 0));
        assertEquals("service_origin_app_open", tracker.getStringExtra("service_start_origin"));
        assertEquals(1, ActivityRecognitionClient.getRequests().size());

        // no phone mode: the Profile tab, and neither tracking nor the tracker starts
        ActivityRecognitionClient.getRequests().clear();
        // An empty app_mode means no phone mode.
        mPrefs.edit().putString("app_mode", "").commit();
        HomeActivity home = open(HomeActivity.class, new Intent(mApp, HomeActivity.class));
        assertTrue(currentTab(home) instanceof MoreFragment);
        assertEquals("Profile", home.getTitle().toString());
        // started drained the earlier starts, so null here means this Home started no tracker.
        assertEquals(null, started(TrackerService.class));
        assertTrue(ActivityRecognitionClient.getRequests().isEmpty());
    }

    @Test
    public void homeRefreshesAnExpiredTokenAndClearsTheLoginWhenTheRefreshIsRefused() throws Exception {
        logIn();
        String oldToken = mPrefs.getString("access_token", "");
        // The stored token expired a second ago and last_script_run is cleared. Opening Home
        // should then fetch a new token whose expiry lies in the future.
        mPrefs.edit().putLong("token_expiry", System.currentTimeMillis() - 1000).putLong("last_script_run", 0).commit();
        open(HomeActivity.class, new Intent(mApp, HomeActivity.class));
        TestHost.waitFor(() -> mPrefs.getLong("token_expiry", 0) > System.currentTimeMillis());
        assertNotEquals(oldToken, mPrefs.getString("access_token", ""));
        // A successful refresh replaces the token and keeps the user logged in.
        assertTrue(mPrefs.getBoolean("login_state", false));

        // With a refresh token the server refuses, the refresh fails, and the wait holds until
        // login_state turns false.
        mPrefs.edit().putString("refresh_token", "revoked").putLong("token_expiry", System.currentTimeMillis() - 1000)
                .putLong("last_script_run", 0).commit();
        open(HomeActivity.class, new Intent(mApp, HomeActivity.class));
        TestHost.waitFor(() -> !mPrefs.getBoolean("login_state", true));
    }

    @Test
    public void homeAsksForEachMissingPermissionWithItsInfoDialogInTurn() {
        // The Robolectric app starts with no runtime permissions granted, so Home shows the first
        // info dialog straight away.
        HomeActivity home = open(HomeActivity.class, new Intent(mApp, HomeActivity.class));
        answerInfoDialog(home, "Location Access", 99, Manifest.permission.ACCESS_FINE_LOCATION);

        // background location can only be allowed in the settings: the prompt sends the user there
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Once fine location is granted, background location gets an alert whose message points to
        // the Allow all the time setting.
        assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString().contains("Allow all the time"));
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(home).getNextStartedActivity();
        // Started intents are taken off in order until the app-details settings screen is reached.
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(home).getNextStartedActivity();    // past the system's permission prompts
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens for this package through a package: URI.
        assertEquals("package:" + mApp.getPackageName(), settings.getDataString());

        // allowed there, the next start asks for physical activity, then shows the battery help
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // A fresh Home finds both location permissions granted and moves on to physical activity.
        home = open(HomeActivity.class, new Intent(mApp, HomeActivity.class));
        answerInfoDialog(home, "Physical Activity", 97, Manifest.permission.ACTIVITY_RECOGNITION);
        // With every permission granted, the battery help follows, and showing it sets
        // battery_optimize_popup to false.
        assertEquals("Battery Optimisation", infoDialogHeader(home));
        assertFalse(mPrefs.getBoolean("battery_optimize_popup", true));
    }

    /** The info dialog shown says header; its button asks for the permission, which the user grants. */
    private void answerInfoDialog(HomeActivity home, String header, int requestCode, String permission) {
        // The dialog shown must be the expected one before its button is pressed.
        assertEquals(header, infoDialogHeader(home));
        infoDialog(home).getView().findViewById(R.id.btn_ask_permission).performClick();
        // Robolectric records the permission request, and its request code and the single
        // permission it names are checked.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        // The grant is applied before the result callback, so any permission check made inside the
        // callback sees it. Idling afterwards lets the next dialog appear.
        shadowOf(mApp).grantPermissions(permission);
        home.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    private static PermissionInfoDialogFragment infoDialog(FragmentActivity activity) {
        // The info dialog is found by its fragment tag, permInfoDialog.
        return (PermissionInfoDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("permInfoDialog");
    }

    private static String infoDialogHeader(FragmentActivity activity) {
        // Reads the header text from the dialog fragment's view.
        return text(infoDialog(activity).getView(), R.id.tv_perm_header);
    }

    // ------------------------------------------------------------------ the lists

    @Test
    public void recentTripsShowTheLastTenWithEachRingOnItsOwnRow() {
        // Eleven trips, one a day, the last one ten days after the first; each trip is 2.0 km.
        long first = System.currentTimeMillis() - 20 * DAY;
        int[] scores = {50, 99, 98, 97, 96, 95, 94, 93, 92, 91, 90};    // oldest first; the 50 is the eleventh
        for (int i = 0; i < scores.length; i++) {
            String trip = line(first + i * DAY, scores[i], scores[i], "2.0");
            // Only the newest trip, scoring 90, gets all-zero coordinates, and the list shows this
            // by hiding that row's map icon.
            addTrip(scores[i] == 90 ? trip.replace("12.97,77.59,12.99,77.61", "0,0,0,0") : trip);   // the newest has no location
        }
        HomeActivity home = open(HomeActivity.class, new Intent(mApp, HomeActivity.class));
        View recent = currentTab(home).getView();
        assertEquals("94", text(recent, R.id.tv_sds));                  // (99 + ... + 90) * 2 km / 20 km
        // The oldest trip, scoring 50, falls outside the last ten, so 10 trips of 2.0 km give 20.0
        // km.
        assertEquals("20.0 kms recorded over 10 trips", text(recent, R.id.tv_summary_1));
        assertEquals("You are in the top 50%", text(recent, R.id.tv_summary_2));
        assertEquals(ResourcesCompat.getColor(mApp.getResources(), R.color.sds_average, null),
                ((TextView) recent.findViewById(R.id.tv_sds)).getCurrentTextColor());
        // The ring's sweep is the score as a share of 360 degrees: 94 times 3.6 is 338.4, drawn as
        // 338.
        assertEquals(338f, scoreArc(recent.findViewById(R.id.rl_sd_score_rt_avg)).sweepAngle, 0);

        // scrolled through, every row's ring shows that row's score
        RecyclerView list = recent.findViewById(R.id.rv_recent_trips);
        // The adapter reports five rows for these trips.
        assertEquals(5, list.getAdapter().getItemCount());
        int lastSeen = -1;
        // Scrolls 40 pixels at a time, 60 times, checking whichever rows are on screen after each
        // step.
        for (int step = 0; step < 60; step++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                int score = Integer.parseInt(text(row, R.id.tv_sds));
                // The row at position p shows the score 90 plus p, so positions 0 to 4 show 90 to
                // 94.
                assertEquals(90 + list.getChildAdapterPosition(row), score);
                // Both rings in a row sweep the rounded score times 3.6; for 92 that is 331.2,
                // drawn as 331.
                assertEquals(Math.round(score * 3.6), scoreArc(row.findViewById(R.id.rl_sd_score_list)).sweepAngle, 0);
                assertEquals(Math.round(score * 3.6), scoreArc(row.findViewById(R.id.rl_os_score_list)).sweepAngle, 0);
                // Only the trip with zeroed coordinates hides its map icon.
                assertEquals(score == 90 ? View.GONE : View.VISIBLE, row.findViewById(R.id.iv_map_view).getVisibility());
                lastSeen = Math.max(lastSeen, list.getChildAdapterPosition(row));
            }
            list.scrollBy(0, 40);
            idle();
        }
        // Reaching position 4 shows that scrolling brought every row on screen, so the checks
        // above covered each row as it was recycled.
        assertEquals(4, lastSeen);

        View row = list.getChildAt(0);
        row.findViewById(R.id.iv_map_view).performClick();
        Intent map = shadowOf(home).getNextStartedActivity();
        assertEquals(TripDetailsMapActivity.class.getName(), map.getComponent().getClassName());
        // The map opens at the trip's ignition time. Position p holds the trip started p days
        // before the newest, so position 1 gives first plus 9 days.
        assertEquals(first + (10 - list.getChildAdapterPosition(row)) * DAY, map.getLongExtra("igni_ts", 0));
        recent.findViewById(R.id.iv_more_details).performClick();
        // The more-details icon opens the driving score screen.
        assertEquals(DrivingScoreActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bothListsReloadWhenATripEndReportsScriptCalled() {
        // With no trips, both tabs show their empty views and only give a toast when more detail
        // is asked for.
        HomeActivity home = open(HomeActivity.class, new Intent(mApp, HomeActivity.class));
        View recent = currentTab(home).getView();
        assertEquals(View.VISIBLE, recent.findViewById(R.id.ll_no_data_view).getVisibility());
        recent.findViewById(R.id.iv_more_details).performClick();
        assertEquals("No data to display", ShadowToast.getTextOfLatestToast());

        selectTab(home, 1);
        View all = currentTab(home).getView();
        assertEquals(View.VISIBLE, all.findViewById(R.id.ll_no_data_view).getVisibility());
        shadowOf(home).clickMenuItem(R.id.action_calendar);
        assertEquals("No data to display", ShadowToast.getTextOfLatestToast());
        long start = System.currentTimeMillis() - 3 * HOUR;
        addTrip(line(start, 96, 95, "5.2"));
        // Broadcasting script_called makes the visible list reload from the database.
        CommonMethods.sendDataToActivity(mApp, "script_called");
        idle();
        assertEquals(View.GONE, all.findViewById(R.id.ll_no_data_view).getVisibility());
        // One row for the one trip.
        assertEquals(1, ((RecyclerView) all.findViewById(R.id.rv_all_trips)).getAdapter().getItemCount());

        selectTab(home, 0);
        recent = currentTab(home).getView();
        // A second trip, an hour after the first, is added while the recent tab is shown.
        addTrip(line(start + HOUR, 90, 95, "4.8"));
        CommonMethods.sendDataToActivity(mApp, "script_called");
        idle();
        assertEquals(2, ((RecyclerView) recent.findViewById(R.id.rv_recent_trips)).getAdapter().getItemCount());
        // 5.2 km and 4.8 km make 10.0 km.
        assertEquals("10.0 kms recorded over 2 trips", text(recent, R.id.tv_summary_1));
        // The score is weighted by distance: (96 times 5.2 plus 90 times 4.8) / 10 is 93.12, shown
        // as 93.
        assertEquals("93", text(recent, R.id.tv_sds));
    }

    @Test
    public void allTripsFilterByADateRangeWhereRowsStillOpenDetailsAndChangeTheRole() throws Exception {
        logIn();
        // Midnight UTC on the first day of the current month is built field by field.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.set(Calendar.DAY_OF_MONTH, 1);
        utc.set(Calendar.HOUR_OF_DAY, 0);
        utc.set(Calendar.MINUTE, 0);
        utc.set(Calendar.SECOND, 0);
        utc.set(Calendar.MILLISECOND, 0);
        long day1 = utc.getTimeInMillis();                              // UTC midnight, as the picker gives days
        // Four trips over three days; the second day holds two of them, of 4.0 km and 1.5 km.
        addTrip(line(day1 + 12 * HOUR, 90, 90, "3.0"));
        addTrip(line(day1 + DAY + 11 * HOUR, 95, 95, "4.0"));
        String filtered = line(day1 + DAY + 13 * HOUR, 97, 97, "1.5");
        addTrip(filtered);
        upload(filtered);                                               // the server knows it; no id kept locally
        addTrip(line(day1 + 2 * DAY + 12 * HOUR, 99, 99, "2.0"));

        HomeActivity home = open(HomeActivity.class, new Intent(mApp, HomeActivity.class));
        selectTab(home, 1);
        RecyclerView list = currentTab(home).getView().findViewById(R.id.rv_all_trips);
        // All four trips are listed before any filter is applied.
        assertEquals(4, list.getAdapter().getItemCount());

        // A range with no trips gives a toast and leaves the full list in place.
        pickRange(home, day1 + 20 * DAY, day1 + 21 * DAY);
        assertEquals("No data for the selected range", ShadowToast.getTextOfLatestToast());
        assertEquals(4, list.getAdapter().getItemCount());

        // Choosing the same day twice gives a one-day range, and the two trips of the second day
        // remain.
        pickRange(home, day1 + DAY, day1 + DAY);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        // The row header adds up the day's distance, 4.0 plus 1.5 km, and the first row is the
        // later trip, which scores 97.
        assertEquals("Total Distance : 5.5 kms", text(row, R.id.tv_header_distance));
        assertEquals("97", text(row, R.id.tv_sds));
        row.findViewById(R.id.ll_all_trips).performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(TripDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen receives the whole trip as a serialized TripItemModel.
        assertEquals(day1 + DAY + 13 * HOUR, ((TripItemModel) details.getSerializableExtra("trip_data")).getStartTime());

        // the role of a trip with no id yet goes by its start time
        row.findViewById(R.id.ll_user_role_view).performClick();
        idle();
        // Passenger and taxi are chosen in the role dialog and confirmed.
        chooseRole(home, R.id.tv_user_role_passenger, R.id.tv_veh_role_taxi);
        TestHost.waitFor(() -> "Trip attribute updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The server's only trip now holds the chosen values, and the third attribute has gone
        // from the 1 that line writes to 2.
        assertEquals("UR:1;VT:1;UC:2", serverAttributes());
        // The chosen vehicle value is also stored in the local trip row.
        assertEquals("1", DBMethods.getTripDetails(mApp, day1 + DAY + 13 * HOUR).getVT());
        row = list.findViewHolderForAdapterPosition(1).itemView;       // the list reloads with every trip
        assertEquals(4, list.getAdapter().getItemCount());
        // After the reload with all trips, position 1 holds the trip scoring 97, right after the
        // trip scoring 99.
        assertEquals("97", text(row, R.id.tv_sds));
        // The row's vehicle icon is now the confirmed-taxi drawable.
        assertEquals(R.drawable.ic_taxi_confirmed, shadowOf(((ImageView) row.findViewById(R.id.iv_vehicle_type)).getDrawable()).getCreatedFromResId());
    }

    /** In the date-range picker the calendar menu item opens, selects two UTC days and confirms. */
    private static void pickRange(FragmentActivity home, long firstDay, long lastDay) {
        // Opens the picker from the menu, and idling lets its dialog fragment show.
        shadowOf(home).clickMenuItem(R.id.action_calendar);
        idle();
        MaterialDatePicker<?> picker = null;
        // The last MaterialDatePicker among the activity's fragments is the one used.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MaterialDatePicker) {
                picker = (MaterialDatePicker<?>) f;
            }
        }
        View root = picker.getDialog().getWindow().getDecorView();
        for (long day : new long[]{firstDay, lastDay}) {
            boolean clicked = false;
            // Every month grid in the dialog is searched for a cell whose item equals the day's
            // UTC milliseconds. Once a cell takes the click, clicked stops the search within that
            // grid.
            for (GridView month : views(root, GridView.class)) {
                for (int pos = 0; pos < month.getAdapter().getCount() && !clicked; pos++) {
                    if (Long.valueOf(day).equals(month.getAdapter().getItem(pos))) {
                        clicked = month.performItemClick(null, pos, month.getAdapter().getItemId(pos));
                    }
                }
            }
            // A day that no grid shows makes the test fail here.
            assertTrue(clicked);
        }
        // Confirming applies the range, and idling lets the list filter.
        root.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        idle();
    }

    // ------------------------------------------------------------------ details, score and role

    @Test
    public void tripDetailsShowTheTripItsRoleAndOpenItsMap() {
        // A trip of 5.236 km, five hours ago, with different driving and overspeed scores.
        long start = System.currentTimeMillis() - 5 * HOUR;
        addTrip(line(start, 96, 88, "5.236"));
        TripItemModel trip = DBMethods.getTripDetails(mApp, start);
        TripDetailsActivity details = open(TripDetailsActivity.class, new Intent(mApp, TripDetailsActivity.class).putExtra("trip_data", trip));
        View screen = details.findViewById(android.R.id.content);
        assertEquals("96", text(screen, R.id.tv_sds));
        assertEquals("88", text(screen, R.id.tv_overspeed));
        // The other four scores come from the fixed values in line.
        assertEquals("97", text(screen, R.id.tv_sudden_brake));
        assertEquals("98", text(screen, R.id.tv_hard_accel));
        assertEquals("99", text(screen, R.id.tv_fast_corner));
        assertEquals("100", text(screen, R.id.tv_distract_driving));
        // The overspeed ring: 88 times 3.6 is 316.8, drawn as 317.
        assertEquals(317f, scoreArc(screen.findViewById(R.id.rl_os_score_trip_details)).sweepAngle, 0);
        // The distance is rounded to two decimals, 5.236 to 5.24, and the 600 seconds show as 10
        // mins.
        assertEquals("5.24 kms, 10 mins", text(screen, R.id.tv_distance));
        // The header shows the trip's end time, 600000 ms after the start, in the given pattern.
        assertEquals(CommonMethods.getDateInFormat(start + 600000, "dd MMM yyyy | hh:mm aa"), text(screen, R.id.tv_date_time_header));
        assertEquals("Smooth drive", text(screen, R.id.tv_insight));
        assertEquals("Driver", text(screen, R.id.tv_user_role));
        // The attributes written by line show as Driver and My Car.
        assertEquals("My Car", text(screen, R.id.tv_vehicle_type));

        screen.findViewById(R.id.iv_map_view).performClick();
        Intent map = shadowOf(details).getNextStartedActivity();
        assertEquals(TripDetailsMapActivity.class.getName(), map.getComponent().getClassName());
        // The map receives the trip's start time as igni_ts.
        assertEquals(start, map.getLongExtra("igni_ts", 0));

        // the dialog confirmed as it opened changes nothing
        screen.findViewById(R.id.rl_user_role_view).performClick();
        idle();
        // Confirming the role dialog without changing anything reports that nothing changed.
        userRoleDialog(details).getView().findViewById(R.id.tv_confirm).performClick();
        assertEquals("No changes made", ShadowToast.getTextOfLatestToast());

        // Opened with no trip extra, the screen shows a toast and closes.
        TripDetailsActivity none = Robolectric.buildActivity(TripDetailsActivity.class).setup().get();
        assertEquals("Data error", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void drivingScoreChartsTheWeeklyDistanceWeightedScores() {
        DrivingScoreActivity none = open(DrivingScoreActivity.class, new Intent(mApp, DrivingScoreActivity.class));   // no trips, as from a push
        assertEquals("No data to display", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());

        Calendar local = Calendar.getInstance();
        local.clear();
        local.set(2024, Calendar.MAY, 15, 12, 0);                        // a Wednesday; its week is 13 - 19 May
        long wed = local.getTimeInMillis();
        // Trips of 10 km and 30 km fall in the shown week, 5 km in the week before and 2 km three
        // weeks earlier.
        addTrip(line(wed, 96, 100, "10"));
        addTrip(line(wed - 2 * DAY - 3 * HOUR, 90, 80, "30"));          // Monday 09:00
        addTrip(line(wed - 6 * DAY, 88, 70, "5"));                      // the week before
        addTrip(line(wed - 22 * DAY, 99, 95, "2"));                     // three weeks before; none in between
        DrivingScoreActivity score = open(DrivingScoreActivity.class, new Intent(mApp, DrivingScoreActivity.class));
        View screen = score.findViewById(android.R.id.content);
        // The shown week runs from Monday to Sunday around the newest trip.
        assertEquals("13 May - 19 May", text(screen, R.id.tv_week_range));
        assertEquals("91", text(screen, R.id.tv_overall_sds));          // (96*10 + 90*30) / 40
        // Overspeed is weighted the same way: (100 times 10 plus 80 times 30) / 40 is 85.
        assertEquals("85", text(screen, R.id.tv_os));
        // 10 km plus 30 km.
        assertEquals("40.0 Kms", text(screen, R.id.tv_distance_covered));
        // The overall ring: 91 times 3.6 is 327.6, drawn as 328.
        assertEquals(328f, scoreArc(screen.findViewById(R.id.rl_overall_score_ds)).sweepAngle, 0);
        ColumnChartView chart = screen.findViewById(R.id.ccv_week_data);
        Calendar weeks = Calendar.getInstance(Locale.GERMAN);           // the week numbers as the screen counts them
        // Four days after the Wednesday is the Sunday that ends the shown week.
        weeks.setTimeInMillis(wed + 4 * DAY);
        int week = weeks.get(Calendar.WEEK_OF_YEAR);
        // The four columns end with the shown week: 99 three weeks back, an empty week, 88 the
        // week before, and 91 now.
        assertChart(chart, new float[]{99, 0, 88, 91}, week - 3);

        // The overspeed card switches the chart to overspeed scores for the same weeks.
        screen.findViewById(R.id.ll_over_speed).performClick();
        assertEquals("OverSpeed Trend", text(screen, R.id.tv_graph_header));
        assertChart(chart, new float[]{95, 0, 70, 85}, week - 3);

        screen.findViewById(R.id.iv_next_week).performClick();
        // No week after the current one holds data, so a toast is shown.
        assertEquals("No data in that range", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.iv_prev_week).performClick();
        // One week back, only the 5 km trip remains, so its score becomes the week's score.
        assertEquals("88", text(screen, R.id.tv_overall_sds));
        // The chart stays on the overspeed series and moves back a week, so the window now starts
        // four weeks before.
        assertChart(chart, new float[]{0, 95, 0, 70}, week - 4);
    }

    /** The four weekly columns, labelled with their week numbers from firstWeek on. */
    private static void assertChart(ColumnChartView chart, float[] weeks, int firstWeek) {
        // Only the first value of each column is read.
        List<Column> columns = chart.getColumnChartData().getColumns();
        for (int i = 0; i < weeks.length; i++) {
            assertEquals(weeks[i], columns.get(i).getValues().get(0).getValue(), 0);
            // Each label reads WK followed by the week number, counting up from firstWeek.
            assertEquals("WK " + (firstWeek + i), new String(chart.getColumnChartData().getAxisXBottom().getValues().get(i).getLabelAsChars()));
        }
    }

    @Test
    public void roleChosenInRecentTripsIsPostedByTripIdStoredAndShown() throws Exception {
        logIn();
        // A trip from two hours ago whose server id is stored locally.
        long start = System.currentTimeMillis() - 2 * HOUR;
        String trip = line(start, 96, 95, "5.2");
        addTrip(trip);
        CommonMethods.updateTripIDToDB(upload(trip), start, DBModule.getDatabase(mApp));   // as the trip end stores the server's id

        HomeActivity home = open(HomeActivity.class, new Intent(mApp, HomeActivity.class));
        RecyclerView list = currentTab(home).getView().findViewById(R.id.rv_recent_trips);
        // The role view in the first recent-trip row opens the role dialog.
        list.getChildAt(0).findViewById(R.id.rl_user_role_view).performClick();
        idle();
        chooseRole(home, R.id.tv_user_role_passenger, R.id.tv_veh_role_bus);
        TestHost.waitFor(() -> "Trip attribute updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Passenger and bus are posted, by trip id, to the server's only trip.
        assertEquals("UR:1;VT:3;UC:2", serverAttributes());
        // The same values are stored in the local trip row, and the row's labels update without
        // Home being reopened.
        TripItemModel stored = DBMethods.getTripDetails(mApp, start);
        assertEquals("1", stored.getUR());
        assertEquals("3", stored.getVT());
        assertEquals("2", stored.getUC());
        assertEquals("Passenger", text(list.getChildAt(0), R.id.tv_user_role));
        assertEquals("Bus", text(list.getChildAt(0), R.id.tv_vehicle_type));
    }

    private static UserRoleDialogFragment userRoleDialog(FragmentActivity activity) {
        // Found by its fragment tag, userRoleDialog.
        return (UserRoleDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("userRoleDialog");
    }

    private static void chooseRole(FragmentActivity activity, int role, int vehicle) {
        View dialog = userRoleDialog(activity).getView();
        // Picks a role and a vehicle, then confirms; idling runs whatever the confirm posted.
        dialog.findViewById(role).performClick();
        dialog.findViewById(vehicle).performClick();
        dialog.findViewById(R.id.tv_confirm).performClick();
        idle();
    }

    private static String serverAttributes() {
        List<JsonObject> trips = PlatformServer.trips();
        // Exactly one trip must be on the server, so the attributes read belong to the trip under
        // test.
        assertEquals(1, trips.size());
        JsonObject t = trips.get(0);
        // The three attributes in a fixed order, so one comparison covers them.
        return "UR:" + t.get("UR").getAsString() + ";VT:" + t.get("VT").getAsString() + ";UC:" + t.get("UC").getAsString();
    }

    // ------------------------------------------------------------------ helpers

    /** A Trip_Summary.csv line as the scorer writes it: 10 minutes, given driving and overspeed scores. */
    private static String line(long start, int drivingScore, int overspeedScore, String km) {
        // The columns follow the header used in upload: start and end ten minutes apart, GPS flag
        // 1, fixed coordinates, distance, 600 s trip time, average speed, zero alerts, scores,
        // insight and attributes. The scores and attributes use semicolons inside braces, so
        // splitting on commas keeps each of them in one field.
        return String.format(Locale.US, "phone,%d,%d,1,12.97,77.59,12.99,77.61,%s,600,31.2,0,{SD:%d;OS:%d;SB:97;HA:98;FC:99;DD:100},Smooth drive,{VT:0;UR:0;UC:1}",
                start, start + 600000, km, drivingScore, overspeedScore);
    }

    private void addTrip(String line) {
        // The line is split on commas, parsed as a DEVICE_ACCEL trip and stored with the main
        // folder name PhoneAppR that AppStartTest checks.
        CommonMethods.updateTripDataToDB(CommonMethods.getTripItem(line.split(","), "DEVICE_ACCEL"), "PhoneAppR",
                DBModule.getDatabase(mApp), mPrefs);
    }

    /** The user logs in as the login screen does: the server's tokens are stored. */
    private void logIn() throws Exception {
        TestHost.logIn(EMAIL, "Ravi");
    }

    /** The createTripSummary request the trip end sends; returns the server's trip id. */
    private int upload(String line) throws Exception {
        // The data string is the CSV header, an ampersand and the one trip line; vehicleId is 0.
        JSONObject body = new JSONObject().put("username", EMAIL).put("vehicleId", 0).put("data",
                "BeaconID,Start_Time,End_Time,GPS_Flag,Start_Lat,Start_Lng,End_Lat,End_Lng,Trip_Distance,Trip_Time,Avg_Speed,Alerts_Count,Scores_list,Insight,Attributes&" + line);
        // Sent with the stored token under the tag api_trip, so the callback files the answer
        // under that tag.
        mVolleyService.volleyPostRequestWithToken(body, "api_trip", Constants.URL_CREATE_TRIP_SUMMARY);
        return answer("api_trip").getInt("response");
    }

    private JSONObject answer(String tag) throws Exception {
        TestHost.waitFor(() -> mAnswers.containsKey(tag));
        // Removing the answer makes a later request with the same tag wait for its own reply.
        return mAnswers.remove(tag);
    }

    private <T extends FragmentActivity> T open(Class<T> screen, Intent intent) {
        // Unlike AccountJobsTest.open, this version accepts only FragmentActivity screens, so
        // their fragments can be looked up.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private Intent started(Class<?> service) {
        Intent found = null;
        // Drains every service start recorded so far and keeps the last one for the given class,
        // or null if there was none; later calls see only newer starts.
        for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                found = i;
            }
        }
        return found;
    }

    private static void selectTab(HomeActivity home, int tab) {
        ((TabLayout) home.findViewById(R.id.tl_tab_layout)).getTabAt(tab).select();
        // Idling lets the tab's fragment transaction run before currentTab reads it.
        idle();
    }

    private static Fragment currentTab(FragmentActivity activity) {
        // The fragment in the fl_fragments container is the tab being shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragments);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The score arc (drawn from the top) of the ring that DrivingScoreBorderColour put in the layout. */
    private static ShadowCanvas.ArcPaintHistoryEvent scoreArc(View layout) {
        // A 100 by 100 bitmap is enough, because LEGACY graphics mode records the arcs drawn
        // whatever the size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        ((ViewGroup) layout).getChildAt(0).draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        for (int i = 0; i < drawn.getArcPaintHistoryCount(); i++) {
            // Of the arcs drawn, the first one starting at -90 degrees, the top, is taken as the
            // score arc, and other arcs are skipped.
            if (drawn.getDrawnArc(i).startAngle == -90) {
                return drawn.getDrawnArc(i);
            }
        }
        // A ring with no arc starting at the top makes the test fail.
        throw new AssertionError("no score ring in " + layout);
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        // Collects, depth first, the root and every descendant of the given type.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static void idle() {
        // Runs every task queued on the main looper now, without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
