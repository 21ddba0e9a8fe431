/*
 * Runs the home screen: a three-tab bar swaps fragments into one container, while onCreate drives
 * the startup work. Startup reads the stored user id and app mode, picks the storage folder for
 * that mode, and builds the Volley service whose callback handles token-refresh and registration
 * replies. It then walks a permission chain of location, background location, activity
 * recognition, location settings and battery optimization. Each permission request returns through
 * onRequestPermissionsResult, which picks the next dialog or check, and the info dialogs call back
 * through onAskPermissionClicked with a permission type string. At most once per five minutes,
 * keyed on the "last_script_run" preference, it checks the access token and asks WorkerService to
 * process CSV input or upload pending data; in "DEVICE_ACCEL" mode it also starts TrackerService
 * on create and on resume.
 */
package com.torvera.beaconapp.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.torvera.beaconapp.R;
import com.torvera.beaconapp.dialogs.PermissionDialogFragment;
import com.torvera.beaconapp.dialogs.PermissionInfoDialogFragment;
import com.torvera.beaconapp.fragments.AllTripsFragment;
import com.torvera.beaconapp.fragments.MoreFragment;
import com.torvera.beaconapp.fragments.RecentTripsFragment;
import com.torvera.beaconapp.sdk.model.OAuthResponseModel;
import com.torvera.beaconapp.sdk.model.PermissionsNeededModel;
import com.torvera.beaconapp.sdk.network.VolleyResult;
import com.torvera.beaconapp.sdk.network.VolleyService;
import com.torvera.beaconapp.sdk.services.AccelerometerService;
import com.torvera.beaconapp.sdk.services.BackgroundDetectedActivitiesService;
import com.torvera.beaconapp.sdk.services.TrackerService;
import com.torvera.beaconapp.sdk.services.WorkerService;
import com.torvera.beaconapp.sdk.utils.AutoBeaconSDKApplication;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.Constants;
import com.torvera.beaconapp.sdk.utils.LogUtil;
import com.torvera.beaconapp.sdk.utils.Singleton;
import com.torvera.beaconapp.utils.AutoBeaconAnalytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both dialog listener interfaces so the permission dialogs report their button presses
 * back to this activity instead of handling permissions themselves.
 */
public class HomeActivity extends AppCompatActivity implements PermissionDialogFragment.OnDialogFragmentClickListener, PermissionInfoDialogFragment.OnDialogFragmentClickListener {
    private TabLayout mUserTabs;
    private Fragment mCurrentFragment = null;
    /**
     * Folder name under the SDK root file; onCreate replaces it when the mode is "BEACON" and
     * copies it into Singleton.mMainFolder, and unprocessedFiles scans its "input_data" subfolder.
     */
    private String mSDCardFolder = "PhoneAppR";

    /**
     * Filled from the "register_user" intent extra; when true, onCreate registers the user with
     * the server.
     */
    private boolean mRegisterUser = false;

    private FragmentTransaction mFragmentTransaction;
    private FragmentManager mFragmentManager;
    private SharedPreferences mSharedPrefs;
    /**
     * Read from the "user_id" preference, so it is 0 when no user has been stored yet.
     */
    private int mUserId;
    Resources mRes;
    /**
     * Holds "BEACON", "DEVICE_ACCEL" or an empty string; the preference default is "", so the
     * equals and isEmpty checks on it never see null.
     */
    private String mAppMode;
    private Singleton mSingleton;
    private VolleyService mVolleyService;
    private FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * Request codes share one switch in onRequestPermissionsResult, so every permission code here
     * must stay distinct from the others.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Passed to startResolutionForResult when the location settings check fails with a resolvable
     * error.
     */
    private static final int REQUEST_CHECK_SETTINGS = 3;

    public static final int MY_PERMISSIONS_REQUEST_STORAGE = 98;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    public static final int MY_PERMISSIONS_REQUEST_LOCATION_BG = 96;

    public static final int MY_PERMISSIONS_REQUEST_PHY_ACTIVITY = 97;

    /**
     * Indexed by tab position in setTabIcons, so the order must match the tabs 0, 1 and 2 built in
     * the layout.
     */
    private int[] mTabIcons = {
            R.drawable.ic_dashboard,
            R.drawable.ic_all_trips,
            R.drawable.ic_more_tab
    };

    /**
     * Selected-state icons, kept index-for-index with mTabIcons; both arrays need three entries
     * because setTabIcons loops over a fixed count of three.
     */
    private int[] mTabIconsSelected = {
            R.drawable.ic_dashboard_selected,
            R.drawable.ic_all_trips_selected,
            R.drawable.ic_more_tab_selected,
    };

    /**
     * askForPermissions turns whatever this list holds into the array sent with
     * REQUEST_ID_MULTIPLE_PERMISSIONS.
     */
    List<String> mPermissionsNeededList = new ArrayList<>();

    PermissionsNeededModel mPermissionsNeeded = new PermissionsNeededModel();
    /**
     * Collects permission flags as 1 or 0 (showBatteryOptSetting writes "batteryPermission") and
     * is handed to the registration call in onCreate.
     */
    HashMap<String,Integer> permissionStatus = new HashMap<String, Integer>();

    /**
     * The info dialog that triggered a location or activity-recognition request; result handlers
     * and the settings buttons dismiss it once the user has answered.
     */
    PermissionInfoDialogFragment mCurrentDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_ds);
        mSingleton = Singleton.getInstance();
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to 0 when no user id has been saved.
        mUserId = mSharedPrefs.getInt("user_id",0);
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            mRegisterUser = extras.getBoolean("register_user");
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        String mScreenName = AutoBeaconAnalytics.getClassName(this);
        AutoBeaconAnalytics.logScreenName(mFirebaseAnalytics,this,mScreenName,mScreenName);
        // The mode must be read before initTabs and the mode-dependent steps below, since each of
        // them branches on it.
        mAppMode = mSharedPrefs.getString("app_mode", "");
        if(mAppMode.equals("BEACON")){
            mSDCardFolder = "AutoBeacon";
        }else if (mAppMode.equals("DEVICE_ACCEL")){
            mSDCardFolder = "PhoneAppR";
        }
        mRes = getResources();
        // Shares the folder name and a per-day subfolder through Singleton so other components
        // write into the same place; the day-month-year pattern gives one subfolder per calendar
        // day.
        mSingleton.mMainFolder = mSDCardFolder;
        final SimpleDateFormat subFolderFormat = new SimpleDateFormat("dd-MM-yyyy");
        mSingleton.mSubFolder = subFolderFormat.format(new Date());
        // initVolley has to run before the token check and registration below, because both use
        // mVolleyService.
        initTabs();
        initVolley();
        checkAndRequestPermissions();
        // Both runPythonScript calls read "last_script_run" before it is rewritten at the end of
        // the second block, so they normally agree.
        if(runPythonScript()){
            LogUtil.writeToTxtFile("Checking token... Home");
            CommonMethods.checkIfAccessTokenValid(mVolleyService,mSharedPrefs);
        }

        if(runPythonScript()){
            // When CSV files are waiting, the worker processes them; otherwise it only uploads
            // data still pending.
            if(unprocessedFiles()){
                callpythonScript();
            }else{
                updatePendingData();
            }
            // Stores the current time so any onCreate within the next five minutes skips the token
            // check and the worker start.
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            Long runTime = System.currentTimeMillis();
            editor.putLong("last_script_run",runTime);
            editor.apply();
        }

        checkIfServicesRunning();

        if(mRegisterUser){
            // The fully qualified name is required because the SDK class with the same simple name
            // CommonMethods is the one imported.
            com.torvera.beaconapp.utils.CommonMethods.registerUser(mVolleyService,mSharedPrefs,mUserId,getApplicationContext(),permissionStatus);
            // Reads the preference again rather than using mUserId, and sets the analytics user id
            // only when the stored value is nonzero.
            int reUserId = mSharedPrefs.getInt("user_id",0);
            if(reUserId != 0){
                AutoBeaconAnalytics.setUserId(mFirebaseAnalytics,String.valueOf(reUserId));
            }
        }
        updatePendingCrashData();
        startTrackerService();
    }

    /**
     * Starts TrackerService only when it is not already running, the stored mode is "DEVICE_ACCEL"
     * and AccelerometerService is not running; every other case just logs and returns.
     */
    private void startTrackerService(){
        if(com.torvera.beaconapp.utils.CommonMethods.isMyServiceRunning(TrackerService.class,this)){
            LogUtil.writeToTxtFile("Home: Tracker Service already running");
        }else{
            // This local re-reads the preference instead of using the field, so a mode changed
            // after onCreate is seen when onResume calls this method again.
            String mAppMode = mSharedPrefs.getString("app_mode", "");
            if(mAppMode.isEmpty()){
                LogUtil.writeToTxtFile("Home: Phone mode not active");
                return;
            }

            if(!mAppMode.equals("DEVICE_ACCEL")){
                LogUtil.writeToTxtFile("Home: Phone mode not active");
                return;
            }
            // Despite the variable name, this checks AccelerometerService; the tracker is not
            // started while that service runs.
            boolean isTrackerRunning = com.torvera.beaconapp.utils.CommonMethods.isMyServiceRunning(AccelerometerService.class,this);
            if(!isTrackerRunning){
                LogUtil.writeToTxtFile("Home : Starting tracker service");
                Intent intent = new Intent(this, TrackerService.class);
                intent.setAction("start_service");
                // A 15-minute duration and the app-open origin are passed as extras for
                // TrackerService to use.
                intent.putExtra("service_duration",15);
                intent.putExtra("service_start_origin","service_origin_app_open");
                // From Android O onward a service started from the app must be started as a
                // foreground service, which then has to call startForeground shortly after it
                // starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                }else{
                    startService(intent);
                }
            }
        }
    }

    /**
     * Handles four cases: fine location granted with background missing and a rationale due (asks
     * directly), the same without a rationale on Q or later (sends the user to app settings), fine
     * location missing with no rationale (asks for it), and fine location missing with a rationale
     * (settings dialog). askForLocationPermission calls back here only when a rationale is due,
     * and this method calls it only when none is, so the two never loop.
     */
    private void askBackgroundLocationPermission(){
        int finePermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        if(finePermission == PackageManager.PERMISSION_GRANTED){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            int bgPermission = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if(bgPermission != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    builder.setTitle("Allow background Location Access");
                    builder.setMessage("Allow AutoBeacon to collect location data all the time. We need to this to record and rate your trip, even when app is not open.");
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            List<String> permissionsList = new ArrayList<String>();
                            // Background location exists only from Q onward, so on older releases
                            // the request array is empty.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                permissionsList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                            }
                            int allPermissions = permissionsList.size();
                            String[] mPermissionsArray = permissionsList.toArray(new String[allPermissions]);
                            ActivityCompat.requestPermissions(HomeActivity.this, mPermissionsArray, MY_PERMISSIONS_REQUEST_LOCATION_BG);
                        }
                    });
                    builder.show();
                }else{
                    // Without a rationale the system will not prompt again, so the only route left
                    // is the app details settings screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        builder.setTitle("Allow background Location Access");
                        builder.setMessage("Allow AutoBeacon to collect location data all the time. We need to this to record and rate your trip, even when app is not open. Go to Permissions --> Location --> Select Allow all the time");
                        builder.setCancelable(false);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The pending info dialog is closed before leaving for settings so
                                // it is not still on screen when the user returns.
                                if(mCurrentDialog != null){
                                    mCurrentDialog.dismiss();
                                }
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        builder.show();
                    }
                }
            }
        }else{
            if(!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                askForLocationPermission();
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Allow background Location Access");
                builder.setMessage("Allow AutoBeacon to collect location data all the time. We need to this to record and rate your trip, even when app is not open. Go to Permissions --> Location --> Select Allow all the time");
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mCurrentDialog != null){
                            mCurrentDialog.dismiss();
                        }
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                builder.show();
            }
        }
    }

    @SuppressLint("NewApi")
    private void checkAndRequestPermissions(){
        int locationPermission = 0;
        int storagePermission = 0;
        int bgPermission = 0;
        int activityRecPermission = 0;

        storagePermission = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        locationPermission = ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            bgPermission = ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            activityRecPermission = ContextCompat.checkSelfPermission(this,Manifest.permission.ACTIVITY_RECOGNITION);
        }
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            showLocationDialog();
        }else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && bgPermission != PackageManager.PERMISSION_GRANTED){
            askBackgroundLocationPermission();
        }else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && bgPermission != PackageManager.PERMISSION_GRANTED){
            showLocationDialog();
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && activityRecPermission != PackageManager.PERMISSION_GRANTED){
            showPhyActDialog();
        }else{
            // Runs only once every needed permission is granted, so the battery prompt never
            // stacks on top of a permission dialog from this method.
            checkLocationSettings(this);
            checkBatteryStatus();
        }
    }

    /**
     * Does nothing below Android M, where battery optimization exemptions do not exist.
     */
    private void showBatteryOptSetting(Context mContext, String mManufacturer){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent mBatteryIntent = new Intent();
            String mPackageName = mContext.getPackageName();
            if(mManufacturer.equalsIgnoreCase("samsung")){
                PowerManager mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                // For the first manufacturer, the system exemption request is launched directly
                // when the app is not yet exempt.
                if(mPowerManager.isIgnoringBatteryOptimizations(mPackageName)){
                    mBatteryIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                }else{
                    mBatteryIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    mBatteryIntent.setData(Uri.parse("package:" + mPackageName));
                    startActivity(mBatteryIntent);
                }
            }else if(mManufacturer.equalsIgnoreCase("oneplus") || mManufacturer.equalsIgnoreCase("vivo") || mManufacturer.equalsIgnoreCase("realme") || mManufacturer.equalsIgnoreCase("xiaomi")){
                PowerManager mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                if(mPowerManager.isIgnoringBatteryOptimizations(mPackageName)){
                    permissionStatus.put("batteryPermission",1);
                }else{
                    com.torvera.beaconapp.utils.CommonMethods.showBatteryOptDialog(this,mManufacturer);
                    permissionStatus.put("batteryPermission",0);
                }

            }else if(!mManufacturer.equalsIgnoreCase("oneplus")){
                // For other manufacturers the dialog appears at most once: the flag defaults to
                // true and is cleared right after showing.
                if(mSharedPrefs.getBoolean("battery_optimize_popup",true)){
                    com.torvera.beaconapp.utils.CommonMethods.showBatteryOptDialog(this,mManufacturer);
                    SharedPreferences.Editor checkPopup = mSharedPrefs.edit();
                    checkPopup.putBoolean("battery_optimize_popup",false);
                    checkPopup.apply();
                }
            }
        }
    }

    private void checkIfServicesRunning(){
        // Only "DEVICE_ACCEL" mode starts activity tracking here.
        if(!mAppMode.isEmpty()){
            if(mAppMode.equals("DEVICE_ACCEL")){
                LogUtil.writeToTxtFile("Turning on Phone Mode - Home");
                com.torvera.beaconapp.utils.CommonMethods.startActivityTracking(this);
            }else if(mAppMode.equals("BEACON")){
            }
        }
    }

    private void initVolley(){
        // Replies are routed by tag, so the tags must match those given when the requests are
        // sent, such as "api_register_user" in registerUser.
        VolleyResult resultCallBack = new VolleyResult(){
            @Override
            public void onSuccess(JSONObject request, JSONObject result, String tag) {
                if(tag.equals("api_refresh_token")){
                    // A reply carrying an "error" key is left unparsed; any other reply is mapped
                    // by Gson onto OAuthResponseModel and its token fields are saved to
                    // preferences.
                    if(!result.has("error")){
                        Gson gson = new Gson();
                        OAuthResponseModel responseModel = gson.fromJson(result.toString(),OAuthResponseModel.class);
                        com.torvera.beaconapp.utils.CommonMethods.updateTokenDetails(responseModel,mSharedPrefs);
                        LogUtil.writeToTxtFile("Token details updated. Home");
                    }
                }else if(tag.equals("api_register_user")){
                    // Registration counts as successful only when the reply contains a "response"
                    // key.
                    if(result.has("response")){
                        Toast.makeText(HomeActivity.this,"Registration Successful",Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(HomeActivity.this,"Registration Unsuccessful",Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(JSONObject request, VolleyError result, String tag) {
                if(tag.equals("api_refresh_token")){
                    LogUtil.writeToTxtFile("Error updating token. Home: "+ com.torvera.beaconapp.utils.CommonMethods.getErrorMessage(result));
                    // After a failed refresh the stored token is checked for expiry so the session
                    // state stays consistent.
                    CommonMethods.checkIfAccessTokenExpired(mSharedPrefs);
                }else if(tag.equals("api_register_user")){
                    Toast.makeText(HomeActivity.this,"Error with Registration",Toast.LENGTH_SHORT).show();

                }
            }
        };

        mVolleyService = new VolleyService(resultCallBack,getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home_activity, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setTabIcons(int mSelectedTab) {
        // Gives every tab its plain icon except the selected one; getTabAt returns null for a
        // position the layout lacks, so the layout must hold at least three tabs.
        for(int i = 0; i < 3; i++){
            if(i != mSelectedTab){
                mUserTabs.getTabAt(i).setIcon(mTabIcons[i]);
            }else{
                mUserTabs.getTabAt(i).setIcon(mTabIconsSelected[i]);
            }
        }
    }

    private void setFragment(Fragment mFragment) {
        // A new fragment replaces whatever is in fl_fragments; commitAllowingStateLoss lets the
        // swap happen even after the activity state was saved, at the cost of the swap being lost
        // if that state is restored.
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.fl_fragments, mFragment);
        mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        mFragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every return to the foreground; right after onCreate it finds the service
        // already running and only logs.
        startTrackerService();
    }

    private void startTracking(){
        // Starts AccelerometerService with the "start_service" action unless it is already
        // running.
        if(!com.torvera.beaconapp.utils.CommonMethods.isMyServiceRunning(AccelerometerService.class,this)){
            Intent serviceIntent = new Intent(getApplicationContext(),AccelerometerService.class);
            serviceIntent.setAction("start_service");
            startService(serviceIntent);
        }
    }

    private void stopTracking(){
        // Stops BackgroundDetectedActivitiesService through an explicit intent.
        Intent serviceIntent = new Intent(getApplicationContext(),BackgroundDetectedActivitiesService.class);
        stopService(serviceIntent);
    }

    private void initTabs() {
        mFragmentManager = getSupportFragmentManager();
        mUserTabs = findViewById(R.id.tl_tab_layout);
        // With a stored mode the screen opens on tab 0; with no mode it opens on tab 2, the
        // profile tab.
        int mTabItem = 0;
        String mTitle = "Driving Score";
        mCurrentFragment = new RecentTripsFragment();
        if (!mAppMode.isEmpty()) {
            mTabItem = 0;
            mCurrentFragment = new RecentTripsFragment();
            mTitle = "Driving Score";
        }else{
            mTabItem = 2;
            mCurrentFragment = new MoreFragment();
            mTitle = "Profile";
        }
        setTitle(mTitle);
        setTabIcons(mTabItem);
        // The tab is selected before the listener is attached, so this selection does not fire
        // onTabSelected and the first fragment is set explicitly below.
        Objects.requireNonNull(mUserTabs.getTabAt(mTabItem)).select();
        setFragment(mCurrentFragment);
        mUserTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each selection builds a fresh fragment, so nothing from a tab's earlier fragment
                // carries over when the user returns to it.
                switch (tab.getPosition()){
                    case 0:
                        mCurrentFragment = new RecentTripsFragment();
                        setTitle("Driving Score");
                        break;
                    case 1:
                        mCurrentFragment = new AllTripsFragment();
                        setTitle("All Trips");
                        break;
                    case 2:
                        mCurrentFragment = new MoreFragment();
                        setTitle("Profile");
                        break;
                }
                setTabIcons(tab.getPosition());
                setFragment(mCurrentFragment);
            }

            // Unselect and reselect are ignored, so tapping the current tab keeps its fragment in
            // place.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void askForPermissions(){
        // Answered in the REQUEST_ID_MULTIPLE_PERMISSIONS case of onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, mPermissionsNeededList.toArray(new String[mPermissionsNeededList.size()]),
                REQUEST_ID_MULTIPLE_PERMISSIONS);
    }

    private void askForStoragePermission(){
        // Runtime permission requests apply only from Android M onward; older releases grant at
        // install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},MY_PERMISSIONS_REQUEST_STORAGE);
        }
    }

    private void askForLocationPermission(){
        List<String> permissionsRequest = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionsRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);

        }
        // Background location is bundled with fine location only on Q itself; above Q it is
        // requested on its own in askBackgroundLocationPermission.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            permissionsRequest.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        // When a rationale is due, the explanatory settings dialog is shown instead of a direct
        // request.
        if(!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
            ActivityCompat.requestPermissions(this, permissionsRequest.toArray(new String[permissionsRequest.size()]),MY_PERMISSIONS_REQUEST_LOCATION);
        }else{
            //Show why permission is needed
            askBackgroundLocationPermission();
        }
    }

    private void askForPhysicalActivityPermission(){
        // Activity recognition became a runtime permission at Q, so nothing is requested below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACTIVITY_RECOGNITION},MY_PERMISSIONS_REQUEST_PHY_ACTIVITY);
        }
    }



    /**
     * Asks Play services whether current settings satisfy a high-accuracy request with a 500 ms
     * interval and 50 ms fastest interval; success needs no action. The context is cast to
     * Activity for the listeners and the resolution, so callers must pass an Activity, as every
     * call here does with this.
     */
    public void checkLocationSettings(Context mContext){
        LogUtil.writeToTxtFile(" Checking Location Settings");
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(500);
        mLocationRequest.setFastestInterval(50);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder mBuilder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        Task<LocationSettingsResponse> mTask = LocationServices.getSettingsClient(mContext)
                .checkLocationSettings(mBuilder.build());
        // Registering the listeners with the activity ties them to its lifecycle, so they are
        // removed when it stops.
        mTask.addOnSuccessListener((Activity) mContext, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
            }
        });

        mTask.addOnFailureListener((Activity) mContext, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Only a resolvable failure can be fixed by the user; the system dialog to turn
                // location on is shown with REQUEST_CHECK_SETTINGS.
                if (e instanceof ResolvableApiException) {
                    try {
                        ((ResolvableApiException) e).startResolutionForResult((Activity) mContext, REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException sendEx) {
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // All three keys start as granted and are then overwritten by the real results, so
                // a permission missing from the request counts as granted; for example, a denied
                // fine-location-only request leaves fine at -1 and the other two at 0. Because
                // every key is pre-filled, the unboxing comparisons below cannot hit a null.
                Map<String,Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION,PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE,PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACTIVITY_RECOGNITION,PackageManager.PERMISSION_GRANTED);

                // An empty results array means the request was interrupted, so nothing is
                // evaluated.
                if(grantResults.length > 0){
                    for(int i = 0; i < permissions.length; i++){
                        perms.put(permissions[i],grantResults[i]);
                    }
                    if(perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                        checkLocationSettings(this);
                    }
                    if(perms.get(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED){
                        checkIfServicesRunning();
                    }
                    if(perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                        // When none of the three permissions would show a rationale the user
                        // cannot be prompted again, so only a toast pointing to manual enabling is
                        // shown; otherwise a dialog offers to retry the whole chain.
                        if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACTIVITY_RECOGNITION)) {
                            Toast.makeText(this, mRes.getString(R.string.msg_permissions_enable_manually),Toast.LENGTH_LONG).show();
                        } else {
                            showDialogOK(mRes.getString(R.string.msg_permissions_needed_1),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    checkAndRequestPermissions();
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    Toast.makeText(HomeActivity.this, mRes.getString(R.string.msg_permissions_needed_2),Toast.LENGTH_SHORT).show();
                                                    break;
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
            // falls through to continue with the location checks
            case MY_PERMISSIONS_REQUEST_LOCATION:{
                // The info dialog that led here is closed now that the user has answered the
                // system prompt.
                if(mCurrentDialog != null){
                    mCurrentDialog.dismiss();
                }
                int bgPermission = 0;
                int actPermission = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    bgPermission = ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    actPermission = ContextCompat.checkSelfPermission(this,Manifest.permission.ACTIVITY_RECOGNITION);
                }
                // Below Q both values stay 0, equal to PERMISSION_GRANTED, so those devices go
                // straight to the location settings check.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && bgPermission != PackageManager.PERMISSION_GRANTED){
                    askBackgroundLocationPermission();
                }else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && actPermission != PackageManager.PERMISSION_GRANTED){
                    showPhyActDialog();
                }else{
                    checkLocationSettings(this);
                }
            }
            break;
            // Services start only if activity recognition was granted, but the settings and
            // battery checks run either way so the chain still finishes after a denial.
            case MY_PERMISSIONS_REQUEST_PHY_ACTIVITY: {
                if(mCurrentDialog != null){
                    mCurrentDialog.dismiss();
                }
                int phyPermission = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    phyPermission = ContextCompat.checkSelfPermission(this,Manifest.permission.ACTIVITY_RECOGNITION);
                }
                if(phyPermission == PackageManager.PERMISSION_GRANTED){
                    checkIfServicesRunning();
                }
                checkLocationSettings(this);
                checkBatteryStatus();
            }
            break;
            case MY_PERMISSIONS_REQUEST_STORAGE:
                int phyPermission = 0;
                int bgPermission = 0;
                // Repeats the chain from checkAndRequestPermissions, except that from Q onward a
                // missing background permission always goes to the location dialog.
                int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    bgPermission = ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    phyPermission = ContextCompat.checkSelfPermission(this,Manifest.permission.ACTIVITY_RECOGNITION);
                }
                if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                    showLocationDialog();
                }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && locationPermission == PackageManager.PERMISSION_GRANTED && bgPermission != PackageManager.PERMISSION_GRANTED){
                    showLocationDialog();
                }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && phyPermission != PackageManager.PERMISSION_GRANTED){
                    showPhyActDialog();
                }else{
                    checkLocationSettings(this);
                    checkBatteryStatus();
                }
                break;
            case MY_PERMISSIONS_REQUEST_LOCATION_BG:
                if(mCurrentDialog != null){
                    mCurrentDialog.dismiss();
                }
                // After the background-location answer, the chain moves on to activity
                // recognition, or to the settings check when that is already granted.
                int actPermission = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    actPermission = ContextCompat.checkSelfPermission(this,Manifest.permission.ACTIVITY_RECOGNITION);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && actPermission != PackageManager.PERMISSION_GRANTED){
                    showPhyActDialog();
                }else{
                    checkLocationSettings(this);
                }
                break;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(mRes.getString(R.string.dialog_ok), okListener)
                .setNegativeButton(mRes.getString(R.string.dialog_cancel), okListener)
                .create()
                .show();
    }

    private void callpythonScript(){
        LogUtil.writeToTxtFile("Calling P from HomeActivity");
        // Work is handed to WorkerService only in "DEVICE_ACCEL" mode and only while
        // AccelerometerService is not running.
        if(mAppMode.equals("DEVICE_ACCEL")){
            if(!com.torvera.beaconapp.utils.CommonMethods.isMyServiceRunning(AccelerometerService.class,this)){
                Intent i = new Intent(this.getApplicationContext(), WorkerService.class);
                i.setAction("run_python_script_phone");
                startService(i);
            }
        }else if(mAppMode.equals("BEACON")){

        }
    }

    private void updatePendingData(){
        // Same guard as callpythonScript; the "update_pending_data" action uploads data without
        // running the script.
        if(mAppMode.equals("DEVICE_ACCEL")){
            if(!com.torvera.beaconapp.utils.CommonMethods.isMyServiceRunning(AccelerometerService.class,this)){
                Intent i = new Intent(this.getApplicationContext(), WorkerService.class);
                i.setAction("update_pending_data");
                startService(i);
            }
        }else if(mAppMode.equals("BEACON")){

        }
    }

    private boolean unprocessedFiles(){
        // An empty folder name means there is nothing to scan.
        if(mSDCardFolder.isEmpty()){
            return false;
        }
        int mCurrentFilesCount = 0;
        // listFiles returns null when the folder is missing or unreadable, which ends in false.
        File[] mDetectedFiles = new File(AutoBeaconSDKApplication.getRootFile(),mSDCardFolder+"/input_data").listFiles();
        if(mDetectedFiles != null){
            for (File mCurrentFile : mDetectedFiles) {
                String mCurrentFileName = mCurrentFile.getName();
                // Returns true at the first CSV found; each non-CSV file seen before it, in
                // listFiles order, writes one log line, so "a.txt" then "b.csv" logs once and then
                // returns true.
                if (mCurrentFileName.endsWith(".csv")) {
                    mCurrentFilesCount++;
                }
                if(mCurrentFilesCount > 0){
                    return true;
                }
                LogUtil.writeToTxtFile("No files to process");
            }
        }
        return false;
    }

    private boolean runPythonScript(){
        Long mLastScriptRun = mSharedPrefs.getLong("last_script_run",0);
        Long mCurrentTime_ms = System.currentTimeMillis();
        // Five minutes is 300000 ms: with a last run at time T, a check at T+299999 returns false
        // and one at T+300000 returns true. The default of 0 makes the first run always true.
        if(mCurrentTime_ms >= (mLastScriptRun + (5*60*1000))){
            LogUtil.writeToTxtFile("More than 5 mins since last check");
            return true;
        }else{
            LogUtil.writeToTxtFile("Less than 5 mins since last check: ");
            return false;
        }
    }

    private void updatePendingCrashData(){
        // Crash data is queued for upload only in "DEVICE_ACCEL" mode and only while
        // AccelerometerService is not running.
        if(mAppMode.equals("DEVICE_ACCEL")){
            if(!com.torvera.beaconapp.utils.CommonMethods.isMyServiceRunning(AccelerometerService.class,this)){
                Intent i = new Intent(this.getApplicationContext(), WorkerService.class);
                i.setAction("update_pending_crash_data");
                startService(i);
            }
        }
    }

    private void registerUser(){
        // Builds the registration body and posts it tagged "api_register_user", so the reply is
        // handled by the callback set up in initVolley.
        JSONObject mRegisterUserRequest = new JSONObject();
        try{
            mRegisterUserRequest.put("userId",mUserId);
            mRegisterUserRequest.put("clientId", com.torvera.beaconapp.utils.CommonMethods.getDeviceId(getApplicationContext()));
            // Falls back to the literal "registrationId" when no registration id has been stored.
            mRegisterUserRequest.put("registrationId",mSharedPrefs.getString("registration_id","registrationId"));
            mRegisterUserRequest.put("deviceType","ANDROID");
            mRegisterUserRequest.put("createdDate",com.torvera.beaconapp.utils.CommonMethods.convertToUTCTime(System.currentTimeMillis(),"yyyy-MM-dd'T'HH:mm:ss"));
            mRegisterUserRequest.put("appId","2");
            mRegisterUserRequest.put("os", com.torvera.beaconapp.utils.CommonMethods.getOS());
            mRegisterUserRequest.put("appVersion", com.torvera.beaconapp.utils.CommonMethods.getAppVersion());
            mRegisterUserRequest.put("deviceModel", com.torvera.beaconapp.utils.CommonMethods.getDeviceName());

            mVolleyService.volleyPostRequestWithTokenAndUserName(mRegisterUserRequest,"api_register_user",Constants.URL_REGISTER_USER);
        }catch (JSONException je){
            je.printStackTrace();
        }
    }

    private void showPermissionDialog(){
        // The dialog's OK button comes back through onOkClicked, which sends the actual permission
        // request.
        PermissionDialogFragment permissionAlertDialog = PermissionDialogFragment.newInstance(mPermissionsNeeded);
        FragmentManager fragmentManager = getSupportFragmentManager();
        permissionAlertDialog.show(fragmentManager,"dialog");
    }

    @Override
    public void onOkClicked(PermissionDialogFragment dialog) {
        // The dialog is dismissed first so it is gone before the system permission prompt appears.
        dialog.dismiss();
        askForPermissions();
    }

    @Override
    public void onKnowMoreClicked(PermissionDialogFragment dialog) {
        com.torvera.beaconapp.utils.CommonMethods.goToBatteryOptimizationWebview(this);
    }

    @Override
    public void onAskPermissionClicked(PermissionInfoDialogFragment dialog, String permissiontype) {
        if(permissiontype.equals("location")){
            mCurrentDialog = dialog;
            askForLocationPermission();
        }else if(permissiontype.equals("phy_activity")){
            // The dialog is stored after the request is sent, which is still in time because the
            // result arrives asynchronously.
            askForPhysicalActivityPermission();
            mCurrentDialog = dialog;
        }else if(permissiontype.equals("battery")){
            dialog.dismiss();
            goToBatteryOptWebview();
        }

    }

    @SuppressLint("NewApi")
    private void checkBatteryStatus(){
        final String mManufacturer = Build.MANUFACTURER;
        if(mManufacturer.equalsIgnoreCase("oneplus") || mManufacturer.equalsIgnoreCase("vivo") || mManufacturer.equalsIgnoreCase("realme") || mManufacturer.equalsIgnoreCase("xiaomi") || mManufacturer.equalsIgnoreCase("samsung")) {
            Context mContext = this;
            String mPackageName = getPackageName();
            PowerManager mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if(mPowerManager.isIgnoringBatteryOptimizations(mPackageName)){

            }else{
                showBatteryDialog();
                if(mManufacturer.equalsIgnoreCase("samsung")){
                    Intent mBatteryIntent = new Intent();
                    mBatteryIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    mBatteryIntent.setData(Uri.parse("package:" + mPackageName));
                    startActivity(mBatteryIntent);
                }
            }
        } else if (!mManufacturer.equalsIgnoreCase("oneplus")) {
            if (mSharedPrefs.getBoolean("battery_optimize_popup", true)) {
                showBatteryDialog();
                SharedPreferences.Editor checkPopup = mSharedPrefs.edit();
                checkPopup.putBoolean("battery_optimize_popup", false);
                checkPopup.apply();
            }
        }
    }

    /**
     * Marks the time of this showing in "battery_opt_popup". The dialog is not kept in the
     * mCurrentDialog field, so permission results do not dismiss it.
     */
    private void showBatteryDialog(){
        PermissionInfoDialogFragment infoDialog = PermissionInfoDialogFragment.newInstance("battery");
        FragmentManager fragmentManager = getSupportFragmentManager();
        infoDialog.show(fragmentManager,"permInfoDialog");
        infoDialog.setCancelable(true);
        SharedPreferences.Editor checkPopup = mSharedPrefs.edit();
        checkPopup.putLong("battery_opt_popup", System.currentTimeMillis());
        checkPopup.apply();
    }

    private void showLocationDialog(){
        // Not cancelable, so the user has to press its button, which comes back as
        // onAskPermissionClicked with "location".
        PermissionInfoDialogFragment infoDialog = PermissionInfoDialogFragment.newInstance("location");
        FragmentManager fragmentManager = getSupportFragmentManager();
        infoDialog.show(fragmentManager,"permInfoDialog");
        infoDialog.setCancelable(false);
    }

    private void showPhyActDialog(){
        // Not cancelable; its button comes back as onAskPermissionClicked with "phy_activity".
        PermissionInfoDialogFragment infoDialog = PermissionInfoDialogFragment.newInstance("phy_activity");
        FragmentManager fragmentManager = getSupportFragmentManager();
        infoDialog.show(fragmentManager,"permInfoDialog");
        infoDialog.setCancelable(false);
    }

    private void goToBatteryOptWebview(){
        // Opens a battery-settings guide in BatteryOptimisationWebView2 only for the manufacturers
        // in the first condition; any other device opens nothing.
        final String mManufacturer = Build.MANUFACTURER;
        String url;
        final String mPackageName;
        final Intent bIntent = new Intent();
        mPackageName = getPackageName();
        if(mManufacturer.equalsIgnoreCase("oneplus") || mManufacturer.equalsIgnoreCase("samsung") || mManufacturer.equalsIgnoreCase("vivo") || mManufacturer.equalsIgnoreCase("realme") || mManufacturer.equalsIgnoreCase("xiaomi")){
            Context mContext = this;
            PowerManager mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

            // The manufacturer is lowercased so the switch matches regardless of how the device
            // reports its case, and each case picks a guide section for that maker.
            switch (mManufacturer.toLowerCase()){
                case "samsung":
                    url = "https://www.vendor.example/autobeacon-faq-settings.html#Samsung";
                    break;
                case "xiaomi":
                    url = "https://www.vendor.example/autobeacon-faq-settings.html#Redmi";
                    break;
                case "vivo":
                    url = "https://www.vendor.example/autobeacon-faq-settings.html#Vivo";
                    break;
                case "oppo":
                    url = "https://www.vendor.example/autobeacon-faq-settings.html#Oppo";
                    break;
                case "realme":
                    url = "https://www.vendor.example/autobeacon-faq-settings.html#Realme";
                    break;
                case "oneplus":
                    url = "https://www.vendor.example/autobeacon-faq-settings.html#OnePlus";
                    break;
                default:
                    url = "https://www.vendor.example/autobeacon-faq-settings.html";
                    break;
            }
            Intent mBatteryOpt = new Intent(this, BatteryOptimisationWebView2.class);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the guide screen instead of
            // stacking another one, and the chosen page is passed in the "battery_opt_url" extra.
            mBatteryOpt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mBatteryOpt.putExtra("battery_opt_url",url);
            startActivity(mBatteryOpt);
        }
    }

}
