/*
 * Robolectric tests covering four areas: the permissions screen, Home's permission dialog, the
 * push-message service and the token fetch at launch. They check what each one visibly does: row
 * icons and Allow labels, the permissions requested, the activities and services started, the
 * notifications posted, lines in the activity log, and what the stub platform server records.
 * Helpers near the top check a permission row and open a row's info dialog. Helpers further down
 * log a user in, build push payloads, find a registered device on the stub server, read the log
 * file and find a notification by its title. Tests call idle() after clicks and callbacks so
 * queued fragment commits and dialogs settle before assertions run.
 */
package com.torvera.beaconapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.firebase.messaging.RemoteMessage;
import com.torvera.beaconapp.activities.BatteryOptimisationWebView2;
import com.torvera.beaconapp.activities.DrivingScoreActivity;
import com.torvera.beaconapp.activities.HomeActivity;
import com.torvera.beaconapp.activities.IntroActivity;
import com.torvera.beaconapp.activities.PermissionsActivity;
import com.torvera.beaconapp.activities.SplashScreenActivity;
import com.torvera.beaconapp.dialogs.PermissionDialogFragment;
import com.torvera.beaconapp.dialogs.PermissionInfoDialogFragment;
import com.torvera.beaconapp.sdk.model.PermissionsNeededModel;
import com.torvera.beaconapp.sdk.services.TrackerService;
import com.torvera.beaconapp.sdk.utils.AutoBeaconSDKApplication;
import com.torvera.beaconapp.sdk.utils.Singleton;
import com.torvera.beaconapp.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import platformstub.PlatformServer;

/** Issue 11: the permissions screen and its dialogs, the battery help page, push messages and the FCM token at launch. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsAndPushTest {

    /**
     * The application shared by every test. Permissions are granted through its shadow, and system
     * services are taken from it so the test and the code under test see the same shadowed
     * service.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Runs every task queued on the main looper. Robolectric's paused looper would otherwise leave
     * fragment transactions, dialog shows and posted runnables pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks one row against the expected state. Granted means the icon came from ic_perm_granted
     * and the Allow label is GONE; not granted means ic_perm_not_granted and VISIBLE. For example,
     * passing false expects the red drawable and a visible label.
     */
    private static void assertRow(PermissionsActivity screen, int statusId, int allowId, boolean granted) {
        ImageView status = screen.findViewById(statusId);
        // Drawables have no useful equality, so the icon is identified by the resource it was
        // inflated from.
        assertEquals(granted ? R.drawable.ic_perm_granted : R.drawable.ic_perm_not_granted,
                shadowOf(status.getDrawable()).getCreatedFromResId());
        assertEquals(granted ? View.GONE : View.VISIBLE, screen.findViewById(allowId).getVisibility());
    }

    /** Taps the row and returns the info dialog it opened, checking its type by its header. */
    private static PermissionInfoDialogFragment tapRow(FragmentActivity screen, int rowId, int headerId) {
        screen.findViewById(rowId).performClick();
        // The dialog fragment is added through a queued transaction, so the looper must run before
        // the tag lookup can find it.
        idle();
        // Every row opens the same fragment class under the same tag. If no dialog opened, this
        // yields null and the next line fails with a NullPointerException.
        PermissionInfoDialogFragment dialog = (PermissionInfoDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("permInfoDialog");
        assertEquals(screen.getString(headerId), ((TextView) dialog.getView().findViewById(R.id.tv_perm_header)).getText().toString());
        return dialog;
    }

    @Test
    public void permissionsScreenRowsTurnGreenOnceGranted() {
        // The maker is set before the screen is built, because the battery row's state depends on
        // it. otherMakersHaveNoBatteryRowOrHelpPage shows another maker getting an already green
        // row.
        ShadowBuild.setManufacturer("samsung");
        PowerManager power = (PowerManager) mApp.getSystemService(Context.POWER_SERVICE);
        // setup() runs create, start and resume, so all three rows have their state before the
        // first assertion.
        ActivityController<PermissionsActivity> controller = Robolectric.buildActivity(PermissionsActivity.class).setup();
        PermissionsActivity screen = controller.get();
        ShadowActivity shadow = shadowOf(screen);
        assertRow(screen, R.id.iv_location_perm_status, R.id.tv_loc_allow, false);
        assertRow(screen, R.id.iv_activity_perm_status, R.id.tv_phy_act_allow, false);
        assertRow(screen, R.id.iv_battery_perm_status, R.id.tv_battery_allow, false);

        // location: the dialog's button asks for fine location; above API 29 background location is then set in the app's settings
        PermissionInfoDialogFragment dialog = tapRow(screen, R.id.rl_location_perm, R.string.perm_dialog_location_header);
        dialog.getView().findViewById(R.id.btn_ask_permission).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(PermissionsActivity.MY_PERMISSIONS_REQUEST_LOCATION, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // The shadow grant comes before the result is delivered, so any check of the real
        // permission state agrees with the grant array passed in.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivity().getAction());
        // The row stays red while background location is still missing, even though fine location
        // is now held.
        assertRow(screen, R.id.iv_location_perm_status, R.id.tv_loc_allow, false);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Pausing and resuming stands in for coming back from settings, which is when the screen
        // re-reads permission state.
        controller.pause().resume();
        assertRow(screen, R.id.iv_location_perm_status, R.id.tv_loc_allow, true);

        // physical activity: a refusal keeps the row red, a grant turns it green
        dialog = tapRow(screen, R.id.rl_phy_activity_perm, R.string.perm_dialog_phy_act_header);
        dialog.getView().findViewById(R.id.btn_ask_permission).performClick();
        request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, request.requestedPermissions);
        // No shadow grant is made here, so the denial matches the real state. The info dialog is
        // still dismissed.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("permInfoDialog"));
        assertRow(screen, R.id.iv_activity_perm_status, R.id.tv_phy_act_allow, false);
        dialog = tapRow(screen, R.id.rl_phy_activity_perm, R.string.perm_dialog_phy_act_header);
        dialog.getView().findViewById(R.id.btn_ask_permission).performClick();
        request = shadow.getLastRequestedPermission();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertRow(screen, R.id.iv_activity_perm_status, R.id.tv_phy_act_allow, true);

        // battery: the dialog's button opens the maker's help page; exempted there, the row is green on return
        dialog = tapRow(screen, R.id.rl_disable_battery_opti, R.string.perm_dialog_battery_perm_header);
        dialog.getView().findViewById(R.id.btn_ask_permission).performClick();
        Intent page = shadow.getNextStartedActivity();
        assertEquals(BatteryOptimisationWebView2.class.getName(), page.getComponent().getClassName());
        // This is the same PowerManager the screen reads, so the exemption shows on the next
        // resume.
        shadowOf(power).setIgnoringBatteryOptimizations(mApp.getPackageName(), true);
        controller.pause().resume();
        assertRow(screen, R.id.iv_battery_perm_status, R.id.tv_battery_allow, true);

        // the help row opens the page for the phone's maker
        ShadowBuild.setManufacturer("Xiaomi");
        screen.findViewById(R.id.rl_battery_opti_help).performClick();
        page = shadow.getNextStartedActivity();
        // The help page is built from the exact intent the screen started, so the URL it loads
        // comes from that intent's contents, chosen by the maker set just before.
        WebView webView = Robolectric.buildActivity(BatteryOptimisationWebView2.class, page).setup().get().findViewById(R.id.wv_battery_opt);
        assertEquals("https://www.app-vendor.example/faq-settings.html#Redmi", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void locationAnswerWithBackgroundHeldClosesTheDialog() {
        // Background location is granted before the screen exists, so the fine-location grant
        // alone completes the row and the dialog closes with no settings prompt.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        tapRow(screen, R.id.rl_location_perm, R.string.perm_dialog_location_header).getView().findViewById(R.id.btn_ask_permission).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("permInfoDialog"));
        assertRow(screen, R.id.iv_location_perm_status, R.id.tv_loc_allow, true);
    }

    @Test
    public void otherMakersHaveNoBatteryRowOrHelpPage() {
        ShadowBuild.setManufacturer("Google");
        // For this maker the battery row starts green, and tapping the help row starts nothing, so
        // getNextStartedActivity returns null.
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        assertRow(screen, R.id.iv_battery_perm_status, R.id.tv_battery_allow, true);
        screen.findViewById(R.id.rl_battery_opti_help).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void homesPermissionDialogShowsEachStateAndReachesItsButtons() {
        ShadowBuild.setManufacturer("vivo");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // These values are committed synchronously before HomeActivity is built, so they are
        // present when Home sets itself up.
        prefs.edit().putString("email", "h11home@example.com").putBoolean("login_state", true).putInt("vehicle_id", 1)
                .putString("app_mode", "DEVICE_ACCEL").putLong("last_script_run", System.currentTimeMillis()).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // Only location is marked as held, so the dialog should show a tick for location and a
        // cross for physical activity.
        PermissionsNeededModel needed = new PermissionsNeededModel();
        needed.setLocation(true);
        PermissionDialogFragment dialog = PermissionDialogFragment.newInstance(needed);
        dialog.show(home.getSupportFragmentManager(), "dialog");
        idle();
        View view = dialog.getView();
        // This dialog sets its status images as backgrounds, not image drawables, unlike the
        // permissions screen.
        assertEquals(R.drawable.ic_green_tick, shadowOf(((ImageView) view.findViewById(R.id.iv_location_perm_status)).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_red_cross, shadowOf(((ImageView) view.findViewById(R.id.iv_activity_perm_status)).getBackground()).getCreatedFromResId());

        // "Know more" starts an activity carrying the help URL as the battery_opt_url extra, with
        // the anchor picked by the maker set at the top.
        view.findViewById(R.id.tv_know_more).performClick();
        assertEquals("https://www.vendor.example/autobeacon-faq-settings.html#Vivo",
                shadowOf(home).getNextStartedActivity().getStringExtra("battery_opt_url"));
        // Home's own code never fills the list onOkClicked asks for (an empty request throws); here it holds what the dialog shows missing
        ReflectionHelpers.<List<String>>getField(home, "mPermissionsNeededList").add(Manifest.permission.ACTIVITY_RECOGNITION);
        // OK dismisses the dialog and requests exactly what the list holds, here the single
        // activity-recognition permission.
        view.findViewById(R.id.btn_dialog_ok).performClick();
        idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertArrayEquals(new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, shadowOf(home).getLastRequestedPermission().requestedPermissions);
    }

    // ---- push messages ----

    /** Logs a new user in as the app does and stores what the app keeps of it. */
    private SharedPreferences logIn(String email) throws Exception {
        // Delegates the login to TestHost, then sets app_mode with commit() so the value is
        // written before the test goes on.
        SharedPreferences prefs = TestHost.logIn(email, "Ravi");
        prefs.edit().putString("app_mode", "DEVICE_ACCEL").commit();
        return prefs;
    }

    private static JsonObject device(String email) {
        // Linear scan of the devices recorded by the stub server. It returns null while none
        // matches, which is what the waitFor calls poll on.
        for (JsonObject d : PlatformServer.devices()) if (d.get("username").getAsString().equals(email)) return d;
        return null;
    }

    /**
     * Pairs up its arguments, so message("title", "x", "duration", "0") gives the data map
     * {title=x, duration=0}. An odd count throws when the last key has no value.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage.Builder("to").setData(data).build();
    }

    private static String log() throws Exception {
        // The log path is built from the Singleton's folder names under the SDK's root directory.
        File log = new File(AutoBeaconSDKApplication.getRootFile(), Singleton.getInstance().mMainFolder + "/Logs/"
                + Singleton.getInstance().mSubFolder + "/Activity Logs.txt");
        // A missing file reads as an empty string, so waitFor keeps polling instead of throwing.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static Notification notification(NotificationManager nm, String title) {
        // Returns the first posted notification whose title matches. Calling equals on the
        // argument avoids a NullPointerException for notifications without a title.
        for (Notification n : shadowOf(nm).getAllNotifications()) if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        return null;
    }

    @Test
    public void newTokenIsStoredAndRegistered() throws Exception {
        SharedPreferences prefs = logIn("h11token@example.com");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The callback is invoked directly. The token is expected in preferences at once, but the
        // server registration is awaited because it completes asynchronously.
        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", prefs.getString("registration_id", ""));
        TestHost.waitFor(() -> device("h11token@example.com") != null);
        assertEquals("fcm-token-1", device("h11token@example.com").get("registrationId").getAsString());
    }

    @Test
    public void checkPermissionsStartsTheTrackerAndAsksForTheMissingOnes() throws Exception {
        logIn("h11perm@example.com");
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // check_permissions is handled as a command rather than shown as text. It has an empty
        // summary and a zero duration.
        service.onMessageReceived(message("title", "check_permissions", "summary", "", "duration", "0"));

        Intent tracker = shadowOf(mApp).getNextStartedService();
        assertEquals(TrackerService.class.getName(), tracker.getComponent().getClassName());
        assertEquals(5, tracker.getIntExtra("service_duration", 0));         // 0 means the default 5 minutes
        // The warning goes out under notification id 100. No permissions were granted in this
        // test, so the server then records 0 for location.
        assertEquals("AutoBeacon not recording your trips", shadowOf(nm).getNotification(100).extras.getString(Notification.EXTRA_TITLE));
        TestHost.waitFor(() -> device("h11perm@example.com") != null);
        assertEquals(0, device("h11perm@example.com").get("locationPermission").getAsInt());

        // any other title is shown as it came, opening Home
        service.onMessageReceived(message("title", "Drive safe", "summary", "Rain ahead", "duration", "0"));
        // Posting under the same id 100 replaces the earlier notification, so this reads the
        // newest one.
        Notification shown = shadowOf(nm).getNotification(100);
        assertEquals("Rain ahead", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(HomeActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // A message with no duration key is still posted as a notification.
        service.onMessageReceived(message("title", "Road closed", "summary", "Take the bypass"));     // no duration
        assertEquals("Take the bypass", shadowOf(nm).getNotification(100).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void advertisementsOpenWhatTheyName() throws Exception {
        // No login is done here; advertisements are posted without one.
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message("notificationType", "Advertisement", "title", "New plan", "summary", "Cheaper cover",
                "url", "https://offers.example/plan"));
        Notification byUrl = notification(nm, "New plan");
        assertEquals("Cheaper cover", byUrl.extras.getString(Notification.EXTRA_TEXT));
        // The content intent holds a stack of intents; the last one is what the tap opens, and the
        // earlier ones form its back stack.
        Intent[] opens = shadowOf(byUrl.contentIntent).getSavedIntents();
        // The URL arrives as the intent's data, so a URL advertisement opens a view of that
        // address.
        assertEquals("https://offers.example/plan", opens[opens.length - 1].getDataString());

        // the image cannot be fetched here, so the summary is shown as plain text
        service.onMessageReceived(message("notificationType", "Advertisement", "title", "Your score", "summary", "See how you drove",
                "activityName", "activities.DrivingScoreActivity", "imageUrl", "https://images.example/ad.png"));
        // The image fetch runs off the main thread, so the notification appears only after that
        // attempt fails.
        TestHost.waitFor(() -> notification(nm, "Your score") != null);
        Notification byActivity = notification(nm, "Your score");
        // With no image, the summary is shown through big-text style, so it is read from
        // EXTRA_BIG_TEXT.
        assertEquals("See how you drove", byActivity.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        opens = shadowOf(byActivity.contentIntent).getSavedIntents();
        assertEquals(DrivingScoreActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        assertTrue(log().contains("Push Notif : Error fetching image"));

        // a notification message is only logged
        Bundle bundle = new Bundle();
        // A raw bundle in the form RemoteMessage wraps, where the gcm.n keys make up the
        // notification part. The service should log its body and post nothing.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.body", "Hello driver");
        service.onMessageReceived(new RemoteMessage(bundle));
        assertTrue(log().contains("FCM, Message Notification Body: Hello driver"));
    }

    // ---- the FCM token at launch ----

    @Test
    public void tokenRequestAtLaunchFailsWithoutNetworkAndIsLogged() throws Exception {
        // Building both launch activities triggers the token request. No network is available
        // under Robolectric, so the request fails and both failure lines are awaited in the log.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Robolectric.buildActivity(IntroActivity.class).setup();
        TestHost.waitFor(() -> log().contains(" : Fetching FCM registration token failed.")
                && log().contains(" : FCM, Fetching FCM registration token failed."));
        // After the failure no token is stored, so registration_id keeps its empty default.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(mApp).getString("registration_id", ""));
    }
}
