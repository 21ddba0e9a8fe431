/*
 * Shows three status rows (location, physical-activity recognition and battery-optimisation
 * exemption), painting each one granted or not granted and giving only not-granted rows a click
 * handler. checkAndRequestPermissions reads the current state and repaints all rows. It runs on
 * create, after each permission result, and on resume after the user returns from the battery help
 * page or app settings; two boolean flags track those returns. Clicking a red row opens a
 * PermissionInfoDialogFragment, whose ask button calls onAskPermissionClicked, which starts the
 * system request and keeps the dialog so the result handler can dismiss it. Background location
 * has its own path through askBackgroundLocationPermission, which shows either a rationale dialog
 * or a route to app settings.
 */
package com.torvera.beaconapp.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.torvera.beaconapp.R;
import com.torvera.beaconapp.dialogs.PermissionInfoDialogFragment;

import java.util.ArrayList;
import java.util.List;

/***
 *  1. Show status for every permission (Location, Physical Activity and Battery (Applicable to certain OEMs))
 *  2. Denied/Disabled permission status will be shown in RED. Clicking on red one, will show a Dialog box. Ok button will ask for the permission.
 *  3. GRANTED status should be in GREEN.
 */

public class PermissionsActivity extends AppCompatActivity implements PermissionInfoDialogFragment.OnDialogFragmentClickListener {

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult; they
     * must stay distinct so each result reaches its own branch.
     */
    public static final int MY_PERMISSIONS_REQUEST_PHY_ACTIVITY = 101;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 102;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION_BG = 103;

    /**
     * Each row either gets the not-granted background plus a click listener, or the granted
     * background with its listener cleared.
     */
    private RelativeLayout mLocPermLayout, mActivityPermLayout, mBatteryPermLayout;
    private TextView mLocAllowTxt, mActivityAllowTxt, mBatteryAllowText;
    private ImageView mLocStatImage, mActivityStatImage, mBatteryStatImage;
    private TextView mBatteryHelpText;
    private RelativeLayout mBatteryHelpLayout;

    /**
     * Set just before the battery help page is launched; onResume re-reads all statuses once on
     * return and clears it.
     */
    private boolean isBatteryWebviewOpened = false;
    /**
     * Assigned only on the location and physical-activity ask paths, so it stays null until one of
     * them has run.
     */
    PermissionInfoDialogFragment mCurrentDialog;

    /**
     * Set when the user is sent to the app details settings for background location; onResume
     * re-reads statuses once on return and clears it.
     */
    private boolean isPermBackground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before checkAndRequestPermissions, because the update methods write to the
        // views looked up here.
        initView();   // initialise all the views

        checkAndRequestPermissions(); // check the status of all the permissions and update
    }

    private void initView() {

        mLocPermLayout = findViewById(R.id.rl_location_perm);
        mActivityPermLayout = findViewById(R.id.rl_phy_activity_perm);
        mBatteryPermLayout = findViewById(R.id.rl_disable_battery_opti);
        mBatteryHelpLayout = findViewById(R.id.rl_battery_opti_help);

        mLocAllowTxt = findViewById(R.id.tv_loc_allow);
        mActivityAllowTxt = findViewById(R.id.tv_phy_act_allow);
        mBatteryAllowText = findViewById(R.id.tv_battery_allow);

        mLocStatImage = findViewById(R.id.iv_location_perm_status);
        mActivityStatImage = findViewById(R.id.iv_activity_perm_status);
        mBatteryStatImage = findViewById(R.id.iv_battery_perm_status);

        mBatteryHelpText = findViewById(R.id.tv_battery_help_desc);

        // The help row opens the help page whatever the battery status is; for manufacturers
        // outside goToBatteryOptWebview's list the click does nothing.
        mBatteryHelpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToBatteryOptWebview();
            }
        });

        String helpStr = "Check the required settings " + "<b>" + "to disable Battery Optimization " + "</b> " + "on your phone for a better app performance";
        // Html.fromHtml turns the <b> tag into bold styling, so only the middle phrase shows bold.
        mBatteryHelpText.setText(Html.fromHtml(helpStr));
    }

    /**
     * Only reads grant state and repaints rows; no system request is made here.
     */
    private void checkAndRequestPermissions() {

        int loc = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        // PERMISSION_GRANTED is 0, so below API 29, where these two are never read, both count as
        // granted.
        int locBackground = 0, activity = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            locBackground = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            activity = ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION);
        }

        // On API 29 and above the location row is green only when both fine and background
        // location are held; below 29 this branch is skipped and the row is always painted
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ((loc != PackageManager.PERMISSION_GRANTED) || (locBackground != PackageManager.PERMISSION_GRANTED))) {  // version>=29, fg and bg location needed
            updateLocationStatus(false);
        } else {
            updateLocationStatus(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && activity != PackageManager.PERMISSION_GRANTED) {   // version>=29, activity recogonition needed
            updateActivityRecognitionStatus(false);
        } else {
            updateActivityRecognitionStatus(true);
        }

        // isIgnoringBatteryOptimizations exists from API 23, so older devices keep the battery row
        // as laid out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {                                                     // version>=23, battery optimisation needed
            checkBatteryStatus();
        }
    }

    private void checkBatteryStatus() {
        // Case-insensitive match against five manufacturer names; on any other device the battery
        // row is never updated.
        if (Build.MANUFACTURER.equalsIgnoreCase("oneplus") || Build.MANUFACTURER.equalsIgnoreCase("vivo")
                || Build.MANUFACTURER.equalsIgnoreCase("realme") || Build.MANUFACTURER.equalsIgnoreCase("xiaomi")
                || Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // True means the app is exempt from battery optimisation, which the row shows as
            // granted.
            boolean isIgnoringOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
            updateBatteryStatus(isIgnoringOptimizations);
        }
    }

    private void updateLocationStatus(boolean status) {
        if (!status) {  // Location not granted
            mLocPermLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_perm_not_granted));
            mLocAllowTxt.setVisibility(View.VISIBLE);
            mLocStatImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_perm_not_granted));
            mLocPermLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Grants are read again at click time because they may have changed since the
                    // row was painted.
                    int granted = ContextCompat.checkSelfPermission(PermissionsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                    int bggranted = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        bggranted = ContextCompat.checkSelfPermission(PermissionsActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    }

                    // Examples: fine denied leads to the info dialog; on API 30 with fine held and
                    // background denied, the background flow starts directly; on API 29 in that
                    // same state the info dialog is shown, and its ask button requests fine and
                    // background together; with both held the click does nothing.
                    if (granted != PackageManager.PERMISSION_GRANTED) {     // foreground location not permitted
                        showLocationDialog();
                    } else {                                                              // forgroud granted now ask for background
                        if (bggranted != PackageManager.PERMISSION_GRANTED) {          // version>=29, background location not permitted
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                askBackgroundLocationPermission();
                            } else {
                                showLocationDialog();
                            }
                        }
                    }
                }
            });
        } else { // Location Granted.
            mLocPermLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_perm_granted));
            mLocAllowTxt.setVisibility(View.GONE);
            mLocStatImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_perm_granted));
            // Clearing the listener keeps a green row from reacting to clicks.
            mLocPermLayout.setOnClickListener(null);
        }
    }

    private void updateActivityRecognitionStatus(boolean status) {
        if (!status) {  // Activity recs not granted
            mActivityPermLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_perm_not_granted));
            mActivityAllowTxt.setVisibility(View.VISIBLE);
            mActivityStatImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_perm_not_granted));
            mActivityPermLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPhyActDialog();
                }
            });
        } else { // Activity recs Granted.
            mActivityPermLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_perm_granted));
            mActivityAllowTxt.setVisibility(View.GONE);
            mActivityStatImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_perm_granted));
            mActivityPermLayout.setOnClickListener(null);
        }
    }

    /**
     * status is the isIgnoringBatteryOptimizations result, so true paints the row granted.
     */
    private void updateBatteryStatus(boolean status) {
        if (!status) {  // Battery Opt not granted
            mBatteryPermLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_perm_not_granted));
            mBatteryAllowText.setVisibility(View.VISIBLE);
            mBatteryStatImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_perm_not_granted));
            mBatteryPermLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBatteryDialog();
                }
            });
        } else { // Battery Opt  Granted.
            mBatteryPermLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_perm_granted));
            mBatteryAllowText.setVisibility(View.GONE);
            mBatteryStatImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_perm_granted));
            mBatteryPermLayout.setOnClickListener(null);
        }
    }

    /**
     * Show dialog to provide Battery Optimisation permission
     */
    private void showBatteryDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // The type string given to newInstance comes back as permissiontype in
        // onAskPermissionClicked, so these literals must match the branches there; all three
        // dialogs share one fragment tag.
        PermissionInfoDialogFragment permissionFragment = PermissionInfoDialogFragment.newInstance("battery");
        permissionFragment.show(fm, "permInfoDialog");
        // Only the battery dialog can be dismissed by back press or an outside touch.
        permissionFragment.setCancelable(true);
    }

    /**
     * Shows Dialog for Location permission requested
     */
    private void showLocationDialog() {
        FragmentManager fm = getSupportFragmentManager();
        PermissionInfoDialogFragment permissionFragment = PermissionInfoDialogFragment.newInstance("location");
        permissionFragment.show(fm, "permInfoDialog");
        // Not cancelable, so the dialog stays until a button is used or the permission result
        // dismisses it through mCurrentDialog.
        permissionFragment.setCancelable(false);
    }

    /**
     * Shows Dialog for Physical Activity
     */
    private void showPhyActDialog() {
        FragmentManager fm = getSupportFragmentManager();
        PermissionInfoDialogFragment permissionFragment = PermissionInfoDialogFragment.newInstance("phy_activity");
        permissionFragment.show(fm, "permInfoDialog");
        permissionFragment.setCancelable(false);
    }

    @Override
    public void onAskPermissionClicked(PermissionInfoDialogFragment dialog, String permissiontype) {
        if (permissiontype.equals("location")) {
            askForLocationPermission();      // requests location permission
            mCurrentDialog = dialog;
        } else if (permissiontype.equals("phy_activity")) { // opens dialog for physical activity permission
            askForPhysicalActivityPermission();
            mCurrentDialog = dialog;
        } else if (permissiontype.equals("battery")) {
            dialog.dismiss();
            goToBatteryOptWebview();
        }
    }

    /**
     * Ask for Location Permissions. If a rationale should be shown, the background location flow is started instead.
     */
    private void askForLocationPermission() {

        // Examples: API 23 to 28 requests fine only; API 29 requests fine and background in one
        // call; API 30 and above requests fine only, and background is asked later through
        // askBackgroundLocationPermission.
        List<String> permList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // foreground location
            permList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            permList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION); // background location
        }

        // The rationale flag is false on a first request and after "don't ask again", and true
        // after an earlier denial. When it is true with fine location not held,
        // askBackgroundLocationPermission reaches its last branch, which points the user to
        // settings.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(this,
                    permList.toArray(new String[permList.size()]),
                    MY_PERMISSIONS_REQUEST_LOCATION);
        } else {
            askBackgroundLocationPermission();
        }
    }

    /**
     * Ask for Physical Activity Permission.
     */
    private void askForPhysicalActivityPermission() {

        // Below API 29 nothing is requested and no result arrives; the activity row is painted
        // granted there, so its dialog is never opened on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(PermissionsActivity.this,
                    new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                    MY_PERMISSIONS_REQUEST_PHY_ACTIVITY);
        }
    }

    private void goToBatteryOptWebview(){
        // Uses the same five manufacturers as checkBatteryStatus; elsewhere nothing opens and the
        // flag stays unset.
        if (Build.MANUFACTURER.equalsIgnoreCase("oneplus") || Build.MANUFACTURER.equalsIgnoreCase("samsung")
                || Build.MANUFACTURER.equalsIgnoreCase("vivo") || Build.MANUFACTURER.equalsIgnoreCase("realme")
                || Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            String URL = "https://www.app-vendor.example/faq-settings.html"; // default page

            // The lower-cased manufacturer picks an anchor on the help page; the default page
            // stays if no case matches.
            switch (Build.MANUFACTURER.toLowerCase()) {
                case "oneplus":
                    URL = "https://www.app-vendor.example/faq-settings.html#OnePlus";
                    break;

                case "oppo":
                    URL = "https://www.app-vendor.example/faq-settings.html#Oppo";
                    break;

                case "vivo":
                    URL = "https://www.app-vendor.example/faq-settings.html#Vivo";
                    break;

                case "xiaomi":
                    URL = "https://www.app-vendor.example/faq-settings.html#Redmi";
                    break;

                case "realme":
                    URL = "https://www.app-vendor.example/faq-settings.html#Realme";
                    break;

                case "samsung":
                    URL = "https://www.app-vendor.example/faq-settings.html#Samsung";
                    break;

            }

            // open the help page in the in-app webview
            isBatteryWebviewOpened = true;
            Intent intent = new Intent(PermissionsActivity.this, BatteryOptimisationWebView2.class);
            // CLEAR_TOP reuses an instance of the web view activity already in the task and
            // finishes the activities above it, instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The page address travels to the web view activity under the key battery_opt_url.
            intent.putExtra("battery_opt_url", URL);
            startActivity(intent);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int granted;
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_PHY_ACTIVITY: {
                checkAndRequestPermissions();            // after dialog dismiss check the status
                mCurrentDialog.dismiss();
            }
            break;

            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // Starts as granted so that below API 29 the refresh branch is taken without any
                // background check.
                granted = PackageManager.PERMISSION_GRANTED;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
                // Only above API 29 is background location requested separately, after foreground
                // access is already held; on API 29 it went out in the same request as fine
                // location, and below 29 or with background held nothing more is asked, so the
                // screen only needs refreshing.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && (granted != PackageManager.PERMISSION_GRANTED)) {      // version>29, background location not permitted
                    // Example: on API 31, if the user allowed fine location, background is still
                    // missing, so the follow-up background flow starts and the info dialog closes.
                    askBackgroundLocationPermission();
                    mCurrentDialog.dismiss();
                } else { // show permission status
                    checkAndRequestPermissions();                     // after dialog dismiss check the status
                    mCurrentDialog.dismiss();
                }
            }
            break;

            case MY_PERMISSIONS_REQUEST_LOCATION_BG: {
                checkAndRequestPermissions();            // after dialog dismiss check the status
                // the background request can start from the location row without any info dialog
                if (mCurrentDialog != null) {
                    mCurrentDialog.dismiss();
                }
            }
            break;
            // Any other request code only closes the stored dialog.
            default : {
                mCurrentDialog.dismiss();
                break;
            }
        }

        // The superclass call passes the result on to the activity's fragments.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The two flags are checked separately; if both are set, statuses are re-read twice, which
        // leaves the same result.
        if (isBatteryWebviewOpened) {   // Check if returned from webview and Battery Optimization
            checkAndRequestPermissions();
            isBatteryWebviewOpened = false;
        }
        if (isPermBackground) {   // Check if returned from the app settings page
            checkAndRequestPermissions();
            isPermBackground = false;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish(); // go back to the previous Activity
        return true;
    }


    /**
     * Reached from a red location row on API 30 and above with fine held, from the location result
     * on API 30 and above, and from askForLocationPermission when a rationale applies. It ends in
     * one of four ways: a rationale dialog or a settings dialog for background, dismissing the
     * info dialog when both grants are held, or a fine-location request.
     */
    private void askBackgroundLocationPermission() {

        // Uses the Activity's own checkSelfPermission, available from API 23.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) // Permission to access fineLocation is granted
        {
            AlertDialog.Builder builder;
            if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // If a rationale should be shown for background access
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    // Clean user understanding on what exactly is asked
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("Allow background Location Access");
                    builder.setMessage("Allow AutoBeacon to collect location data all the time. We need to this to record and rate your trip, even when app is not open.");
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Sent under the background request code, so the result only repaints
                            // the rows and closes any stored dialog.
                            List<String> permList = new ArrayList<>();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                permList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION); // background location
                            }
                            ActivityCompat.requestPermissions(PermissionsActivity.this,
                                    permList.toArray(new String[permList.size()]),
                                    MY_PERMISSIONS_REQUEST_LOCATION_BG);
                        }
                    });
                    builder.show();
                    // No rationale to show: the user has to allow it in the settings
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {// version>=29, background location not permitted
                    // Explain steps to user to set permission manually
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("Allow background Location Access");
                    builder.setMessage("Allow AutoBeacon to collect location data all the time. We need to this to record and rate your trip, even when app is not open. Go to Permissions --> Location --> Select Allow all the time");
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is set before leaving so that onResume repaints the rows
                            // when the user comes back from settings.
                            isPermBackground = true;
                            if (mCurrentDialog != null) {
                                mCurrentDialog.dismiss();
                            }
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A "package" URI with this app's package name makes the settings
                            // action open this app's own details page.
                            Uri uri = Uri.fromParts("package",
                                    getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    builder.show();
                }
                // User has fine and background location
            } else {
                mCurrentDialog.dismiss();
            }
            // Ask for fine location
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            askForLocationPermission();
        } else {
            // Fine location was denied earlier and a rationale applies, so the same settings
            // guidance is shown and the grant is left to the settings page.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Allow background Location Access");
            builder.setMessage("Allow AutoBeacon to collect location data all the time. We need to this to record and rate your trip, even when app is not open. Go to Permissions --> Location --> Select Allow all the time");
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    isPermBackground = true;
                    if (mCurrentDialog != null) {
                        mCurrentDialog.dismiss();
                    }
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package",
                            getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
            builder.show();

        }
    }

}
