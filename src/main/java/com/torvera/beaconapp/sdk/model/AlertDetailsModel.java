/*
 * Holds one alert's fields, filled in one at a time through setters. Having no constructor that
 * takes values, a new instance reads zero for time, flag and coordinates and null for its text
 * until each setter runs. Value and threshold are kept as text, while the position is a pair of
 * doubles.
 */
package com.torvera.beaconapp.sdk.model;

/**
 * One driving alert of a trip, as read from the driving_alerts table.
 */
public class AlertDetailsModel {

    private long timestamp;
    private String type;
    private String value;
    private String threshold;
    private int flag;
    private String severity;
    /**
     * Plain doubles, so an alert never given a position reads as 0, 0 rather than as absent.
     */
    private double latitude;
    private double longitude;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setThreshold(String threshold) {
        this.threshold = threshold;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
