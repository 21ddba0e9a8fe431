/*
 * Carries one trip entry as four String fields (address, distance, driving score and date-time),
 * each with a getter and setter and null until set.
 */
package com.torvera.beaconapp.sdk.model;

public class AllTripsItemModel {

    private String mAddress;
    private String mDistance;
    private String mDrivingScore;

    public String getmDrivingScore() {
        return mDrivingScore;
    }

    public void setmDrivingScore(String mDrivingScore) {
        this.mDrivingScore = mDrivingScore;
    }

    public String getmDistance() {
        return mDistance;
    }

    public void setmDistance(String mDistance) {
        this.mDistance = mDistance;
    }

    public String getmAddress() {
        return mAddress;
    }

    public void setmAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public String getmDateTime() {
        return mDateTime;
    }

    public void setmDateTime(String mDateTime) {
        this.mDateTime = mDateTime;
    }

    /**
     * Declared after its accessors. It stores the text as given, so any date formatting must
     * happen before setmDateTime is called.
     */
    private String mDateTime;
}
