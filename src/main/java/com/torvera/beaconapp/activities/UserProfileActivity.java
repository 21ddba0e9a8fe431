/*
 * Shows the signed-in user's profile and lets them change their name and phone number. onCreate
 * reads the stored email from the default shared preferences, binds the views, builds a
 * VolleyService around one result callback, then asks the server for the profile. The callback
 * branches on the request tag: "api_get_profile" fills the fields and keeps the parsed profile in
 * mUserData, and "api_update_profile" copies the saved name and email into shared preferences. The
 * save button compares the field text with mUserData and sends an update only when something
 * differs.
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
import com.torvera.beaconapp.sdk.model.UserProfileModel;
import com.torvera.beaconapp.sdk.network.VolleyResult;
import com.torvera.beaconapp.sdk.network.VolleyService;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.VolleyNetworkCalls;
import com.torvera.beaconapp.utils.AutoBeaconAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends AppCompatActivity {

    private TextInputEditText mEtEmail, mEtName, mEtMobileNumber;
    private Button mBtnSave;
    private TextView mTvChangePswd;
    private SharedPreferences mSharedPrefs;
    private VolleyService mVolleyService;
    /**
     * Read once in onCreate; it is an empty string when no "email" preference exists, and that
     * empty value is still sent to getUserProfile.
     */
    private String mUserEmail;
    /**
     * Null until an "api_get_profile" response parses; each later response of that tag replaces
     * it, and the save button compares against it.
     */
    private UserProfileModel mUserData;
    private FirebaseAnalytics mFirebaseAnalytics = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        //Enable back button on action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Getting shared preferences to fetch the email of the user
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mUserEmail = mSharedPrefs.getString("email", "");

        // Order matters: the callback writes into the text fields, so views must exist first, and
        // getUserDetails needs mVolleyService, so initVolley must run before it.
        initViews();
        initVolley();
        getUserDetails();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        String className = AutoBeaconAnalytics.getClassName(this);
        AutoBeaconAnalytics.logScreenName(mFirebaseAnalytics, this, className, className);
    }

    private void initViews() {

        mEtEmail = findViewById(R.id.et_profile_email);
        // Disabled, so the email the user sees is the one loaded from the server and normally
        // passes the equality check below.
        mEtEmail.setEnabled(false);
        mEtName = findViewById(R.id.et_profile_name);
        mEtMobileNumber = findViewById(R.id.et_profile_mobile);
        mTvChangePswd = findViewById(R.id.tv_change_password);
        mBtnSave = findViewById(R.id.btn_profile_save);

        mTvChangePswd.setOnClickListener(new View.OnClickListener() {
            /**
             * Open change password screen
             */
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserProfileActivity.this, ChangePasswordActivity.class);
                startActivity(intent);
            }
        });

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            /**
             * Calls an api to update any changes made to user profile
             */
            @Override
            public void onClick(View view) {
                String email = mEtEmail.getText().toString();
                String name = mEtName.getText().toString();
                String mobNo = mEtMobileNumber.getText().toString();

                // mUserData is only set once api_get_profile succeeds. Until then there is no
                // profile to compare with or to update.
                if (mUserData == null) {
                    Toast.makeText(UserProfileActivity.this, "Error fetching user details", Toast.LENGTH_SHORT).show();
                    return;
                }
                // If the server left a value null, equals returns false, so that field always
                // counts as changed; for example, a missing phone with an empty field still
                // triggers an update.
                if (email.equals(mUserData.getUsername()) && name.equals(mUserData.getName()) && mobNo.equals(mUserData.getPhone())) {
                    //User has not made any changes, nothing to do
                    Toast.makeText(UserProfileActivity.this, "No Changes detected", Toast.LENGTH_SHORT).show();
                } else {
                    //Update profile details
                    UserProfileModel updatedProfile = new UserProfileModel();
                    // Id and username come from the loaded profile rather than the fields, so the
                    // request identifies the account as the server returned it; the field email
                    // goes in as a separate argument.
                    updatedProfile.setId(mUserData.getId());
                    updatedProfile.setUsername(mUserData.getUsername());
                    updatedProfile.setName(name);
                    updatedProfile.setPhone(mobNo);
                    VolleyNetworkCalls.updateProfile(updatedProfile, email, mVolleyService);
                }

            }
        });
    }

    private void initVolley() {
        /**
         *To setup the VolleyService and manage the success and failure callback of the API interaction
         */
        VolleyResult volleyResult = new VolleyResult() {
            @Override
            public void onSuccess(JSONObject request, JSONObject response, String tag) {
                // Only these two tags are handled; responses for any other tag are ignored.
                switch (tag) {
                    case "api_get_profile":
                        if (response.has("response")) {
                            try {
                                Gson gson = new Gson();
                                // The "response" value is read as a string and then parsed by Gson
                                // into the model, so the server must send the profile as JSON text
                                // in that key.
                                mUserData = gson.fromJson(response.getString("response"), UserProfileModel.class);
                                mEtName.setText(mUserData.getName());
                                mEtEmail.setText(mUserData.getUsername());
                                mEtMobileNumber.setText(mUserData.getPhone());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else if (response.has("responseMessage")) {
                            try {
                                String message = response.getString("responseMessage");
                                // Only this exact message shows a toast; any other message is
                                // silent and mUserData stays null, so saving keeps showing the
                                // fetch error.
                                if (message.equals("Unauthorized access!")) {
                                    Toast.makeText(UserProfileActivity.this, "Error fetching user details", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "api_update_profile":
                        if (response.has("response")) {
                            // Runs only after the server accepts the update; later screens reading
                            // "name" and "email" then see the new values, and apply writes them in
                            // the background.
                            SharedPreferences.Editor prefEditor = mSharedPrefs.edit();
                            prefEditor.putString("name", mEtName.getText().toString());
                            prefEditor.putString("email", mEtEmail.getText().toString());
                            prefEditor.apply();
                            Toast.makeText(UserProfileActivity.this, "Details updated successfully", Toast.LENGTH_SHORT).show();
                            AutoBeaconAnalytics.updateFirebaseEvent(mFirebaseAnalytics, "edit_profile", "action");
                        } else if (response.has("responseMessage")) {
                            Toast.makeText(UserProfileActivity.this, "Error updating details", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }

            @Override
            public void onError(JSONObject request, VolleyError error, String tag) {
                // The same message is used for both tags, so a failed update is also reported as
                // an error getting user data.
                Toast.makeText(UserProfileActivity.this, "Error getting user data. " + CommonMethods.getErrorMessage(error), Toast.LENGTH_SHORT).show();
            }
        };

        //Initialise volley service and pass it the result listener and the context
        mVolleyService = new VolleyService(volleyResult, getApplicationContext());
    }

    private void getUserDetails() {
        // Called once from onCreate; nothing retries it, so a failed fetch leaves the form empty
        // until the screen is reopened.
        VolleyNetworkCalls.getUserProfile(mUserEmail, mVolleyService);
    }


    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow closes the screen and returns to whichever activity opened it.
        finish();
        return true;
    }
}
