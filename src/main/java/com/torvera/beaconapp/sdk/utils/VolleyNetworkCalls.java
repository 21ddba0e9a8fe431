/*
 * Builds the request body for each account, profile, vehicle and trip call and hands it to a
 * VolleyService, which sends it and reports the outcome to its own callback under the api tag
 * string passed with the call. Every method is static and returns nothing, so a caller can only
 * match a response to its request by that tag. Login sends a form-encoded string. The others send
 * a JSONObject: signup and password reset through volleyPostRequest, the rest through
 * volleyPostRequestWithToken. A JSONException is printed and swallowed; signup, updateProfile and
 * changePassword still send whatever fields were put before the failure, while the other methods
 * skip sending.
 */
package com.torvera.beaconapp.sdk.utils;

import android.net.Uri;

import com.torvera.beaconapp.sdk.model.UserProfileModel;
import com.torvera.beaconapp.sdk.model.UserVehicleModel;
import com.torvera.beaconapp.sdk.network.VolleyService;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state; each method needs a VolleyService that was already built with the callback meant
 * to receive the tagged result.
 */
public class VolleyNetworkCalls {
    public static void login(String username, String password, VolleyService mVolleyService) {
        Uri baseUri = Uri.parse(Constants.URL_SIGNIN);
        // The password grant's parameters make the form body, not the URL's query.
        Uri.Builder uriBuilder = new Uri.Builder();
        // The builder has no scheme or host, so getEncodedQuery yields only the pairs,
        // percent-encoded: username "a b" and password "x" give
        // "username=a%20b&password=x&grant_type=password".
        uriBuilder.appendQueryParameter("username", username);
        uriBuilder.appendQueryParameter("password", password);
        uriBuilder.appendQueryParameter("grant_type", "password");

        URL tokenUrl = null;
        String url = "";
        try {
            // Round-tripping through URL only validates the sign-in address; if it is malformed,
            // url stays "" and the request is still issued with that empty address.
            tokenUrl = new URL (baseUri.toString());
            url = String.valueOf(tokenUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // The JSON slot is null because the credentials travel as the encoded form string in the
        // last argument.
        mVolleyService.volleyLoginPostRequest(null, "api_signin", url, uriBuilder.build().getEncodedQuery());
    }

    public static void signup(String username, String password, String name, VolleyService mVolleyService) {
        JSONObject mSendObject = new JSONObject();
        try {
            mSendObject.put("username",username);
            mSendObject.put("password",password);
            mSendObject.put("name",name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sits outside the try, so a failed put still sends a body that lacks the later fields.
        mVolleyService.volleyPostRequest(mSendObject, "api_signup", Constants.URL_SIGNUP);
    }

    public static void updateProfile(UserProfileModel profile, String newUserName, VolleyService mVolleyService) {
        JSONObject mSendObject = new JSONObject();
        try {
            mSendObject.put("id",profile.getId());
            mSendObject.put("username",profile.getUsername());
            mSendObject.put("name",profile.getName());
            mSendObject.put("phone",profile.getPhone());
            // newUsername is added only when it differs from the stored name: profile "ana" with
            // "ana" adds nothing, while "ann" adds newUsername "ann". A null newUserName throws
            // NullPointerException here, which the JSONException catch does not handle.
            if(!newUserName.equals(profile.getUsername())) {
                mSendObject.put("newUsername", newUserName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mVolleyService.volleyPostRequestWithToken(mSendObject, "api_update_profile", Constants.URL_UPDATE_PROFILE);
    }

    public static void getUserProfile(String username, VolleyService mVolleyService) {
        JSONObject mSendObject = new JSONObject();
        try {
            mSendObject.put("username",username);
            mVolleyService.volleyPostRequestWithToken(mSendObject, "api_get_profile", Constants.URL_GET_PROFILE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void changePassword(String username, String oldPassword, String newPassword, VolleyService mVolleyService) {
        JSONObject mSendObject = new JSONObject();
        try {
            mSendObject.put("username",username);
            mSendObject.put("oldPassword",oldPassword);
            mSendObject.put("newPassword",newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mVolleyService.volleyPostRequestWithToken(mSendObject, "api_change_pswd", Constants.URL_CHANGE_PSWD);
    }

    public static void addVehicle(UserVehicleModel vehicle, String username, VolleyService mVolleyService) {
        JSONObject mSendObject = new JSONObject();
        try {
            mSendObject.put("vehicleName",vehicle.getVehicleName());
            mSendObject.put("username", username);
            mSendObject.put("make",vehicle.getMake());
            mSendObject.put("model",vehicle.getModel());
            mSendObject.put("fuelType",vehicle.getFuelType());
            // The weight is the fixed value 1000 whatever the vehicle is; updateVehicle sends the
            // same constant.
            mSendObject.put("weight",1000);
            mSendObject.put("country",vehicle.getCountry());
            mSendObject.put("registrationNumber",vehicle.getRegistrationNumber());
            mSendObject.put("yearOfMake",vehicle.getYearOfMake());
            mSendObject.put("engineCC",vehicle.getEngineCC());
            mSendObject.put("bluetoothName",vehicle.getBluetoothName());
            mSendObject.put("bluetoothMacID",vehicle.getBluetoothMacID());

            mVolleyService.volleyPostRequestWithToken(mSendObject, "api_add_vehicle", Constants.URL_ADD_VEHICLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same fields as addVehicle, but the vehicle is identified by its id appended to the
     * URL path rather than by a body field.
     */
    public static void updateVehicle(UserVehicleModel mVehicle, String username, int vehicleId, VolleyService mVolleyService) {
        JSONObject mSendObject = new JSONObject();
        try {
            mSendObject.put("vehicleName",mVehicle.getVehicleName());
            mSendObject.put("username", username);
            mSendObject.put("make",mVehicle.getMake());
            mSendObject.put("model",mVehicle.getModel());
            mSendObject.put("fuelType",mVehicle.getFuelType());

            mSendObject.put("weight",1000);
            mSendObject.put("country",mVehicle.getCountry());
            mSendObject.put("registrationNumber",mVehicle.getRegistrationNumber());
            mSendObject.put("yearOfMake",mVehicle.getYearOfMake());
            mSendObject.put("engineCC",mVehicle.getEngineCC());
            mSendObject.put("bluetoothName",mVehicle.getBluetoothName());
            mSendObject.put("bluetoothMacID",mVehicle.getBluetoothMacID());

            Uri baseUri = Uri.parse(Constants.URL_UPDATE_VEHICLE_DETAILS);
            Uri.Builder uriBuilder = baseUri.buildUpon();
            // For vehicle id 42 this gives the base address followed by "/42".
            uriBuilder.appendPath(String.valueOf(vehicleId));

            URL url = null;
            String urlString = "";
            try {
                url = new URL(uriBuilder.build().toString());
                urlString = String.valueOf(url);
                // A trailing "?" is appended, so id 42 ends as ".../42?" with an empty query. If
                // the address is malformed, urlString stays "" and that is what is sent.
                urlString = urlString + "?";
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            mVolleyService.volleyPostRequestWithToken(mSendObject, "api_update_vehicle_details", urlString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void getUserIdByUsername(String username, VolleyService mVolleyService) {
        JSONObject mSendObject = new JSONObject();
        try {
            mSendObject.put("username",username);
            mVolleyService.volleyPostRequestWithToken(mSendObject, "api_get_user_id_by_username", Constants.URL_GET_USER_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void getVehicles(String username, VolleyService mVolleyService) {
        JSONObject mSendObject = new JSONObject();
        try {
            mSendObject.put("username",username);
            mVolleyService.volleyPostRequestWithToken(mSendObject, "api_get_vehicles", Constants.URL_GET_VEHICLES);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void resetPassword(String email, VolleyService mVolleyService) {
        JSONObject mSendObject = new JSONObject();
        try {
            mSendObject.put("email",email);
            mVolleyService.volleyPostRequest(mSendObject, "api_reset_password", Constants.URL_RESET_PASSWORD);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * deviceId is always the literal "phone", and nTrip carries how many trips to ask for.
     */
    public static void getNTrips(String username, int vehicleId, int noOfTrips, VolleyService mVolleyService) {
        JSONObject mSendObject = new JSONObject();
        try {
            mSendObject.put("username",username);
            mSendObject.put("vehicleId",vehicleId);
            mSendObject.put("deviceId","phone");
            mSendObject.put("nTrip",noOfTrips);
            mVolleyService.volleyPostRequestWithToken(mSendObject, "api_get_n_trips_phone", Constants.URL_GET_N_TRIPS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller supplies apiTag, so different screens can read alerts from the same URL and still
     * tell their responses apart in the callback.
     */
    public static void getTripAlerts(String username, int vehicleId, int tripId, String apiTag, VolleyService mVolleyService) {
        JSONObject mSendObject = new JSONObject();
        try {
            mSendObject.put("username",username);
            mSendObject.put("vehicleId",vehicleId);
            mSendObject.put("tripId", tripId);
            mVolleyService.volleyPostRequestWithToken(mSendObject, apiTag, Constants.URL_READ_TRIP_ALERT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void updateUserRole(String username, int vehicleId, String UR, String VT, String UC, int tripId, long tripStartTs, VolleyService mVolleyService) {
        JSONObject mSendObject = new JSONObject();
        try {
            mSendObject.put("username",username);
            mSendObject.put("vehicleId",vehicleId);

            // Only one trip key is sent: a positive tripId is used as it stands, and otherwise the
            // trip is named by its start timestamp; tripId 0 with tripStartTs 1700 sends startTime
            // 1700 and no tripId.
            if(tripId > 0) {
                mSendObject.put("tripId", tripId);
            } else {
                mSendObject.put("startTime",tripStartTs);
            }

            // UR "a", VT "b" and UC "c" give "UR:a;VT:b;UC:c"; a null value is concatenated as the
            // text "null".
            String attribute = "UR:"+UR+";VT:"+VT+";UC:"+UC;
            mSendObject.put("attribute", attribute);
            mVolleyService.volleyPostRequestWithToken(mSendObject, "api_update_user_role", Constants.URL_UPDATE_USER_ROLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
