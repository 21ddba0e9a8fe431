/*
 * One model name within a maker's list, with a getter only.
 */
package com.torvera.beaconapp.sdk.model;

public class VehicleModelsModel {

    private String modelName;

    public String getModelName() {
        return modelName;
    }
}
