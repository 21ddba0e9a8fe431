package com.torvera.beaconapp.sdk.model;

/**
 * One point of a trip's GPS track as getTripGPSDetails returns it; all values come as text.
 */
public class GPSDataModel {

    /**
     * No setters: a parser fills these, and callers must parse the text to numbers themselves.
     */
    private String timestamp;
    private String lat;
    private String lng;

    public String getTimestamp() {
        return timestamp;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }
}
