/*
 * Builds a Retrofit client aimed at the beacon API base URL, with Gson converting JSON bodies to
 * and from Java objects.
 */
package com.torvera.beaconapp.sdk.network;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitConfig {
    private static final String baseURL = com.torvera.beaconapp.sdk.utils.Constants.API_URL_BEACON;

    /**
     * Each call builds a new Retrofit instance; nothing is cached between calls.
     */
    public static Retrofit getRetrofit() {
        return new Retrofit.Builder().baseUrl(baseURL).addConverterFactory(GsonConverterFactory.create()).build();
    }
}
