/*
 * Owns the SQLite database holding trip history, alerts, GPS points and timestamped request URLs
 * with payloads. A cached DBModule wraps a private SQLiteOpenHelper subclass. The nested
 * BaseColumns classes supply the table and column names used both by the schema builders here and
 * by callers. The helper's onCreate builds all four tables, and onUpgrade ends in the same call,
 * so each version change drops and rebuilds every table. Callers get the instance from getDatabase
 * and then take a readable or writable SQLiteDatabase from it.
 */
package com.torvera.beaconapp.sdk.model;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.torvera.beaconapp.sdk.utils.LogUtil;

public class DBModule {
    /**
     * Set lazily by getDatabase and then reused for the rest of the process.
     */
    private static DBModule mDatabase;
    private SQLiteDBHelper mHelper;

    public DBModule(Context context){
        mHelper = new SQLiteDBHelper(context);
        // Opening the writable database here makes SQLiteOpenHelper run onCreate or onUpgrade
        // during construction rather than on the first query. The returned handle is dropped
        // because the helper keeps the connection and hands it back on later calls.
        mHelper.getWritableDatabase();
    }

    public static DBModule getDatabase(Context context) {
        if (mDatabase == null) {
            // Uses the application context so the cached instance does not keep alive the Activity
            // or Service that first asked for it.
            mDatabase = new DBModule(context.getApplicationContext());
        }
        return mDatabase;
    }

    public SQLiteDatabase getWritableDatabase() {
        return mHelper.getWritableDatabase();
    }

    /**
     * SQLiteOpenHelper normally returns the same writable connection here and opens read-only only
     * when the database cannot be opened for writing.
     */
    public SQLiteDatabase getReadableDatabase() {
        return mHelper.getReadableDatabase();
    }

    private static final String DATABASE_NAME = "autobeacon.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open. Setting it below
     * the version already on disk makes the default onDowngrade throw.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Per-trip summary columns, with _ID supplied by BaseColumns. Distance, speed, counts,
     * coordinates and scores go into TEXT columns, while the start time, end time and TRIP_ID are
     * INTEGER.
     */
    public static final class TripHistoryTable implements BaseColumns {
        public static final String TABLE_NAME = "trip_history";
        public static final String TRIP_ID = "trip_id";
        public static final String TOTAL_DISTANCE = "trip_total_distance";
        public static final String GPS_FLAG = "trip_gps_flag";
        public static final String TRIP_TIME = "trip_time";
        public static final String TRIP_START_TIME = "trip_start_time";
        public static final String TRIP_END_TIME = "trip_end_time";
        public static final String AVERAGE_SPEED = "average_speed";
        public static final String ALERTS_COUNT = "trip_alerts_count";
        public static final String DEVICE_ID = "device_id";
        public static final String VEHICLE_NAME = "vehicle_name";
        public static final String START_LAT = "trip_start_lat";
        public static final String START_LNG = "trip_start_lng";
        public static final String END_LAT = "trip_end_lat";
        public static final String END_LNG = "trip_end_lng";
        public static final String START_ADDRESS = "trip_start_address";
        public static final String END_ADDRESS = "trip_end_address";
        public static final String MAC_ID = "trip_mac_id";

        public static final String DRIVING_SCORE = "trip_driving_score";
        public static final String OVERSPEED_SCORE = "trip_overspeed_score";
        public static final String SUDDEN_BRAKE_SCORE = "trip_sudden_brake_score";
        public static final String SUDDEN_ACCEL_SCORE = "trip_sudden_accel_score";
        public static final String FAST_CORNER_SCORE = "trip_fast_corner_score";
        public static final String DISTRACT_DRIVE_SCORE = "trip_distract_drive_score";

        public static final String INSIGHT = "trip_insight";
        public static final String APP_MODE = "trip_mode";
        public static final String ATTRIBUTES = "trip_attributes";
        public static final String USER_ROLE = "user_role";
        public static final String VEHICLE_MODE = "vehicle_mode";
        public static final String USER_EDIT = "user_edit";
    }

    /**
     * Alert rows have no unique constraint, so inserting the same alert twice stores two rows.
     */
    public static final class TripAlertsTable implements BaseColumns {
        public static final String TABLE_NAME = "driving_alerts";
        public static final String IGNITION_TS = "da_igni_timestamp";
        public static final String DEVICE_ID = "device_id";
        public static final String VEHICLE_NAME = "vehicle_name";
        public static final String ALERT_TYPE = "driving_alert_type";
        public static final String ALERT_TAG = "driving_alert_tag";
        public static final String ALERT_LAT = "driving_alert_lat";
        public static final String ALERT_LNG = "driving_alert_lng";
        public static final String ALERT_VALUE = "driving_alert_val";
        public static final String ALERT_FLAG = "driving_alert_flag";
        public static final String ALERT_SEVERITY = "driving_alert_severity";
        public static final String ALERT_THRESHOLD = "driving_alert_threshold";
        public static final String ALERT_TIME = "driving_alert_time";
    }

    /**
     * Each GPS point is keyed by the pair of IGNITION_TS and GPS_TS, which the table declares
     * UNIQUE together.
     */
    public static final class TripGPSTable implements BaseColumns {
        public static final String TABLE_NAME = "gps_points";
        public static final String IGNITION_TS = "gps_igni_ts";
        public static final String GPS_TS = "gps_gps_ts";
        public static final String LATITUDE = "gps_lat";
        public static final String LONGITUDE = "gps_lng";
    }

    /**
     * Rows of timestamp, request URL and payload. TIMESTAMP is UNIQUE, so a second row with the
     * same timestamp text violates the constraint.
     */
    public static final class CrashDataTable implements BaseColumns {
        public static final String TABLE_NAME = "crash_data_table";
        public static final String TIMESTAMP = "timestamp";
        public static final String PAYLOAD = "payload";
        public static final String REQUEST_URL = "url";
    }

    /**
     * SQLiteOpenHelper calls onCreate when the database file is new and onUpgrade when the stored
     * version is below DATABASE_VERSION.
     */
    private static class SQLiteDBHelper extends SQLiteOpenHelper {

        public SQLiteDBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // Each create method drops its table first, so running onCreate on an existing
            // database replaces those tables instead of failing on CREATE TABLE.
            createRequestsTable(sqLiteDatabase);
            createTripHistoryTable(sqLiteDatabase);
            createAlertsTable(sqLiteDatabase);
            createGPSTable(sqLiteDatabase);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtil.writeToTxtFile("Updating DB from " + oldVersion + " to " + newVersion);
            // Example: going from version 3 to 4 logs, drops the crash table here, and then
            // onCreate drops and rebuilds all four tables. Going from 4 to a later version skips
            // this branch, but onCreate still drops every table, so any upgrade discards all
            // stored rows.
            if (oldVersion < 4) {
                LogUtil.writeToTxtFile("Dropping old tables and creating new tables");
                db.execSQL("DROP TABLE IF EXISTS " + CrashDataTable.TABLE_NAME);
            }
            onCreate(db);
        }

        private void createRequestsTable(SQLiteDatabase db) {
            LogUtil.writeToTxtFile("Dropping and creating Request table!");
            // Errors are printed and swallowed, so a failed drop or create lets onCreate go on to
            // the next table.
            try {
                db.execSQL(" DROP TABLE IF EXISTS " + CrashDataTable.TABLE_NAME);
                db.execSQL(" CREATE TABLE " + CrashDataTable.TABLE_NAME + " ( " +
                        CrashDataTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT , " +
                        CrashDataTable.TIMESTAMP + " TEXT , " +
                        CrashDataTable.REQUEST_URL + " TEXT , " +
                        CrashDataTable.PAYLOAD + " TEXT , " +
                        " UNIQUE ( " + CrashDataTable.TIMESTAMP + " ) " +
                        " );");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void createTripHistoryTable(SQLiteDatabase db) {
            try {
                db.execSQL(" DROP TABLE IF EXISTS " + TripHistoryTable.TABLE_NAME);
                // UNIQUE on TRIP_START_TIME means a second trip with the same start time cannot be
                // stored beside the first, and its insert hits a constraint violation.
                db.execSQL(" CREATE TABLE " + TripHistoryTable.TABLE_NAME + " ( " +
                        TripHistoryTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT , " +
                        TripHistoryTable.TOTAL_DISTANCE + " TEXT , " +

                        TripHistoryTable.TRIP_START_TIME + " INTEGER , " +
                        TripHistoryTable.TRIP_END_TIME + " INTEGER , " +
                        TripHistoryTable.TRIP_TIME + " TEXT , " +

                        TripHistoryTable.GPS_FLAG + " TEXT , " +
                        TripHistoryTable.AVERAGE_SPEED + " TEXT , " +
                        TripHistoryTable.ALERTS_COUNT + " TEXT , " +
                        TripHistoryTable.DEVICE_ID + " TEXT , " +
                        TripHistoryTable.VEHICLE_NAME + " TEXT , " +
                        TripHistoryTable.START_LAT + " TEXT , " +
                        TripHistoryTable.START_LNG + " TEXT , " +
                        TripHistoryTable.END_LAT + " TEXT , " +
                        TripHistoryTable.END_LNG + " TEXT , " +
                        TripHistoryTable.START_ADDRESS + " TEXT , " +
                        TripHistoryTable.END_ADDRESS + " TEXT , " +
                        TripHistoryTable.MAC_ID + " TEXT , " +

                        TripHistoryTable.DRIVING_SCORE + " TEXT , " +
                        TripHistoryTable.OVERSPEED_SCORE + " TEXT , " +
                        TripHistoryTable.SUDDEN_BRAKE_SCORE + " TEXT , " +
                        TripHistoryTable.SUDDEN_ACCEL_SCORE + " TEXT , " +
                        TripHistoryTable.FAST_CORNER_SCORE + " TEXT , " +
                        TripHistoryTable.DISTRACT_DRIVE_SCORE + " TEXT , " +

                        TripHistoryTable.INSIGHT + " TEXT , " +

                        TripHistoryTable.APP_MODE + " TEXT , " +
                        TripHistoryTable.ATTRIBUTES + " TEXT , " +

                        TripHistoryTable.USER_ROLE + " TEXT , " +
                        TripHistoryTable.VEHICLE_MODE + " TEXT , " +
                        TripHistoryTable.USER_EDIT + " TEXT , " +

                        TripHistoryTable.TRIP_ID + " INTEGER , " +
                        " UNIQUE ( " + TripHistoryTable.TRIP_START_TIME + " ) " +
                        " );");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        private void createAlertsTable(SQLiteDatabase db) {
            try {
                db.execSQL(" DROP TABLE IF EXISTS " + TripAlertsTable.TABLE_NAME);
                // This table has no UNIQUE clause, and its IGNITION_TS column is TEXT, whereas the
                // GPS table stores its ignition timestamp as INTEGER.
                db.execSQL(" CREATE TABLE " + TripAlertsTable.TABLE_NAME + " ( " +
                        TripAlertsTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT , " +
                        TripAlertsTable.IGNITION_TS + " TEXT , " +
                        TripAlertsTable.DEVICE_ID + " TEXT , " +
                        TripAlertsTable.VEHICLE_NAME + " TEXT , " +
                        TripAlertsTable.ALERT_TYPE + " TEXT , " +
                        TripAlertsTable.ALERT_TAG + " TEXT , " +
                        TripAlertsTable.ALERT_LAT + " TEXT , " +
                        TripAlertsTable.ALERT_LNG + " TEXT , " +
                        TripAlertsTable.ALERT_VALUE + " TEXT , " +
                        TripAlertsTable.ALERT_FLAG + " TEXT , " +
                        TripAlertsTable.ALERT_SEVERITY + " TEXT , " +
                        TripAlertsTable.ALERT_THRESHOLD + " TEXT , " +
                        TripAlertsTable.ALERT_TIME + " TEXT " +
                        " );");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        private void createGPSTable(SQLiteDatabase db) {
            // There is no try/catch in this method, so an SQLException here propagates out of
            // onCreate and the open fails, unlike the other three create methods.
            db.execSQL(" DROP TABLE IF EXISTS " + TripGPSTable.TABLE_NAME);
            // The DOUBLE type name gives SQLite REAL affinity, so coordinates here are stored as
            // floating point rather than as the TEXT used in the trip and alert tables.
            db.execSQL(" CREATE TABLE " + TripGPSTable.TABLE_NAME + " ( " +
                    TripGPSTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT , " +
                    TripGPSTable.IGNITION_TS + " INTEGER , " +
                    TripGPSTable.GPS_TS + " INTEGER , " +
                    TripGPSTable.LATITUDE + " DOUBLE , " +
                    TripGPSTable.LONGITUDE + " DOUBLE" +
                    ", UNIQUE (" + TripGPSTable.IGNITION_TS + ", " + TripGPSTable.GPS_TS + ") );");
        }
    }

}
