/*
 * Immutable record of a trip id, vehicle id and ignition time, fixed in the constructor; it
 * implements Serializable so a list of them can travel inside an Intent extra.
 */
package com.torvera.beaconapp.sdk.utils;

import java.io.Serializable;

/**
 * A trip whose GPS points GPSDataSyncService fetches; passed in its "trip_data" list.
 */
public class GPSDataRequestModel implements Serializable {

    private int tripId;
    private int vehicleId;
    private long ignitionTs;

    public GPSDataRequestModel(int tripId, int vehicleId, long ignitionTs) {
        this.tripId = tripId;
        this.vehicleId = vehicleId;
        this.ignitionTs = ignitionTs;
    }

    public int getTripId() {
        return tripId;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public long getIgnitionTs() {
        return ignitionTs;
    }
}
