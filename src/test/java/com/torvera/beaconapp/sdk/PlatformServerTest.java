/*
 * Runs the app's network classes against PlatformServer. Every request goes through one
 * VolleyService whose callback files each success or error message under the request's type tag.
 * answer() waits on those two maps. The tests cover: sign-up and login, storing a vehicle and
 * reading it back, a scored trip uploaded by WorkerService, keeping the password and tokens out of
 * request URLs, and the messages for a wrong password and a taken username.
 */
package com.torvera.beaconapp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.torvera.beaconapp.TestHost;
import com.torvera.beaconapp.sdk.model.OAuthResponseModel;
import com.torvera.beaconapp.sdk.model.UserVehicleModel;
import com.torvera.beaconapp.sdk.network.RetrofitApi;
import com.torvera.beaconapp.sdk.network.RetrofitConfig;
import com.torvera.beaconapp.sdk.network.VolleyResult;
import com.torvera.beaconapp.sdk.network.VolleyService;
import com.torvera.beaconapp.sdk.services.WorkerService;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.Constants;
import com.torvera.beaconapp.sdk.utils.VolleyNetworkCalls;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import platformstub.PlatformServer;

/**
 * The app's network classes against the platform stand-in that Constants' URL setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformServerTest {

    private static final String EMAIL = "asha@example.com";

    /**
     * Successful responses keyed by the type tag given to the request, such as api_signin.
     * answer() removes what it reads, so the same tag can be awaited again.
     */
    private final Map<String, JSONObject> mAnswers = new HashMap<>();
    /**
     * Error text for failed requests under the same tags, as CommonMethods.getErrorMessage renders
     * the VolleyError.
     */
    private final Map<String, String> mErrors = new HashMap<>();
    private SharedPreferences mSharedPrefs;
    private VolleyService mVolleyService;

    @Before
    public void setUp() {
        PlatformServer.reset();
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The callback only records results; tests read them through answer() or by polling
        // mErrors.
        mVolleyService = new VolleyService(new VolleyResult() {
            @Override
            public void onSuccess(JSONObject request, JSONObject response, String type) {
                mAnswers.put(type, response);
            }

            @Override
            public void onError(JSONObject request, VolleyError response, String type) {
                mErrors.put(type, CommonMethods.getErrorMessage(response));
            }
        }, RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        TripEndTest.waitForTripProcessing();
    }

    /**
     * Waits until the tag has either an answer or an error. It fails with the error text if one
     * arrived, and otherwise removes and returns the answer.
     */
    private JSONObject answer(String tag) throws Exception {
        TestHost.waitFor(() -> mAnswers.containsKey(tag) || mErrors.containsKey(tag));
        assertNull(mErrors.get(tag));
        return mAnswers.remove(tag);
    }

    private void logIn(String password) throws Exception {
        VolleyNetworkCalls.login(EMAIL, password, mVolleyService);
        // Parses the api_signin answer into an OAuthResponseModel and stores its tokens in the
        // default preferences, where the token test later reads refresh_token.
        CommonMethods.updateTokenDetails(new Gson().fromJson(answer("api_signin").toString(), OAuthResponseModel.class), mSharedPrefs);
    }

    @Test
    public void signUpLogInAddACarAndReadItBack() throws Exception {
        VolleyNetworkCalls.signup(EMAIL, "secret1", "Asha", mVolleyService);
        assertEquals("User Registered Successfully", answer("api_signup").getString("response"));
        logIn("secret1");

        UserVehicleModel car = new UserVehicleModel();
        car.setVehicleName("My Car");
        car.setMake("Maruti");
        car.setModel("Swift");
        car.setFuelType("Petrol");
        car.setCountry("India");
        car.setRegistrationNumber("KA01AB1234");
        car.setYearOfMake(2019);
        car.setEngineCC(1200);
        // The empty Bluetooth fields are also part of the JSON comparison below.
        car.setBluetoothName("");
        car.setBluetoothMacID("");
        VolleyNetworkCalls.addVehicle(car, EMAIL, mVolleyService);
        int vehicleId = answer("api_add_vehicle").getInt("response");

        // as AddCarDetails reads it in edit mode
        mVolleyService.volleyPostRequestWithToken(new JSONObject().put("username", EMAIL), "api_get_vehicle_by_id",
                Constants.URL_GET_VEHICLE_BY_ID + "/" + vehicleId + "?");
        // The response field holds the vehicle as a JSON string, so it is parsed a second time.
        UserVehicleModel stored = new Gson().fromJson(answer("api_get_vehicle_by_id").getString("response"), UserVehicleModel.class);
        // Comparing the Gson output checks every serialised field at once, so any field the server
        // drops or changes makes this fail.
        assertEquals(new Gson().toJson(car), new Gson().toJson(stored));
    }

    @Test
    public void scoredTripIsUploadedByTheWorkerService() throws Exception {
        PlatformServer.addUser(EMAIL, "secret1", "Asha");
        logIn("secret1");
        mSharedPrefs.edit().putString("email", EMAIL).apply();
        TripScoringTest.writeDrive(TripScoringTest.START, TripScoringTest.steady(20.0, 30));

        // run_python_script_phone makes WorkerService score the drive written above and upload the
        // trip.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkerService.class).setAction("run_python_script_phone");
        Robolectric.buildIntentService(WorkerService.class, intent).create().handleIntent();
        // The preference is polled until it equals START, and only then are the server's trips
        // read.
        TestHost.waitFor(() -> mSharedPrefs.getLong("last_trip_update_to_server_phone", 0) == TripScoringTest.START);

        List<JsonObject> trips = PlatformServer.trips();
        assertEquals(1, trips.size());
        assertEquals(EMAIL, trips.get(0).get("username").getAsString());
        // The score under OS is the string "50.0", and the first alert has type OS.
        assertEquals("50.0", trips.get(0).getAsJsonObject("scoresList").get("OS").getAsString());
        assertEquals("OS", trips.get(0).getAsJsonArray("alerts").get(0).getAsJsonObject().get("type").getAsString());
    }

    @Test
    public void passwordRefreshTokenAndAccessTokenStayOutOfRequestUrls() throws Exception {
        PlatformServer.addUser(EMAIL, "secret1", "Asha");
        logIn("secret1");
        String refreshToken = mSharedPrefs.getString("refresh_token", "");
        // A token_expiry of 0 makes the stored token count as expired, so checkIfAccessTokenValid
        // sends api_refresh_token. Its answer carries the new access token.
        mSharedPrefs.edit().putString("email", EMAIL).putLong("token_expiry", 0).commit();
        CommonMethods.checkIfAccessTokenValid(mVolleyService, mSharedPrefs);
        String accessToken = answer("api_refresh_token").getString("access_token");
        // execute() sends the multipart profile update synchronously, with the refreshed token in
        // a Bearer header.
        RetrofitConfig.getRetrofit().create(RetrofitApi.class).updateProfile(EMAIL, "Bearer " + accessToken,
                Collections.singletonList(MultipartBody.Part.createFormData("file", "log.txt"))).execute();

        List<String> urls = PlatformServer.requestUrls();
        // At least three URLs are expected: sign-in, refresh and profile update, so the loop
        // checks real requests.
        assertTrue(urls.size() >= 3);
        // The assertion message is the URL itself. No URL may contain the password, the refresh
        // token or the access token.
        for (String url : urls) assertFalse(url, url.contains("secret1") || url.contains(refreshToken) || url.contains(accessToken));
    }

    @Test
    public void wrongPasswordAndTakenUsernameGiveTheAppsMessages() throws Exception {
        PlatformServer.addUser(EMAIL, "secret1", "Asha");

        VolleyNetworkCalls.login(EMAIL, "wrong", mVolleyService);
        // A failed login only reaches onError, so answer() would fail here; the test polls mErrors
        // directly.
        TestHost.waitFor(() -> mErrors.containsKey("api_signin"));
        assertEquals("Invalid Login Credentials!", mErrors.get("api_signin"));

        VolleyNetworkCalls.signup(EMAIL, "other", "Someone", mVolleyService);
        // A taken username comes back as a success response whose responseMessage says so, not as
        // an error.
        assertEquals("Username already exists", answer("api_signup").getString("responseMessage"));
    }
}
