/*
 * Opens every app screen under Robolectric and checks that none finishes itself once the main
 * looper has drained. The onboarding screens open first, with no stored user. The test then writes
 * the preferences of a logged-in user and stores one scored trip, so that Home, its tabs and the
 * trip screens have data to show. It switches Home's three tabs and clicks the More tab's buttons,
 * opening each screen with the exact intent that the click started. The single `open` helper does
 * the launch, the looper drain and the not-finishing check for every screen.
 */
package com.torvera.beaconapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.torvera.beaconapp.activities.AddCarDetails;
import com.torvera.beaconapp.activities.BatteryOptimisationWebView2;
import com.torvera.beaconapp.activities.ChangePasswordActivity;
import com.torvera.beaconapp.activities.DrivingScoreActivity;
import com.torvera.beaconapp.activities.ForgotPasswordActivity;
import com.torvera.beaconapp.activities.HomeActivity;
import com.torvera.beaconapp.activities.IntroActivity;
import com.torvera.beaconapp.activities.LoginActivity;
import com.torvera.beaconapp.activities.PermissionsActivity;
import com.torvera.beaconapp.activities.SignUpActivity;
import com.torvera.beaconapp.activities.SplashScreenActivity;
import com.torvera.beaconapp.activities.TripDetailsActivity;
import com.torvera.beaconapp.activities.TripDetailsMapActivity;
import com.torvera.beaconapp.activities.UserProfileActivity;
import com.torvera.beaconapp.fragments.AllTripsFragment;
import com.torvera.beaconapp.fragments.MoreFragment;
import com.torvera.beaconapp.fragments.RecentTripsFragment;
import com.torvera.beaconapp.sdk.model.DBModule;
import com.torvera.beaconapp.sdk.model.TripItemModel;
import com.torvera.beaconapp.sdk.utils.CommonMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 6: every screen opens; Home's tabs show their fragments and the More tab opens its screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * setup() takes the activity through create, start and resume. The idle() call then runs any
     * work posted to the main looper, so a screen that finishes itself from posted work fails the
     * check as well.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The message names the screen, so a failure shows which activity closed.
        assertFalse(screen.getSimpleName() + " closed", activity.isFinishing());
        return activity;
    }

    /**
     * Launches with an intent that targets the screen itself and carries no extras.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    @Test
    public void eachScreenOpens() {
        Application app = RuntimeEnvironment.getApplication();

        // a new user: the onboarding screens
        open(SplashScreenActivity.class);
        ViewPager pager = open(IntroActivity.class).findViewById(R.id.vp_intro_screens);
        // The intro pager must hold exactly three pages.
        assertEquals(3, pager.getAdapter().getCount());
        open(SignUpActivity.class);
        open(LoginActivity.class);
        open(ForgotPasswordActivity.class);
        // AddCarDetails reads "screen_mode"; here it opens in add mode, while the More tab later
        // sends edit mode.
        open(AddCarDetails.class, new Intent(app, AddCarDetails.class).putExtra("screen_mode", "screen_mode_add"));

        // a logged-in user with a car and one scored trip
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the activities opened below already see the logged-in
        // state, the vehicle and the app mode.
        prefs.edit().putString("email", "driver@example.com").putString("password", "pw").putBoolean("login_state", true)
                .putInt("vehicle_id", 1).putString("app_mode", "DEVICE_ACCEL").putLong("last_script_run", System.currentTimeMillis()).commit();
        // The trip starts one hour (3600000 ms) before now and ends 600000 ms, that is ten
        // minutes, later.
        long start = System.currentTimeMillis() - 3600000;
        // The braced groups separate their entries with ";" and not ",", so after split(",") each
        // group stays a single field for getTripItem.
        TripItemModel trip = CommonMethods.getTripItem(("phone," + start + "," + (start + 600000)
                + ",1,12.97,77.59,12.99,77.61,5.2,600,31.2,0,{SD:96;OS:95;SB:97;HA:98;FC:99;DD:100},Smooth drive,{VT:0;UR:0;UC:1}").split(","), "DEVICE_ACCEL");
        // Storing the trip gives Home's trip lists and the trip screens a row to load.
        CommonMethods.updateTripDataToDB(trip, "PhoneAppR", new DBModule(app), prefs);

        HomeActivity home = open(HomeActivity.class);
        // Home starts on its first tab.
        assertTrue(currentTab(home) instanceof RecentTripsFragment);
        TabLayout tabs = home.findViewById(R.id.tl_tab_layout);
        tabs.getTabAt(1).select();
        // idle() lets the fragment transaction triggered by the tab change commit before
        // currentTab looks the fragment up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentTab(home) instanceof AllTripsFragment);
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        // This fragment is kept, because its view holds the buttons clicked below.
        Fragment more = currentTab(home);
        assertTrue(more instanceof MoreFragment);

        // the More tab opens the profile, the car in edit mode and the permissions
        more.getView().findViewById(R.id.btn_more_profile).performClick();
        // Robolectric records the started intent instead of launching it; getNextStartedActivity
        // removes it from the record, so each click's intent is read once.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        open(UserProfileActivity.class, next);
        more.getView().findViewById(R.id.btn_more_vehicle).performClick();
        next = shadowOf(home).getNextStartedActivity();
        // The vehicle button must send edit mode, unlike the add mode used above.
        assertEquals("screen_mode_edit", next.getStringExtra("screen_mode"));
        open(AddCarDetails.class, next);
        more.getView().findViewById(R.id.btn_more_permissions).performClick();
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());
        open(PermissionsActivity.class, next);

        open(ChangePasswordActivity.class);
        open(DrivingScoreActivity.class);
        // The stored trip object is passed as the "trip_data" extra.
        open(TripDetailsActivity.class, new Intent(app, TripDetailsActivity.class).putExtra("trip_data", trip));
        // "igni_ts" is given the same start timestamp that was put in the trip row.
        open(TripDetailsMapActivity.class, new Intent(app, TripDetailsMapActivity.class).putExtra("igni_ts", start));
        open(BatteryOptimisationWebView2.class, new Intent(app, BatteryOptimisationWebView2.class)
                .putExtra("battery_opt_url", "https://www.vendor.example/autobeacon-faq-settings.html"));
    }

    /**
     * Returns whatever fragment is currently held in Home's fl_fragments container; that is the
     * fragment of the selected tab.
     */
    private static Fragment currentTab(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragments);
    }
}
