package com.torvera.beaconapp.sdk.network;

/**
 * Reply of the uploadFile call (RetrofitApi); nothing reads a field of it.
 */
public class RetrofitResponse {
}
