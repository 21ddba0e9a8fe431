/*
 * Downloads the recorded GPS points of a list of trips from the server and stores them in the
 * local gps_points table while running as a foreground service. onStartCommand takes the trip list
 * from the start intent and schedules one send per trip, a second apart. Each send posts a JSON
 * request, and a good reply is written to the database on a worker thread. mApiCallCount counts
 * requests in flight or still being written, while mPendingSendCount and isApiCallPending track
 * sends not yet run. Every counter change happens on the main-thread handler, and the service
 * stops itself once nothing is scheduled or outstanding.
 */
package com.torvera.beaconapp.sdk.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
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
import com.torvera.beaconapp.sdk.R;
import com.torvera.beaconapp.sdk.model.DBModule;
import com.torvera.beaconapp.sdk.model.GPSDataModel;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.Constants;
import com.torvera.beaconapp.sdk.utils.GPSDataRequestModel;
import com.torvera.beaconapp.sdk.utils.LogUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSDataSyncService extends Service {

    /**
     * Builds the ongoing sync notification; its channel id matches the channel registered in
     * createNotificationChannel.
     */
    private NotificationCompat.Builder mNotifBuilder =
            new NotificationCompat.Builder(this, "Sensor Service");
    /**
     * Set once the service is in the foreground, so startForegroundService builds and posts the
     * notification only once per service instance.
     */
    private Notification mNotif = null;
    private NotificationManager mNotificationManager;
    /**
     * Created in onCreate on the main thread. The delayed sends, the Volley callbacks and every
     * decrement posted through updateDBWriteStatus all run there, so the counters need no locking.
     */
    private Handler mHandler;
    private SharedPreferences mSharedPrefs;
    private RequestQueue mRequestQueue;
    private DBModule dbModule;
    private ArrayList<GPSDataRequestModel> mTripList;

    /**
     * Requests queued but not yet finished. It is raised just before a request is queued and
     * lowered once by whichever reply, error or database-write path finishes that request.
     */
    private int mApiCallCount;
    /**
     * Stays true until the last scheduled send has run, so a count that drops to zero between two
     * delayed sends does not stop the service early.
     */
    private boolean isApiCallPending;
    /**
     * Sends scheduled by all start commands that have not run yet; isApiCallPending clears when it
     * reaches zero.
     */
    private int mPendingSendCount;

    /**
     * Runs on mHandler once for each finished request. With two trips, a first reply that arrives
     * before the second send has run finds isApiCallPending still true, so the drop to zero does
     * not stop the service.
     */
    private Runnable dbTaskUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            mApiCallCount--;
            LogUtil.writeToTxtFile("Pending Api count : " + mApiCallCount);
            if (!isApiCallPending && (mApiCallCount == 0)){
                LogUtil.writeToTxtFile("All trip gps response received");
                stopForegroundService();
            }
        }
    };


    public GPSDataSyncService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mHandler = new Handler();
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        dbModule = DBModule.getDatabase(getApplicationContext());

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Assumes a non-null intent carrying a "data" bundle. After a kill the system redelivers
        // the start intents (START_REDELIVER_INTENT below), so a restart does not bring null.
        Bundle bundle = intent.getBundleExtra("data");
        // A later start command replaces this list; the runnables of each start keep their own.
        mTripList = (ArrayList<GPSDataRequestModel>) bundle.getSerializable("trip_data");
        final ArrayList<GPSDataRequestModel> tripList = mTripList;

        // A null or empty list skips the scheduling and falls to the stop check below.
        if(mTripList != null && mTripList.size() > 0) {

            // Goes to the foreground before any request is sent; on later starts this does nothing
            // because mNotif is already set.
            startForegroundService();
            isApiCallPending = true;
            // Added rather than assigned, so sends still scheduled by an earlier start keep the
            // flag set until they have run too.
            mPendingSendCount += mTripList.size();

            for (int i=0; i<mTripList.size(); i++){
                final int finalI = i;

                // Delays are 10 + 1000·i ms, so three trips are sent at 10, 1010 and 2010 ms, and
                // the third send brings mPendingSendCount from 1 to 0.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If it is the last send still scheduled, update all apis called flag
                        if(--mPendingSendCount == 0) {
                            isApiCallPending = false;
                            LogUtil.writeToTxtFile("All Api called : " + isApiCallPending);
                        }
                        fetchGPSDataFromServer(tripList.get(finalI));
                    }
                }, (10+ (1000 * i)));
            }
        }
        else if (!isApiCallPending && mApiCallCount == 0){
            stopForegroundService();
        }
        // The system restarts the service after it is killed and delivers the start intents
        // again; points already saved are not inserted twice (gps_points is unique per point).
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startForegroundService(){
        if (mNotif != null) return;

        // The manager must be fetched before createNotificationChannel, which uses it to register
        // the channel.
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Intent resultIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Tapping the notification brings the app's own launch activity to the front; the request
        // code is the current time cast to int.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        createNotificationChannel();

        mNotifBuilder.setContentText("Syncing GPS Data").setContentTitle("AutoBeacon")
                .setSmallIcon(R.drawable.ic_notify).setContentIntent(pendingIntent)
                .setAutoCancel(true);
        mNotif = mNotifBuilder.build();
        // Id 1001 differs from the 1002 used by the location settings check, so the two
        // notifications do not replace each other.
        startForeground(1001, mNotif);
    }

    private void createNotificationChannel() {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("Sensor Service",
                    "Default", importance);
            channel.setDescription("Default");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * stopForeground(true) also removes the sync notification, and stopSelf without a start id
     * ends the service whatever starts it received.
     */
    private void stopForegroundService(){
        LogUtil.writeToTxtFile("Stopping GPS sync service");

        stopForeground(true);
        stopSelf();

    }

    /**
     * Hands the decrement back to mHandler, so the database thread never changes mApiCallCount
     * itself.
     */
    private void updateDBWriteStatus(){
        mHandler.post(dbTaskUpdateRunnable);
    }

    /**
     * Inserts one trip's points on a new thread so database writes stay off the main thread,
     * storing the request's ignitionTS with every point. It ends by posting exactly one decrement,
     * even when the array is empty or every point is skipped.
     */
    private void writeGPSDataToDB(final int tripId, final JSONArray jsonArray, final long ignitionTS){

        new Thread(new Runnable() {
            @Override
            public void run() {

                int numPointsSaved = 0;
                LogUtil.writeToTxtFile("Gps details fetched from server for trip : " + tripId
                        + "No of points : " + jsonArray.length());


                if(jsonArray.length() > 0){
                    for (int i=0; i<jsonArray.length(); i++){
                        // A point with a missing or non-numeric timestamp or coordinate is skipped,
                        // like a malformed one, and the next point is read.
                        try {

                            Gson gson = new Gson();
                            GPSDataModel gpsDataModel = gson.fromJson(jsonArray.getJSONObject(i).toString(),
                                    GPSDataModel.class);

                            // Timestamp and coordinates arrive as strings. Long.parseLong and
                            // Double.parseDouble throw on null or non-numeric text, and the catch
                            // below turns that into a skipped point.
                            long gpsTS = Long.parseLong(gpsDataModel.getTimestamp());
                            double lat = Double.parseDouble(gpsDataModel.getLat());
                            double lng = Double.parseDouble(gpsDataModel.getLng());

                            ContentValues values = new ContentValues();
                            values.put("gps_igni_ts", ignitionTS);
                            values.put("gps_gps_ts", gpsTS);
                            values.put("gps_lat", lat);
                            values.put("gps_lng", lng);

                            // insert returns -1 when the row is rejected, so numPointsSaved counts
                            // only the rows actually written.
                            long id = dbModule.getWritableDatabase().insert("gps_points", null, values);
                            if(id != -1){
                                numPointsSaved++;
                            }
                            else{
                                LogUtil.writeToTxtFile("DB gps update not successful");
                            }

                        } catch (JSONException | NumberFormatException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }

                LogUtil.writeToTxtFile("DB gps point written: " + numPointsSaved + " ,Trip id: " + tripId);
                updateDBWriteStatus();
            }
        }).start();
    }

    /**
     * Sends one POST per trip, with the stored email, vehicle id and trip id in the body and the
     * access token as a query parameter; a missing preference is sent as an empty string. A null
     * model returns before mApiCallCount is raised, so it leaves no count behind.
     */
    private void fetchGPSDataFromServer(final GPSDataRequestModel gpsDataRequestModel){

        if(gpsDataRequestModel == null){
            return;
        }

        String email = mSharedPrefs.getString("email", "");
        String accessToken = mSharedPrefs.getString("access_token", "");
        final int tripId = gpsDataRequestModel.getTripId();
        final int vehicleId = gpsDataRequestModel.getVehicleId();
        final long ignitionTS = gpsDataRequestModel.getIgnitionTs();

        // Create parameters
        JSONObject object = new JSONObject();
        try {
            object.put("username", email);
            object.put("vehicleId", vehicleId);
            object.put("tripId", tripId);

            Uri builtUri = Uri.parse(Constants.URL_TRIP_GPS_DETAILS_FETCH)
                    .buildUpon()
                    .appendQueryParameter("access_token", accessToken)
                    .build();

            try {
                // Raised before the request is queued so that the count covers it while it is in
                // flight. The catch below lowers it again, because no listener will run for a
                // request that was never queued.
                mApiCallCount++;

                URL url = new URL(builtUri.toString());

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                        Request.Method.POST,
                        String.valueOf(url),
                        object,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // A good array lowers the count after the database write. A reply
                                // without "response", an unreadable array, and a network error
                                // each lower it directly.
                                if (response.has("response")) {
                                    try {
                                        JSONArray jsonArray = response.getJSONArray("response");
                                        writeGPSDataToDB(tripId, jsonArray, ignitionTS);


                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        updateDBWriteStatus();
                                    }

                                } else {
                                    // The reply carries no "response" array
                                    LogUtil.writeToTxtFile("Gps details not fetched from server " + response.toString()
                                    + " ,Trip id: " + tripId);
                                    updateDBWriteStatus();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.writeToTxtFile("Error fetching gps details from server : "
                                + CommonMethods.getErrorMessage(error));
                        updateDBWriteStatus();
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json; charset=utf-8");
                        return headers;
                    }
                };

                // Timeout and retry count come from Constants, with Volley's default backoff
                // multiplier, so a failing request may be retried before onErrorResponse runs and
                // lowers the count.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.VOLLEY_REQUEST_TIMEOUT, Constants.VOLLEY_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // The tag groups these requests, so the queue can cancel them together by tag.
                jsonObjectRequest.setTag("PhoneAppR");
                mRequestQueue.add(jsonObjectRequest);
            } catch (MalformedURLException e) {
                mApiCallCount--;
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
