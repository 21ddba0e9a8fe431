/*
 * Holds one timestamped three-axis gyroscope sample with the same timestamp-plus-three-axes layout
 * as AccBufferDataModel but no GPS fields. Values never set read as 0.
 */
package com.torvera.beaconapp.sdk.model;

public class GyroBufferDataModel {
    private long timestamp;
    private double gxAxis;
    private double gyAxis;
    private double gzAxis;

    public void setTimestamp(long timestamp){this.timestamp = timestamp;}
    public long getTimestamp(){return this.timestamp; }
    public void setGxAxis(double gxAxis){this.gxAxis = gxAxis;}
    public double getGxAxis(){return gxAxis;}
    public void setGyAxis(double gyAxis){this.gyAxis = gyAxis;}
    public double getGyAxis(){return gyAxis;}
    public void setGzAxis(double gzAxis){this.gzAxis = gzAxis;}
    public double getGzAxis(){return gzAxis;}
}
