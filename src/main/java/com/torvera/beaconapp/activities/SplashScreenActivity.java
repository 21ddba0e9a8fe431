/*
 * Shows a splash layout, records an app-open event and, one second later, opens the next screen
 * chosen from the stored login_state, email and vehicle_id preferences, then finishes. When no FCM
 * registration token is stored yet, it fetches one alongside and saves it under registration_id.
 * The delayed routing is posted to mHandler so onDestroy can cancel it.
 */
package com.torvera.beaconapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torvera.beaconapp.R;
import com.torvera.beaconapp.sdk.utils.LogUtil;
import com.torvera.beaconapp.utils.AutoBeaconAnalytics;

public class SplashScreenActivity extends AppCompatActivity {

    private SharedPreferences mSharedPrefs;
    private FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * Created on the main thread during construction, so the routing runnable posted to it runs on
     * the UI thread.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        getSupportActionBar().hide();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String className = AutoBeaconAnalytics.getClassName(this);

        // A value of 0 means no user id is stored, so analytics gets a user id only after one has
        // been saved.
        int userId = mSharedPrefs.getInt("user_id", 0);
        if(userId != 0)
            AutoBeaconAnalytics.setUserId(mFirebaseAnalytics, String.valueOf(userId));

        AutoBeaconAnalytics.updateFirebaseAppOpen(mFirebaseAnalytics, className, className, className);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkForLogin();
            }
        },1000);

        // An empty or missing registration_id triggers a token fetch; once one is stored, later
        // launches skip it.
        if (mSharedPrefs.getString("registration_id", "").isEmpty()) {
            getFirebaseRegistrationId();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // left within the delay: the next screen is not opened
        mHandler.removeCallbacksAndMessages(null);
    }

    private void getFirebaseRegistrationId() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure only a log line is written and nothing is stored, so the next
                        // launch tries again.
                        if (!task.isSuccessful()) {
                            LogUtil.writeToTxtFile("Fetching FCM registration token failed.");
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        LogUtil.writeToTxtFile("FCM token updated.");
                        SharedPreferences.Editor editor = mSharedPrefs.edit();
                        editor.putString("registration_id", token);
                        editor.apply();
                    }
                });
    }

    private void checkForLogin() {
        boolean loginState = mSharedPrefs.getBoolean("login_state", false);
        String email = mSharedPrefs.getString("email", "");
        // vehicle_id defaults to 0 and is compared as text, so a missing or zero id gives "0".
        String vehicleId = String.valueOf(mSharedPrefs.getInt("vehicle_id", 0));

        // Signed in with a vehicle goes home; a stored email with login_state but no vehicle
        // resumes AddCarDetails; an email without login goes to login; no email opens the intro.
        if (loginState && !vehicleId.equals("0")) {
            // User logged in
            startActivity(new Intent(SplashScreenActivity.this, HomeActivity.class));
        } else if (!email.isEmpty()) {
            if (loginState) {
                Intent intent = new Intent(SplashScreenActivity.this, AddCarDetails.class);
                intent.putExtra("screen_mode", "screen_mode_add");
                startActivity(intent);
            } else {
                startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));
            }
        } else {
            startActivity(new Intent(SplashScreenActivity.this, IntroActivity.class));
        }

        // Finishing drops the splash from the back stack, so back from the next screen does not
        // return here.
        finish();
    }
}
