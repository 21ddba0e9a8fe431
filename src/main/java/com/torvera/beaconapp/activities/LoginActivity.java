/*
 * Signs the user in through three chained server calls and sets up local state before leaving. The
 * login button checks the fields and sends the sign-in. Each reply comes back to one VolleyResult
 * callback, which switches on the service name, stores what it got in the default shared
 * preferences and starts the next call: sign-in, then user id, then vehicles. The vehicle reply
 * decides the next screen, and the activity finishes once it has gone there. A network error only
 * shows a toast and leaves the user on this screen.
 */
package com.torvera.beaconapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.torvera.beaconapp.R;
import com.torvera.beaconapp.sdk.model.OAuthResponseModel;
import com.torvera.beaconapp.sdk.network.VolleyResult;
import com.torvera.beaconapp.sdk.network.VolleyService;
import com.torvera.beaconapp.sdk.utils.VolleyNetworkCalls;
import com.torvera.beaconapp.utils.AutoBeaconAnalytics;
import com.torvera.beaconapp.utils.CommonMethods;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the user in, then goes home with the user's vehicle, or to add one when there is none.
 */
public class LoginActivity extends AppCompatActivity {

    private Button mLogin;
    private TextInputEditText mEtEmail, mEtPassword;
    private TextView mForgotPassword;
    private TextView mNoAccount;

    /**
     * Hold the values from the latest login click; the reply callbacks read mEmail, so the stored
     * email and the user id and vehicle lookups use the address that was submitted.
     */
    private String mEmail, mPassword;

    private FirebaseAnalytics mFirebaseAnalytics = null;
    private VolleyService mVolleyService;
    private SharedPreferences mSharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Application context, so the preferences object is not tied to this activity instance.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        String className = AutoBeaconAnalytics.getClassName(this);
        AutoBeaconAnalytics.logScreenName(mFirebaseAnalytics, this, className, className);

        getSupportActionBar().hide();
        // Both run inside onCreate, so mVolleyService exists before the login button can be
        // clicked.
        initViews();
        initVolley();
    }

    private void initViews() {
        mLogin = findViewById(R.id.btn_login);
        mEtEmail = findViewById(R.id.et_login_email);
        mEtPassword = findViewById(R.id.et_login_password);
        mForgotPassword = findViewById(R.id.tv_forgot_password);
        mNoAccount = findViewById(R.id.tv_no_account);

        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });

        mNoAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, SignUpActivity.class));
            }
        });

        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read fresh on every click, so a retry after a failed sign-in sends whatever is
                // typed now.
                mEmail = mEtEmail.getText().toString();
                mPassword = mEtPassword.getText().toString();
                // Checks run in order and the first failure shows its toast and stops; e.g. with
                // both fields empty only "Enter your email" appears, and an empty email never
                // reaches isEmailValid.
                if (mEmail.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Enter your email", Toast.LENGTH_SHORT).show();
                    return;
                } else if (mPassword.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Enter a password", Toast.LENGTH_SHORT).show();
                    return;
                } else if (!CommonMethods.isEmailValid(mEmail)) {
                    Toast.makeText(LoginActivity.this, "Enter valid email address", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The reply arrives in initVolley's callback under the service name "api_signin".
                VolleyNetworkCalls.login(mEmail, mPassword, mVolleyService);
            }
        });
    }

    private void initVolley() {
        VolleyResult volleyResult = new VolleyResult() {
            @Override
            public void onSuccess(JSONObject requestObj, JSONObject response, String serviceName) {
                // Service names without a case here are ignored.
                switch (serviceName) {
                    case "api_signin":
                        // An error body gets a message only for "invalid_grant"; for other error
                        // codes the screen stays as it is with no toast.
                        if (response.has("error")) {
                            try {
                                String error = response.getString("error");
                                if (error.equals("invalid_grant")) {
                                    Toast.makeText(LoginActivity.this, "Credentials don't match", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Tokens are saved through updateTokenDetails before the rest of the
                            // login state is written.
                            OAuthResponseModel oAuthResponseModel = new Gson().fromJson(response.toString(), OAuthResponseModel.class);
                            if (oAuthResponseModel != null) {
                                CommonMethods.updateTokenDetails(oAuthResponseModel, mSharedPrefs);
                                SharedPreferences.Editor editor = mSharedPrefs.edit();
                                editor.putString("email", mEmail);
                                // Removes any value under "password", so no plain password stays
                                // in preferences, and sets login_state to true.
                                editor.remove("password");
                                editor.putBoolean("login_state", true);
                                editor.apply();

                                AutoBeaconAnalytics.updateFirebaseEvent(mFirebaseAnalytics, "sign_in", "action");
                                // Second step of the chain; its reply comes back as
                                // "api_get_user_id_by_username".
                                VolleyNetworkCalls.getUserIdByUsername(mEmail, mVolleyService);
                            }
                        }
                        break;
                    case "api_get_user_id_by_username":
                        // user_id is stored only when the reply carries "response", but the
                        // vehicle lookup below runs either way.
                        if (response.has("response")) {
                            try {
                                mSharedPrefs.edit().putInt("user_id", response.getInt("response")).apply();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Third step; its reply comes back as "api_get_vehicles".
                        VolleyNetworkCalls.getVehicles(mEmail, mVolleyService);
                        break;
                    case "api_get_vehicles":
                        if (response.has("response")) {
                            try {
                                JSONArray vehicles = response.getJSONArray("response");
                                // Only the first vehicle in the list is used; an empty list sends
                                // the user to the add-vehicle screen in add mode.
                                if (vehicles.length() > 0) {
                                    // the user's vehicle: set what adding it set, then go home
                                    JSONObject vehicle = vehicles.getJSONObject(0);
                                    // If any key is missing, getInt or getString throws before
                                    // apply, so nothing is written, finish is skipped and the user
                                    // stays on this screen.
                                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                                    editor.putInt("vehicle_id", vehicle.getInt("id"));
                                    editor.putString("vehicle_name", vehicle.getString("vehicleName"));
                                    editor.putString("vehicle_bt_device_name", vehicle.getString("bluetoothName"));
                                    editor.putString("vehicle_bt_device_mac_address", vehicle.getString("bluetoothMacID"));
                                    // Make and model joined by a space, e.g. make "X" and model
                                    // "Y" give "X Y".
                                    editor.putString("vehicle_make_model", vehicle.getString("make") + " " + vehicle.getString("model"));
                                    editor.putString("app_mode", "DEVICE_ACCEL");
                                    editor.apply();

                                    Toast.makeText(LoginActivity.this, "Login Successful", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                    // Clearing the task means Back from the home screen cannot
                                    // return here.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("register_user", true);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(LoginActivity.this, AddCarDetails.class);
                                    intent.putExtra("screen_mode", "screen_mode_add");
                                    startActivity(intent);
                                }
                                // Runs for both branches, so Back from the add-vehicle screen does
                                // not come back to this login screen either.
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (response.has("responseMessage")) {
                            try {
                                Toast.makeText(LoginActivity.this, response.getString("responseMessage"), Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }

            @Override
            public void onError(JSONObject requestObj, VolleyError error, String serviceName) {
                // Any failed request, whichever step, is turned into text by getErrorMessage and
                // shown as a toast.
                Toast.makeText(LoginActivity.this, CommonMethods.getErrorMessage(error), Toast.LENGTH_SHORT).show();
            }
        };

        // Every call made through mVolleyService reports to the volleyResult above, keyed by the
        // service name sent with the request.
        mVolleyService = new VolleyService(volleyResult, getApplicationContext());
    }
}
