/*
 * Runs the sign-up screen: the button handler checks the form locally and sends a signup request
 * through a VolleyService whose single VolleyResult callback, built in initVolley, routes each
 * reply by its service name. A successful registration starts a login with the same credentials
 * held in mEmail and mPassword. A successful login stores tokens and profile fields in the default
 * shared preferences, then opens AddCarDetails; an api_add_vehicle reply stores the vehicle id and
 * opens HomeActivity. The storage-permission methods ask for write access and, once it is granted,
 * delete two folders in external storage.
 */
package com.torvera.beaconapp.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.torvera.beaconapp.R;
import com.torvera.beaconapp.dialogs.PermissionDialogFragment;
import com.torvera.beaconapp.sdk.model.OAuthResponseModel;
import com.torvera.beaconapp.sdk.network.VolleyResult;
import com.torvera.beaconapp.sdk.network.VolleyService;
import com.torvera.beaconapp.sdk.utils.LogUtil;
import com.torvera.beaconapp.sdk.utils.VolleyNetworkCalls;
import com.torvera.beaconapp.utils.AutoBeaconAnalytics;
import com.torvera.beaconapp.utils.CommonMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens to PermissionDialogFragment: its OK button starts the storage permission request
 * and its other button opens the battery optimization page.
 */
public class SignUpActivity extends AppCompatActivity implements PermissionDialogFragment.OnDialogFragmentClickListener {

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results with any
     * other request code are ignored.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    private Button mSignUp;
    private TextInputEditText mEtName, mEtEmail, mEtPassword;
    private TextView mHaveAccount;
    private TextView mTermsAndConditions;

    /**
     * Snapshot of the form taken on each sign-up click; the network callbacks read these later to
     * log in and to store email and name, so they hold the last submitted values rather than the
     * live field contents.
     */
    private String mName, mEmail, mPassword;

    private FirebaseAnalytics mFirebaseAnalytics = null;
    Resources mRes;
    private VolleyService mVolleyService;
    private SharedPreferences mSharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mRes = getResources();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        String className = AutoBeaconAnalytics.getClassName(this);
        AutoBeaconAnalytics.logScreenName(mFirebaseAnalytics, this, className, className);

        getSupportActionBar().hide();
        initViews();
        initVolley();

        // The battery_optimize_popup flag is written as true each time this screen is created;
        // apply commits it asynchronously.
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean("battery_optimize_popup", true);
        editor.apply();
    }

    private void initViews() {
        mSignUp = findViewById(R.id.btn_signup);
        mEtName = findViewById(R.id.et_signup_name);
        mEtEmail = findViewById(R.id.et_signup_email);
        mEtPassword = findViewById(R.id.et_signup_password);
        mHaveAccount = findViewById(R.id.tv_have_account);
        mTermsAndConditions = findViewById(R.id.tv_terms_conditions);

        setTermsAndConditionsString();
        mHaveAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToLoginScreen();
            }
        });

        mSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order, so an empty email is reported before an empty
                // password, and the format is checked only when both are present; the name is not
                // checked and may be empty.
                mName = mEtName.getText().toString();
                mEmail = mEtEmail.getText().toString();
                mPassword = mEtPassword.getText().toString();
                if (mEmail.isEmpty()) {
                    Toast.makeText(SignUpActivity.this, "Enter your email", Toast.LENGTH_SHORT).show();
                    return;
                } else if (mPassword.isEmpty()) {
                    Toast.makeText(SignUpActivity.this, "Enter a password", Toast.LENGTH_SHORT).show();
                    return;
                } else if (!CommonMethods.isEmailValid(mEmail)) {
                    Toast.makeText(SignUpActivity.this, "Enter valid email address", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The reply arrives in the VolleyResult built in initVolley under the service name
                // api_signup.
                VolleyNetworkCalls.signup(mEmail, mPassword, mName, mVolleyService);
            }
        });
    }

    /**
     * Only API 23 and above asks at runtime; when write access is already granted the list stays
     * empty and no request is made.
     */
    public void checkAndRequestPermissions() {
        LogUtil.writeToTxtFile(" Checking Permissions");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int storagePermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            List<String> listPermissionsNeeded = new ArrayList<>();

            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                        REQUEST_ID_MULTIPLE_PERMISSIONS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // An empty result array means the request was interrupted, so nothing happens;
                // otherwise the current permission state is read again instead of the grantResults
                // entries.
                if (grantResults.length > 0) {
                    boolean externalStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED;

                    if (!externalStoragePermission) {
                        // The rationale check is true when the user denied without choosing not to
                        // be asked again, so the dialog can offer a retry; otherwise only a toast
                        // about enabling it manually is shown.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showDialogOK(mRes.getString(R.string.msg_permissions_needed_storage),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    checkAndRequestPermissions();
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    Toast.makeText(SignUpActivity.this,
                                                            mRes.getString(R.string.msg_permissions_needed_2),
                                                            Toast.LENGTH_SHORT).show();
                                                    break;
                                            }
                                        }
                                    });
                        } else {
                            Toast.makeText(this,
                                    mRes.getString(R.string.msg_permissions_enable_manually),
                                    Toast.LENGTH_LONG).show();
                        }
                        // Returning here on denial keeps deleteAppData from running.
                        return;
                    }
                    // Reached only when write access is granted.
                    deleteAppData();
                }
            }
        }
    }

    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        // Both buttons share one listener, which tells them apart through its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(mRes.getString(R.string.dialog_ok), okListener)
                .setNegativeButton(mRes.getString(R.string.dialog_cancel), okListener)
                .create()
                .show();
    }

    private void deleteAppData() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int storagePermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (storagePermission == PackageManager.PERMISSION_GRANTED) {
                // Each folder in the external storage root is removed independently if it exists.
                File fileOld = new File(Environment.getExternalStorageDirectory(), "AutoBeacon");
                File fileNew = new File(Environment.getExternalStorageDirectory(), "PhoneAppR");

                if (fileOld.exists()) {
                    deleteRecursive(fileOld);
                }

                if (fileNew.exists()) {
                    deleteRecursive(fileNew);
                }
            }
        }
    }

    private void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete fails on a non-empty directory; when
        // listFiles returns null the entry itself is still tried. Failed deletes are not reported.
        if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null)
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    private void goToLoginScreen() {
        startActivity(new Intent(SignUpActivity.this, LoginActivity.class));
    }

    private void setTermsAndConditionsString() {
        mTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
        mTermsAndConditions.setTypeface(Typeface.DEFAULT_BOLD);
        // Masking drops the alpha byte so only RGB is formatted: a color of 0xFF3366CC becomes
        // 0x3366CC and is written as #3366cc, padded to six hex digits.
        int colorButtonBackground = ContextCompat.getColor(this, R.color.button_background) & 0x00ffffff;
        String hexColor = String.format("#%06x", colorButtonBackground);

        String termsAndConditions="By signing up you agree to our&nbsp;<font color="+hexColor+"><a href='http://www.vendor.example/termsofuse.html' "+
                "style=text-decoration:none>Terms</a></font>"+"&nbsp;and&nbsp;<font color="+hexColor+"><a href='http://vendor.example/privacy.html' "+
                "style=text-decoration:none>Privacy Policy</a></font>";
        // Html.fromHtml turns the markup into spans, and the LinkMovementMethod set above makes
        // the anchors clickable.
        mTermsAndConditions.setText(Html.fromHtml(termsAndConditions), TextView.BufferType.SPANNABLE);
    }

    private void initVolley() {
        VolleyResult volleyResult = new VolleyResult() {
            @Override
            public void onSuccess(JSONObject requestObj, JSONObject response, String serviceName) {
                // Routes on the service name the VolleyService reports; any other name does
                // nothing.
                switch (serviceName) {
                    case "api_signup":
                        if (response.has("response")) {
                            try {
                                String status = response.getString("response");
                                // The sign_up event is logged whenever a response field is
                                // present, before its text is compared.
                                AutoBeaconAnalytics.updateFirebaseEvent(mFirebaseAnalytics, "sign_up", "action");
                                if (status.equals("User Registered Successfully")) {
                                    // Chains straight into a login with the stored credentials;
                                    // its reply comes back under api_signin.
                                    VolleyNetworkCalls.login(mEmail, mPassword, mVolleyService);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (response.has("responseMessage")) {
                            try {
                                String errorMessage = response.getString("responseMessage");
                                // Only this exact message is acted on; other messages are dropped
                                // without feedback.
                                if (errorMessage.equals("Username already exists")) {
                                    Toast.makeText(SignUpActivity.this, "Email already registered. Please login", Toast.LENGTH_SHORT).show();
                                    goToLoginScreen();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "api_signin":
                        // An error field means the login was refused; only invalid_grant gets a
                        // message.
                        if (response.has("error")) {
                            try {
                                String error = response.getString("error");
                                if (error.equals("invalid_grant")) {
                                    Toast.makeText(SignUpActivity.this, "Credentials don't match", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any reply without an error field is treated as an OAuth token
                            // response.
                            OAuthResponseModel oAuthResponseModel = new Gson().fromJson(response.toString(), OAuthResponseModel.class);
                            if (oAuthResponseModel != null) {
                                // CommonMethods.updateTokenDetails writes through the same
                                // preferences; the password key is removed so none stays stored,
                                // and login_state true with no vehicle_id makes the splash screen
                                // reopen AddCarDetails on a later launch.
                                SharedPreferences.Editor editor = mSharedPrefs.edit();
                                CommonMethods.updateTokenDetails(oAuthResponseModel, mSharedPrefs);
                                editor.putString("email", mEmail);
                                editor.remove("password");
                                editor.putString("name", mName);
                                editor.putBoolean("login_state", true);
                                editor.apply();

                                Toast.makeText(SignUpActivity.this, "Signup Successful", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(SignUpActivity.this, AddCarDetails.class);
                                // Sends the same screen_mode extra the splash screen uses for a
                                // signed-in user without a vehicle.
                                intent.putExtra("screen_mode", "screen_mode_add");
                                startActivity(intent);
                            }
                        }
                        break;
                    case "api_add_vehicle":
                        if (response.has("response")) {
                            try {
                                // The response field holds the new vehicle id; a non-numeric value
                                // throws JSONException and nothing is stored.
                                int vehicleId = response.getInt("response");
                                // register successful, proceed to Home Activity
                                SharedPreferences.Editor editor = mSharedPrefs.edit();
                                // A non-zero vehicle_id together with login_state lets the splash
                                // screen open HomeActivity directly on later launches.
                                editor.putInt("vehicle_id", vehicleId);
                                editor.putBoolean("login_state", true);
                                editor.apply();

                                Toast.makeText(SignUpActivity.this, "Registration Successful", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(SignUpActivity.this, HomeActivity.class);
                                intent.putExtra("register_user", true);
                                startActivity(intent);
                                // Finishing removes sign-up from the back stack so back from home
                                // does not return here.
                                finish();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (response.has("responseMessage")) {
                            try {
                                String errorMessage = response.getString("responseMessage");
                                if (errorMessage.equals("Unauthorized access!")) {
                                    Toast.makeText(SignUpActivity.this, "Error adding vehicle", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }

            @Override
            public void onError(JSONObject requestObj, VolleyError error, String serviceName) {
                // Every failed request, whatever its service name, only shows a toast with the
                // message CommonMethods derives from the VolleyError.
                Toast.makeText(SignUpActivity.this, CommonMethods.getErrorMessage(error), Toast.LENGTH_SHORT).show();
            }
        };

        // Created once per activity instance; every request from this screen shares it and the
        // callback above.
        mVolleyService = new VolleyService(volleyResult, getApplicationContext());
    }

    private void showPermissionDialog() {
        PermissionDialogFragment dialog = new PermissionDialogFragment();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onOkClicked(PermissionDialogFragment dialog) {
        // Dismisses the fragment, then starts the storage permission request.
        dialog.dismiss();
        checkAndRequestPermissions();
    }

    @Override
    public void onKnowMoreClicked(PermissionDialogFragment dialog) {
        CommonMethods.goToBatteryOptimizationWebview(SignUpActivity.this);
    }
}
