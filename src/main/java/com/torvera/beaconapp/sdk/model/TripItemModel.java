/*
 * Carries one trip's details as a Serializable bean. It holds a trip id and device id, start and
 * end times as longs with trip time and date as Strings, start and end coordinates, distance,
 * average speed, an alerts count, an overall driving score, five category scores, insight, app
 * mode, and the VT, UR and UC strings. Every field is a primitive, a String or a Double, all of
 * which are serializable, so an instance can be written whole with Java serialization. Boxed
 * Double fields start null, while int and long fields start 0.
 */
package com.torvera.beaconapp.sdk.model;

import java.io.Serializable;

public class TripItemModel implements Serializable {

    private String tripDate;
    /**
     * A boxed Double, so it is null until set, and unboxing it into a double before then throws
     * NullPointerException.
     */
    private Double dayDistance;
    private String insight;
    private String appmode;

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    /**
     * An int that reads 0 when unset, so an unset id looks the same as an id of 0.
     */
    private int tripId;
    private String VT;
    private String UR;
    private String UC;

    public String getVT() {
        return VT;
    }

    public void setVT(String VT) {
        this.VT = VT;
    }

    public String getUR() {
        return UR;
    }

    public void setUR(String UR) {
        this.UR = UR;
    }

    public String getUC() {
        return UC;
    }

    public void setUC(String UC) {
        this.UC = UC;
    }

    public String getTripDate() {
        return tripDate;
    }

    public void setTripDate(String tripDate) {
        this.tripDate = tripDate;
    }

    public Double getDayDistance() {
        return dayDistance;
    }

    public void setDayDistance(Double dayDistance) {
        this.dayDistance = dayDistance;
    }

    public String getAppmode() {
        return appmode;
    }

    public void setAppmode(String appmode) {
        this.appmode = appmode;
    }

    public Double getDrivingScore() {
        return drivingScore;
    }

    public void setDrivingScore(Double drivingScore) {
        this.drivingScore = drivingScore;
    }

    /**
     * A boxed Double like the category scores, so null can mean no score, whereas a primitive
     * would force 0.
     */
    private Double drivingScore;

    public String getTripDistance() {
        return tripDistance;
    }

    public void setTripDistance(String tripDistance) {
        this.tripDistance = tripDistance;
    }

    /**
     * tripDistance is a String while dayDistance is a Double, so comparing or summing the two
     * needs the String parsed first.
     */
    private String tripDistance;
    private String address;
    private String dateTime;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getInsight() {
        return insight;
    }

    public void setInsight(String insight) {
        this.insight = insight;
    }

    public Double getOsScore() {
        return osScore;
    }

    public void setOsScore(Double osScore) {
        this.osScore = osScore;
    }

    public Double getSbScore() {
        return sbScore;
    }

    public void setSbScore(Double sbScore) {
        this.sbScore = sbScore;
    }

    public Double getSaScore() {
        return saScore;
    }

    public void setSaScore(Double saScore) {
        this.saScore = saScore;
    }

    public Double getFcScore() {
        return fcScore;
    }

    public void setFcScore(Double fcScore) {
        this.fcScore = fcScore;
    }

    public Double getDdScore() {
        return ddScore;
    }

    public void setDdScore(Double ddScore) {
        this.ddScore = ddScore;
    }

    /**
     * All five category scores share one declaration and start null, so each needs a null check
     * before arithmetic.
     */
    private Double osScore,sbScore,saScore,fcScore,ddScore;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    private String deviceId;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Primitive longs, unlike the String tripTime. The elapsed span is endTime minus startTime in
     * whatever unit they hold, for example 1000 and 61000 give 60000.
     */
    private long startTime,endTime;

    public int getGpsFlag() {
        return gpsFlag;
    }

    public void setGpsFlag(int gpsFlag) {
        this.gpsFlag = gpsFlag;
    }

    /**
     * Reads 0 when never set, which is indistinguishable from a flag explicitly set to 0.
     */
    private int gpsFlag;

    public Double getStartLat() {
        return startLat;
    }

    public void setStartLat(Double startLat) {
        this.startLat = startLat;
    }

    public Double getStartLng() {
        return startLng;
    }

    public void setStartLng(Double startLng) {
        this.startLng = startLng;
    }

    public Double getEndLat() {
        return endLat;
    }

    public void setEndLat(Double endLat) {
        this.endLat = endLat;
    }

    public Double getEndLng() {
        return endLng;
    }

    public void setEndLng(Double endLng) {
        this.endLng = endLng;
    }

    /**
     * Boxed Doubles let a missing point stay null instead of 0.0, since 0.0, 0.0 is a real
     * location.
     */
    private Double startLat,startLng,endLat,endLng;

    public String getTripTime() {
        return tripTime;
    }

    public void setTripTime(String tripTime) {
        this.tripTime = tripTime;
    }

    /**
     * These three are kept as text, so whatever was set, units or formatting included, is returned
     * unchanged.
     */
    private String tripTime, avgSpeed, alertsCount;

    public String getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(String avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public String getAlertsCount() {
        return alertsCount;
    }

    public void setAlertsCount(String alertsCount) {
        this.alertsCount = alertsCount;
    }

}
