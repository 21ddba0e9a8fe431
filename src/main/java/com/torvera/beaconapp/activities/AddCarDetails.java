/*
 * A form screen for adding a new vehicle or editing an existing one. The user can also link one of
 * the phone's paired Bluetooth devices, and the screen sends the result to the server. onCreate
 * reads the screen mode from the intent, defaulting to edit, reads the stored user details from
 * default shared preferences and requests the country list. Add mode also fetches the user id,
 * while edit mode loads the vehicle, fills the fields and then requests that country's makes and
 * models. Every server reply arrives in one callback that branches on the request name and feeds
 * cached lists, which the picker dialogs read when tapped. On submit the fields are validated and
 * sent as an add or update. A successful add stores the vehicle in preferences and opens the home
 * screen, fetching the user profile first when no name is stored.
 */
package com.torvera.beaconapp.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.torvera.beaconapp.R;
import com.torvera.beaconapp.sdk.model.UserProfileModel;
import com.torvera.beaconapp.sdk.model.UserVehicleModel;
import com.torvera.beaconapp.sdk.model.VehicleMakerModel;
import com.torvera.beaconapp.sdk.model.VehicleModelsModel;
import com.torvera.beaconapp.sdk.network.VolleyResult;
import com.torvera.beaconapp.sdk.network.VolleyService;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.Constants;
import com.torvera.beaconapp.sdk.utils.LogUtil;
import com.torvera.beaconapp.sdk.utils.VolleyNetworkCalls;
import com.torvera.beaconapp.utils.AutoBeaconAnalytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form state shared between the network callback and the picker dialogs: cached
 * countries and makers, current selections and the loading dialog.
 */
public class AddCarDetails extends AppCompatActivity {
    /**
     * Request code for the system enable-Bluetooth prompt; onActivityResult matches on it to
     * reopen the device list.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Makers with their models, parsed from the latest make/model reply for the selected country;
     * while empty, both the make and model pickers offer only "Others".
     */
    private ArrayList<VehicleMakerModel> mVehicleMakeModelList = new ArrayList<>();
    /**
     * Country names in title case from the countries reply, with "Others" appended last; the
     * country picker shows whatever it holds when tapped, so it is empty until that reply arrives.
     */
    private ArrayList<String> mCountryList = new ArrayList<>();
    /**
     * The current paired-devices dialog, kept so an item click and onPause can dismiss it.
     */
    private AlertDialog mBtDeviceDialog;
    private VolleyService mVolleyService;
    /**
     * Latest loading dialog; each showLoadingDialog call replaces this reference, so cancelDialog
     * can close only the most recent one.
     */
    private ProgressDialog mDialog;
    private SharedPreferences mSharedPrefs;
    /**
     * mSelectedCountry is sent as the make/model request's country and
     * mSelectedMake/mSelectedModel decide whether a new pick clears the later fields; mName being
     * empty later triggers a profile fetch after adding.
     */
    private String mEmail, mSelectedCountry = "", mSelectedMake = "", mSelectedModel = "", mSelectedFuelType = "", mSelectedYear = "", mName;
    private TextInputEditText mEtVehicleName, mEtCountry, mEtVehicleMake, mEtVehicleModel, mEtFuelType, mEtEngCapacity,
                             mEtRegNumber, mEtYearOfMake, mEtBtDeviceName, mEtBtMacAddress;
    private Button mBtnContinue;
    private Resources mRes;
    /**
     * Vehicle id from preferences (0 when absent); it forms the path of the get-by-id URL and is
     * passed with updates.
     */
    private int mVehicleId;
    /**
     * Stays in edit mode unless the intent carries a "screen_mode" extra.
     */
    private String mMode = "screen_mode_edit";
    private FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * Set when the user leaves for the system Bluetooth settings, so that onPause dismisses the
     * stale dialog and onResume reopens the list with the newly bonded devices.
     */
    private boolean mUpdatePairedDevices = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_car);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mRes = getResources();
        // Views and the Volley service must exist before getCountryList sends the first request,
        // because the reply callback reads the fields and the request goes through mVolleyService.
        initViews();
        initVolley();
        // Countries are requested in both modes; their reply only fills mCountryList and never
        // touches the loading dialog.
        getCountryList();

        //gets name of the class
        String strScreenName = AutoBeaconAnalytics.getClassName(this);
        //logs the current screen with the class name
        AutoBeaconAnalytics.logScreenName(mFirebaseAnalytics, this, strScreenName, strScreenName);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("screen_mode")) {
                // Only "screen_mode_add" and "screen_mode_edit" are acted on below; any other
                // value leaves the form untitled and sends no user or vehicle request.
                mMode = extras.getString("screen_mode");
            }
        }

        mName = mSharedPrefs.getString("name", "");
        mVehicleId = mSharedPrefs.getInt("vehicle_id", 0);
        // The email serves as the username in every request built here; "email" is its fallback
        // when nothing is stored.
        mEmail = mSharedPrefs.getString("email", "email");
        if (mMode.equals("screen_mode_add")) {
            mBtnContinue.setText("Continue");
            setTitle("Add Vehicle");
            // The reply stores "user_id" in preferences; nothing on this screen waits for it.
            getUserIdByUsername(); // Get user id
        } else if (mMode.equals("screen_mode_edit")) {
            // The up arrow is shown only in edit mode, and onSupportNavigateUp simply finishes
            // without saving.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("Update Vehicle");
            mBtnContinue.setText("Update");
            // This non-cancelable dialog stays until the vehicle reply lacks data, the make/model
            // reply arrives, or any request fails.
            showLoadingDialog("Fetching Vehicle data...");
            getVehicleById(); // Get vehicl details
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Leaves the screen without sending the form.
        finish();
        return true;
    }

    /**
     * initialises views
     */
    private void initViews() {
        mEtVehicleName = findViewById(R.id.et_veh_name);
        mEtCountry = findViewById(R.id.et_country);
        mEtCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountryDialog();
            }
        });
        mEtVehicleMake = findViewById(R.id.et_veh_make);
        mEtVehicleMake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMakeDialog();
            }
        });
        mEtVehicleModel = findViewById(R.id.et_veh_model);
        mEtVehicleModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModelDialog();
            }
        });
        mEtFuelType = findViewById(R.id.et_fuel_type);
        mEtFuelType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFuelTypeDialog();
            }
        });
        mEtEngCapacity = findViewById(R.id.et_eng_cc);
        mEtRegNumber = findViewById(R.id.et_reg_num);
        mEtYearOfMake = findViewById(R.id.et_year_of_make);
        mEtYearOfMake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showYearDialog();
            }
        });
        mBtnContinue = findViewById(R.id.btn_continue);
        mBtnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addUpdateVehicle();
            }
        });

        mEtBtDeviceName = findViewById(R.id.et_bt_device_name);
        mEtBtDeviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPairedDevices();
            }
        });
        // Tapping the info icon on the right of the device-name field opens an explanation instead
        // of the device list.
        mEtBtDeviceName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 in getCompoundDrawables is the right-hand drawable (the array order is
                // left, top, right, bottom).
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // On finger release, a touch whose raw X lies within the right drawable's
                    // width from the field's right edge shows the info dialog; returning true
                    // consumes it so the click listener does not also open the device list.
                    if(event.getRawX() >= (mEtBtDeviceName.getRight() - mEtBtDeviceName.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        showInfoDialog("Select your car's paired bluetooth device to automatically start tracking your trip when you start your car.");
                        return true;
                    }
                }
                // Any other touch returns false so the normal click handling, which opens the
                // device list, still runs.
                return false;
            }
        });

        mEtBtMacAddress = findViewById(R.id.et_bt_mac_address);
        mEtBtMacAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPairedDevices();
            }
        });
    }

    /**
     * initialises Volley and parses response
     */
    private void initVolley() {
        // One callback serves every request sent through mVolleyService; the apiName passed with
        // each request picks the branch, and names not listed are ignored.
        VolleyResult volleyResult = new VolleyResult() {
            @Override
            public void onSuccess(JSONObject requestObject, JSONObject volleyResponse, String apiName) {
                switch (apiName) {
                    case "api_get_user_id_by_username":
                        // Stores the id under "user_id"; of the error messages only "Unauthorized
                        // access!" is logged, and any other is dropped silently.
                        if (volleyResponse.has("response")) {
                            try {
                                int userId = volleyResponse.getInt("response");
                                SharedPreferences.Editor editor= mSharedPrefs.edit();
                                editor.putInt("user_id", userId);
                                editor.apply();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (volleyResponse.has("responseMessage")) {
                            try {
                                String message = volleyResponse.getString("responseMessage");
                                if (message.equals("Unauthorized access!")) {
                                    LogUtil.writeToTxtFile("Error getting user id: " + message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "api_add_vehicle":
                        if (volleyResponse.has("response")) {
                            try {
                                // The new id and the form's values are saved together, read from
                                // the fields when the reply arrives rather than at submit time,
                                // and the app mode is set to "DEVICE_ACCEL".
                                int vehicleId = volleyResponse.getInt("response");
                                String carMakeModel = mEtVehicleMake.getText().toString() + " " + mEtVehicleModel.getText().toString();
                                SharedPreferences.Editor editor = mSharedPrefs.edit();
                                editor.putInt("vehicle_id", vehicleId);
                                editor.putString("vehicle_name", mEtVehicleName.getText().toString());
                                editor.putString("vehicle_bt_device_name", mEtBtDeviceName.getText().toString());
                                editor.putString("vehicle_bt_device_mac_address", mEtBtMacAddress.getText().toString());
                                editor.putString("vehicle_make_model", carMakeModel);
                                editor.putString("app_mode", "DEVICE_ACCEL");
                                editor.apply();

                                // A stored name means the profile is already known; otherwise the
                                // profile reply sets the name and then navigates home.
                                if (!mName.isEmpty()) {
                                    goToHomeActivity();
                                } else {
                                    getUserProfile();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (volleyResponse.has("responseMessage")) {
                            try {
                                String message = volleyResponse.getString("responseMessage");
                                if (message.equals("Unauthorized access!")) {
                                    Toast.makeText(AddCarDetails.this, "Error adding vehicle", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "api_get_countries":
                        if (volleyResponse.has("response")) {
                            try {
                                JSONObject object = volleyResponse.getJSONObject("response");
                                if (object.has("Countries")) {
                                    // Clearing before filling keeps repeated replies from
                                    // duplicating entries; "Others" always ends the list when the
                                    // reply has a Countries array.
                                    mCountryList.clear();
                                    JSONArray array = object.getJSONArray("Countries");
                                    for (int i = 0; i < array.length(); i++) {
                                        String country = CommonMethods.toTitleCase(array.getString(i));
                                        mCountryList.add(country);
                                    }
                                    mCountryList.add("Others");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "api_get_make_model":
                        // The loading dialog is closed first, so it also closes when the reply
                        // lacks "response" or fails to parse.
                        cancelDialog();
                        if (volleyResponse.has("response")) {
                            try {
                                JSONArray dataArray = volleyResponse.getJSONArray("response");
                                // The list is replaced on each reply, one VehicleMakerModel per
                                // array element via Gson; an empty array leaves it empty, so the
                                // pickers fall back to "Others".
                                mVehicleMakeModelList.clear();
                                if (dataArray.length() > 0) {
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject object = dataArray.getJSONObject(i);
                                        VehicleMakerModel model = new Gson().fromJson(object.toString(), VehicleMakerModel.class);
                                        mVehicleMakeModelList.add(model);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }  break;
                    case "api_get_vehicle_by_id":
                        if (volleyResponse.has("response")) {
                            try {
                                // The vehicle JSON is read as a string and mapped by Gson;
                                // setVehicleData then requests make/model data, whose reply closes
                                // the loading dialog.
                                String vehicleData = volleyResponse.getString("response");
                                UserVehicleModel model = new Gson().fromJson(vehicleData, UserVehicleModel.class);
                                setVehicleData(model);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // no vehicle to load, so no make/model request follows to close it
                            cancelDialog();
                        } break;
                    case "api_get_profile":
                        if (volleyResponse.has("response")) {
                            try {
                                String response = volleyResponse.getString("response");
                                UserProfileModel model = new Gson().fromJson(response, UserProfileModel.class);
                                SharedPreferences.Editor editor = mSharedPrefs.edit();
                                // Saves the profile name and marks the user logged in before
                                // leaving for the home screen.
                                editor.putString("name", model.getName());
                                editor.putBoolean("login_state", true);
                                editor.apply();
                                goToHomeActivity();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (volleyResponse.has("responseMessage")) {
                            try {
                                String message = volleyResponse.getString("responseMessage");
                                if (message.equals("Unauthorized access!")) {
                                    Toast.makeText(AddCarDetails.this, "Error fetching user details", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } break;
                    case "api_update_vehicle_details":
                        if (volleyResponse.has("response")) {
                            try {
                                // The server's response text is shown as the toast, then the
                                // edited values are saved to preferences; the vehicle id is
                                // unchanged and the screen stays open.
                                String responseMessage = volleyResponse.getString("response");
                                Toast.makeText(AddCarDetails.this, responseMessage, Toast.LENGTH_SHORT).show();
                                String carMakeModel = mEtVehicleMake.getText().toString() + " " + mEtVehicleModel.getText().toString();
                                SharedPreferences.Editor editor = mSharedPrefs.edit();
                                editor.putString("vehicle_name", mEtVehicleName.getText().toString());
                                editor.putString("vehicle_make_model", carMakeModel);
                                editor.putString("vehicle_bt_device_name", mEtBtDeviceName.getText().toString());
                                editor.putString("vehicle_bt_device_mac_address", mEtBtMacAddress.getText().toString());
                                editor.apply();
                                AutoBeaconAnalytics.updateFirebaseEvent(mFirebaseAnalytics, "edit_vehicle", "action");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } break;
                }
            }

            @Override
            public void onError(JSONObject requestObject, VolleyError error, String apiName) {
                // Any failing request closes the loading dialog and shows the error; the same
                // message is used whichever request failed.
                cancelDialog();
                Toast.makeText(AddCarDetails.this, "Error fetching details: " + CommonMethods.getErrorMessage(error), Toast.LENGTH_SHORT).show();
            }
        };
        // Replies reach volleyResult only through this service, so it must be built before any
        // request method is called.
        mVolleyService = new VolleyService(volleyResult, getApplicationContext());
    }

    /**
     * moves user to the Home Activity
     */
    private void goToHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        // The two flags are distinct bits, so adding them equals OR-ing them; the task is cleared,
        // so Back from home does not return to this form.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("register_user", true);
        startActivity(intent);
        // Both callers follow a successful add, either directly or after the profile reply, so
        // this message follows a registration.
        Toast.makeText(this, "Registration Successful", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * gets userID from server using username
     */
    private void getUserIdByUsername() {
        // The reply is handled in the "api_get_user_id_by_username" branch of initVolley.
        VolleyNetworkCalls.getUserIdByUsername(mEmail, mVolleyService);
    }

    /**
     * sets fetched vehicle data to views and calls getMakeModel()
     * @param vehicleData vehicle data
     */
    private void setVehicleData(UserVehicleModel vehicleData) {
        // The country is kept as the server sent it for the make/model request and shown in title
        // case.
        mSelectedCountry = vehicleData.getCountry();
        mEtVehicleName.setText(vehicleData.getVehicleName());
        mEtCountry.setText(CommonMethods.toTitleCase(mSelectedCountry));
        mEtVehicleMake.setText(vehicleData.getMake());
        mEtVehicleModel.setText(vehicleData.getModel());
        mEtFuelType.setText(vehicleData.getFuelType());
        // The numeric engine capacity and year are shown as decimal text, which addUpdateVehicle
        // parses back on submit.
        mEtEngCapacity.setText(String.valueOf(vehicleData.getEngineCC()));
        mEtRegNumber.setText(vehicleData.getRegistrationNumber());
        mEtYearOfMake.setText(String.valueOf(vehicleData.getYearOfMake()));

        String btDevice = vehicleData.getBluetoothName();
        String btMac = vehicleData.getBluetoothMacID();
        // The Bluetooth fields are overwritten only when a device name exists; otherwise they keep
        // their current text.
        if (btDevice != null && !btDevice.isEmpty()) {
            mEtBtDeviceName.setText(btDevice);
            mEtBtMacAddress.setText(btMac);
        }

        // Fetches makes and models for the vehicle's country; this reply is what closes the
        // loading dialog opened in onCreate.
        getMakeModel();
    }

    /**
     * gets vehicle details from server using vehicle ID
     */
    private void getVehicleById() {
        JSONObject object = new JSONObject();
        try {
            // The body carries only the username; the vehicle id travels in the URL path.
            object.put("username", mEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The vehicle id becomes a path segment, for example id 42 gives the base URL followed by
        // "/42", and "?" is appended after the URL check; the built Uri from build() is not kept,
        // and the builder's own text is used instead.
        Uri.Builder vehicleBuilder = Uri.parse(Constants.URL_GET_VEHICLE_BY_ID).buildUpon();
        vehicleBuilder.appendPath(String.valueOf(mVehicleId)).build();
        String url = "";
        try {
            URL reqUrl = new URL(vehicleBuilder.toString());
            url = String.valueOf(reqUrl) + "?";
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Unlike the country and make/model requests, this one is sent with the token variant of
        // the POST method.
        mVolleyService.volleyPostRequestWithToken(object, "api_get_vehicle_by_id", url);
    }

    /**
     * gets list of supported countries
     */
    private void getCountryList() {
        JSONObject object = new JSONObject();
        try {
            object.put("username", "123456");
            // Sent without a token; the reply is handled in the "api_get_countries" branch.
            mVolleyService.volleyPostRequest(object, "api_get_countries", Constants.URL_GET_COUNTRIES);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * shows country list to user
     */
    private void showCountryDialog() {
        // A snapshot of the countries at tap time; taps before the countries reply show an empty
        // list.
        final String[] countries = mCountryList.toArray(new String[mCountryList.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(AddCarDetails.this, R.style.MyDialogTheme);
        builder.setTitle("Choose Country").setItems(countries, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking the already chosen country does nothing; the comparison ignores case
                // because the stored value is upper-cased.
                if (mSelectedCountry.equalsIgnoreCase(countries[which]))
                    return;
                // The upper-cased value goes to the make/model request, while the field shows the
                // title-cased name from the list.
                mSelectedCountry = CommonMethods.toUpperCase(countries[which]);
                mEtCountry.setText(countries[which]);
                // A new country makes the make, model and fuel choices meaningless, so they are
                // cleared and setCarData blanks their fields; engine capacity and registration
                // number are kept.
                mSelectedMake = "";
                mSelectedModel = "";
                mSelectedFuelType = "";
                mEtYearOfMake.setText("");
                setCarData();
                // The loading dialog is closed by the make/model reply, whatever it holds, or by
                // onError, since setCancelable(false) blocks dismissal.
                showLoadingDialog("Loading data...");
                getMakeModel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * shows make list to user
     */
    private void showMakeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddCarDetails.this);
        builder.setTitle("Select Vehicle Make");
        ArrayList<String> stringList = new ArrayList<>();
        // With no maker data (before a make/model reply, or after an empty one) "Others" is the
        // only choice.
        if (mVehicleMakeModelList.size() < 1) {
            stringList.add("Others");
        } else {
            for (VehicleMakerModel maker : mVehicleMakeModelList) {
                stringList.add(maker.getMaker());
            }
        }
        final String[] makeList = new String[stringList.size()];
        for (int i = 0; i < stringList.size(); i++) {
            makeList[i] = stringList.get(i);
        }

        builder.setItems(makeList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing a make other than mSelectedMake clears every later field; in edit mode
                // mSelectedMake starts empty, so the first pick clears the loaded values even if
                // it matches the loaded make.
                if (!makeList[which].equals(mSelectedMake)) {
                    mEtVehicleMake.setText("");
                    mEtVehicleModel.setText("");
                    mEtFuelType.setText("");
                    mEtEngCapacity.setText("");
                    mEtRegNumber.setText("");
                    mEtYearOfMake.setText("");
                }

                mSelectedMake = makeList[which];
                mEtVehicleMake.setText(mSelectedMake);
            }
        });
        builder.show();
    }

    /**
     * shows make model list to the user
     */
    private void showModelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddCarDetails.this);
        builder.setTitle("Select Vehicle Model");
        ArrayList<String> stringList = new ArrayList<>();
        // Requires a make picked in this session's make dialog; the make field's text alone does
        // not count, so in edit mode a make must be picked before a model.
        if (mSelectedMake.isEmpty()) {
            Toast.makeText(this, "Please select a vehicle make first", Toast.LENGTH_SHORT).show();
            return;
        }
        // Models are gathered from every maker whose name equals the selected make; if none match,
        // the dialog opens with no items.
        if (mVehicleMakeModelList.size() < 1) {
            stringList.add("Others");
        } else {
            for (VehicleMakerModel maker : mVehicleMakeModelList) {
                if (maker.getMaker().equals(mSelectedMake)) {
                    for (VehicleModelsModel models : maker.getModels()) {
                        stringList.add(models.getModelName());
                    }
                }
            }
        }
        final String[] modelList = new String[stringList.size()];
        for (int i = 0; i < stringList.size(); i++) {
            modelList[i] = stringList.get(i);
        }

        builder.setItems(modelList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A different model clears fuel, engine capacity, registration and year, since
                // they describe the old model.
                if (!modelList[which].equals(mSelectedModel)) {
                    mEtFuelType.setText("");
                    mEtEngCapacity.setText("");
                    mEtRegNumber.setText("");
                    mEtYearOfMake.setText("");
                }
                mEtVehicleModel.setText(modelList[which]);
                mSelectedModel = modelList[which];
            }
        });
        builder.show();
    }

    /**
     * shows fuel type list to user
     */
    private void showFuelTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddCarDetails.this);
        builder.setTitle("Select Vehicle FuelType");
        // Fuel type is limited to these two fixed choices.
        final String[] fuelTypes = new String[2];
        fuelTypes[0] = "Petrol";
        fuelTypes[1] = "Diesel";

        builder.setItems(fuelTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mEtFuelType.setText(fuelTypes[which]);
            }
        });
        builder.show();
    }

    /**
     * shows year of make list to user
     */
    private void showYearDialog() {
        // Uses the framework AlertDialog builder, unlike the other pickers, which use the
        // AppCompat one.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(AddCarDetails.this);
        builder.setTitle("Select Year");
        ArrayList<Integer> stringList = new ArrayList<>();
        final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // Years run from the current year down to 2000 inclusive, newest first, giving (current
        // year − 1999) entries.
        for (int year = currentYear; year >= 2000; year--) {
            stringList.add(year);
        }
        final String[] yearList = new String[stringList.size()];
            for (int i = 0; i < stringList.size(); i++) {
                yearList[i] = String.valueOf(stringList.get(i));
            }

        builder.setItems(yearList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // mSelectedYear keeps the pick as the first of January in yyyy-MM-dd form, while
                // the field keeps the bare year that addUpdateVehicle parses.
                mSelectedYear = yearList[which] + "-01-01";
                mEtYearOfMake.setText(yearList[which]);
            }
        });
        builder.show();
    }

    /**
     * sets car data to view
     */
    private void setCarData() {
        // Pushes the current selections into their fields; after a country change they are all
        // empty, so this blanks the fields.
        mEtVehicleMake.setText(mSelectedMake);
        mEtVehicleModel.setText(mSelectedModel);
        mEtFuelType.setText(mSelectedFuelType);
    }

    /**
     * shows loading dialog to user
     * @param message message to be displayed until data loads
     */
    private void showLoadingDialog(String message) {
        // A new non-cancelable dialog is created on each call, so only a reply or an error closes
        // it.
        mDialog = new ProgressDialog(this, R.style.MyDialogTheme);
        mDialog.setMessage(message);
        mDialog.setCancelable(false);
        mDialog.show();
    }

    /**
     * closes dialogue
     */
    private void cancelDialog() {
        // The null check covers calls made before any loading dialog has been shown, such as an
        // error in add mode.
        if (mDialog != null)
            mDialog.cancel();
    }

    /**
     * gets list of supported makes and models for given country
     */
    private void getMakeModel() {
        JSONObject object = new JSONObject();
        try {
            // In add mode the country stays empty until one is picked from the dialog.
            object.put("country", mSelectedCountry);
            mVolleyService.volleyPostRequest(object, "api_get_make_model", Constants.URL_GET_MAKE_MODEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * gets user profile details for name
     */
    private void getUserProfile() {
        // The reply is handled in the "api_get_profile" branch, which stores the name and opens
        // the home screen.
        VolleyNetworkCalls.getUserProfile(mEmail, mVolleyService);
    }

    /**
     * adds or updates vehicle details based on screen mode
     */
    private void addUpdateVehicle() {
        String vehicleName = mEtVehicleName.getText().toString();
        String country = mEtCountry.getText().toString();
        String make = mEtVehicleMake.getText().toString();
        String model = mEtVehicleModel.getText().toString();
        String fuelType = mEtFuelType.getText().toString();
        // An empty capacity field leaves 0, which the validation below reports as missing.
        Integer engCC = 0;
        if (!mEtEngCapacity.getText().toString().isEmpty())
            engCC = Integer.valueOf(mEtEngCapacity.getText().toString());
        String regNumber = mEtRegNumber.getText().toString();
        int yearOfMake = 0;
        if (!mEtYearOfMake.getText().toString().isEmpty())
            yearOfMake = Integer.parseInt(mEtYearOfMake.getText().toString());
        String btDevice = mEtBtDeviceName.getText().toString();
        String btMac = mEtBtMacAddress.getText().toString();

        if (vehicleName.isEmpty()) {
            Toast.makeText(this, "Enter vehicle name", Toast.LENGTH_SHORT).show();
            return;
        }
        if (country.isEmpty()) {
            Toast.makeText(this, "Enter country", Toast.LENGTH_SHORT).show();
            return;
        }
        if (make.isEmpty()) {
            Toast.makeText(this, "Enter car make", Toast.LENGTH_SHORT).show();
            return;
        }
        if (model.isEmpty()) {
            Toast.makeText(this, "Enter car model", Toast.LENGTH_SHORT).show();
            return;
        }
        if (fuelType.isEmpty()) {
            Toast.makeText(this, "Enter fuel type of the vehicle", Toast.LENGTH_SHORT).show();
            return;
        }
        // engCC is unboxed for these comparisons, so values are compared numerically.
        if (engCC == 0) {
            Toast.makeText(this, "Enter vehicle engine cc", Toast.LENGTH_SHORT).show();
            return;
        }
        // Bounds are inclusive: 100 and 10000 pass, while 50 or 12000 are rejected.
        if (engCC < 100 || engCC > 10000) {
            Toast.makeText(this, "Engine cc should be between 100 and 10000", Toast.LENGTH_SHORT).show();
            return;
        }

        if (regNumber.isEmpty()) {
            Toast.makeText(this, "Enter Registration number of the vehicle", Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty year field leaves 0 and fails here; years from the picker are 2000 or later, so
        // they pass.
        if (yearOfMake < 999) {
            Toast.makeText(this, "Enter registration year of the vehicle", Toast.LENGTH_SHORT).show();
            return;
        }

        // The country sent is the field text (title case), not the upper-cased mSelectedCountry.
        UserVehicleModel vehicleModel = new UserVehicleModel();
        vehicleModel.setVehicleName(vehicleName);
        vehicleModel.setMake(make);
        vehicleModel.setModel(model);
        vehicleModel.setFuelType(fuelType);
        vehicleModel.setCountry(country);
        vehicleModel.setRegistrationNumber(regNumber);
        vehicleModel.setYearOfMake(yearOfMake);
        vehicleModel.setEngineCC(engCC);
        vehicleModel.setBluetoothName(btDevice);
        vehicleModel.setBluetoothMacID(btMac);

        // Each mode's reply is handled in the "api_add_vehicle" or "api_update_vehicle_details"
        // branch; any other mode sends nothing.
        if (mMode.equals("screen_mode_add")) {
            VolleyNetworkCalls.addVehicle(vehicleModel, mEmail, mVolleyService);
        } else if (mMode.equals("screen_mode_edit")) {
            VolleyNetworkCalls.updateVehicle(vehicleModel, mEmail, mVehicleId, mVolleyService);
        }
    }

    /**
     * displays list of paired devices to user
     */
    private void showPairedDevices() {
        // A null adapter means the device has no Bluetooth support.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth not enabled", Toast.LENGTH_SHORT).show();
        } else {
            // When Bluetooth is off, the system enable prompt is started and the list is still
            // built now; onActivityResult reopens it once Bluetooth is enabled.
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }

            // A new dialog is created on each call and stored, so later dismissals act on the
            // latest one.
            mBtDeviceDialog = new AlertDialog.Builder(this).create();
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_paired_devices, (ViewGroup) findViewById(R.id.bt_list));
            mBtDeviceDialog.setCancelable(true);
            mBtDeviceDialog.setView(layout);
            ListView listView = layout.findViewById(R.id.lv_paired_devices);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
            listView.setAdapter(arrayAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each row's text is split back into its name and address.
                    String item = ((TextView) view).getText().toString();
                    // items are "name\nMAC"; a MAC address is 17 characters long
                    String macAddress = item.substring(item.length() - 17).trim();
                    // For "Car Audio\n00:11:22:33:44:55", the last 17 characters give the MAC, and
                    // the rest, trimmed of the trailing newline, gives "Car Audio".
                    String deviceName = item.substring(0, item.length() - 17).trim();

                    mEtBtDeviceName.setText(deviceName);
                    mEtBtMacAddress.setText(macAddress);

                    mBtDeviceDialog.dismiss();
                }
            });

            Button pairDevice = layout.findViewById(R.id.btn_pair_device);
            pairDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marked before opening Bluetooth settings so returning to this screen
                    // refreshes the list with any newly paired device.
                    mUpdatePairedDevices = true;
                    Intent pairIntent = new Intent();
                    pairIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(pairIntent);
                }
            });

            // Each bonded device appears as "name\naddress", the layout the item click handler
            // parses.
            Set<BluetoothDevice> bluetoothDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice btDevice : bluetoothDevices) {
                arrayAdapter.add(btDevice.getName() + "\n" + btDevice.getAddress());
            }
            mBtDeviceDialog.show();
        }
    }

    /**
     * updates bluetooth device details from shared preferences
     */
    private void updateBtDeviceDetails() {
        // Fills both Bluetooth fields from the stored vehicle values, or from placeholder labels
        // when nothing is stored.
        String btDeviceName = mSharedPrefs.getString("vehicle_bt_device_name", "Bluetooth Device Name");
        String btDeviceAddress = mSharedPrefs.getString("vehicle_bt_device_mac_address", "Bluetooth MAC Address");
        mEtBtDeviceName.setText(btDeviceName);
        mEtBtMacAddress.setText(btDeviceAddress);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on the enable-Bluetooth prompt; on success the device list opens again with
        // the adapter now on.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                showPairedDevices();
                Toast.makeText(this, "Bluetooth enabled successfully", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Bluetooth not supported in this device", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is reset after reopening, so later resumes do not reopen the list.
        if (mUpdatePairedDevices) {
            showPairedDevices();
            mUpdatePairedDevices = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is set only by the pair button inside a shown device dialog, so mBtDeviceDialog
        // is set here; it is dismissed so onResume can show a fresh one.
        if (mUpdatePairedDevices) {
            mBtDeviceDialog.dismiss();
        }
    }

    private void showInfoDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddCarDetails.this);
        builder.setTitle("Vehicle Bluetooth Device");
        builder.setMessage(message);
        // The OK button only closes the dialog.
        builder.setPositiveButton(mRes.getString(R.string.dialog_ok), (dialogInterface, which) -> {
            dialogInterface.dismiss();
        });
        builder.show();
    }
}
