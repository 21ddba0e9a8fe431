/*
 * Read-only holder with getters and no setters, so its fields are set only when the object is
 * built from the server's reply.
 */
package com.torvera.beaconapp.sdk.model;

/**
 * A trip summary as the server returns it; times are text in the form
 * "yyyy-MM-dd'T'HH:mm:ss.SSSZ".
 */
public class TripDataModel {

    private String startTime, endTime;
    /**
     * Coordinates and distance are boxed Doubles, so a value missing from the reply stays null and
     * unboxing it to double throws a NullPointerException; speed, duration and alert count are
     * text and must be parsed before any arithmetic.
     */
    private Double startLat, startLng, endLat, endLng, tripDistance;
    private String avgSpeed, tripTime, alertsCount, insight;
    private ScoreDataModel scoresList;

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public Double getStartLat() {
        return startLat;
    }

    public Double getStartLng() {
        return startLng;
    }

    public Double getEndLat() {
        return endLat;
    }

    public Double getEndLng() {
        return endLng;
    }

    public String getAvgSpeed() {
        return avgSpeed;
    }

    public String getTripTime() {
        return tripTime;
    }

    public Double getTripDistance() {
        return tripDistance;
    }

    public String getAlertsCount() {
        return alertsCount;
    }

    public ScoreDataModel getScoresList() {
        return scoresList;
    }

    public String getInsight() {
        return insight;
    }
}
