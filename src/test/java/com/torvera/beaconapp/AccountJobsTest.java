/*
 * Robolectric tests that drive the account screens end to end, then check what the app shows and
 * what PlatformServer and the default shared preferences hold afterwards. Each test builds
 * activities with open and fills fields with type. It then uses press to click a button and wait
 * for the toast that follows, or next to wait for the screen that gets started. The static helpers
 * at the bottom are also imported by CarJobsTest, so any change to their behaviour affects both
 * classes. token, carOnServer and post send JSON over HTTP to the server whose base URL comes from
 * the beaconapp.server.url system property, so accounts and cars can be set up without going
 * through the UI.
 */
package com.torvera.beaconapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvera.beaconapp.activities.AddCarDetails;
import com.torvera.beaconapp.activities.ChangePasswordActivity;
import com.torvera.beaconapp.activities.ForgotPasswordActivity;
import com.torvera.beaconapp.activities.HomeActivity;
import com.torvera.beaconapp.activities.IntroActivity;
import com.torvera.beaconapp.activities.LoginActivity;
import com.torvera.beaconapp.activities.SignUpActivity;
import com.torvera.beaconapp.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import platformstub.PlatformServer;

/** Issue 8: the account jobs (launch routing, intro, sign up, log in, forgot and change password) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Test
    public void splashRoutesFromStoredState() {
        // With nothing stored, the splash sends a first-time user to the intro. Each later step
        // adds one stored value and expects the next destination.
        assertOpens(IntroActivity.class, splash());
        // an account is stored without its password
        prefs().edit().putString("email", "h8-splash@example.com").commit();
        // An email alone is enough to route to the login screen.
        assertOpens(LoginActivity.class, splash());
        // Once login_state is true but no vehicle_id is stored, the splash opens the car form
        // instead of Home.
        prefs().edit().putBoolean("login_state", true).commit();
        Intent addCar = splash();
        assertOpens(AddCarDetails.class, addCar);
        // The form is opened in add mode, which the screen_mode extra marks.
        assertEquals("screen_mode_add", addCar.getStringExtra("screen_mode"));
        prefs().edit().putInt("vehicle_id", 7).commit();
        // A stored vehicle_id on top of the login routes to Home.
        assertOpens(HomeActivity.class, splash());
    }

    @Test
    public void introShowsThreePagesAndOpensSignUpOrLogIn() {
        IntroActivity intro = open(IntroActivity.class);
        ViewPager pager = intro.findViewById(R.id.vp_intro_screens);
        LinearLayout dots = intro.findViewById(R.id.ll_dots);
        TextView header = intro.findViewById(R.id.tv_header), footer = intro.findViewById(R.id.tv_footer);
        // Expected header and footer text for pages 0, 1 and 2, where null stands for a hidden
        // view, so the third page shows neither.
        String[][] texts = {{null, "Encourages Safer Driving"}, {"Drive Smart With", "Phone Mode"}, {null, null}};
        for (int page = 0; page < 3; page++) {
            // Switching without smooth scrolling makes the page change apply at once, before the
            // dots and texts are read.
            pager.setCurrentItem(page, false);
            assertEquals(3, dots.getChildCount());
            for (int dot = 0; dot < 3; dot++) {
                // Exactly one of the three dots takes the active colour: the one at the current
                // page index.
                assertEquals(intro.getColor(dot == page ? R.color.intro_dot_active : R.color.intro_dot_inactive),
                        ((TextView) dots.getChildAt(dot)).getCurrentTextColor());
            }
            // A hidden view is mapped to null, so one comparison checks visibility and text
            // together.
            assertEquals(texts[page][0], header.getVisibility() == View.VISIBLE ? header.getText().toString() : null);
            assertEquals(texts[page][1], footer.getVisibility() == View.VISIBLE ? footer.getText().toString() : null);
        }
        intro.findViewById(R.id.btn_sign_up).performClick();
        // getNextStartedActivity removes the start it returns, so the login click below is checked
        // on its own.
        assertOpens(SignUpActivity.class, shadowOf(intro).getNextStartedActivity());
        intro.findViewById(R.id.btn_login).performClick();
        assertOpens(LoginActivity.class, shadowOf(intro).getNextStartedActivity());

        // With login_state already true, opening the intro forwards straight to Home.
        prefs().edit().putBoolean("login_state", true).commit();
        Intent home = shadowOf(open(IntroActivity.class)).getNextStartedActivity();
        assertOpens(HomeActivity.class, home);
        // The flags must equal NEW_TASK plus CLEAR_TASK exactly, so Home replaces the back stack
        // and no other flag is set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }

    @Test
    public void signUpChecksItsFieldsAndSendsAnExistingUserToLogIn() throws Exception {
        PlatformServer.addUser("h8-taken@example.com", "secret1", "Taken");
        SignUpActivity signUp = open(SignUpActivity.class);
        // The checks run in a fixed order: empty email, then empty password, then email format,
        // and only then the server. The name field is never filled here and still does not stop
        // the request.
        assertEquals("Enter your email", press(signUp, R.id.btn_signup));
        type(signUp, R.id.et_signup_email, "h8-taken@example");
        assertEquals("Enter a password", press(signUp, R.id.btn_signup));
        type(signUp, R.id.et_signup_password, "secret2");
        // The address without a domain suffix is rejected by the format check.
        assertEquals("Enter valid email address", press(signUp, R.id.btn_signup));
        type(signUp, R.id.et_signup_email, "h8-taken@example.com");
        // The server already knows this address, so the toast asks the user to log in instead.
        assertEquals("Email already registered. Please login", press(signUp, R.id.btn_signup));
        assertOpens(LoginActivity.class, next(signUp));
        // The stored password is still the original one and no login is recorded, so the second
        // sign-up changed nothing.
        assertEquals("secret1", user("h8-taken@example.com").get("password").getAsString());
        assertFalse(prefs().getBoolean("login_state", false));
    }

    /** A new user signs up, adds a car, reaches Home, and is still logged in at the next start. */
    @Test
    public void newUserSignsUpAddsACarAndStaysLoggedIn() throws Exception {
        SignUpActivity signUp = open(SignUpActivity.class);
        type(signUp, R.id.et_signup_name, "Ravi");
        type(signUp, R.id.et_signup_email, "h8-new@example.com");
        type(signUp, R.id.et_signup_password, "secret1");
        // With all three fields filled and an unknown address, the account is created.
        assertEquals("Signup Successful", press(signUp, R.id.btn_signup));
        Intent addCar = next(signUp);
        assertEquals("screen_mode_add", addCar.getStringExtra("screen_mode"));
        assertEquals("Ravi", user("h8-new@example.com").get("name").getAsString());
        assertEquals("Ravi", prefs().getString("name", ""));
        assertTrue(prefs().getBoolean("login_state", false));
        // The session keeps the login flag and the name, but not the password.
        assertFalse(prefs().contains("password"));

        AddCarDetails car = open(AddCarDetails.class, addCar);
        // The form is filled only after the car screen has stored a nonzero user_id in the
        // preferences.
        TestHost.waitFor(() -> prefs().getInt("user_id", 0) != 0);
        // fields and values are parallel arrays: the value at each index is typed into the field
        // at the same index.
        int[] fields = {R.id.et_veh_name, R.id.et_country, R.id.et_veh_make, R.id.et_veh_model, R.id.et_fuel_type,
                R.id.et_eng_cc, R.id.et_reg_num, R.id.et_year_of_make};
        String[] values = {"Ravi's car", "India", "Tata", "Nexon", "Petrol", "1200", "KA01AB1234", "2020"};
        for (int i = 0; i < fields.length; i++) type(car, fields[i], values[i]);
        assertEquals("Registration Successful", press(car, R.id.btn_continue));

        // Toasts are reset so that the wait below can only match a toast shown after Home opens.
        ShadowToast.reset();
        open(HomeActivity.class, next(car));
        TestHost.waitFor(() -> "Registration Successful".equals(ShadowToast.getTextOfLatestToast()));
        // The main looper is advanced a second so that work Home posted with a delay runs. A fresh
        // splash must then route straight to Home, which shows the login and the car were kept.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertOpens(HomeActivity.class, splash());
    }

    @Test
    public void logInGoesHomeWithTheCarOrToAddACar() throws Exception {
        // One account has a car on the server and one has none; the car's values come from
        // carOnServer.
        int userId = PlatformServer.addUser("h8-driver@example.com", "secret1", "Driver");
        int carId = carOnServer(token("h8-driver@example.com", "secret1"), "h8-driver@example.com");
        PlatformServer.addUser("h8-nocar@example.com", "secret1", "No Car");

        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.et_login_email, "h8-driver@example.com");
        type(login, R.id.et_login_password, "wrong1");
        // A wrong password is refused before the right one is tried on the same screen.
        assertEquals("Invalid Login Credentials!", press(login, R.id.btn_login));
        type(login, R.id.et_login_password, "secret1");
        assertEquals("Login Successful", press(login, R.id.btn_login));
        Intent home = next(login);
        assertOpens(HomeActivity.class, home);
        // The register_user extra asks Home to register the device after this login.
        assertTrue(home.getBooleanExtra("register_user", false));
        SharedPreferences prefs = prefs();
        // The login copies the server's car id and user id and the car's details into the
        // preferences; make and model are joined with a single space.
        assertEquals(carId, prefs.getInt("vehicle_id", 0));
        assertEquals(userId, prefs.getInt("user_id", 0));
        assertEquals("Family car", prefs.getString("vehicle_name", ""));
        assertEquals("Hyundai Creta", prefs.getString("vehicle_make_model", ""));
        assertEquals("Creta Audio", prefs.getString("vehicle_bt_device_name", ""));
        assertEquals("00:11:22:33:44:55", prefs.getString("vehicle_bt_device_mac_address", ""));
        // Logging in also sets the app mode to DEVICE_ACCEL.
        assertEquals("DEVICE_ACCEL", prefs.getString("app_mode", ""));
        assertTrue(prefs.getBoolean("login_state", false));
        assertFalse(prefs.contains("password"));

        LoginActivity noCar = open(LoginActivity.class);
        type(noCar, R.id.et_login_email, "h8-nocar@example.com");
        type(noCar, R.id.et_login_password, "secret1");
        // The click is made directly because next waits for a started screen, not for a toast.
        noCar.findViewById(R.id.btn_login).performClick();
        Intent addCar = next(noCar);
        // With no car on the server, the login leads to the car form in add mode.
        assertOpens(AddCarDetails.class, addCar);
        assertEquals("screen_mode_add", addCar.getStringExtra("screen_mode"));
    }

    @Test
    public void forgotPasswordAsksTheServerForAKnownEmail() throws Exception {
        PlatformServer.addUser("h8-forgot@example.com", "secret1", "Forgot");
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class);
        type(forgot, R.id.et_fp_email, "h8-forgot@example");
        // The email format is checked before the server is asked.
        assertEquals("Enter valid email", press(forgot, R.id.btn_reset_password));
        type(forgot, R.id.et_fp_email, "h8-nobody@example.com");
        assertEquals("User does not exist!", press(forgot, R.id.btn_reset_password));
        // An unknown address leaves the screen open for another try.
        assertFalse(forgot.isFinishing());
        type(forgot, R.id.et_fp_email, "h8-forgot@example.com");
        assertEquals("Email sent with Change Password instructions. Please check your email.", press(forgot, R.id.btn_reset_password));
        // Only a successful request closes the screen, and the server counts exactly one reset
        // request for the user.
        assertTrue(forgot.isFinishing());
        assertEquals(1, user("h8-forgot@example.com").get("passwordResetRequests").getAsInt());
    }

    @Test
    public void changePasswordThenTheNewOneLogsIn() throws Exception {
        // loggedIn stores the password in the preferences, so the check further down shows that
        // the change removes it.
        loggedIn("h8-change@example.com", "secret1");
        ChangePasswordActivity change = open(ChangePasswordActivity.class);
        type(change, R.id.et_password_old, "secret1");
        type(change, R.id.et_password_new, "secret2");
        type(change, R.id.et_password_new_confirm, "secret3");
        // A mismatch between the new password and its confirmation is caught before the old
        // password is checked.
        assertEquals("New Password doesn't match", press(change, R.id.btn_update_pswd));
        type(change, R.id.et_password_new_confirm, "secret2");
        type(change, R.id.et_password_old, "wrong1");
        // With matching new passwords, a wrong old password is refused.
        assertEquals("Old password is invalid.", press(change, R.id.btn_update_pswd));
        type(change, R.id.et_password_old, "secret1");
        assertEquals("Password changed successfully.", press(change, R.id.btn_update_pswd));
        assertTrue(change.isFinishing());
        assertFalse(prefs().contains("password"));
        // The server now holds the new password. Logging in with it reaches the car form, because
        // this user has no car.
        assertEquals("secret2", user("h8-change@example.com").get("password").getAsString());

        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.et_login_email, "h8-change@example.com");
        type(login, R.id.et_login_password, "secret2");
        login.findViewById(R.id.btn_login).performClick();
        assertOpens(AddCarDetails.class, next(login));
    }

    // ---- shared with CarJobsTest ----

    static SharedPreferences prefs() {
        // Every test reads and writes the default preferences of the Robolectric application,
        // which is where the app keeps its session.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start and resume, and idling the main looper
        // then runs anything those steps posted.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static <T extends Activity> T open(Class<T> screen) {
        // Uses an explicit intent naming the screen, for activities that need no extras.
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    static String text(Activity activity, int view) {
        // Reads the view's current text as a plain string.
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    /** Presses the button and returns the toast that follows, once the server has answered if it was asked. */
    static String press(Activity activity, int button) throws Exception {
        // Clearing the toast record first means the returned text can only come from this press.
        // The wait holds until any toast appears, which may be after a server round trip.
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next screen the activity starts, once it has. */
    static Intent next(Activity activity) throws Exception {
        // The reference carries the intent out of the lambda. getNextStartedActivity removes what
        // it returns, so once found, the intent cannot be read from the activity again.
        AtomicReference<Intent> next = new AtomicReference<>();
        TestHost.waitFor(() -> {
            next.set(shadowOf(activity).getNextStartedActivity());
            return next.get() != null;
        });
        return next.get();
    }

    static void assertOpens(Class<? extends Activity> screen, Intent intent) {
        // Screens are compared by the class name in the intent's component.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    static JsonObject user(String email) {
        // Scans the server's users for a matching username, and fails the test with an
        // AssertionError if none matches.
        for (JsonObject user : PlatformServer.users()) {
            if (user.get("username").getAsString().equals(email)) return user;
        }
        throw new AssertionError("no user " + email);
    }

    /** A registered user with the session that logging in leaves on the phone; returns the access token. */
    static String loggedIn(String email, String password) throws Exception {
        // The display name is fixed, because profileLoadsAndSavesAChangedName in CarJobsTest waits
        // for it.
        PlatformServer.addUser(email, password, "Asha");
        String token = token(email, password);
        // Stores the same keys a login leaves behind, including the password that
        // changePasswordThenTheNewOneLogsIn shows being removed.
        prefs().edit().putString("email", email).putString("password", password).putString("access_token", token)
                .putBoolean("login_state", true).commit();
        return token;
    }

    static String token(String email, String password) throws Exception {
        // Asks for a token with the OAuth password grant. Email and password go into the query
        // unencoded, so they must contain no characters that need escaping.
        return post("autobeaconoauth/oauth/token?grant_type=password&username=" + email + "&password=" + password,
                new JsonObject()).get("access_token").getAsString();
    }

    /** Adds a car for the user on the server, as the add-car screen sends it; returns its id. */
    static int carOnServer(String token, String email) throws Exception {
        JsonObject car = new JsonObject();
        // Keys and values alternate: each even index holds a key and the next index holds its
        // value.
        String[] fields = {"username", email, "vehicleName", "Family car", "make", "Hyundai", "model", "Creta",
                "fuelType", "Petrol", "country", "India", "registrationNumber", "KA01AB1234",
                "bluetoothName", "Creta Audio", "bluetoothMacID", "00:11:22:33:44:55"};
        for (int i = 0; i < fields.length; i += 2) car.addProperty(fields[i], fields[i + 1]);
        // Year and engine size are added as JSON numbers, not as strings.
        car.addProperty("yearOfMake", 2019);
        car.addProperty("engineCC", 1500);
        // The server's reply carries the new vehicle's id in its response member.
        return post("autobeaconplatform/rest/api/addVehicle?access_token=" + token, car).get("response").getAsInt();
    }

    private static JsonObject post(String path, JsonObject body) throws Exception {
        // The path is appended to the property as it stands, so the base URL has to end with a
        // slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("beaconapp.server.url") + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // The body is sent as UTF-8 JSON. Reading the input stream then waits for the reply, and
        // throws an IOException if the HTTP status is an error.
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JsonParser().parse(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Intent splash() {
        // Built with the default intent, as the launcher would open it.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Runs main-looper tasks posted up to a second ahead, so the splash's routing happens.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The splash must close itself after routing; the intent it started is returned for the
        // caller to check.
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }
}
