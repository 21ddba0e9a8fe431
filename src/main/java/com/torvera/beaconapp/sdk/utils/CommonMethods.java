/*
 * Static helpers used across the beacon SDK: login-token bookkeeping in SharedPreferences,
 * activity-recognition start and stop, date, string and e-mail helpers, zipping of files and
 * folders, parsing of trip records, writing trips, alerts and GPS points into SQLite, and a few
 * statistics. The token methods share the "token_expiry", "access_token" and "refresh_token" keys:
 * updateTokenDetails writes them, and the two check methods read them later. A trip line is parsed
 * by getTripItem into a TripItemModel. updateTripDataToDB then stores that model in trip_history.
 * The first time a start time is seen, it also loads that trip's alert and GPS text files into
 * their own tables. Every method is static and keeps no state between calls apart from the
 * preferences and database it is given.
 */
package com.torvera.beaconapp.sdk.utils;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.torvera.beaconapp.sdk.model.DBModule;
import com.torvera.beaconapp.sdk.model.OAuthResponseModel;
import com.torvera.beaconapp.sdk.model.TripItemModel;
import com.torvera.beaconapp.sdk.network.VolleyService;
import com.torvera.beaconapp.sdk.services.DetectedActivitiesIntentService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Holds no fields, so each call gets its Context, preferences, Volley service or database module
 * from the caller.
 */
public class CommonMethods {

    /**
     * Walks every service the ActivityManager reports (capped at Integer.MAX_VALUE entries) and
     * compares fully qualified class names. The first match returns true; no match returns false.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context mContext) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void checkIfAccessTokenValid(VolleyService mVolleyService, SharedPreferences mSharedPrefs) {

        // A missing key reads as 0, so with no stored expiry the current time is always later and
        // a refresh is requested.
        final long expires_at = mSharedPrefs.getLong("token_expiry", 0);

        LogUtil.writeToTxtFile("Token Expiry: " + getDateInFormat(expires_at, "dd MMM yyyy | hh:mm aa"));

        //check if the access token has expired
        if (System.currentTimeMillis() > expires_at) {
            // Stays empty if the refresh URL constant is malformed; the request is then still sent
            // with an empty URL.
            String refreshAccessTokenURL = "";

            // Both values default to "" when absent, so the encoded body then carries empty
            // username and refresh_token values.
            String email = mSharedPrefs.getString("email", "");
            String refreshToken = mSharedPrefs.getString("refresh_token", "");

            // The refresh grant's parameters make the form body, not the URL's query.
            Uri uri = new Uri.Builder()
                    .appendQueryParameter("username", email)
                    .appendQueryParameter("grant_type", "refresh_token")
                    .appendQueryParameter("refresh_token", refreshToken)
                    .build();

            try {
                // Builds a URL only to check that the constant parses; the string form passed on
                // is the same address.
                URL url = new URL(Constants.URL_REFRESH_TOKEN);
                refreshAccessTokenURL = String.valueOf(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            LogUtil.writeToTxtFile("Updating token...");

            // getEncodedQuery yields the URL-encoded pairs joined by "&", in the order they were
            // appended. The reply is handled by VolleyService under the "api_refresh_token" tag,
            // not here.
            mVolleyService.volleyLoginPostRequest(null, "api_refresh_token", refreshAccessTokenURL, uri.getEncodedQuery());

        } else {
            LogUtil.writeToTxtFile("Token valid");
        }
    }

    /**
     * Only ever sets login_state to false; it never sets it back to true.
     */
    public static void checkIfAccessTokenExpired(SharedPreferences mSharedPrefs) {

        final long expires_at = mSharedPrefs.getLong("token_expiry", 0);

        // The week is 604,800,000 ms, which fits in an int, so the int product does not overflow.
        // Example: with a stored expiry 10 days ahead nothing changes, while with one 5 days ahead
        // login_state becomes false.
        if (System.currentTimeMillis() > expires_at - (7 * 24 * 60 * 60 * 1000)) { //check if the refresh token expires within a week

            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putBoolean("login_state", false);
            editor.apply();
        }
    }

    /**
     * Stores both tokens and an expiry instant derived from expires_in, which the check methods
     * compare against the clock.
     */
    public static void updateTokenDetails(OAuthResponseModel oAuthResponseModel, SharedPreferences mSharedPrefs) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString("access_token", oAuthResponseModel.getAccess_token());
        editor.putString("refresh_token", oAuthResponseModel.getRefresh_token());

        // The expiry is counted from a point one week before now, not from now.
        long weekAgo = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000);

        // expires_in is in seconds and the 1000L keeps the product a long. Example: expires_in
        // 2,592,000 (30 days) gives now − 7 days + 30 days = now + 23 days.
        // checkIfAccessTokenExpired then clears login_state once now passes that value minus
        // another week, i.e. after 16 days.
        long expires_at = weekAgo + (oAuthResponseModel.getExpires_in()) * 1000L;
        LogUtil.writeToTxtFile("Token Expires in: " + oAuthResponseModel.getExpires_in());
        LogUtil.writeToTxtFile("Token Expiry: " + getDateInFormat(expires_at, "dd MMM yyyy | hh:mm aa"));

        editor.putLong("token_expiry", expires_at);
        // commit writes synchronously, so the new expiry is stored before this method returns and
        // a following check sees it.
        editor.commit();
    }

    /**
     * Scales by 10^places, rounds half up to a whole number and scales back. Example:
     * roundOff(3.14159, 2) gives multiplier 100, 314.159 rounds to 314, and the result is 3.14.
     */
    public static double roundOff(double newValue, int places) {
        double multiplier = (int) Math.pow(10, places);
        return Math.round(newValue * multiplier) / multiplier;
    }

    /**
     * Formats in the device's default time zone and locale; see convertToUTCTime for the UTC
     * variant.
     */
    public static String getDateInFormat(long milliSeconds, String dateFormat) {

        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());

    }

    /**
     * Receivers must register for the "data_update" action and read the "message" extra.
     * LocalBroadcastManager delivers only inside this app's process.
     */
    public static void sendDataToActivity(Context context, String message) {
        Intent intent = new Intent("data_update");
        intent.putExtra("message", message);

        //send data to local receivers
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Capitalises the first non-whitespace character after each whitespace run and lower-cases the
     * rest. Example: "hELLO  wORLD" becomes "Hello  World". Whitespace is kept as is; null returns
     * null.
     */
    public static String toTitleCase(String str) {
        if (str == null) return null;

        StringBuilder sb = new StringBuilder(str);
        int sbLength      = sb.length();
        boolean capNext   = true;

        for (int i = 0; i < sbLength; ++i)
        {
            char ch = sb.charAt(i);

            if (capNext)
            {
                // Leading whitespace leaves capNext set, so the first visible character still gets
                // capitalised.
                if (!Character.isWhitespace(ch))
                {
                    sb.setCharAt(i, Character.toTitleCase(ch));
                    capNext = false;
                }
            }
            else
            {
                if (Character.isWhitespace(ch)) capNext = true;
                else sb.setCharAt(i, Character.toLowerCase(ch));
            }
        }

        return sb.toString();
    }

    /**
     * Upper-cases each non-whitespace character one char at a time, leaving whitespace untouched;
     * null returns null.
     */
    public static String toUpperCase(String str) {
        if (str == null) return null;

        StringBuilder sb  = new StringBuilder(str);
        int sbLength      = sb.length();

        for (int i = 0; i < sbLength; ++i)
        {
            char ch = sb.charAt(i);

            if (!Character.isWhitespace(ch))
            {
                sb.setCharAt(i, Character.toUpperCase(ch));
            }
        }

        return sb.toString();
    }



    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);

        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Removes any earlier registration first, then asks for updates about every 10,000 ms. Each
     * update goes to DetectedActivitiesIntentService. Success or failure is only logged, and the
     * caller is not told.
     */
    public static void startActivityTracking(Context context) {
        stopActivityTracking(context);
        ActivityRecognitionClient detectionClient = new ActivityRecognitionClient(context);
        // Request code 1 with the same service intent lets stopActivityTracking build a matching
        // PendingIntent. FLAG_UPDATE_CURRENT reuses any existing one.
        PendingIntent mActivityRecognitionPendingIntent = PendingIntent.getService(context, 1,
                new Intent(context, DetectedActivitiesIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        LogUtil.writeToTxtFile("Requesting activity updates");
        Task<Void> task = detectionClient.requestActivityUpdates(10000, mActivityRecognitionPendingIntent);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                LogUtil.writeToTxtFile("Successfully requested activity updates");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                LogUtil.writeToTxtFile("Requesting activity updates failed to start");
            }
        });
    }

    /**
     * Recreates the same PendingIntent (request code 1, same service) so removeActivityUpdates
     * targets the registration made by startActivityTracking.
     */
    public static void stopActivityTracking(Context context) {
        ActivityRecognitionClient detectionClient = new ActivityRecognitionClient(context);
        PendingIntent mActivityRecognitionPendingIntent = PendingIntent.getService(context, 1,
                new Intent(context, DetectedActivitiesIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        LogUtil.writeToTxtFile("Stopping activity updates");
        Task<Void> task = detectionClient.removeActivityUpdates(mActivityRecognitionPendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                LogUtil.writeToTxtFile("Removed activity updates successfully!");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                LogUtil.writeToTxtFile("Failed to remove activity updates!");
            }
        });
    }

    /**
     * Builds a user-facing message from a Volley error. With no network response it returns the
     * default text. Otherwise it returns "status:body", except when the body contains "Bad
     * credentials". Example: status 500 with body "oops" gives "500:oops".
     */
    public static String getErrorMessage(VolleyError error) {
        NetworkResponse response = error.networkResponse;

        String postData = "Error sending request"; //unknown error, not an error of volley
        //get status code here
        if (response != null) {

            String statusCode = String.valueOf(error.networkResponse.statusCode);
            //get response body and parse with appropriate encoding
            if (error.networkResponse.data != null) {
                try {
                    // Decodes the body as UTF-8; if data is null the default text stays and the
                    // result looks like "404:Error sending request".
                    postData = new String(error.networkResponse.data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // The credential check runs on the raw body, so any status carrying that phrase maps
            // to the login message.
            if (postData.contains("Bad credentials")) {
                return "Invalid Login Credentials!";
            }

            return statusCode + ":" + postData;
        } else {
            return postData;
        }

    }

    /**
     * Null or empty input returns ""; otherwise only the first character is upper-cased if it is
     * not already upper case, and the rest is unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Same as getDateInFormat but renders in UTC whatever the device zone is. The Long is
     * auto-unboxed by setTimeInMillis, so a null argument throws NullPointerException.
     */
    public static String convertToUTCTime(Long milliSeconds, String dateFormat) {

        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Set time zone
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());

    }

    /**
     * Returns one JSONObject per row of crash_data_table, in query order with no sorting.
     */
    public static ArrayList<JSONObject> getCrashDataFromDB(DBModule mDBModule) {

        ArrayList<JSONObject> dataList = new ArrayList<>();

        SQLiteDatabase db = mDBModule.getReadableDatabase();

        Cursor cursor = db.query("crash_data_table",   // The table to query
                null,             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        try {
            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();

                // Rows whose url differs from the crash-data URL still add an entry, but an empty
                // object; only matching rows get url and payload.
                if (cursor.getString(cursor.getColumnIndex("url")).equals(
                        Constants.URL_ADD_CRASH_DATA)) {
                    obj.put("url", cursor.getString(cursor.getColumnIndex("url")));
                    obj.put("payload", cursor.getString(cursor.getColumnIndex("payload")));
                }

                dataList.add(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.writeToTxtFile("getDataFromDB Error Message: " + e.getMessage());
        } finally {
            cursor.close();
        }

        return dataList;
    }


    /**
     * Maps a trip model to trip_history column names for both insert and update. vehicle_name
     * comes from preferences and defaults to "".
     */
    public static ContentValues getContentValuesForSummaryUpdate(TripItemModel tripModel, SharedPreferences mSharedPrefs) {
        ContentValues values = new ContentValues();
        values.put("trip_start_time", tripModel.getStartTime());
        values.put("trip_end_time", tripModel.getEndTime());
        values.put("trip_time", tripModel.getTripTime());
        values.put("average_speed", tripModel.getAvgSpeed());
        values.put("trip_gps_flag", tripModel.getGpsFlag());
        values.put("trip_total_distance", tripModel.getTripDistance());
        values.put("vehicle_name", mSharedPrefs.getString("vehicle_name", ""));
        values.put("trip_mac_id", tripModel.getDeviceId());
        values.put("trip_start_lat", tripModel.getStartLat());
        values.put("trip_start_lng", tripModel.getStartLng());
        values.put("trip_end_lat", tripModel.getEndLat());
        values.put("trip_end_lng", tripModel.getEndLng());
        values.put("trip_driving_score", tripModel.getDrivingScore());
        values.put("trip_overspeed_score", tripModel.getOsScore());
        values.put("trip_sudden_brake_score", tripModel.getSbScore());
        values.put("trip_sudden_accel_score", tripModel.getSaScore());
        values.put("trip_fast_corner_score", tripModel.getFcScore());
        values.put("trip_distract_drive_score", tripModel.getDdScore());
        values.put("trip_alerts_count", tripModel.getAlertsCount());
        values.put("trip_insight", tripModel.getInsight());
        values.put("user_role", tripModel.getUR());
        values.put("vehicle_mode", tripModel.getVT());
        values.put("user_edit", tripModel.getUC());
        values.put("trip_mode", tripModel.getAppmode());
        return values;
    }

    /**
     * Parses remotetime as UTC, switches the same formatter to the device zone, then formats and
     * re-parses the date there. A ParseException returns 0; other exceptions are not caught here.
     */
    public static long getLocalTimeInMilliSecs(String remotetime, String timeFormat) {
        long milliSecs = 0;
        SimpleDateFormat dateFormatter = new SimpleDateFormat(timeFormat);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;

        try {
            date = dateFormatter.parse(remotetime);

            dateFormatter.setTimeZone(TimeZone.getDefault());
            Objects.requireNonNull(date);
            milliSecs = dateFormatter.parse(dateFormatter.format(date)).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return milliSecs;
    }

    /**
     * Writes one file into a new zip at zipFileName, named after the text following the last "/".
     * Example: "/a/b/log.txt" becomes entry "log.txt". Returns zipFileName on success and "" on
     * any exception.
     */
    public static String zipfile(String input_file, String zipFileName) {
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[2048];


            Log.v("Compress", "Adding: " + input_file);
            FileInputStream fi = new FileInputStream(input_file);
            origin = new BufferedInputStream(fi, 2048);

            ZipEntry entry = new ZipEntry(input_file.substring(input_file.lastIndexOf("/") + 1));
            out.putNextEntry(entry);
            int count;

            // Copies in 2048-byte chunks until read returns −1 at end of file.
            while ((count = origin.read(data, 0, 2048)) != -1) {
                out.write(data, 0, count);
            }

            origin.close();
            // Closing the zip stream finishes the open entry and writes the archive directory, so
            // the file is not a complete zip before this.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return zipFileName;
    }


    /**
     * Writes "<folder name>.zip" beside the folder. Example: /data/logs gives /data/logs.zip.
     * Returns its path, or null if anything throws.
     */
    public static String zipFolder(File inputFolderPath) {
        final File outZipFile = new File(inputFolderPath.getParent(), String.format("%s.zip", inputFolderPath.getName()));
        try {
            final ZipOutputStream outZipStream = new ZipOutputStream(new FileOutputStream(outZipFile));
            // The folder's path length lets zipSubFolder strip that prefix so entry names are
            // relative to the folder.
            zipSubFolder(outZipStream, inputFolderPath, inputFolderPath.getPath().length());
            outZipStream.close();
            return outZipFile.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Recurses depth-first. Files become entries named relative to the base, and directories add
     * no entry of their own, so empty folders are not kept.
     */
    private static void zipSubFolder(ZipOutputStream out, File folder,
                                      int basePathLength) throws IOException {

        final int BUFFER = 2048;

        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                String unmodifiedFilePath = file.getPath();
                // The +1 also drops the separator. Example: base "/data/logs" (length 10) and file
                // "/data/logs/sub/a.txt" give "sub/a.txt".
                String relativePath = unmodifiedFilePath
                        .substring(basePathLength + 1);
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(relativePath);
                entry.setTime(file.lastModified()); // to keep modification time after unzipping
                out.putNextEntry(entry);
                int count;

                byte data[] = new byte[BUFFER];

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();

                // Each entry is closed before the next putNextEntry so its data and size are
                // finalised.
                out.closeEntry();
            }
        }
    }

    /**
     * Expects at least 15 fields. Indexes 0 to 11 are device id, start and end times, GPS flag,
     * start and end coordinates, distance, trip time, average speed and alert count. Index 12 is a
     * score block, 13 the insight and 14 a user-details block. Only NumberFormatException is
     * caught; it returns the trip filled up to the bad field. Other errors such as a short array
     * propagate.
     */
    public static TripItemModel getTripItem(String[] separated_line, String appMode) {
        TripItemModel trip = new TripItemModel();
        try {
            trip.setDeviceId(separated_line[0]);
            trip.setStartTime(Long.parseLong(separated_line[1]));
            trip.setEndTime(Long.parseLong(separated_line[2]));
            trip.setGpsFlag(Integer.parseInt(separated_line[3]));
            trip.setStartLat(Double.valueOf(separated_line[4]));
            trip.setStartLng(Double.valueOf(separated_line[5]));
            trip.setEndLat(Double.valueOf(separated_line[6]));
            trip.setEndLng(Double.valueOf(separated_line[7]));
            trip.setTripDistance(separated_line[8]);
            trip.setTripTime(separated_line[9]);
            trip.setAvgSpeed(separated_line[10]);
            trip.setAlertsCount(separated_line[11]);

            // The score block looks like "{k:v;k:v;...}". Braces are stripped, pairs split on ";"
            // and each value taken after ":". The six values are read by position, so the order of
            // pairs decides which score each fills.
            String temp_score = separated_line[12].replace("{", "").replace("}", "");
            String[] temp_score_arr = temp_score.split(";");

            trip.setDrivingScore(Double.valueOf((temp_score_arr[0].split(":")[1])));
            trip.setOsScore(Double.valueOf((temp_score_arr[1].split(":")[1])));
            trip.setSbScore(Double.valueOf((temp_score_arr[2].split(":")[1])));
            trip.setSaScore(Double.valueOf((temp_score_arr[3].split(":")[1])));
            trip.setFcScore(Double.valueOf((temp_score_arr[4].split(":")[1])));
            trip.setDdScore(Double.valueOf((temp_score_arr[5].split(":")[1])));

            trip.setInsight(separated_line[13]);

            String temp_user_details = separated_line[14].replace("{", "").replace("}", "");

            // User details are matched by substring, so their order does not matter. A pair whose
            // text contains more than one of the markers sets each matching field.
            for (String s : temp_user_details.split(";")) {
                if (s.contains("VT")) {
                    trip.setVT(s.split(":")[1]);
                }
                if (s.contains("UR")) {
                    trip.setUR(s.split(":")[1]);
                }

                if (s.contains("UC")) {
                    trip.setUC(s.split(":")[1]);
                }
            }

            trip.setAppmode(appMode);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return trip;
    }


    /**
     * Does nothing if either value is 0. Otherwise it sets trip_id on every trip_history row whose
     * trip_start_time equals startTime and logs whether any row changed.
     */
    public static void updateTripIDToDB(int tripId, long startTime, DBModule dbModule) {
        if (tripId != 0 && startTime != 0) {
            ContentValues values = new ContentValues();

            values.put("trip_id", tripId);

            SQLiteDatabase db = dbModule.getWritableDatabase();
            long update_response = db.update("trip_history", values, "trip_start_time = ?", new String[]{String.valueOf(startTime)});
            if (update_response > 0) {
                LogUtil.writeToTxtFile("DB trip id update successful");
            } else {
                LogUtil.writeToTxtFile("DB trip id update not successful");
            }
        }
    }

    /**
     * Inserts the trip summary when no trip_history row has this start time, otherwise updates the
     * existing row. deviceName selects the folder its alert and GPS files are read from. Any
     * exception is logged and swallowed.
     */
    public static void updateTripDataToDB(TripItemModel tripModel, String deviceName, DBModule mDBModule, SharedPreferences mSharedPrefs) {
        try {

            // An empty device id ends the call with nothing written.
            if (tripModel.getDeviceId().isEmpty()) {
                return;
            }

            String ignitionTS = String.valueOf(tripModel.getStartTime());
            LogUtil.writeToTxtFile("DB ignitionTS 2: " + ignitionTS);

            SQLiteDatabase db = mDBModule.getWritableDatabase();

            ContentValues tripSummaryContentValues = getContentValuesForSummaryUpdate(tripModel, mSharedPrefs);

            // The alert and GPS files are loaded only on this first-insert path, so re-sending a
            // trip updates its summary without duplicating its points.
            if (!isDataAlreadyInDB(ignitionTS, mDBModule)) { //check if the data for the particular igni timestamp already in DB


                updateAlertDataToDB(tripModel.getDeviceId(), ignitionTS, deviceName, mDBModule, mSharedPrefs);
                updateGPSDataToDB(tripModel.getDeviceId(), Long.parseLong(ignitionTS), deviceName, mDBModule);

                LogUtil.writeToTxtFile("DB data for ignitionTS available");
                // insert returns the new row id, or −1 on failure, so only a positive id counts as
                // success.
                long response = db.insert("trip_history", null, tripSummaryContentValues);
                if (response > 0) {
                    LogUtil.writeToTxtFile("DB trip summary update successful");
                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                    //TODO avoid hardcoding
                    if (deviceName.equals("PhoneAppR")) {
                        editor.putLong("last_trip_update_to_db_phone", Long.parseLong(ignitionTS));
                    } else if (deviceName.equals("AutoBeacon")) {
                        editor.putLong("last_trip_update_to_db_beacon", Long.parseLong(ignitionTS));
                    }
                    editor.apply();
                    LogUtil.writeToTxtFile("DB update - Last timestamp updated");
                } else {
                    LogUtil.writeToTxtFile("DB update not successful");
                }
            } else {


                // Matches on start time, the same key isDataAlreadyInDB checked, so every row with
                // that start time gets the new summary.
                long update_response = db.update("trip_history", tripSummaryContentValues, "trip_start_time = ?", new String[]{String.valueOf(tripModel.getStartTime())});
                LogUtil.writeToTxtFile("DB data for ignitionTS already present in DB");
                if (update_response > 0) {
                    LogUtil.writeToTxtFile("DB trip data update successful");
                } else {
                    LogUtil.writeToTxtFile("DB trip data update not successful");
                }
            }


        } catch (Exception e) {
            LogUtil.writeToTxtFile("Error updating data to DB : " + e.getLocalizedMessage());
            e.printStackTrace();
        }

    }

    /**
     * Compares as text through rawQuery arguments; a non-empty result means a trip with this start
     * time already exists.
     */
    private static boolean isDataAlreadyInDB(String fieldValue, DBModule mDBModule) {

        SQLiteDatabase db = mDBModule.getReadableDatabase();
        String Query = "Select * from trip_history where trip_start_time = ?";

        Cursor cursor = db.rawQuery(Query, new String[]{fieldValue});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * Reads <mac>_Alert_Details.txt from <root>/<deviceName>/output_folder. Blank lines and lines
     * starting with "Timestamp" are skipped. Each remaining line becomes a driving_alerts row tied
     * to ignitionTS.
     */
    private static void updateAlertDataToDB(String mac_address, String ignitionTS, String deviceName, DBModule dbModule, SharedPreferences mSharedPrefs) {

        String alert_details_FileName = mac_address + "_Alert_Details.txt";
        String vehicle_name = mSharedPrefs.getString("vehicle_name", "");
        File alert_output_folder = new File(AutoBeaconSDKApplication.getRootFile(), deviceName + "/" + "output_folder");

        File alert_file = new File(alert_output_folder, alert_details_FileName);

        List<String> data_lines = new ArrayList<>();

        String each_line;
        // A missing or unreadable file is logged and leaves the list empty, so the method ends at
        // the "not available" branch.
        try (BufferedReader in = new BufferedReader(new FileReader(alert_file))) {
            while ((each_line = in.readLine()) != null) {
                if (!each_line.isEmpty() && !each_line.startsWith("Timestamp")) {
                    data_lines.add(each_line);
                }
            }
        } catch (IOException e) {
            LogUtil.writeToTxtFile("Error reading alerts from text file : " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        int size = data_lines.size();

        LogUtil.writeToTxtFile("DB alert found : " + size);

        if (size > 0) {
            int count = 0;
            try {
                for (String s : data_lines) {

                    // Fields are read by position: timestamp, type, value, threshold, flag,
                    // severity, latitude, longitude. A line with fewer than eight fields throws,
                    // stops the loop, and keeps the rows already inserted.
                    String[] separated = s.split(",");

                    String timestamp = separated[0];
                    String alertType = separated[1];
                    String alertVal = separated[2];
                    String alertThreshold = separated[3];
                    String flag = separated[4];
                    String severity = separated[5];
                    String lat = separated[6];
                    String lng = separated[7];

                    ContentValues values = new ContentValues();
                    values.put("device_id", mac_address);
                    values.put("vehicle_name", vehicle_name);
                    values.put("da_igni_timestamp", ignitionTS);

                    values.put("driving_alert_lat", lat);
                    values.put("driving_alert_lng", lng);
                    values.put("driving_alert_time", timestamp);
                    values.put("driving_alert_severity", severity);
                    values.put("driving_alert_type", alertType);
                    values.put("driving_alert_flag", flag);
                    values.put("driving_alert_val", alertVal);
                    values.put("driving_alert_threshold", alertThreshold);


                    SQLiteDatabase db = dbModule.getWritableDatabase();
                    long response = db.insert("driving_alerts", null, values);
                    // Counts rows whose insert did not return −1; the final log then reports how
                    // many of the lines were stored.
                    if (response != -1) {
                        LogUtil.writeToTxtFile("DB alert update successful");
                        count++;
                    } else {
                        LogUtil.writeToTxtFile("DB alert update not successful");
                    }

                }

                LogUtil.writeToTxtFile("DB alert written : " + count);

            } catch (Exception e) {
                LogUtil.writeToTxtFile("Error updating alert data to DB : " + e.getLocalizedMessage());
                e.printStackTrace();
            } finally {
                LogUtil.writeToTxtFile("Alerts updated to db : " + ignitionTS);
            }


        } else {
            LogUtil.writeToTxtFile("DB alert - Alert data not available for this trip");
        }


    }

    /**
     * Reads <deviceId>_GPS_Details.txt from the same output folder. Skipping blank and header
     * lines, each line becomes a gps_points row of GPS timestamp, latitude and longitude keyed by
     * ignitionTS.
     */
    private static void updateGPSDataToDB(String deviceId, long ignitionTS, String deviceName, DBModule dbModule) {
        String gps_details_FileName = deviceId + "_GPS_Details.txt";
        File gps_output_folder = new File(AutoBeaconSDKApplication.getRootFile(), deviceName + "/" + "output_folder");

        File gps_file = new File(gps_output_folder, gps_details_FileName);

        List<String> data_lines = new ArrayList<>();

        String each_line;
        try (BufferedReader in = new BufferedReader(new FileReader(gps_file))) {
            while ((each_line = in.readLine()) != null) {
                if (!each_line.isEmpty() &&
                        !each_line.startsWith("Timestamp")) {
                    data_lines.add((each_line));
                }
            }
        } catch (IOException e) {
            LogUtil.writeToTxtFile("Error reading gps from text file : " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        int size = data_lines.size();
        LogUtil.writeToTxtFile("DB gps point found: " + size);


        if (size > 0) {
            int count = 0;
            try {
                for (String s : data_lines) {
                    String[] separated = s.split(",");

                    // Only NumberFormatException is caught below. A bad number stops the loop with
                    // earlier points kept, while other errors such as a short line propagate to
                    // updateTripDataToDB.
                    long timestamp = Long.parseLong(separated[0]);
                    double lat = Double.parseDouble(separated[1]);
                    double lng = Double.parseDouble(separated[2]);

                    ContentValues values = new ContentValues();
                    values.put("gps_igni_ts", ignitionTS);
                    values.put("gps_gps_ts", timestamp);

                    values.put("gps_lat", lat);
                    values.put("gps_lng", lng);

                    SQLiteDatabase db = dbModule.getWritableDatabase();
                    long response = db.insert("gps_points", null, values);
                    if (response != -1) {
                        count++;
                    } else {
                        LogUtil.writeToTxtFile("DB gps update not successful");
                    }
                }

                LogUtil.writeToTxtFile("DB gps point written: " + count);
                // Logged whenever the loop finishes, whatever the count; failed inserts show only
                // in their own log lines.
                LogUtil.writeToTxtFile("DB gps update successful");
            } catch (NumberFormatException e) {
                LogUtil.writeToTxtFile("Error updating gps data to DB : " + e.getLocalizedMessage());
                e.printStackTrace();
            } finally {
                LogUtil.writeToTxtFile("GPS update TS updated : " + ignitionTS);
            }


        }

    }


    /**
     * Points PhoneCodeNew at <root>/PhoneAppR, the same source name updateTripDataToDB uses for
     * phone trips, and calls whole_program.
     */
    public static void processPhoneFiles() {

        String phonePath = new File(AutoBeaconSDKApplication.getRootFile(), "PhoneAppR").getPath();

        PhoneCodeNew phoneCodeNew = new PhoneCodeNew();
        phoneCodeNew.set_input_path(phonePath);
        phoneCodeNew.whole_program();

    }


    /**
     * Sorts the caller's list in place. Odd size 5 takes index (5+1)/2−1 = 2; even size 4 averages
     * indexes 1 and 2. An empty list reaches get(−1) and throws IndexOutOfBoundsException.
     */
    public static double findMedian(ArrayList<Double> array)
    {
        double median = 0;
        Collections.sort(array);

        if (array.size() % 2 ==1)  // size is odd
            median = array.get((array.size()+1)/2-1);
        else  median = (array.get(array.size()/2-1) + array.get(array.size()/2)) / 2.0;

        return median;
    }

    /**
     * Sorts the caller's list in place and uses the nearest-rank rule. Example: 10 values at 90
     * give ceil(9.0) = 9, so the 9th smallest (index 8) is returned. A percent of 0 gives index 0
     * and get(−1) throws.
     */
    public static double getPercentile(ArrayList<Double> arrList, double percent) {
        Collections.sort(arrList);

        int index = (int) Math.ceil(percent / 100 * arrList.size());

        return arrList.get(index-1);
    }

    /**
     * Builds a back stack with the app's launcher activity underneath and the requested activity
     * on top. A non-empty name is resolved as <package>.<activityName>. An empty name uses the
     * launcher intent for both entries.
     */
    public static TaskStackBuilder getActivityIntent(String activityName, Context context) {

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        PackageManager pm = context.getApplicationContext().getPackageManager();


        Intent notificationIntent;
        if (!activityName.isEmpty()) {

            notificationIntent = new Intent();
            notificationIntent.setComponent(new ComponentName(context,
                    context.getApplicationContext().getPackageName() + "." + activityName));
        } else {
            notificationIntent = pm.getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
        }

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        Intent dashboardIntent = pm.getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
        dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // Order matters: the launcher intent goes first as the parent, so Back from the target
        // returns to it.
        stackBuilder.addNextIntentWithParentStack(dashboardIntent);
        stackBuilder.addNextIntent(notificationIntent);

        return stackBuilder;
    }


}
