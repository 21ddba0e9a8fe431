/*
 * Lets a signed-in user change their password. The button handler reads the three fields, checks
 * that a stored email exists and that the new password matches its confirmation, then sends the
 * change request through the VolleyService. The server's reply comes back later to the callback
 * built in initVolley. That callback shows a toast for each recognised outcome and, on success,
 * removes the saved "password" preference and closes the screen. A missing email sends the user to
 * LoginActivity instead.
 */
package com.torvera.beaconapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvera.beaconapp.R;
import com.torvera.beaconapp.sdk.network.VolleyResult;
import com.torvera.beaconapp.sdk.network.VolleyService;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.VolleyNetworkCalls;
import com.torvera.beaconapp.utils.AutoBeaconAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity{

    private TextInputEditText mOldPassword;
    private TextInputEditText mNewPassword;
    private TextInputEditText mNewPswdConfirm;
    private Button mUpdatePassword;
    private String newPassword;
    private SharedPreferences mSharedPrefs;
    private VolleyService mVolleyService;
    private FirebaseAnalytics mFirebaseAnalytics = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // The up arrow enabled here is handled by onSupportNavigateUp, which just finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        String className = AutoBeaconAnalytics.getClassName(ChangePasswordActivity.this);
        AutoBeaconAnalytics.logScreenName(mFirebaseAnalytics,ChangePasswordActivity.this,className,className);

        // The order does not matter, because the click listener reads mVolleyService only when
        // tapped, after onCreate has already created it in initVolley.
        initViews();
        initVolley();
    }
    @Override
    public boolean onSupportNavigateUp()
    {
        finish();
        return true;
    }
    private void initViews(){
        mOldPassword = findViewById(R.id.et_password_old);
        mNewPassword = findViewById(R.id.et_password_new);
        mNewPswdConfirm = findViewById(R.id.et_password_new_confirm);
        mUpdatePassword = findViewById(R.id.btn_update_pswd);
        mUpdatePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = mOldPassword.getText().toString();
                newPassword = mNewPassword.getText().toString();
                String newPswdConfirm= mNewPswdConfirm.getText().toString();
                // An absent email key gives the empty default, which the check below treats as
                // logged out and sends to the login screen.
                String email =  mSharedPrefs.getString("email", "");

                // Validate other fields
                if(email.isEmpty()){
                    Toast.makeText(ChangePasswordActivity.this, "Invalid Credentials", Toast.LENGTH_SHORT).show();
                    //redirect to login
                    Intent mIntent = new Intent(ChangePasswordActivity.this, LoginActivity.class);
                    startActivity(mIntent);
                    finish();
                    return;
                }
                // Validate if New password and confirm password are the same
                if(!newPassword.equals(newPswdConfirm)){
                    // This runs on any difference between the two fields. The comparison is exact
                    // and case-sensitive, two empty fields count as matching, and the old password
                    // is checked only by the server.
                    Toast.makeText(ChangePasswordActivity.this, "New Password doesn't match", Toast.LENGTH_SHORT).show();
                    return;
                }

                // This returns before any reply arrives; the outcome is delivered later to the
                // VolleyResult callback set up in initVolley.
                VolleyNetworkCalls.changePassword(email, oldPassword, newPassword, mVolleyService);
            }
        });
    }

    private void initVolley(){
        VolleyResult resultCallback = new VolleyResult() {
            @Override
            public void onSuccess(JSONObject requestObj, JSONObject responseObj, String urlname) {
                // Success needs the exact text "Password changed successfully."; any other
                // "response" value leaves the screen open with no toast.
                if(responseObj.has("response")){
                    try {
                        if(responseObj.getString("response").equals("Password changed successfully.")){
                            Toast.makeText(ChangePasswordActivity.this, "Password changed successfully.", Toast.LENGTH_SHORT).show();
                            AutoBeaconAnalytics.updateFirebaseEvent(mFirebaseAnalytics,"change_password","action");
                            // Drops the saved password once the server accepts the change; apply
                            // writes the edit asynchronously.
                            SharedPreferences.Editor editor = mSharedPrefs.edit();
                            editor.remove("password");
                            editor.apply();
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else if(responseObj.has("responseMessage")){
                    try {
                        // Only the two known messages produce a toast; any other responseMessage,
                        // or a reply with neither key, is ignored without feedback.
                        String message = responseObj.getString("responseMessage");
                        if(message.equals("New password is same as Old password.")){
                            Toast.makeText(ChangePasswordActivity.this, "New password is same as Old password.", Toast.LENGTH_SHORT).show();
                        }else if(message.equals("Old password is invalid.")){
                            Toast.makeText(ChangePasswordActivity.this, "Old password is invalid.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(JSONObject requestObj, VolleyError error, String urlname) {
                // Failed requests are turned into user-facing text by
                // CommonMethods.getErrorMessage.
                Toast.makeText(ChangePasswordActivity.this, CommonMethods.getErrorMessage(error), Toast.LENGTH_SHORT).show();
            }
        };
        // The changePassword request reports its outcome to resultCallback through this service.
        mVolleyService = new VolleyService(resultCallback, getApplicationContext());
    }
}
