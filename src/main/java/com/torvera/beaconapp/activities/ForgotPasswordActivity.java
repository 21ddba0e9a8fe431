/*
 * Sends a password-reset email request for an address the user types in. Tapping the button
 * validates the address, shows a non-cancelable progress dialog and issues the request through
 * VolleyService. The callback from initVolley dismisses that dialog on every success or error
 * reply. It then shows the server's message or an error, and closes the screen when a "response"
 * key arrives.
 */
package com.torvera.beaconapp.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvera.beaconapp.R;
import com.torvera.beaconapp.sdk.network.VolleyResult;
import com.torvera.beaconapp.sdk.network.VolleyService;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.VolleyNetworkCalls;
import com.torvera.beaconapp.utils.AutoBeaconAnalytics;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {

    private TextInputEditText mEtEmail;
    private Button mBtnResetPassword;
    private VolleyService mVolleyService;
    private ProgressDialog mLoadingDialog;
    private FirebaseAnalytics mFirebaseAnalytics = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        // requireNonNull makes a missing action bar fail right here with a NullPointerException,
        // instead of at a later point.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        String className = AutoBeaconAnalytics.getClassName(ForgotPasswordActivity.this);
        AutoBeaconAnalytics.logScreenName(mFirebaseAnalytics, ForgotPasswordActivity.this, className, className);

        initViews();
        initVolley();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Initialize Views
     */
    private void initViews() {
        mEtEmail = findViewById(R.id.et_fp_email);
        mBtnResetPassword = findViewById(R.id.btn_reset_password);
        mBtnResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetpassword();
            }
        });
    }

    /**
     * Initialize Volley
     */
    private void initVolley() {
        VolleyResult resultCallback = new VolleyResult() {
            @Override
            public void onSuccess(JSONObject requestObj, JSONObject responseObj, String urlname) {
                // The dialog is dismissed before any branch runs, so it closes even for replies
                // this screen ignores.
                dismissLoadingDialog();
                // Replies tagged with any other url name are dropped after the dialog closes.
                if (urlname.equals("api_reset_password")) {
                    // Only the key's presence is checked, not its value; any "response" counts as
                    // success and finishes the activity.
                    if (responseObj.has("response")) {
                        AutoBeaconAnalytics.updateFirebaseEvent(mFirebaseAnalytics, "change_password", "action");
                        Toast.makeText(ForgotPasswordActivity.this, "Email sent with Change Password instructions. Please check your email.", Toast.LENGTH_LONG).show();
                        finish();
                    } else if (responseObj.has("responseMessage")) {
                        try {
                            String message = responseObj.getString("responseMessage");
                            Toast.makeText(ForgotPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // This is the fallback for a reply with neither key; the raw JSON text is
                        // shown as is.
                        Toast.makeText(ForgotPasswordActivity.this, "Response :" + responseObj.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(JSONObject requestObj, VolleyError error, String urlname) {
                // The dialog is also closed here, because a failed request never reaches
                // onSuccess.
                dismissLoadingDialog();
                Toast.makeText(ForgotPasswordActivity.this, "Error resetting password: " + CommonMethods.getErrorMessage(error), Toast.LENGTH_SHORT).show();
            }
        };
        mVolleyService = new VolleyService(resultCallback, getApplicationContext());
    }


    /**
     * Reset Password
     */
    private void resetpassword() {
        String email = mEtEmail.getText().toString();
        // On an invalid address nothing is sent and no dialog appears, so the button stays usable.
        if (!CommonMethods.isEmailValid(email)) {
            Toast.makeText(this, "Enter valid email", Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is shown before the request, so it stays on screen until one of the callbacks
        // dismisses it.
        showLoadingDialog();
        VolleyNetworkCalls.resetPassword(email, mVolleyService);
    }

    private void showLoadingDialog() {
        // A new dialog is built on each call and replaces the field, so dismissLoadingDialog only
        // reaches the most recent one.
        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setMessage("Sending request...");
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.show();
    }

    private void dismissLoadingDialog() {
        // The null check covers a call made before showLoadingDialog has ever run.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }
}
