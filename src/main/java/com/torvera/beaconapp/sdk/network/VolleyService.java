/*
 * Sends JSON POST requests through one Volley queue and reports each outcome to one VolleyResult
 * callback, passing back the request body and the caller's tag. Every request is tagged with that
 * same string, so cancelRequests can drop all pending requests that share it. Two variants read
 * the access token from default shared preferences, and one also reads the email, and append them
 * to the URL as query parameters. The login variant instead sends a form-encoded body with a Basic
 * Authorization header. All variants use the same timeout and retry policy from Constants.
 */
package com.torvera.beaconapp.sdk.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.torvera.beaconapp.sdk.utils.Constants;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VolleyService {
    /**
     * May be null; every listener checks it first, so with no callback the replies are dropped
     * without notice.
     */
    VolleyResult mResultCallback = null;
    Context mContext;
    /**
     * Created once per instance in the constructor; every post method adds to it and
     * cancelRequests cancels through it.
     */
    RequestQueue mRequestQueue;
    /**
     * Source of the "access_token" and "email" values that the token variants put into the URL.
     */
    SharedPreferences mSharedPref;

    public VolleyService(VolleyResult resultCallback, Context context) {
        mResultCallback = resultCallback;
        // Volley.newRequestQueue creates and starts a fresh queue, so each VolleyService instance
        // has its own queue and its own worker threads.
        mRequestQueue = Volley.newRequestQueue(context);
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        mContext = context;
    }

    /**
     * Cancels every request in this instance's queue whose tag equals TAG, as set by setTag in the
     * post methods; Volley does not deliver replies for cancelled requests.
     */
    public void cancelRequests(String TAG) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(TAG);
        }
    }

    /**
     * Posts requestBody as JSON to URL exactly as given, with no credentials added.
     */
    public void volleyPostRequest(final JSONObject requestBody, final String TAG, final String URL) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (mResultCallback != null)
                            mResultCallback.onSuccess(requestBody, response, TAG);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mResultCallback != null)
                            mResultCallback.onError(requestBody, error, TAG);
                    }
                }) {
            // Overriding getHeaders replaces Volley's default empty header map with this one.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        // Volley's retry policy is initial timeout in ms, maximum retries, and backoff multiplier;
        // after each retry the timeout grows by timeout times the multiplier, so with a multiplier
        // of 1 a timeout T becomes 2T.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.VOLLEY_REQUEST_TIMEOUT, Constants.VOLLEY_MAX_RETRIES
                , DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag ties this request to cancelRequests(TAG) and is also the type string handed back
        // to the callback.
        jsonObjectRequest.setTag(TAG);
        mRequestQueue.add(jsonObjectRequest);
    }

    public void volleyPostRequestWithToken(final JSONObject requestBody, final String TAG, final String url) {
        // With no stored token the default "" is used, so the URL still gets an access_token
        // parameter with an empty value.
        String accessToken = mSharedPref.getString("access_token", "");

        Uri builtUri = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("access_token", accessToken)
                .build();

        String URL = "";
        try {
            // Round-trips through java.net.URL to check the form; on MalformedURLException the
            // trace is printed, URL stays "", and the request is still queued with that empty
            // string.
            URL = String.valueOf(new URL(builtUri.toString()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (mResultCallback != null)
                            mResultCallback.onSuccess(requestBody, response, TAG);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mResultCallback != null)
                            mResultCallback.onError(requestBody, error, TAG);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.VOLLEY_REQUEST_TIMEOUT, Constants.VOLLEY_MAX_RETRIES
                , DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(TAG);
        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Posts to the OAuth token endpoint with the client's Basic header; formBody holds the grant's
     * parameters, form-encoded, so that no credential is put in the URL.
     */
    public void volleyLoginPostRequest(final JSONObject requestBody, final String TAG, final String URL, final String formBody) {
        // The JSON body argument is null because getBody below supplies the bytes; requestBody is
        // used only to pass back to the callback.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (mResultCallback != null)
                            mResultCallback.onSuccess(requestBody, response, TAG);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mResultCallback != null)
                            mResultCallback.onError(requestBody, error, TAG);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // Basic credentials are the two strings joined as "id:secret" and Base64-encoded;
                // NO_WRAP keeps the encoding on one line, because a line break is not allowed in a
                // header value.
                headers.put("Authorization", "Basic " +
                        Base64.encodeToString(String.format("%s:%s", "CLIENT_ID", "CLIENT_SECRET").getBytes(),
                                Base64.NO_WRAP));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                // Declares the form encoding and UTF-8 charset, which matches how getBody encodes
                // formBody.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            public byte[] getBody() {
                // Sends formBody as given, so the caller must already have URL-encoded its
                // key=value pairs.
                return formBody.getBytes(StandardCharsets.UTF_8);
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.VOLLEY_REQUEST_TIMEOUT, Constants.VOLLEY_MAX_RETRIES
                , DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(TAG);
        mRequestQueue.add(jsonObjectRequest);
    }

    public void volleyPostRequestWithTokenAndUserName(final JSONObject requestBody, final String TAG, final String url) {
        // Both values default to "" when missing, so empty username and access_token parameters
        // are still appended.
        String accessToken = mSharedPref.getString("access_token", "");
        String userName = mSharedPref.getString("email", "");
        // username is appended before access_token, so the query reads
        // ...username=u&access_token=t after any existing parameters.
        Uri builtUri = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("username", userName)
                .appendQueryParameter("access_token", accessToken)
                .build();

        String URL = "";
        try {
            URL = String.valueOf(new URL(builtUri.toString()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, requestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (mResultCallback != null)
                            mResultCallback.onSuccess(requestBody, response, TAG);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mResultCallback != null)
                            mResultCallback.onError(requestBody, error, TAG);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.VOLLEY_REQUEST_TIMEOUT, Constants.VOLLEY_MAX_RETRIES
                , DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setTag(TAG);
        mRequestQueue.add(jsonObjectRequest);
    }
}
