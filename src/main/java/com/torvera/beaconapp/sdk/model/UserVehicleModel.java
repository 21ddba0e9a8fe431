/*
 * A mutable bean whose field names match the JSON keys LoginActivity reads from a vehicle
 * ("vehicleName", "make", "model", "bluetoothName", "bluetoothMacID"), plus fuel, country,
 * registration, year and engine size. Each field has a plain getter and setter, so a screen can
 * fill one from a reply, change it and send it back.
 */
package com.torvera.beaconapp.sdk.model;

/**
 * A vehicle as getVehicleDetailsById returns it and addVehicle / updateVehicleDetails take it.
 */
public class UserVehicleModel {

    private String vehicleName;
    private String make;
    private String model;
    private String fuelType;
    private String country;
    private String registrationNumber;
    /**
     * A primitive int, so a year never set reads as 0.
     */
    private int yearOfMake;
    /**
     * An Integer, so an engine size left out stays null and can be told apart from 0; unboxing a
     * null value to int throws.
     */
    private Integer engineCC;
    /**
     * Name and hardware address of the vehicle's Bluetooth device; LoginActivity stores the same
     * two values under the vehicle_bt_device_ preference keys.
     */
    private String bluetoothName;
    private String bluetoothMacID;

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getFuelType() {
        return fuelType;
    }

    public void setFuelType(String fuelType) {
        this.fuelType = fuelType;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    public int getYearOfMake() {
        return yearOfMake;
    }

    public void setYearOfMake(int yearOfMake) {
        this.yearOfMake = yearOfMake;
    }

    public Integer getEngineCC() {
        return engineCC;
    }

    public void setEngineCC(Integer engineCC) {
        this.engineCC = engineCC;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public String getBluetoothMacID() {
        return bluetoothMacID;
    }

    public void setBluetoothMacID(String bluetoothMacID) {
        this.bluetoothMacID = bluetoothMacID;
    }
}
