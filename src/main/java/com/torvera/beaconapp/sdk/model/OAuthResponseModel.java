package com.torvera.beaconapp.sdk.model;

/**
 * Token reply of the OAuth service (password and refresh grants); expires_in is in seconds.
 */
public class OAuthResponseModel {

    /**
     * Names match the JSON keys Gson maps by field name; renaming one leaves it unset.
     */
    private String access_token;
    private String refresh_token;
    /**
     * A reply without expires_in parses as 0.
     */
    private long expires_in;

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public long getExpires_in() {
        return expires_in;
    }
}
