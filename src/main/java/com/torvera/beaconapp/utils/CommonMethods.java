/*
 * Static helpers that the app's screens call: device registration with the server, the general
 * notification channel, the battery optimisation help flow and device description strings. Because
 * the class extends the SDK's CommonMethods, callers also reach the inherited static helpers, such
 * as isEmailValid and updateTokenDetails, through this name. registerUser builds its request from
 * the device helpers at the end of the class and sends it through the given VolleyService, whose
 * callback gets the answer. The battery dialog's button leads to goToBatteryOptimizationWebview,
 * which opens BatteryOptimisationWebView2 with a maker-specific page.
 */
package com.torvera.beaconapp.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.torvera.beaconapp.BuildConfig;
import com.torvera.beaconapp.R;
import com.torvera.beaconapp.activities.BatteryOptimisationWebView2;
import com.torvera.beaconapp.sdk.network.VolleyService;
import com.torvera.beaconapp.sdk.utils.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's helpers; the SDK's helpers are reached through this class too.
 */
public class CommonMethods extends com.torvera.beaconapp.sdk.utils.CommonMethods {

    /**
     * Same as the five-argument form with an empty map, so the request carries no permission
     * fields.
     */
    public static void registerUser(VolleyService mVolleyService, SharedPreferences mSharedPrefs, int userId, Context context) {
        registerUser(mVolleyService, mSharedPrefs, userId, context, new HashMap<String, Integer>());
    }

    /**
     * Registers this device (its FCM registration id) for the user, with the permission states
     * (1 granted, 0 not) it is given. The answer comes back under "api_register_user".
     */
    public static void registerUser(VolleyService mVolleyService, SharedPreferences mSharedPrefs, int userId, Context context, HashMap<String, Integer> permissionStatus) {
        JSONObject mRegisterUserRequest = new JSONObject();
        try {
            mRegisterUserRequest.put("userId", userId);
            mRegisterUserRequest.put("clientId", getDeviceId(context));
            // Uses the FCM registration id saved under "registration_id"; if none is stored yet,
            // the fixed default text is sent instead.
            mRegisterUserRequest.put("registrationId", mSharedPrefs.getString("registration_id", "registrationId"));
            mRegisterUserRequest.put("deviceType", Constants.AppConstants.DEVICE_TYPE);
            // Stamped with the current time converted to UTC, in a pattern with no zone or
            // milliseconds.
            mRegisterUserRequest.put("createdDate", convertToUTCTime(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss"));
            mRegisterUserRequest.put("appId", Constants.AppConstants.APP_ID);
            mRegisterUserRequest.put("os", getOS());
            mRegisterUserRequest.put("appVersion", getAppVersion());
            mRegisterUserRequest.put("deviceModel", getDeviceName());
            // Each permission becomes a top-level field, e.g. a map of {"location": 1} adds
            // "location": 1; since put replaces, a key equal to a field set above, such as "os",
            // overwrites it.
            for (Map.Entry<String, Integer> permission : permissionStatus.entrySet()) {
                mRegisterUserRequest.put(permission.getKey(), permission.getValue());
            }

            // Sent only when every put succeeded; a JSONException skips the request and only
            // prints the stack trace.
            mVolleyService.volleyPostRequestWithTokenAndUserName(mRegisterUserRequest, "api_register_user", Constants.URL_REGISTER_USER);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Creates the general notification channel where channels exist (API 26 and up) and returns its id.
     */
    public static String createGeneralNotificationChannel(Context context, NotificationManager notificationManager) {
        // Below API 26 nothing is created, yet the same id is returned, so callers can pass it to
        // a notification builder on every version; creating a channel whose id already exists does
        // not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Constants.AppConstants.CHANNEL_GENERAL,
                    "General", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        return Constants.AppConstants.CHANNEL_GENERAL;
    }

    /**
     * Explains battery optimisation and offers the help page for the phone's maker.
     */
    public static void showBatteryOptDialog(final Context context, String manufacturer) {
        // The negative button has no listener and only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.perm_dialog_battery_perm_header)
                .setMessage(R.string.perm_dialog_battery_perm_desc)
                .setPositiveButton(R.string.perm_dialog_battery_perm_button_txt, (dialog, which) -> goToBatteryOptimizationWebview(context))
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    /**
     * Opens the battery optimisation help page of the phone's maker; other makers have none.
     */
    public static void goToBatteryOptimizationWebview(Context context) {
        final String mManufacturer = Build.MANUFACTURER;
        String url;
        // Only the five listed makers get a page; for any other maker the method returns without
        // opening anything or telling the user. The check ignores letter case, and lower-casing
        // before the switch lets a value in any case reach its own branch, each of which picks
        // that maker's section of one help page.
        if (mManufacturer.equalsIgnoreCase("oneplus") || mManufacturer.equalsIgnoreCase("samsung") || mManufacturer.equalsIgnoreCase("vivo") || mManufacturer.equalsIgnoreCase("realme") || mManufacturer.equalsIgnoreCase("xiaomi")) {
            switch (mManufacturer.toLowerCase()) {
                case "samsung":
                    url = "https://www.vendor.example/autobeacon-faq-settings.html#Samsung";
                    break;
                case "xiaomi":
                    url = "https://www.vendor.example/autobeacon-faq-settings.html#Redmi";
                    break;
                case "vivo":
                    url = "https://www.vendor.example/autobeacon-faq-settings.html#Vivo";
                    break;
                case "realme":
                    url = "https://www.vendor.example/autobeacon-faq-settings.html#Realme";
                    break;
                case "oneplus":
                    url = "https://www.vendor.example/autobeacon-faq-settings.html#OnePlus";
                    break;
                default:
                    url = "https://www.vendor.example/autobeacon-faq-settings.html";
                    break;
            }
            Intent mBatteryOpt = new Intent(context, BatteryOptimisationWebView2.class);
            // If the help screen is already in the task, the screens above it are closed instead
            // of another copy being stacked on top.
            mBatteryOpt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mBatteryOpt.putExtra("battery_opt_url", url);
            context.startActivity(mBatteryOpt);
        }
    }

    /**
     * The settings ANDROID_ID value, sent as clientId to identify this device to the server.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The word "Android" followed by the release string, sent as the request's os field.
     */
    public static String getOS() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Maker and model joined by a space, sent as deviceModel.
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
