/*
 * Holds one timestamped three-axis accelerometer sample together with a GPS fix that has its own
 * timestamp, latitude, longitude, speed and heading. It is a plain mutable bean with no
 * validation, and any field never set reads as 0.
 */
package com.torvera.beaconapp.sdk.model;

public class AccBufferDataModel {
    /**
     * Sample time. The class fixes no unit or clock, so producers and consumers must agree on one.
     */
    private long timestamp;
    private double axAxis;
    private double ayAxis;
    private double azAxis;
    /**
     * Kept apart from timestamp so the GPS fix and the accelerometer reading can carry different
     * times.
     */
    private long gpsTimeStamp;
    private double lat;
    private double lng;
    private double speed;
    private double heading;

    public void setTimestamp(long timestamp){this.timestamp = timestamp;}
    public long getTimestamp(){return this.timestamp; }
    public void setAxAxis(double axAxis){this.axAxis = axAxis;}
    public double getAxAxis(){return axAxis;}
    public void setAyAxis(double ayAxis){this.ayAxis = ayAxis;}
    public double getAyAxis(){return ayAxis;}
    public void setAzAxis(double azAxis){this.azAxis = azAxis;}
    public double getAzAxis(){return azAxis;}
    public void setGpsTimeStamp(long gpsTimeStamp){this.gpsTimeStamp = gpsTimeStamp;}
    public long getGpsTimeStamp(){return this.gpsTimeStamp;}
    public void setLat(double lat){this.lat=lat;}
    public double getLat(){return this.lat;}
    public void setLng(double lng){this.lng = lng;}
    public double getLng(){return this.lng;}
    public void setSpeed(double speed){this.speed=speed;}
    public double getSpeed(){return this.speed;}
    public void setHeading(double heading){this.heading = heading;}
    public double getHeading(){return this.heading;}
}
