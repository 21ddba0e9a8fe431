package com.torvera.beaconapp;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.torvera.beaconapp.sdk.model.OAuthResponseModel;
import com.torvera.beaconapp.sdk.network.VolleyResult;
import com.torvera.beaconapp.sdk.network.VolleyService;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.VolleyNetworkCalls;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import platformstub.PlatformServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Waiting in the tests for answers that reach the main looper from other threads, and a user
 * logged in as the login screen leaves one.
 */
public final class TestHost {

    private TestHost() {
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A thirty-second deadline; once it has passed, the assertion fails the test.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs what other threads have posted to the main looper; the sleep gives them time to
            // post more before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Seeds the user on the server, logs in through the app's own call and stores what the login screen keeps. */
    public static SharedPreferences logIn(String email, String name) throws Exception {
        // The password here must match the one passed to login below.
        int userId = PlatformServer.addUser(email, "secret1", name);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A one-element array, because the callback can capture only effectively final locals yet
        // must hand the response out.
        JSONObject[] answer = new JSONObject[1];
        VolleyNetworkCalls.login(email, "secret1", new VolleyService(new VolleyResult() {
            @Override
            public void onSuccess(JSONObject request, JSONObject response, String type) {
                answer[0] = response;
            }

            @Override
            public void onError(JSONObject request, VolleyError error, String type) {
            }
        }, RuntimeEnvironment.getApplication()));
        waitFor(() -> answer[0] != null);
        // Tokens are stored as the login screen stores them, then the email and user id it keeps.
        CommonMethods.updateTokenDetails(new Gson().fromJson(answer[0].toString(), OAuthResponseModel.class), prefs);
        prefs.edit().putString("email", email).putInt("user_id", userId).commit();
        return prefs;
    }
}
