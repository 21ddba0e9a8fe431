/*
 * Holds the fixed strings and numbers the SDK shares: server endpoints, preference and intent
 * keys, request tags, service actions, notification ids, CSV headers and trip and crash detection
 * thresholds. Every endpoint string is built once, when the class is initialized, by joining a
 * base read from the beaconapp.server.url system property onto a fixed path. The property must
 * therefore be set before anything first touches Constants. Setting it later changes no URL.
 * Nested classes group the values for app identity, trip user roles, the accelerometer service and
 * analytics events. The class has no methods.
 */
package com.torvera.beaconapp.sdk.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared values for the SDK: endpoints (on the base URL set by system property beaconapp.server.url,
 * else the defaults below), preference keys, request tags, intent actions and detection thresholds.
 * Changing a key string orphans values already stored under the old one.
 */
public class Constants {

    /**
     * A boxed Boolean. It unboxes when used in a condition, and because it is final and set to
     * false it is never null.
     */
    public static final Boolean LOG_TXT_ENABLE = false;

    public static final String API_URL_OAUTH = System.getProperty("beaconapp.server.url", "https://platform.example/");
    public static final String API_URL_BEACON = System.getProperty("beaconapp.server.url", "https://platform.example/");
    public static final String API_URL_AUTOWIZ = System.getProperty("beaconapp.server.url", "https://catalog.example/");

    /**
     * APP_ID is a String, not an int, so code that checks it must compare with equals against "2".
     */
    public static final class AppConstants {
        public static final String APP_ID = "2";
        public static final String CHANNEL_GENERAL = "general";
        public static final String DEVICE_TYPE = "ANDROID";
    }

    /**
     * 10 * 1000 is computed in int and then widened to long, giving 10000. The same holds for 5 *
     * 1000 = 5000 below. Neither product comes near int overflow.
     */
    public static final long MAX_DISCONNECT_TIME = 10 * 1000;
    public static final long DEVICE_NEARBY_CHECK_TIME = 5*1000;

    // Name of the JSON objects to retrieve
    public static final String JSON_KEY_COUNTRY = "Countries";
    /**
     * Names of the fields read from server JSON replies. They must match the server's spelling
     * exactly, including case.
     */
    public static final String JSON_KEY_SUCCESS = "response";
    public static final String JSON_KEY_FAILURE = "responseMessage";

    /**
     * This path ends without '?', unlike most endpoints below, so any query string added to it
     * must bring its own separator. The same holds for URL_RESET_PASSWORD, URL_GET_VEHICLE_BY_ID,
     * URL_UPDATE_VEHICLE_DETAILS, URL_UPDATE_USER_ROLE and the two .json catalog paths.
     */
    protected static final String URL_SIGNUP = API_URL_OAUTH + "autobeaconoauth/auth/registerNewUser";
    /**
     * Sign-in and refresh share one token endpoint; callers send the grant parameters in the form
     * body, not after the trailing "?".
     */
    protected static final String URL_SIGNIN = API_URL_OAUTH + "autobeaconoauth/oauth/token?";
    /**
     * Endpoints that end in '?' take parameters appended directly, as in base + "username=a".
     * Appending "&username=a" instead would leave an empty first pair after the '?'.
     */
    protected static final String URL_GET_USER_ID = API_URL_BEACON + "autobeaconplatform/rest/api/getUserIdByUsername?";
    protected static final String URL_GET_PROFILE = API_URL_BEACON + "autobeaconplatform/rest/api/getUserByUsername?";
    protected static final String URL_UPDATE_PROFILE = API_URL_BEACON + "autobeaconplatform/rest/api/updateUserDetails?";
    public static final String URL_REGISTER_USER = API_URL_BEACON + "autobeaconplatform/rest/api/registerUser?";
    public static final String URL_UNREGISTER_USER = API_URL_BEACON + "autobeaconplatform/rest/api/unRegisterUser?";
    protected static final String URL_CHANGE_PSWD = API_URL_BEACON + "autobeaconplatform/rest/api/changePassword?";
    protected static final String URL_RESET_PASSWORD = API_URL_OAUTH + "autobeaconoauth/auth/resetPassword";
    /**
     * This string matches URL_SIGNIN character for character. Changing one without the other would
     * split sign-in and refresh onto different paths.
     */
    protected static final String URL_REFRESH_TOKEN = API_URL_OAUTH + "autobeaconoauth/oauth/token?";
    protected static final String URL_GET_VEHICLES = API_URL_BEACON + "autobeaconplatform/rest/api/getUserVehicles?";
    protected static final String URL_ADD_VEHICLE = API_URL_BEACON + "autobeaconplatform/rest/api/addVehicle?";
    protected static final String URL_GET_N_TRIPS = API_URL_BEACON + "autobeaconplatform/rest/api/getNTrips?";
    protected static final String URL_READ_TRIP_ALERT = API_URL_BEACON + "autobeaconplatform/rest/api/readTripAlert?";
    public static final String URL_GET_VEHICLE_BY_ID = API_URL_BEACON + "autobeaconplatform/rest/api/getVehicleDetailsById";
    public static final String URL_GET_COUNTRIES = API_URL_AUTOWIZ + "telematics/inspection/v1/getVehicleMakerSupportedCountries.json";
    public static final String URL_GET_MAKE_MODEL = API_URL_AUTOWIZ + "telematics/inspection/v1/getVehicleMakerAndModels.json";
    protected static final String URL_UPDATE_VEHICLE_DETAILS = API_URL_BEACON + "autobeaconplatform/rest/api/updateVehicleDetails";
    public static final String URL_CREATE_TRIP_SUMMARY = API_URL_BEACON + "autobeaconplatform/rest/api/createTripSummary?";
    public static final String URL_ADD_CRASH_DATA = API_URL_BEACON + "autobeaconplatform/rest/api/addTripCrashData?";
    public static final String URL_LOG_UPLOAD = API_URL_BEACON + "autobeaconplatform/rest/api/uploadFile?";

    public static final String URL_UPDATE_USER_ROLE = API_URL_BEACON + "autobeaconplatform/rest/api/updateTripAttribute";

    public static final String URL_TRIP_GPS_DETAILS_FETCH = API_URL_BEACON + "autobeaconplatform/rest/api/getTripGPSDetails?";
    public static final String URL_TRIP_GPS_DETAILS_UPDATE = API_URL_BEACON + "autobeaconplatform/rest/api/createTripGPSDetails?";

    /**
     * KEY_SD_CARD_FOLDER_NAME and KEY_SD_CARD_FOLDER_PHONE hold the same folder name, so paths
     * built from either point at one directory. KEY_SD_CARD_FOLDER_BEACON names a separate one.
     */
    public static final String KEY_SD_CARD_FOLDER_NAME = "PhoneAppR";
    public static final String KEY_SD_CARD_FOLDER_PHONE = "PhoneAppR";
    public static final String KEY_SD_CARD_FOLDER_BEACON = "AutoBeacon";
    /**
     * A forward slash, the separator Android file paths use.
     */
    public static final String KEY_FILE_DIVIDER = "/";
    public static final String KEY_GPS_UPDATE = "gps_update";
    /**
     * A getBoolean lookup that passes this default returns false until a value has been stored.
     */
    public static final boolean GPS_UPDATE_DEFAULT = false;
    public static final String KEY_BATTERY_PERMISSION = "batteryPermission";
    public static final String KEY_LOCATION_PERMISSION = "locationPermission";
    public static final String KEY_STORAGE_PERMISSION = "storagePermission";
    public static final String KEY_PHYSICAL_ACTIVITY_PERMISSION = "physicalActivityPermission";
    public static final String KEY_PERMISSION_INFO_DIALOG = "permInfoDialog";
    public static final String KEY_PERMISSION_INFO_TYPE = "permType";
    public static final String KEY_PERMISSION_INFO_TYPE_LOC = "location";
    public static final String KEY_PERMISSION_INFO_TYPE_PHY_ACT = "phy_activity";
    public static final String KEY_PERMISSION_INFO_TYPE_BATTERY = "battery";
    /**
     * This value starts with '_', so it reads as a suffix that follows another name part.
     * KEY_TRIP_SUMMARY, by contrast, is a whole file name.
     */
    public static final String KEY_ALERT_DETAILS = "_Alert_Details.txt";
    public static final String KEY_TRIP_SUMMARY = "Trip_Summary.csv";
    public static final String KEY_TIMEZONE_UTC = "UTC";
    public static final String KEY_LAST_SCRIPT_RUN = "last_script_run";
    public static final String KEY_OUTPUT_FOLDER = "output_folder";
    public static final String KEY_REQUEST_UPDATE = "request_update";
    public static final String KEY_DATA_UPDATE = "data_update";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_REFRESH_TOKEN = "refresh_token";
    public static final String KEY_TOKEN_EXPIRY_TIME = "token_expiry";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_NAME = "name";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_VEHICLE_ID = "vehicle_id";
    public static final String KEY_VEHICLE_NAME = "vehicle_name";
    public static final String KEY_VEHICLE_MAKE_MODEL = "vehicle_make_model";
    public static final String KEY_VEHICLE_BT_DEVICE_NAME = "vehicle_bt_device_name";
    public static final String KEY_VEHICLE_BT_DEVICE_MAC_ADDRESS = "vehicle_bt_device_mac_address";
    public static final String KEY_SERVICE_STOPPED = "service_stopped";
    public static final String KEY_SERVICE_DURATION = "service_duration";
    /**
     * Holds the same string as KEY_DATA_UPDATE, so both constants read and write one preference
     * entry.
     */
    public static final String KEY_SCRIPT_UPDATE = "data_update";
    public static final String KEY_LOGIN = "login_state";
    public static final String KEY_BATTERY_OPT_POP_UP = "battery_opt_popup";
    public static final String KEY_BATTERY_OPTIMIZE_POP_UP = "battery_optimize_popup";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_REGISTRATION_ID = "registration_id";
    public static final String KEY_REGISTER_USER = "register_user";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_DEVICE_LIST = "device_list";
    public static final String KEY_MESSAGE_PYTHON = "script_called";
    public static final String KEY_ACCEL_SERVICE_RUNNING = "accel_service_status";
    public static final String KEY_LAST_TRACKER_START_TS = "last_tracker_start_ts";
    public static final String KEY_NOTIF_ACTIVITY_NAME = "notif_activity";
    public static final String KEY_LAST_TRIP_UPDATE_TO_DB_BEACON = "last_trip_update_to_db_beacon";
    public static final String KEY_LAST_TRIP_UPDATE_TO_SERVER_BEACON = "last_trip_update_to_server_beacon";
    public static final String KEY_LAST_TRIP_UPDATE_TO_DB_PHONE = "last_trip_update_to_db_phone";
    public static final String KEY_LAST_TRIP_UPDATE_TO_SERVER_PHONE = "last_trip_update_to_server_phone";
    public static final String KEY_SCREEN_MODE = "screen_mode";
    public static final String KEY_APP_MODE = "app_mode";
    /**
     * The mode values are upper-case, while the keys around them are lower-case. A stored mode
     * must be matched against these exact strings, because equals is case-sensitive.
     */
    public static final String KEY_APP_MODE_DEVICE = "DEVICE_ACCEL";
    public static final String KEY_APP_MODE_BEACON = "BEACON";
    public static final String KEY_APP_MODE_CRASH_DETECTION = "CRASH_DETECTION";
    public static final String KEY_CRASH_DETECTION_THRESHOLD = "crash_detection_threshold";
    public static final String KEY_CRASH_DETECTION_THRESHOLD_STATE = "crash_detection_threshold_state";
    public static final String KEY_CRASH_DETECTION_USER_RESPONSE = "cd_user_response";
    public static final String KEY_LAST_CRASH_TIMESTAMP = "last_crash_timestamp";
    public static final String KEY_SCREEN_MODE_ADD = "screen_mode_add";
    public static final String KEY_SCREEN_MODE_EDIT = "screen_mode_edit";

    public static final String KEY_PYTHON_CODE_BEACON = "beacon_code_version_4";
    public static final String KEY_PYTHON_CODE_PHONE = "phone_driving_beh_ver_3";
    public static final String KEY_PYTHON_CODE_METHOD = "whole_program";

    public static final String KEY_SERVICE_START_ORIGIN = "service_start_origin";
    public static final String KEY_SERVICE_ORIGIN_APP_OPEN = "service_origin_app_open";
    public static final String KEY_SERVICE_ORIGIN_PUSH_NOTIF = "service_origin_push_notif";
    public static final String KEY_SERVICE_ORIGIN_TRIP_END = "service_origin_trip_end";

    // code related to request response
    public static final String TAG_GET_USER_ID = "api_get_user_id_by_username";
    /**
     * Every TAG_ string is distinct, so dispatching on a tag with equals or a switch reaches
     * exactly one branch. TAG_TRIP_GPS_DETAILS_FETCH and TAG_UPDATE_DATA lack the api_ prefix, so
     * a startsWith("api_") test would miss them.
     */
    public static final String TAG_GET_PROFILE = "api_get_profile";
    public static final String TAG_UPDATE_PROFILE = "api_update_profile";
    public static final String TAG_SIGNUP = "api_signup";
    public static final String TAG_SIGNIN = "api_signin";
    public static final String TAG_REGISTER_USER = "api_register_user";
    public static final String TAG_UNREGISTER_USER = "api_unregister_user";
    public static final String TAG_CHANGE_PSWD = "api_change_pswd";
    public static final String TAG_RESET_PASSWORD = "api_reset_password";
    public static final String TAG_REFRESH_TOKEN = "api_refresh_token";
    public static final String TAG_GET_MAKE_MODEL = "api_get_make_model";
    public static final String TAG_GET_VEHICLES = "api_get_vehicles";
    public static final String TAG_ADD_VEHICLE = "api_add_vehicle";
    public static final String TAG_GET_VEHICLE_BY_ID = "api_get_vehicle_by_id";
    public static final String TAG_UPDATE_VEHICLE_DETAILS = "api_update_vehicle_details";
    public static final String TAG_GET_COUNTRIES = "api_get_countries";
    /**
     * Three distinct tags share the n-trips name, TAG_GET_N_TRIPS included, and each needs its own
     * case wherever tags are matched.
     */
    public static final String TAG_GET_N_TRIPS_BEACON = "api_get_n_trips_beacon";
    public static final String TAG_GET_N_TRIPS_PHONE = "api_get_n_trips_phone";
    public static final String TAG_CREATE_TRIP_SUMMARY = "api_create_trip_summary";
    public static final String TAG_CRASH_DATA = "api_crash_data";
    public static final String TAG_REQUEST_TYPE_FAILED_CRASH_DATA = "api_crash_data_failed_request";
    public static final String TAG_LOG_UPLOAD = "api_log_upload";

    public static final String TAG_TRIP_GPS_DETAILS_FETCH = "trip_gps_details_fetch";

    public static final String TAG_GET_N_TRIPS = "api_get_n_trips";
    public static final String TAG_UPDATE_USER_ROLE = "api_update_user_role";
    public static final String TAG_UPDATE_DATA = "UPDATE_DATA";

    /**
     * Role, vehicle type and confirmation codes are strings of digits, so they must be compared as
     * strings. "0".equals(x) matches, while comparing against the int 0 needs parsing first. The
     * groups reuse the same digits: "1" is passenger, taxi and predicted at once. A code is
     * therefore meaningful only together with the key it was stored under.
     */
    public static final class UserRoleConstants {
        public static final String KEY_TRIP_ID = "tripId";
        public static final String KEY_START_TIME = "startTime";
        public static final String KEY_USER_ROLE = "userRole";
        public static final String KEY_VEHICLE_TYPE = "vehicleType";
        public static final String KEY_USER_CONFIRM = "userConfirm";
        public static final String KEY_USER_ROLE_DIALOG = "userRoleDialog";
        public static final String USER_ROLE_DRIVER = "0";
        public static final String USER_ROLE_PASSENGER = "1";
        public static final String VEHICLE_TYPE_MY_CAR = "0";
        public static final String VEHICLE_TYPE_TAXI = "1";
        public static final String VEHICLE_TYPE_BIKE = "2";
        public static final String VEHICLE_TYPE_BUS = "3";
        public static final String VEHICLE_TYPE_TRAIN = "4";
        public static final String VEHICLE_TYPE_OTHERS = "5";
        public static final String USER_CONFIRM_DEFAULT = "0";
        public static final String USER_CONFIRM_PREDICTED = "1";
        public static final String USER_CONFIRM_CONFIRMED = "2";
    }

    /**
     * These are Android's system broadcast action names. They must match the platform strings
     * exactly, or a receiver that filters on them never fires.
     */
    public static final String KEY_PACKAGE_REPLACED = "android.intent.action.MY_PACKAGE_REPLACED";
    public static final String KEY_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

    public static final long MAX_READING_NUM = 500;

    public static final String PREFIX_DEVICE_ID = "B"; // Prefix for device ids

    public static final int MIN_CONFIDENCE = 70; // Minimum activity confidence

    public static final int ACTIVITY_TEST = 0;
    public static final int ACTIVITY_STOP_THRESHOLD = 15;
    /*
     * GPS acc less than this is considered good to use GPS speed parameter
     */
    public static final int CD_GPS_ACC_THRESHOLD = 8;
    /*
     * GPS speed less than this is considered crash con GPS side when GPS acc is good
     */
    public static final int CD_GPS_SPEED_THRESHOLD = 10;
    /*
     * Change in accelerometer more than this is considered crash con acceleromenter side
     * where change is (diff of 2 consecutive readings)
     */
    public static final double CD_ACC_THRESHOLD = 1.5;
    // GPS change in last these many seconds has to zero compared to their max value
    public static final int CD_TIME_IN_SEC = 5;
    // Period to calculate moving average
    public static final int CD_MOVING_AVG_PERIOD = 5;
    // CD default mode initial value
    public static final boolean CD_DEFAULT_MODE = false;
    /**
     * Built with new ArrayList, so only the reference is final. Calling add, remove or set changes
     * the list for every reader. Positions 0, 1 and 2 hold LOW, MED and HIGH in rising order.
     */
    public static final List<String> CRASH_THRESHOLD_STATE = new ArrayList<>(Arrays.asList("LOW", "MED", "HIGH"));

    // Symbolic names of the services
    public static final String ACTION_START_SERVICE = "start_service";
    /**
     * Actions must be matched whole with equals. cmd_service is a prefix of cmd_service_re, and
     * run_python_script_phone is a prefix of run_python_script_phone_beacon, so startsWith or
     * contains tests would confuse each pair.
     */
    public static final String ACTION_STOP_SERVICE = "stop_service";
    public static final String ACTION_CMD_SERVICE_RE = "cmd_service_re";
    public static final String ACTION_CMD_SERVICE = "cmd_service";
    public static final String ACTION_CONN_SERVICE = "conn_service";
    public static final String ACTION_ACTIVITY_CONN_SERVICE = "activity_conn_service";
    public static final String ACTION_ACTIVITY_TRANSITION = "activity_transition";
    public static final String ACTION_START_ACCEL_SERVICE = "start_accel_service";
    public static final String ACTION_STOP_ACCEL_SERVICE = "stop_accel_service";
    public static final String ACTION_START_TRACKER_SERVICE = "start_tracker_service";
    public static final String ACTION_STOP_TRACKER_SERVICE = "stop_tracker_service";
    public static final String ACTION_RUN_PYTHON_SCRIPT_PHONE = "run_python_script_phone";
    public static final String ACTION_RUN_PYTHON_SCRIPT_BEACON = "run_python_script_phone_beacon";
    public static final String ACTION_UPDATE_PENDING_DATA = "update_pending_data";
    public static final String ACTION_UPDATE_PENDING_CRASH_DATA = "update_pending_crash_data";
    public static final String ACTION_UPDATE_TRIP_GPS_DATA_TO_DB = "update_trip_gps_data_to_db";
    public static final String ACTION_UPDATE_TRIP_GPS_DATA_TO_SERVER = "update_trip_gps_data_to_server";


    // Symbolic names of notification ids
    public static final int NOTIF_ID_ACCEL = 1;
    /**
     * The notification ids 1 to 4 are distinct. Android replaces a shown notification when another
     * is posted with the same id, so if two services shared an id, each would overwrite the other.
     */
    public static final int NOTIF_ID_TRACKER = 2;
    public static final int NOTIF_ID_ACTIVITY = 3;
    public static final int NOTIF_ID_GPS = 4;

    /**
     * These are boxed Double values. Comparing two Double objects with == checks identity, not
     * value, so compare with doubleValue or compareTo. SPEED_NOT_MOVING, SPEED_LOWER_LIMIT and
     * SPEED_MEDIUM_LIMIT rise in that order.
     */
    public static final Double SPEED_NOT_MOVING = 1.38d;
    public static final Double SPEED_LOWER_LIMIT = 2.77d;
    public static final Double SPEED_MEDIUM_LIMIT = 5.55d;

    /**
     * This and the limits below are boxed Integer values. == between Integer objects compares
     * references, and that only agrees with equals for cached values from -128 to 127, so compare
     * with equals or intValue.
     */
    public static final Integer DISTANCE_LIMIT_CLUSTERED = 70;
    public static final Integer PERCENT_SPEED_MEDIUM_LIMIT = 30;
    public static final Integer PERCENT_SPEED_LOWER_LIMIT = 50;
    public static final Integer PERCENT_NOT_MOVING_LIMIT = 80;
    public static final Integer PERCENT_MIGHT_BE_MOVING_LIMIT = 20;

    /**
     * At 180, BUFFER_SIZE_ACCEL lies outside the Integer cache range noted above. Two separately
     * boxed Integer objects holding 180 can therefore be unequal under ==.
     */
    public static final Integer BUFFER_SIZE_ACCEL = 180;
    public static final Integer BUFFER_SIZE_TRACKER = 25;
    /**
     * A header row of 8 comma-separated columns. Each data row must supply its fields in this
     * order, and a value containing a comma would shift every later column.
     */
    public static final String ALERT_COLUMN_LIST = "Timestamp,Type,Value,Threshold,Flag,Severity,Lat,Lng";
    /**
     * 15 columns, from BeaconID to Attributes. A row with fewer or extra fields misaligns against
     * this header, so adding a column means changing the header and every row that is written
     * under it together.
     */
    public static final String TRIP_COLUMN_LIST = "BeaconID,Start_Time,End_Time,GPS_Flag,Start_Lat,Start_Lng,End_Lat,End_Lng,Trip_Distance,Trip_Time,Avg_Speed,Alerts_Count,Scores_list,Insight,Attributes";

    /**
     * SD_SCORE_AVG, at 90, sits below SD_SCORE_GOOD, at 95.
     */
    public static final int SD_SCORE_AVG = 90;
    public static final int SD_SCORE_GOOD = 95;

    public static final int SD_SIZE_SMALL = 2;
    public static final int SD_SIZE_MEDIUM = 1;
    public static final int SD_SIZE_LARGE = 3;
    /**
     * Multiply a speed in m/s by this factor to get km/h: 10 m/s * 3.6 = 36 km/h. Divide by it for
     * the reverse.
     */
    public static final double SD_DEGREE_CONVERT = 3.6; // Converts speed of m/s to kmph
    public static final int SD_MAX_DEGREE = 360;
    public static final int SD_MIN_DEGREE = 0;

    /**
     * The channel ids contain spaces and capitals, which Android accepts. Once a notification
     * channel has been created under an id, the user's settings stay with that id, so renaming one
     * creates a fresh channel.
     */
    public static final class AccelServiceConstants {
        public static final String CHANNEL_ID = "Sensor Service";
        public static final String CHANNEL_ID_CRASH = "Crash Service";
        public static final String NOTIF_TITLE = "AutoBeacon";
        public static final String ACTIVITY_TYPE = "activityType";
        public static final String CONFIDENCE = "confidence";
    }

    /**
     * ITEM_FORGOT_PASSWORD carries the same string as ITEM_CHANGE_PASSWORD, so the two cannot be
     * told apart once logged.
     */
    public static final class FirebaseConstants {
        public static final String CONTENT_TYPE_ACTION = "action";
        public static final String ITEM_CHANGE_PASSWORD = "change_password";
        public static final String ITEM_ALL_TRIPS = "all_trips_fragment";
        public static final String ITEM_RECENT_TRIPS = "recent_trips_fragment";
        public static final String ITEM_FORGOT_PASSWORD = "change_password";
        public static final String ITEM_SIGN_UP = "sign_up";
        public static final String ITEM_SIGN_IN = "sign_in";
        public static final String ITEM_SIGN_OUT = "sign_out";
        public static final String ITEM_EDIT_PROFILE = "edit_profile";
        public static final String ITEM_EDIT_VEHICLE = "edit_vehicle";
        public static final String ITEM_TRIP_START_BEACON = "trip_start_beacon";
        public static final String ITEM_TRIP_START_PHONE = "trip_start_phone";
    }


    /**
     * In Volley's DefaultRetryPolicy, a multiplier of 1 grows each attempt's timeout by its own
     * length. With these values, the attempts wait 10000, 20000, 40000 and 80000 ms.
     */
    public static final int VOLLEY_REQUEST_TIMEOUT = 10000; /* Time in ms */
    public static final int VOLLEY_MAX_RETRIES = 3;
    public static final int VOLLEY_MULT_BACKOFF = 1;

}
