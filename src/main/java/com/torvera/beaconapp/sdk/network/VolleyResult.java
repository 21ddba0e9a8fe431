/*
 * Callback for VolleyService replies, giving back the request body sent and the caller's tag so
 * one listener can tell calls apart.
 */
package com.torvera.beaconapp.sdk.network;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface VolleyResult {
    void onSuccess(JSONObject request, JSONObject response, String type);
    void onError(JSONObject request, VolleyError response, String type);
}
