package com.torvera.beaconapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvera.beaconapp.R;
import com.torvera.beaconapp.dialogs.UserRoleDialogFragment;
import com.torvera.beaconapp.sdk.model.TripItemModel;
import com.torvera.beaconapp.sdk.network.VolleyResult;
import com.torvera.beaconapp.sdk.network.VolleyService;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.Constants;
import com.torvera.beaconapp.sdk.utils.DBMethods;
import com.torvera.beaconapp.sdk.utils.VolleyNetworkCalls;
import com.torvera.beaconapp.utils.AutoBeaconAnalytics;
import com.torvera.beaconapp.utils.DrivingScoreBorderColour;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen showing one trip's scores, distance, time and the user role and vehicle type chosen for
 * it. It implements the dialog listener so a role change made in the dialog comes back here
 * through onConfirm.
 */
public class TripDetailsActivity extends AppCompatActivity implements UserRoleDialogFragment.Listener {

    private TextView mDateTimeHeader, mDateTime, mAddress, mDistance, mDrivingScore, mInsight;
    private TextView mOsScore, mSbScore, mSaScore, mFcScore, mDdScore, mTvVehicleType, mTvUserRole;
    private ImageView mMapView;
    private RelativeLayout mUserRoleView;
    private FirebaseAnalytics mFirebaseAnalytics = null;
    private TripItemModel tripData;
    private SharedPreferences mSharedPrefs;
    private VolleyService mVolleyService;
    String mUserRole, mUserVehicle, mUserConfirm;
    /**
     * Trip id and ignition timestamp are copied out of tripData so the dialog and the local
     * database update can find the same trip again after tripData is replaced.
     */
    private int mTripId = 0;
    private long mIgnitionTS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_details);

        //Getting shared preferences to read the user email and vehicle id when updating the user role
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The trip arrives serialized in the intent under "trip_data". When it is missing,
        // tripData stays null and the screen closes further down.
        tripData = (TripItemModel) getIntent().getSerializableExtra("trip_data");
        //Show back arrow on action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        String className = AutoBeaconAnalytics.getClassName(this);
        AutoBeaconAnalytics.logScreenName(mFirebaseAnalytics, this, className, className);

        // Volley has to be set up before the null check so the service exists whenever a view can
        // be tapped.
        initVolley();
        if (tripData != null) {
            mTripId = tripData.getTripId();
            mIgnitionTS = tripData.getStartTime();
            // initViews must run before updatedata, because updatedata writes into the views that
            // initViews looks up.
            initViews();
            updatedata();
        } else {
            //If no trip data is sent to the activity. It shows a toast and closes the screen
            Toast.makeText(this, "Data error", Toast.LENGTH_SHORT).show();
            // finish() is called without binding any views, so nothing after this line may touch
            // them.
            finish();
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        //Close the screen when the back button on action bar is pressed
        finish();
        return true;
    }

    /**
     * To setup the VolleyService and manage the success and failure callback of the API interaction
     */
    public void initVolley() {
        VolleyResult volleyResult = new VolleyResult() {
            @Override
            public void onSuccess(JSONObject request, JSONObject response, String tag) {
                // A successful call may report its text under "response" or under
                // "responseMessage". When both are present, "response" wins. When neither is
                // present, no message is shown.
                if (response.has("response")) {
                    try {
                        String message = response.getString("response");
                        Toast.makeText(TripDetailsActivity.this, message, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (response.has("responseMessage")) {
                    try {
                        String message = response.getString("responseMessage");
                        Toast.makeText(TripDetailsActivity.this, message, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(JSONObject request, VolleyError error, String tag) {
                Toast.makeText(TripDetailsActivity.this, getString(R.string.tt_data_update_error), Toast.LENGTH_SHORT).show();
            }
        };

        //Initialise volley service and pass it the result listener and the context
        mVolleyService = new VolleyService(volleyResult, TripDetailsActivity.this);
    }

    private void initViews() {

        //Initialize all the textviews and imageviews
        mDateTimeHeader = findViewById(R.id.tv_date_time_header);
        mDrivingScore = findViewById(R.id.tv_sds);
        mDistance = findViewById(R.id.tv_distance);
        mAddress = findViewById(R.id.tv_address);
        mDateTime = findViewById(R.id.tv_date_time);
        mInsight = findViewById(R.id.tv_insight);
        mOsScore = findViewById(R.id.tv_overspeed);
        mSbScore = findViewById(R.id.tv_sudden_brake);
        mSaScore = findViewById(R.id.tv_hard_accel);
        mFcScore = findViewById(R.id.tv_fast_corner);
        mDdScore = findViewById(R.id.tv_distract_driving);
        mMapView = findViewById(R.id.iv_map_view);
        mMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Open a new activity for showing the journey of the trip on the map.
                Intent mapIntent = new Intent(TripDetailsActivity.this, TripDetailsMapActivity.class);
                mapIntent.putExtra("igni_ts", tripData.getStartTime());
                startActivity(mapIntent);
            }
        });
        mTvUserRole = findViewById(R.id.tv_user_role);
        mTvVehicleType = findViewById(R.id.tv_vehicle_type);
        mUserRoleView = findViewById(R.id.rl_user_role_view);
        mUserRoleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Open dialog for user to select his role and vehicle type
                mUserConfirm = "0";
                mUserRole = "0";
                mUserVehicle = "0";
                if (tripData.getUC() != null) {
                    //If tripData has uc(user confirmation) values that will be used by default
                    mUserConfirm = tripData.getUC();
                }
                if (tripData.getUR() != null) {
                    //If tripData has ur(user role) values that will be used by default
                    mUserRole = tripData.getUR();
                }
                if (tripData.getVT() != null) {
                    //If tripData has vt(vehicle type) values that will be used by default
                    mUserVehicle = tripData.getVT();
                }
                showUserRoleDialog(mUserRole, mUserVehicle, mUserConfirm, mTripId, mIgnitionTS);
            }
        });


    }

    /**
     * Updates the views with the data passed
     */
    private void updatedata() {

        // All six scores are read as Number objects with intValue(), which truncates toward zero.
        // For example, 94.9 is shown as 94 and is coloured orange, not green.
        int sds = tripData.getDrivingScore().intValue();
        mDrivingScore.setText(String.valueOf(sds));
        mDrivingScore.setTextColor(getSDsColor(sds));
        updateProgressBar(getSDsColor(sds), R.id.rl_sd_score_trip_details, getDegree(sds), Constants.SD_SIZE_MEDIUM);
        Double tripDistance = Double.valueOf(tripData.getTripDistance());
        // Trip time is stored in seconds and is truncated to whole minutes. For example, 359
        // seconds becomes 5 mins.
        int timeInMinutes = (int) (Double.valueOf(tripData.getTripTime()) / 60.00);
        String distance = CommonMethods.roundOff(tripDistance, 2) + " kms" + ", " + timeInMinutes + " mins";
        mDistance.setText(distance);
        // Both date labels use the trip's end time, not its start time.
        mDateTimeHeader.setText(CommonMethods.getDateInFormat(tripData.getEndTime(), "dd MMM yyyy | hh:mm aa"));
        mDateTime.setText(CommonMethods.getDateInFormat(tripData.getEndTime(), "hh:mm aa, dd MMM yyyy"));
        mInsight.setText(tripData.getInsight());
        int os = tripData.getOsScore().intValue();
        mOsScore.setText(String.valueOf(os));
        mOsScore.setTextColor(getSDsColor(os));
        updateProgressBar(getSDsColor(os), R.id.rl_os_score_trip_details, getDegree(os), Constants.SD_SIZE_SMALL);
        int sb = tripData.getSbScore().intValue();
        mSbScore.setText(String.valueOf(sb));
        mSbScore.setTextColor(getSDsColor(sb));
        updateProgressBar(getSDsColor(sb), R.id.rl_sb_score_trip_details, getDegree(sb), Constants.SD_SIZE_SMALL);
        int sa = tripData.getSaScore().intValue();
        mSaScore.setText(String.valueOf(sa));
        mSaScore.setTextColor(getSDsColor(sa));
        updateProgressBar(getSDsColor(sa), R.id.rl_ha_score_trip_details, getDegree(sa), Constants.SD_SIZE_SMALL);
        int fc = tripData.getFcScore().intValue();
        mFcScore.setText(String.valueOf(fc));
        mFcScore.setTextColor(getSDsColor(fc));
        updateProgressBar(getSDsColor(fc), R.id.rl_fc_score_trip_details, getDegree(fc), Constants.SD_SIZE_SMALL);
        int dd = tripData.getDdScore().intValue();
        mDdScore.setText(String.valueOf(dd));
        mDdScore.setTextColor(getSDsColor(dd));
        updateProgressBar(getSDsColor(dd), R.id.rl_dd_score_trip_details, getDegree(dd), Constants.SD_SIZE_SMALL);

        //Display user role selection status
        String ucVal = "0";
        String urVal = "0";
        String vtVal = "0";

        if (tripData.getUC() != null) {
            ucVal = tripData.getUC();
        }

        if (tripData.getUR() != null) {
            urVal = tripData.getUR();
        }

        if (tripData.getVT() != null) {
            vtVal = tripData.getVT();
        }

        // uc values "0" and "1" both use the default icons; only "2" uses the confirmed icons. Any
        // other uc value, ur value or vt value leaves the matching view unchanged. Because
        // readDataFromDB redraws on the same views, an unknown value can leave the previous icon
        // and text in place.
        if (ucVal.equals("0") || ucVal.equals("1")) {
            //Dont show the confirmed icon and show default user role and vehicle type icon
            if (urVal.equals("0")) {
                //Driver
                mTvUserRole.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_driver_default, 0, 0, 0);
                mTvUserRole.setText(R.string.ur_driver);
            } else if (urVal.equals("1")) {
                mTvUserRole.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_passenger_default, 0, 0, 0);
                mTvUserRole.setText(R.string.ur_passenger);
            }
            switch (vtVal) {
                case "0":
                    mTvVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default, 0, 0, 0);
                    mTvVehicleType.setText(R.string.vt_my_car);
                    break;
                case "1":
                    mTvVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default, 0, 0, 0);
                    mTvVehicleType.setText(R.string.vt_taxi);
                    break;
                case "2":
                    mTvVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default, 0, 0, 0);
                    mTvVehicleType.setText(R.string.vt_bike);
                    break;
                case "3":
                    mTvVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default, 0, 0, 0);
                    mTvVehicleType.setText(R.string.vt_bus);
                    break;
                case "4":
                    mTvVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default, 0, 0, 0);
                    mTvVehicleType.setText(R.string.vt_train);
                    break;
                case "5":
                    mTvVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default, 0, 0, 0);
                    mTvVehicleType.setText(R.string.vt_others);
                    break;
            }

        } else if (ucVal.equals("2")) {
            //Show the confirmed icon and confirmed user role and vehicle type icon is displayed

            if (urVal.equals("0")) {
                //Driver
                mTvUserRole.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_driver_confirmed, 0, 0, 0);
                mTvUserRole.setText(R.string.ur_driver);
            } else if (urVal.equals("1")) {
                mTvUserRole.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_passenger_confirmed, 0, 0, 0);
                mTvUserRole.setText(R.string.ur_passenger);
            }

            switch (vtVal) {
                case "0":
                    //My Car
                    mTvVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_confirmed, 0, 0, 0);
                    mTvVehicleType.setText(R.string.vt_my_car);
                    break;
                case "1":
                    mTvVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_confirmed, 0, 0, 0);
                    mTvVehicleType.setText(R.string.vt_taxi);
                    break;
                case "2":
                    mTvVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_confirmed, 0, 0, 0);
                    mTvVehicleType.setText(R.string.vt_bike);
                    break;
                case "3":
                    mTvVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_confirmed, 0, 0, 0);
                    mTvVehicleType.setText(R.string.vt_bus);
                    break;
                case "4":
                    mTvVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_confirmed, 0, 0, 0);
                    mTvVehicleType.setText(R.string.vt_train);
                    break;
                case "5":
                    mTvVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_confirmed, 0, 0, 0);
                    mTvVehicleType.setText(R.string.vt_others);
                    break;
            }


        }
    }

    /**
     * Returns a color according to the sds
     *
     * @param score sds
     * @return color
     */
    private int getSDsColor(int score) {

        // The colour bands are: 95 and above is good, 90 to 94 is average, and anything below 90
        // is bad. Negative scores fall into the bad band.
        if (score >= Constants.SD_SCORE_GOOD) {
            //Green for good score
            return ResourcesCompat.getColor(getResources(), R.color.sds_good, null);
        } else if (score >= Constants.SD_SCORE_AVG) {
            //Orange for average score
            return ResourcesCompat.getColor(getResources(), R.color.sds_average, null);
        } else if (score < Constants.SD_SCORE_AVG) {
            //Red for bad score
            return ResourcesCompat.getColor(getResources(), R.color.sds_bad, null);
        } else {
            //NA
            return ResourcesCompat.getColor(getResources(), R.color.sds_bad, null);
        }

    }


    /**
     * Shows the progress bar in the circle surrounding the sds and other scores according to their values
     *
     * @param color   of the filled part of the progress bar
     * @param viewID  of the layout in which the progress needs to be shown
     * @param degree till where progress need to be shown, filled part
     * @param type    size of the progress bar border
     */
    private void updateProgressBar(int color, int viewID, int degree, int type) {

        // The layout is expected to hold the circular border that surrounds a score. Type 1 is
        // used for the main driving score and type 2 for each of the five sub-scores.
        RelativeLayout layout = findViewById(viewID);

        DrivingScoreBorderColour dsbc = new DrivingScoreBorderColour(layout);
        //Adds the filled part of the Progress bar
        dsbc.addBorderPortion(getApplicationContext(), color, Constants.SD_MIN_DEGREE, degree, type);
        //Adds the non filled part of the progress bar
        dsbc.addBorderPortion(getApplicationContext(), ResourcesCompat.getColor(getResources(), R.color.sds_neutral, null), degree, Constants.SD_MAX_DEGREE, type);

    }

    /**
     * Returns the degree angle in which the progressbar should be filled
     *
     * @param sds score from 0 to 100
     * @return angle from 0 to 360
     */
    private int getDegree(int sds) {
        // This maps a score of 0–100 onto 0–360 degrees. For example, 87 × 3.6 = 313.2, which
        // rounds to 313. Scores above 100 would give more than 360.
        return (int) Math.round(sds * 3.6);
    }

    /**
     * This reloads the trip by its ignition timestamp so the screen reflects what was actually
     * written to the database. updatedata is then called to redraw the views.
     */
    private void readDataFromDB() {
        tripData = DBMethods.getTripDetails(this, mIgnitionTS);
        updatedata();
    }

    @Override
    public void onConfirm(String userRole, String vehicleType, String userConfirm, int tripId, long igniTs) {
        //Callback when user selects a role and a vehicle type in the dialog
        //Sends the selection to the server and stores it in the local database
        if (userRole.equals(mUserRole) && vehicleType.equals(mUserVehicle) && userConfirm.equals(mUserConfirm)) {
            Toast.makeText(this, getString(R.string.tt_no_changes), Toast.LENGTH_SHORT).show();
        } else {
            // The server request is sent no matter what the local update returns, and it does not
            // wait for the local update. The result arrives later through the VolleyResult toasts.
            // The stored email defaults to "" and the vehicle id to 0 when unset.
            VolleyNetworkCalls.updateUserRole(mSharedPrefs.getString("email", ""), mSharedPrefs.getInt("vehicle_id", 0), userRole, vehicleType, userConfirm, tripId, igniTs, mVolleyService);
            if (DBMethods.updateUserRoleToDb(tripId, igniTs, this, userRole, vehicleType, userConfirm)) {
                //Update the tripData and datadisplayed
                readDataFromDB();
                updatedata();
            } else {
                Toast.makeText(this, getString(R.string.tt_data_update_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCancel() {
        //Callback when user cancels the dialog window, Nothing happens
    }

    /**
     * Shows a dialog for user to select the user role and vehicle type for the selected journey
     */
    private void showUserRoleDialog(String userRole, String vehicleType, String userConfirm, int tripId, long igniTs) {

        // newInstance is called on a throwaway instance. The listener is set again on the returned
        // dialog, so onConfirm and onCancel reach this activity.
        UserRoleDialogFragment dialog = new UserRoleDialogFragment().newInstance(userRole, vehicleType, userConfirm, tripId, igniTs, this);
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_User_Role_Dialog);
        dialog.setCancelable(true);
        dialog.setListener(this);
        // The tag "userRoleDialog" identifies this dialog in the fragment manager.
        dialog.show(getSupportFragmentManager(), "userRoleDialog");

    }
}
