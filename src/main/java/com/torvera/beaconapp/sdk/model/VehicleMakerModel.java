package com.torvera.beaconapp.sdk.model;

import java.util.ArrayList;

/**
 * A maker and its models, as the vehicle catalogue lists them for a country.
 */
public class VehicleMakerModel {

    private String maker;
    /**
     * Null, not empty, when the reply has no models key.
     */
    private ArrayList<VehicleModelsModel> models;

    public String getMaker() {
        return maker;
    }

    public ArrayList<VehicleModelsModel> getModels() {
        return models;
    }
}
