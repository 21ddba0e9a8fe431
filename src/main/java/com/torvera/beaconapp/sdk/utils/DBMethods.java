/*
 * Static helpers read trip summaries, per-trip alerts and GPS points from the app's SQLite tables
 * and write user-chosen role fields back into trip_history. Each method takes a database helper
 * from DBModule.getDatabase with the application context, opens a readable or writable database,
 * runs one query, copies each cursor row into a model object by column name, and closes the cursor
 * before returning. getDataByDateRange reuses getAllTrips and filters its result in memory. Trip
 * start time is the key that links a trip_history row to its rows in driving_alerts and
 * gps_points. No state is kept between calls.
 */
package com.torvera.beaconapp.sdk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.torvera.beaconapp.sdk.model.AlertDetailsModel;
import com.torvera.beaconapp.sdk.model.DBModule;
import com.torvera.beaconapp.sdk.model.TripItemModel;

import java.util.ArrayList;

public class DBMethods
{
    /*
     * Method to get latest n trips
     * @param   pContext :  context of the calling activity
     * @param   pLimit   :  int, number of trips required
     * */
    public static ArrayList<TripItemModel> getNTrips(Context pContext, int pLimit)
    {
        //Get a readable database
        DBModule mDBModule = DBModule.getDatabase(pContext.getApplicationContext());
        // The limit is appended to the orderBy argument, so the query ends in "ORDER BY
        // trip_start_time DESC limit n" and SQLite keeps the n newest DEVICE_ACCEL trips. A pLimit
        // of 0 returns an empty list, and a negative one sets no bound. The limit is applied in
        // SQL before the timestamp check below, so the list can hold fewer than n trips when some
        // rows have a zero start or end time.
        SQLiteDatabase mSQLiteDB = mDBModule.getReadableDatabase();

        //Cursor to query the table with list of trips
        Cursor mTripList = mSQLiteDB.query("trip_history", null, "trip_mode = ? ", new String[] {"DEVICE_ACCEL"}, null, null, "trip_start_time DESC limit "+pLimit);

        //Arraylist to store trip details of every trip
        ArrayList<TripItemModel> mTripListArray = new ArrayList<TripItemModel>();
        TripItemModel mTripItem;

        //Add all trip details from cursor to the arraylist
        while (mTripList.moveToNext())
        {
            // A new model is created for each row because every one is stored in the list. Reusing
            // one object would leave every entry pointing at the last row.
            mTripItem = new TripItemModel();

            mTripItem.setDeviceId(mTripList.getString(mTripList.getColumnIndex("trip_mac_id")));
            mTripItem.setStartTime(mTripList.getLong(mTripList.getColumnIndex("trip_start_time")));
            mTripItem.setEndTime(mTripList.getLong(mTripList.getColumnIndex("trip_end_time")));
            // Numeric columns are read as text and then parsed. A null column gives null text,
            // which makes Integer.parseInt throw NumberFormatException and Double.valueOf throw
            // NullPointerException. Either one ends the whole read rather than skipping the row.
            mTripItem.setGpsFlag(Integer.parseInt(mTripList.getString(mTripList.getColumnIndex("trip_gps_flag"))));
            mTripItem.setStartLat(Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_start_lat"))));
            mTripItem.setStartLng(Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_start_lng"))));
            mTripItem.setEndLat(Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_end_lat"))));
            mTripItem.setEndLng(Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_end_lng"))));
            // Distance, trip time, average speed and alert count are kept as the raw column text,
            // without parsing.
            mTripItem.setTripDistance(mTripList.getString(mTripList.getColumnIndex("trip_total_distance")));
            mTripItem.setTripTime(mTripList.getString(mTripList.getColumnIndex("trip_time")));
            mTripItem.setAvgSpeed(mTripList.getString(mTripList.getColumnIndex("average_speed")));
            mTripItem.setAlertsCount(mTripList.getString(mTripList.getColumnIndex("trip_alerts_count")));
            mTripItem.setDrivingScore(Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_driving_score"))));
            mTripItem.setOsScore(Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_overspeed_score"))));
            mTripItem.setSbScore(Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_sudden_brake_score"))));
            mTripItem.setSaScore(Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_sudden_accel_score"))));
            mTripItem.setFcScore(Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_fast_corner_score"))));
            mTripItem.setDdScore(Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_distract_drive_score"))));
            mTripItem.setInsight(mTripList.getString(mTripList.getColumnIndex("trip_insight")));
            mTripItem.setUR(mTripList.getString(mTripList.getColumnIndex("user_role")));
            mTripItem.setVT(mTripList.getString(mTripList.getColumnIndex("vehicle_mode")));
            mTripItem.setUC(mTripList.getString(mTripList.getColumnIndex("user_edit")));
            mTripItem.setTripId(mTripList.getInt(mTripList.getColumnIndex("trip_id")));
            // The mode is set from the query's filter value rather than read from the row. It
            // matches because only DEVICE_ACCEL rows are selected.
            mTripItem.setAppmode("DEVICE_ACCEL");

            //Trip start and end timestamps are compulsory as Trip ID. Ignore otherwise
            if(mTripItem.getStartTime() > 0 && mTripItem.getEndTime() > 0)
                mTripListArray.add(mTripItem);


        }

        mTripList.close();

        return mTripListArray;
    }

    /*
     * Method to get all trips ordered ascending by trip start time
     * @param   pContext :  context of the calling activity
     * */
    public static ArrayList<TripItemModel> getAllTrips(Context pContext)
    {
        // Rows are mapped as in getNTrips, but over every DEVICE_ACCEL trip, oldest first, with a
        // formatted trip date and a running per-day distance added. The per-day total depends on
        // the ascending order, which makes the trips of one day arrive one after another.
        ArrayList<TripItemModel> mTripListArray = new ArrayList<TripItemModel>();

        //Get a readable database
        DBModule mDBModule = DBModule.getDatabase(pContext.getApplicationContext());
        SQLiteDatabase mSQLiteDB = mDBModule.getReadableDatabase();

        //Cursor to query the table with list of trips
        Cursor mTripList = mSQLiteDB.query("trip_history", null, "trip_mode = ? ", new String[] {"DEVICE_ACCEL"}, null, null, "trip_start_time ASC");

        //Arraylist to store trip details of every trip
        TripItemModel mTripItem;
        // These two values carry state across loop iterations: the date label of the previous row
        // and the distance summed so far for that day.
        String prevDate = "";
        double mDayDist = 0;

        //Add all trip details from cursor to the arraylist
        while (mTripList.moveToNext())
        {
            mTripItem = new TripItemModel();

            mTripItem.setDeviceId(mTripList.getString(mTripList.getColumnIndex("trip_mac_id")));
            mTripItem.setStartTime(mTripList.getLong(mTripList.getColumnIndex("trip_start_time")));
            mTripItem.setEndTime(mTripList.getLong(mTripList.getColumnIndex("trip_end_time")));
            mTripItem.setGpsFlag(Integer.parseInt(mTripList.getString(mTripList.getColumnIndex("trip_gps_flag"))));
            mTripItem.setStartLat(Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_start_lat"))));
            mTripItem.setStartLng(Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_start_lng"))));
            mTripItem.setEndLat(Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_end_lat"))));
            mTripItem.setEndLng(Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_end_lng"))));
            mTripItem.setTripDistance(mTripList.getString(mTripList.getColumnIndex("trip_total_distance")));
            mTripItem.setTripTime(mTripList.getString(mTripList.getColumnIndex("trip_time")));
            mTripItem.setAvgSpeed(mTripList.getString(mTripList.getColumnIndex("average_speed")));
            mTripItem.setAlertsCount(mTripList.getString(mTripList.getColumnIndex("trip_alerts_count")));

            // The day key is the start time formatted with the pattern "EEE, dd MMM yyyy". Two
            // trips count as the same day only when these strings are exactly equal.
            String curDate = CommonMethods.getDateInFormat(mTripItem.getStartTime(), "EEE, dd MMM yyyy");
            mTripItem.setTripDate(curDate);

            //Reset daily distance on day change
            if(prevDate.isEmpty() || !prevDate.equals(curDate))
            {
                // For example, day A has trips of 3.2 and 1.5 and day B has one trip of 2.0. The
                // rows get day distances 3.2 and 4.7, then 2.0 after the reset.
                mDayDist = 0;
                prevDate = curDate;
            }

            //Add trip distance to the day total, rounded off to two decimal points
            mDayDist = CommonMethods.roundOff(mDayDist + Double.valueOf(mTripItem.getTripDistance()), 2);
            // Each trip stores the total up to and including itself, so only the last trip of a
            // day carries the full day distance. A trip later dropped by the timestamp check still
            // adds to this total. Trip distance text that is not numeric makes Double.valueOf
            // throw.
            mTripItem.setDayDistance(mDayDist);

            Double dScore = Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_driving_score")));

            mTripItem.setDrivingScore(dScore);

            mTripItem.setOsScore(Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_overspeed_score"))));
            mTripItem.setSbScore(Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_sudden_brake_score"))));
            mTripItem.setSaScore(Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_sudden_accel_score"))));
            mTripItem.setFcScore(Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_fast_corner_score"))));
            mTripItem.setDdScore(Double.valueOf(mTripList.getString(mTripList.getColumnIndex("trip_distract_drive_score"))));
            mTripItem.setInsight(mTripList.getString(mTripList.getColumnIndex("trip_insight")));
            mTripItem.setUR(mTripList.getString(mTripList.getColumnIndex("user_role")));
            mTripItem.setVT(mTripList.getString(mTripList.getColumnIndex("vehicle_mode")));
            mTripItem.setUC(mTripList.getString(mTripList.getColumnIndex("user_edit")));
            mTripItem.setTripId(mTripList.getInt(mTripList.getColumnIndex("trip_id")));
            mTripItem.setAppmode("DEVICE_ACCEL");

            //Trip start and end timestamps are compulsory as Trip ID. Ignore otherwise
            if(mTripItem.getStartTime() > 0 && mTripItem.getEndTime() > 0)
                mTripListArray.add(mTripItem);
        }

        mTripList.close();

        return mTripListArray;
    }

    //Method to get trip data between two timestamps from DB
    public static ArrayList<TripItemModel> getDataByDateRange(Context pContext, long pStartTime, long pEndTime)
    {
        // Every trip is loaded and then filtered in memory, instead of querying by range. The
        // result therefore keeps getAllTrips' ascending order, its DEVICE_ACCEL filter, its
        // timestamp check and its day distances. Those day distances count every trip of the day,
        // including trips outside the range.
        ArrayList<TripItemModel> mAllItems = getAllTrips(pContext);

        ArrayList<TripItemModel> mFinalList = new ArrayList<TripItemModel>();

        for(TripItemModel eachItem : mAllItems)
        {
            // Both bounds are inclusive and only the start time is tested. A trip starting exactly
            // at pEndTime is kept, and one starting before pStartTime is dropped even if it ends
            // inside the range. If pStartTime is greater than pEndTime, the list is empty.
            if(eachItem.getStartTime() >= pStartTime && eachItem.getStartTime() <= pEndTime)
                mFinalList.add(eachItem);
        }

        return mFinalList;
    }

    /*
     * Method to fetch the alerts for the input trip start time
     * @param   pContext   :  context of the calling activity
     * @param   pStartTime :  long, start time of trip
     * */
    public static ArrayList<AlertDetailsModel> getTripAlertDetails(Context pContext, long pStartTime)
    {
        // An empty list, never null, is returned when no alert row matches.
        ArrayList<AlertDetailsModel> mAlertList = new ArrayList<AlertDetailsModel> ();

        //Get a readable database
        DBModule mDBModule = DBModule.getDatabase(pContext.getApplicationContext());
        SQLiteDatabase mSQLiteDB = mDBModule.getReadableDatabase();

        //Query the alerts table for the given trip start time
        String mQuery = "select * from driving_alerts where da_igni_timestamp = ? ";
        // The trip start time is bound as a string and matched against da_igni_timestamp, which
        // ties each alert to its trip. No ORDER BY is given, so rows come back in whatever order
        // SQLite returns them.
        Cursor mAlertDetails = mSQLiteDB.rawQuery(mQuery, new String[] {String.valueOf(pStartTime)});

        double alt_lat = 0, alt_lng = 0;

        while (mAlertDetails.moveToNext())
        {
            AlertDetailsModel mAlert = new AlertDetailsModel();

            // Alert time and flag are parsed from text. A null or non-numeric value throws
            // NumberFormatException and ends the call.
            mAlert.setTimestamp(Long.parseLong(mAlertDetails.getString(mAlertDetails.getColumnIndex("driving_alert_time"))));
            mAlert.setType(mAlertDetails.getString(mAlertDetails.getColumnIndex("driving_alert_type")));
            mAlert.setValue(mAlertDetails.getString(mAlertDetails.getColumnIndex("driving_alert_val")));
            mAlert.setThreshold(mAlertDetails.getString(mAlertDetails.getColumnIndex("driving_alert_threshold")));
            mAlert.setFlag(Integer.parseInt(mAlertDetails.getString(mAlertDetails.getColumnIndex("driving_alert_flag"))));
            mAlert.setSeverity(mAlertDetails.getString(mAlertDetails.getColumnIndex("driving_alert_severity")));

            // The coordinates are parsed from text and overwrite the values from the previous row,
            // so nothing carries over between alerts.
            alt_lat = Double.parseDouble(mAlertDetails.getString(mAlertDetails.getColumnIndex("driving_alert_lat")));
            alt_lng = Double.parseDouble(mAlertDetails.getString(mAlertDetails.getColumnIndex("driving_alert_lng")));

            mAlert.setLatitude(alt_lat);
            mAlert.setLongitude(alt_lng);

            mAlertList.add(mAlert);
        }

        mAlertDetails.close();

        return mAlertList;
    }

    /*
     * Method to get the GPS latitude and longitude details of a trip
     * @param pContext :  context of the calling activity
     * @param pStartTime :  long, start time of the trip to be selected
     * */
    public static ArrayList<LatLng> getTripGPSDetails(Context pContext, long pStartTime)
    {
        //Get a readable database
        DBModule mDBModule = DBModule.getDatabase(pContext.getApplicationContext());
        SQLiteDatabase mSQLiteDB = mDBModule.getReadableDatabase();

        // GPS points are matched on gps_igni_ts against the trip start time, with no trip_mode
        // filter. An empty list is returned when the trip has no points.
        ArrayList<LatLng> mGPSDetails = new ArrayList<LatLng> ();

        double mTripLatitude, mTripLongitude;

        //Cursor to query the table and get GPS points of the given trip
        Cursor mLatLngCursor = mSQLiteDB.query("gps_points", null, "gps_igni_ts = ? ", new String[] {String.valueOf(pStartTime)}, null, null, "gps_gps_ts DESC");

        // Because of the DESC order on gps_gps_ts, the list runs from the latest fix back to the
        // first one recorded.
        while(mLatLngCursor.moveToNext())
        {
            // These columns are read directly with getDouble, unlike the trip coordinates
            // elsewhere, which are parsed from text.
            mTripLatitude = mLatLngCursor.getDouble(mLatLngCursor.getColumnIndex("gps_lat"));
            mTripLongitude = mLatLngCursor.getDouble(mLatLngCursor.getColumnIndex("gps_lng"));

            LatLng mLocData = new LatLng(mTripLatitude, mTripLongitude);
            mGPSDetails.add(mLocData);
        }

        mLatLngCursor.close();

        return mGPSDetails;
    }

    /*
     * Method to get the trip details of the input start time, or null if none is found
     * @param pContext   :  context of the calling activity
     * @param pStartTime :  long, start time of the trip to be selected
     * */
    public static TripItemModel getTripDetails(Context pContext, long pStartTime)
    {
        // Unlike the list methods, this lookup has no trip_mode filter and no start/end timestamp
        // check, yet it still labels the result DEVICE_ACCEL.
        TripItemModel mTripDetails = new TripItemModel();

        //Get a readable database
        DBModule mDBModule = DBModule.getDatabase(pContext.getApplicationContext());
        SQLiteDatabase mSQLiteDB = mDBModule.getReadableDatabase();

        //Cursor to query the table and get details of the given trip
        Cursor mTripDetailsCursor = mSQLiteDB.query("trip_history", null, "trip_start_time = ? ", new String[] {String.valueOf(pStartTime)}, null, null, null);

        //Load trip details from cursor into Trip Model object
        if (mTripDetailsCursor != null && mTripDetailsCursor.getCount() > 0)
        {
            // If several rows share this start time, only the first row the cursor returns is
            // used.
            mTripDetailsCursor.moveToFirst();

            mTripDetails.setDeviceId(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("trip_mac_id")));
            mTripDetails.setStartTime(mTripDetailsCursor.getLong(mTripDetailsCursor.getColumnIndex("trip_start_time")));
            mTripDetails.setEndTime(mTripDetailsCursor.getLong(mTripDetailsCursor.getColumnIndex("trip_end_time")));
            mTripDetails.setGpsFlag(Integer.parseInt(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("trip_gps_flag"))));
            mTripDetails.setStartLat(Double.valueOf(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("trip_start_lat"))));
            mTripDetails.setStartLng(Double.valueOf(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("trip_start_lng"))));
            mTripDetails.setEndLat(Double.valueOf(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("trip_end_lat"))));
            mTripDetails.setEndLng(Double.valueOf(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("trip_end_lng"))));
            mTripDetails.setTripDistance(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("trip_total_distance")));
            mTripDetails.setTripTime(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("trip_time")));
            mTripDetails.setAvgSpeed(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("average_speed")));
            mTripDetails.setAlertsCount(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("trip_alerts_count")));
            mTripDetails.setDrivingScore(Double.valueOf(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("trip_driving_score"))));
            mTripDetails.setOsScore(Double.valueOf(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("trip_overspeed_score"))));
            mTripDetails.setSbScore(Double.valueOf(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("trip_sudden_brake_score"))));
            mTripDetails.setSaScore(Double.valueOf(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("trip_sudden_accel_score"))));
            mTripDetails.setFcScore(Double.valueOf(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("trip_fast_corner_score"))));
            mTripDetails.setDdScore(Double.valueOf(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("trip_distract_drive_score"))));
            mTripDetails.setInsight(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("trip_insight")));
            mTripDetails.setUR(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("user_role")));
            mTripDetails.setVT(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("vehicle_mode")));
            mTripDetails.setUC(mTripDetailsCursor.getString(mTripDetailsCursor.getColumnIndex("user_edit")));
            mTripDetails.setTripId(mTripDetailsCursor.getInt(mTripDetailsCursor.getColumnIndex("trip_id")));
            mTripDetails.setAppmode("DEVICE_ACCEL");

            mTripDetailsCursor.close();
        }
        else
        {
            // Null, not an empty model, signals that no trip has this start time, so callers must
            // check the result before using it.
            mTripDetails = null;
            if (mTripDetailsCursor != null) mTripDetailsCursor.close();
        }

        return mTripDetails;
    }

    /**
     * Writes the three user-set fields of one trip, finding it by trip id when the id is non-zero
     * and otherwise by start time; zero in either argument means unknown. Returns true when at
     * least one row changed, and each branch logs its outcome. For example, id 0 with start time t
     * updates every trip_history row whose trip_start_time is t. Both arguments zero updates
     * nothing and returns false.
     */
    public static boolean updateUserRoleToDb(int pCurTripID, long pStartTime, Context mContext, String pUserRole, String pVehicleMode, String pUserEdit)
    {
        if(pCurTripID != 0)
        {
            DBModule mDBHelper = DBModule.getDatabase(mContext.getApplicationContext());
            SQLiteDatabase mSQLiteDB = mDBHelper.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("user_role", pUserRole);
            values.put("vehicle_mode", pVehicleMode);
            values.put("user_edit", pUserEdit);

            String selection = "trip_id = ?";

            // update returns the number of rows changed, so zero means no row had this trip id.
            long updateCount = mSQLiteDB.update("trip_history", values, selection, new String[] {String.valueOf(pCurTripID)});

            if(updateCount > 0)
            {
                LogUtil.writeToTxtFile("DB user role update successful with trip id");
                return true;
            }
            else
            {
                LogUtil.writeToTxtFile("DB user role update not successfulwith trip id");
                return false;
            }
        }
        else if(pStartTime != 0)
        {
            DBModule mDBHelper = DBModule.getDatabase(mContext.getApplicationContext());
            SQLiteDatabase mSQLiteDB = mDBHelper.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("user_role", pUserRole);
            values.put("vehicle_mode", pVehicleMode);
            values.put("user_edit", pUserEdit);

            String selection = "trip_start_time = ?";

            // A start time can match more than one row, and every matching row is updated.
            long updateCount = mSQLiteDB.update("trip_history", values, selection, new String[] {String.valueOf(pStartTime)});

            if(updateCount > 0)
            {
                LogUtil.writeToTxtFile("DB user role update successful with start time");
                return true;
            }
            else
            {
                LogUtil.writeToTxtFile("DB user role update not successful with start time");
                return false;
            }
        }
        else
        {
            LogUtil.writeToTxtFile("DB user role update not successful with start time and trip id");
            return false;
        }
    }
}
