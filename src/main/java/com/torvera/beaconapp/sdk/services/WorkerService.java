/*
 * Handles background work for recorded trips, choosing one task per intent by its action string.
 * It can process phone trip files and then upload each new row of Trip_Summary.csv, upload or
 * fetch one trip's GPS points, or replay crash-data requests stored in the database. Trip uploads
 * compare each row's start timestamp with watermarks kept in SharedPreferences for each folder, so
 * only later rows are sent or stored. A successful trip upload can start this service again with
 * the update_trip_gps_data_to_server action and the server's new trip id. Network calls go through
 * a static Volley queue, and their replies arrive after onHandleIntent has returned.
 */
package com.torvera.beaconapp.sdk.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.torvera.beaconapp.sdk.model.DBModule;
import com.torvera.beaconapp.sdk.model.GPSDataModel;
import com.torvera.beaconapp.sdk.model.TripItemModel;
import com.torvera.beaconapp.sdk.network.VolleyResult;
import com.torvera.beaconapp.sdk.network.VolleyService;
import com.torvera.beaconapp.sdk.utils.AutoBeaconSDKApplication;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.Constants;
import com.torvera.beaconapp.sdk.utils.LogUtil;
import com.torvera.beaconapp.sdk.utils.Singleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService, intents are queued and handled one at a time on a single worker thread, and
 * the service stops itself once the queue is empty. Work that is handed to other threads or to
 * Volley can still run after that.
 */
public class WorkerService extends IntentService {
    /**
     * Set in onCreate before any intent is handled. Used for gps_points inserts, trip rows written
     * through CommonMethods, and crash_data_table deletions.
     */
    private DBModule dbModule;
    private SharedPreferences mSharedPrefs;
    private Singleton mSingleton;
    private VolleyService mVolleyService;
    static RequestQueue mRequestQueue;
    /**
     * Holds the crash rows loaded by checkFailedCrashRequest. updateFailedRequests reads a "url"
     * string and a "payload" JSON string from each entry.
     */
    private ArrayList<JSONObject> mFailedRequests = new ArrayList<>();
    /**
     * Replaced by a new thread on each call to updateFailedRequests.
     */
    private Thread mFailedReqThread = new Thread();

    public WorkerService() {
        super("WorkerService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        /* Init database */
        dbModule = DBModule.getDatabase(getApplicationContext());
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // mMainFolder lives on the shared Singleton, so a folder set by one intent is seen by
        // later intents.
        mSingleton = Singleton.getInstance();
        // One request queue serves every intent and outlives each service instance, since replies
        // come after onHandleIntent returns. All requests carry the "PhoneAppR" tag whichever
        // folder they come from.
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        // These preferences supply email, access_token, vehicle_id, the gps_update flag and the
        // per-folder trip watermarks.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (intent != null) {
            final String action = intent.getAction();
            // Each recognised action maps to one handler. Any other action does nothing.
            if (action.equals("run_python_script_phone")) {

                // Later update_pending_data intents read this folder, so they also upload from
                // PhoneAppR.
                mSingleton.mMainFolder = "PhoneAppR";

                // The trip files are only processed once AccelerometerService has stopped,
                // presumably so it is no longer writing to them. Otherwise a single retry is
                // scheduled one second later, and that retry does not check the service again.
                // It goes to the main looper: this worker's looper quits once the intent is done.
                if (!CommonMethods.isMyServiceRunning(AccelerometerService.class, getApplicationContext())) {
                    runPythonScript();
                }
                else{
                    LogUtil.writeToTxtFile("Service still running...");
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runPythonScript();
                        }
                    }, 1000);
                }
            }
            else if (action.equals("update_pending_data")){
                // Upload uses whatever folder the Singleton holds. For a folder other than
                // "PhoneAppR" or "AutoBeacon", both watermarks stay 0 and beaconID stays empty, so
                // every row counts as new.
                updateTripDataToServer(Singleton.getInstance().mMainFolder);
            }
            else if (action.equals("update_pending_crash_data")){
                // Unlike the phone action, no retry is scheduled here: if AccelerometerService is
                // running, the crash data waits for a later intent.
                if (!CommonMethods.isMyServiceRunning(AccelerometerService.class, getApplicationContext()))
                {
                    checkFailedCrashRequest();
                }
            }
            else if (action.equals("update_trip_gps_data_to_server")){
                updateGpsDataToServer(intent);
            }

            else if (action.equals("update_trip_gps_data_to_db")){
                updateGPSDataToDB(intent);
            }
        }
    }


    /**
     * Posts the GPS file of one trip to the server. deviceId, tripId and vehicleId come from the
     * extras that updateTripDataToServer puts on the intent. tripId and vehicleId read as 0 when
     * absent, because Bundle.getInt defaults to 0.
     */
    private void updateGpsDataToServer(Intent intent){
        Bundle extras = intent.getExtras();
        if (extras != null){
            String deviceId = extras.getString("deviceId");
            String email = mSharedPrefs.getString("email", "");
            String accessToken = mSharedPrefs.getString("access_token", "");
            int tripId = extras.getInt("tripId");
            int vehicleId = extras.getInt("vehicleId");

            LogUtil.writeToTxtFile("Updating gps deatils for trip : " + tripId);
            
            // With no device id, the file name cannot be formed, so nothing is sent and only a log
            // line is written.
            if (deviceId != null && !deviceId.isEmpty()) {
                // The file is read from PhoneAppR/output_folder whichever folder the trip came
                // from.
                String gpsData = readGPSDataFromTextFile(deviceId + "_GPS_Details.txt");
                JSONObject payload = new JSONObject();
                try {
                    payload.put("username", email);
                    payload.put("vehicleId", vehicleId);
                    payload.put("tripId", tripId);
                    payload.put("data", gpsData);

                    // The token travels as a query parameter, while user, vehicle, trip and points
                    // go in the JSON body.
                    Uri builtUri = Uri.parse(Constants.URL_TRIP_GPS_DETAILS_UPDATE).buildUpon()
                            .appendQueryParameter("access_token", accessToken)
                            .build();

                    try {
                        URL url = new URL(builtUri.toString());
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                                Request.Method.POST, String.valueOf(url), payload, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Success is judged only by the presence of a "response" key.
                                // Nothing is stored either way, so a failed upload is not retried
                                // from here.
                                if (response.has("response")){
                                    LogUtil.writeToTxtFile("Gps details updated to server for trip : " + tripId);
                                } else{
                                    LogUtil.writeToTxtFile("Gps details not updated to server " + response.toString());
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogUtil.writeToTxtFile("Error updating gps details to server : " + CommonMethods.getErrorMessage(error));
                            }
                        }){
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("Content-Type", "application/json; charset=utf-8");
                                return headers;
                            }
                        };

                        // Timeout and retry count come from Constants, and Volley's default
                        // backoff multiplier stretches the timeout on each retry.
                        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                                Constants.VOLLEY_REQUEST_TIMEOUT,
                                Constants.VOLLEY_MAX_RETRIES,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                        ));

                        jsonObjectRequest.setTag("PhoneAppR");
                        mRequestQueue.add(jsonObjectRequest);

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            else{
                LogUtil.writeToTxtFile("Error fetching file. Gps udpate not done : " + tripId);
            }


        }
    }

    /**
     * Asks the server for the stored GPS points of a trip and inserts each one into gps_points.
     * Every point is keyed by the ignition timestamp passed in the intent.
     */
    private void updateGPSDataToDB(Intent intent){
        Bundle extras = intent.getExtras();
        if (extras != null){
            String email = mSharedPrefs.getString("email", "");
            String accessToken = mSharedPrefs.getString("access_token", "");
            int tripId = extras.getInt("tripId");
            int vehicleId = extras.getInt("vehicleId");
            long ignitionTs = extras.getLong("ignitionTs");

            // Missing extras read as 0, so an intent without tripId or ignitionTs is rejected here
            // and only logged.
            if (tripId != 0 && ignitionTs != 0){
                JSONObject payload = new JSONObject();
                try {
                    payload.put("username", email);
                    payload.put("vehicleId", vehicleId);
                    payload.put("tripId", tripId);

                    Uri builtUri = Uri.parse(Constants.URL_TRIP_GPS_DETAILS_FETCH).buildUpon()
                            .appendQueryParameter("access_token", accessToken)
                            .build();

                    try {
                        URL url = new URL(builtUri.toString());
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                                Request.Method.POST, String.valueOf(url), payload, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.has("response")){

                                    try {
                                        // A "response" value that is not an array throws
                                        // JSONException. The catch below then logs it and stores
                                        // nothing.
                                        JSONArray gpsResponse = response.getJSONArray("response");

                                        LogUtil.writeToTxtFile("Gps details fetched from server for trip : " + tripId + "No of points : " + gpsResponse.length());
                                        // Counts only rows that were really inserted. For example,
                                        // 10 points with 2 unparseable and 1 failed insert log 7.
                                        int dbPointCount = 0;
                                        if (gpsResponse.length() > 0){
                                            for (int i = 0; i < gpsResponse.length(); i++) {
                                                // Each element is mapped to GPSDataModel by Gson. A
                                                // malformed element throws JSONException, which ends
                                                // the loop; rows inserted before it are kept.
                                                GPSDataModel gpsDataModel = new Gson().fromJson(gpsResponse.getJSONObject(i).toString(), GPSDataModel.class);


                                                // Every point is stored under the ignition timestamp
                                                // of its trip. A point whose timestamp, latitude or
                                                // longitude is missing or not numeric is skipped.
                                                final long gpsTs;
                                                final double lat, lng;
                                                try {
                                                    gpsTs = Long.parseLong(gpsDataModel.getTimestamp());
                                                    lat = Double.parseDouble(gpsDataModel.getLat());
                                                    lng = Double.parseDouble(gpsDataModel.getLng());
                                                } catch (NumberFormatException | NullPointerException e) {
                                                    e.printStackTrace();
                                                    continue;
                                                }

                                                final ContentValues values = new ContentValues();
                                                values.put("gps_igni_ts", ignitionTs);
                                                values.put("gps_gps_ts", gpsTs);
                                                values.put("gps_lat", lat);
                                                values.put("gps_lng", lng);

                                                // SQLiteDatabase.insert returns -1 on failure
                                                // instead of throwing. That point is then logged and
                                                // left out of the count.
                                                long lastId = dbModule.getWritableDatabase().insert("gps_points", null, values);
                                                if(lastId == -1) {
                                                    LogUtil.writeToTxtFile("DB gps update not successful");
                                                } else {
                                                    dbPointCount = dbPointCount + 1;
                                                }
                                            }
                                        }
                                        LogUtil.writeToTxtFile("DB gps point written: " + dbPointCount + " ," + "Trip id: " + tripId);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                } else{
                                    LogUtil.writeToTxtFile("Gps details not fetched from server " + response.toString() + " ," + "Trip id: " + tripId);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogUtil.writeToTxtFile("Error fetching gps details from server : " + CommonMethods.getErrorMessage(error));
                            }
                        }){
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("Content-Type", "application/json; charset=utf-8");
                                return headers;
                            }
                        };

                        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                                Constants.VOLLEY_REQUEST_TIMEOUT,
                                Constants.VOLLEY_MAX_RETRIES,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                        ));

                        jsonObjectRequest.setTag("PhoneAppR");
                        mRequestQueue.add(jsonObjectRequest);

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            else{
                LogUtil.writeToTxtFile("Gps details not fetched. trip id : " + tripId + " ,Ignition ts: " + ignitionTs);
            }


        }
    }


    /**
     * Joins the lines of a GPS file with " &" (space, ampersand). Lines "a", "b", "c" give "a &b
     * &c".
     */
    private String readGPSDataFromTextFile(String gpsFileName){
        File rootFileDir = AutoBeaconSDKApplication.getRootFile();
        File outputFolder = new File(rootFileDir, "PhoneAppR/output_folder");
        File gpsFile = new File(outputFolder, gpsFileName);

        ArrayList<String> rows = new ArrayList<>();

        // A missing file is logged as an IOException and yields an empty string, so the upload
        // still goes out with empty "data". The reader is closed as the block ends.
        try (BufferedReader reader = new BufferedReader(new FileReader(gpsFile))) {// Open file in read mode
            String line = reader.readLine();
            while (line != null){
                rows.add(line);
                line = reader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (String row : rows) {
            // The separator is chosen by the builder's length, not by the row index. If the first
            // line is empty, the next line is appended without a separator: lines "" and "x" give
            // "x".
            if (stringBuilder.length() == 0){
                stringBuilder.append(row);
            } else {
                stringBuilder.append(" &");
                stringBuilder.append(row);
            }
        }
        return stringBuilder.toString();
    }



    /**
     * The work runs on a new thread, so the IntentService worker returns at once. Inside that
     * thread the steps run in order: the PhoneAppR upload starts only after
     * CommonMethods.processPhoneFiles returns, and "script_called" is sent after the upload
     * requests have been queued.
     */
    private void runPythonScript() {
        LogUtil.writeToTxtFile("Running phone P 1");
        new Thread(new Runnable() {
            @Override
            public void run() {
                CommonMethods.processPhoneFiles();

                LogUtil.writeToTxtFile("S executed...");

                // The folder is passed directly here, so this upload does not depend on the
                // Singleton's mMainFolder.
                updateTripDataToServer("PhoneAppR");
                CommonMethods.sendDataToActivity(getApplicationContext(), "script_called");

            }
        }).start();
    }



    /**
     * Reads Trip_Summary.csv under filepath/output_folder line by line. Column 0 of each line is
     * the device id and column 1 the start timestamp. A row goes to the server if it started after
     * the server watermark, and into the database if it started after the DB watermark; the two
     * checks are independent. For example, with a server watermark of 1000 and rows starting at
     * 900, 1100 and 1200, only the last two are posted.
     */
    private void updateTripDataToServer(final String filepath) {
        LogUtil.writeToTxtFile("Updating to server");
        File rootFileDir = AutoBeaconSDKApplication.getRootFile();
        File outputFolder = new File(rootFileDir, filepath + "/output_folder");
        final File tripSummaryFile = new File(outputFolder, "Trip_Summary.csv");
        long lastTripUpdateToServer = 0;
        long lastTripUpdateToDB = 0;
        String beaconID = "";

        // The folder picks both the preference keys for the watermarks and the beaconID passed to
        // CommonMethods.getTripItem.
        if (filepath.equals("PhoneAppR")) {
            lastTripUpdateToServer = mSharedPrefs.getLong("last_trip_update_to_server_phone", 0);
            lastTripUpdateToDB = mSharedPrefs.getLong("last_trip_update_to_db_phone", 0);
            beaconID = "DEVICE_ACCEL";

        } else if (filepath.equals("AutoBeacon")) {
            lastTripUpdateToServer = mSharedPrefs.getLong("last_trip_update_to_server_beacon", 0);
            lastTripUpdateToDB = mSharedPrefs.getLong("last_trip_update_to_db_beacon", 0);
            beaconID = "BEACON";
        }

        // vehicle_id defaults to 0 when it has never been saved.
        int vehicleId = mSharedPrefs.getInt("vehicle_id", 0);
        String email = mSharedPrefs.getString("email", "");
        String accessToken = mSharedPrefs.getString("access_token", "");

        try {
            BufferedReader reader = new BufferedReader(new FileReader(tripSummaryFile));// Open file in read mode
            String line = reader.readLine();
            while (line != null){
                // Split on plain commas, so a field holding a comma shifts every later column.
                String[] tripData = line.split(",");

                TripItemModel tripItemModel = CommonMethods.getTripItem(tripData,  beaconID);
                final String deviceId = tripData[0];
                // The alerts file is read for every row, including rows that will be skipped.
                final String alertsData = readAlertsDataFromTextFile(filepath, deviceId + "_Alert_Details.txt");
                long startTS = Long.parseLong(tripData[1]);

                // Adding Trip to Server
                if (startTS > lastTripUpdateToServer) {
                    LogUtil.writeToTxtFile("Updating to server 2");

                    JSONObject payload = new JSONObject();
                    try {
                        payload.put("username", email);
                        payload.put("vehicleId", vehicleId);

                        // A missing or empty alerts file yields "", and then the tripAlertData key
                        // is left out of the payload.
                        if (!alertsData.isEmpty()){
                            payload.put("tripAlertData", alertsData);
                        }

                        // The server receives a fixed header row and this single CSV line joined
                        // by "&", the same separator used for alert rows.
                        payload.put("data", "BeaconID,Start_Time,End_Time,GPS_Flag,Start_Lat,Start_Lng,End_Lat,End_Lng,Trip_Distance,Trip_Time,Avg_Speed,Alerts_Count,Scores_list,Insight,Attributes" + "&" + line);

                        Uri builtUri = Uri.parse(Constants.URL_CREATE_TRIP_SUMMARY).buildUpon()
                                .appendQueryParameter("access_token", accessToken)
                                .build();

                        URL url = null;
                        try {
                            url = new URL(builtUri.toString());
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }


                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                                Request.Method.POST, url != null ? url.toString() : "", payload, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.has("response")){
                                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                                    int newTripId = 0;
                                    try {
                                        // If "response" is not an int, newTripId stays 0. The
                                        // watermark still advances, and the GPS intent carries
                                        // trip id 0.
                                        newTripId = response.getInt("response");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }


                                    // The watermark is written only when the server replies with a
                                    // "response" key. Each reply stores its own row's start time,
                                    // so an error leaves the row eligible for the next run.
                                    if (filepath.equals("PhoneAppR")){
                                        editor.putLong("last_trip_update_to_server_phone", startTS);
                                    } else if (filepath.equals("AutoBeacon")) {
                                        editor.putLong("last_trip_update_to_server_beacon", startTS);
                                    }
                                    editor.apply();
                                    LogUtil.writeToTxtFile("Trip updated to server");


                                    // When gps_update is enabled, the GPS upload is queued as a
                                    // new intent to this service. It runs after any intents
                                    // already waiting.
                                    if (mSharedPrefs.getBoolean("gps_update", false)){

                                        LogUtil.writeToTxtFile("Initiating gps update");

                                        Intent intent = new Intent(getApplicationContext(), WorkerService.class);
                                        intent.putExtra("deviceId", deviceId);
                                        intent.putExtra("tripId", newTripId);
                                        intent.putExtra("vehicleId", vehicleId);
                                        intent.setAction("update_trip_gps_data_to_server");
                                        startService(intent);
                                    } else {
                                        LogUtil.writeToTxtFile("GPS update disabled for user");
                                    }

                                } else{
                                    LogUtil.writeToTxtFile("Trip not updated to server " + response.toString());
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogUtil.writeToTxtFile("Error updating to server : " + CommonMethods.getErrorMessage(error));
                            }
                        }){
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("Content-Type", "application/json; charset=utf-8");
                                return headers;
                            }
                        };

                        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                                Constants.VOLLEY_REQUEST_TIMEOUT,
                                Constants.VOLLEY_MAX_RETRIES,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                        ));

                        jsonObjectRequest.setTag("PhoneAppR");
                        mRequestQueue.add(jsonObjectRequest);

                        try {
                            // Pauses this reading thread for 200 ms after each queued trip
                            // request. That thread is the IntentService worker for
                            // update_pending_data, or the thread started in runPythonScript.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Adding Trip data to DB if trip data not already present
                if (startTS > lastTripUpdateToDB){
                    // CommonMethods.updateTripDataToDB receives the folder, the database and the
                    // preferences.
                    CommonMethods.updateTripDataToDB(tripItemModel, filepath, dbModule, mSharedPrefs);
                }
                line = reader.readLine();
            }
            reader.close();
        } catch (IOException e) {

        }

    }


    /**
     * Joins the lines of an alerts file from the given folder with "&" and no space, so "a" and
     * "b" give "a&b". A missing file yields "", which leaves tripAlertData out of the trip
     * payload.
     */
    private String readAlertsDataFromTextFile(String filepath, String alertsFileName){
        File rootFileDir = AutoBeaconSDKApplication.getRootFile();
        File outputFolder = new File(rootFileDir, filepath + "/output_folder");
        File alertsFile = new File(outputFolder, alertsFileName);

        ArrayList<String> rows = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(alertsFile))) {// Open file in read mode
            String line = reader.readLine();
            while (line != null){
                rows.add(line);
                line = reader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (String row : rows) {
            if (stringBuilder.length() == 0){
                stringBuilder.append(row);
            } else {
                stringBuilder.append("&");
                stringBuilder.append(row);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Builds mVolleyService with a callback that acts only on the "api_crash_data_failed_request"
     * tag. checkFailedCrashRequest calls this before updateFailedRequests uses mVolleyService.
     */
    private void initVolley() {
        VolleyResult volleyResult = new VolleyResult() {

            @Override
            public void onSuccess(JSONObject request, JSONObject response, String tag) {

                if (tag.equals("api_crash_data_failed_request")) {
                    try {
                        String responseMessage = response.getString("responseMessage");

                        // Only this exact message removes the row. "TripCrashDetectionException"
                        // is just logged, and any other message does nothing, so the row stays for
                        // the next replay.
                        if (responseMessage.equals("Crash Data inserted Successfully!")) {
                            LogUtil.writeToTxtFile("Failed Request updated successfully");
                            // The row is found by the "timestamp" field of the request object
                            // given back to this callback.
                            final String timeStamp = request.getString("timestamp");
                            deleteFromDB(timeStamp);

                        } else if (responseMessage.equals("TripCrashDetectionException")) {
                            LogUtil.writeToTxtFile("Failed Request update to server exception");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onError(JSONObject request,VolleyError error, String tag) {

                if (tag.equals("api_crash_data_failed_request")) {

                    LogUtil.writeToTxtFile("Error Updating Pending Crash Data to Server " + CommonMethods.getErrorMessage(error));
                    // An HTTP 413 reply means the body was too large, so the row is dropped
                    // instead of being retried on every replay. Any other error keeps it.
                    if (error.networkResponse != null && error.networkResponse.statusCode == 413) {
                        try {
                            LogUtil.writeToTxtFile("Crash Data Ignored due to upload data size limit");
                            final String timeStamp = request.getString("timestamp");
                            deleteFromDB(timeStamp);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

        };

        mVolleyService = new VolleyService(volleyResult, getApplicationContext());
    }

    /**
     * Removes every row in crash_data_table whose timestamp column equals the given value, so rows
     * sharing a timestamp go together.
     */
    private void deleteFromDB(String timeStamp) {
        dbModule.getWritableDatabase().delete("crash_data_table", "timestamp=?", new String[]{timeStamp});
    }

    /**
     * Replays the loaded crash requests one by one on a new thread, waiting 250 ms before each
     * one, including the first.
     */
    private void updateFailedRequests(){
        // Each replay thread keeps the list it was started with: a later intent loads a new one.
        final ArrayList<JSONObject> failedRequests = mFailedRequests;
        mFailedReqThread = new Thread() {
            @Override
            public void run() {
                for (JSONObject crashObj: failedRequests) {
                    try {
                        sleep(250);
                        final String url = crashObj.getString("url");
                        // Removing "url" changes the loaded object itself, not a copy.
                        crashObj.remove("url");

                        // Only entries aimed at the crash-data URL are sent. Others are skipped
                        // but still cleared with the list.
                        if (url.equals(Constants.URL_ADD_CRASH_DATA)){
                            // The stored payload is a JSON string, so it is parsed into a new
                            // JSONObject before being posted.
                            mVolleyService.volleyPostRequestWithTokenAndUserName(new JSONObject(crashObj.getString("payload")), "api_crash_data_failed_request", url);
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        LogUtil.writeToTxtFile(e.getMessage());
                        // An interrupt stops the replay. The remaining entries are not sent and
                        // the list is not cleared.
                        return;
                    } catch (JSONException e) {
                        // A malformed entry is logged and skipped, and the loop moves on to the
                        // next one.
                        e.printStackTrace();
                        LogUtil.writeToTxtFile("updateFailedRequests Exception Message: " + e.getMessage());
                    }
                }

                // The list is cleared once all entries are queued, not when replies arrive. Rows
                // stay in the database until a reply deletes them.
                failedRequests.clear();
                super.run();
            }
        };

        mFailedReqThread.start();
    }


    /**
     * Order matters: initVolley builds the client, the crash rows are loaded from the database,
     * and only then does the replay thread start.
     */
    private void checkFailedCrashRequest(){
        LogUtil.writeToTxtFile("Checking for pending crash data");
        initVolley();
        // The loaded rows replace mFailedRequests. A thread from an earlier call keeps its own
        // list.
        mFailedRequests = CommonMethods.getCrashDataFromDB(dbModule);
        if(mFailedRequests.size() > 0){
            updateFailedRequests();
        }
        else {
            LogUtil.writeToTxtFile("No Failed Crash Requests found");
        }
    }
}
