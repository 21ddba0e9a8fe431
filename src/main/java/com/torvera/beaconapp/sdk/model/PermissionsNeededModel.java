/*
 * Records four boolean flags (location, physical activity, storage, and battery optimisation
 * disabled) as a mutable bean with is/set accessors.
 */
package com.torvera.beaconapp.sdk.model;

public class PermissionsNeededModel {

    /**
     * Every flag starts false. Nothing here queries the system, so each flag reflects only what a
     * caller has set.
     */
    public PermissionsNeededModel() {
    }

    private boolean location;
    private boolean physical_activity;
    private boolean storage;
    private boolean battery_opti_disable;


    public boolean isLocation() {
        return location;
    }

    public void setLocation(boolean location) {
        this.location = location;
    }

    public boolean isPhysical_activity() {
        return physical_activity;
    }

    public void setPhysical_activity(boolean physical_activity) {
        this.physical_activity = physical_activity;
    }

    public boolean isStorage() {
        return storage;
    }

    public void setStorage(boolean storage) {
        this.storage = storage;
    }

    public boolean isBattery_opti_disable() {
        return battery_opti_disable;
    }

    public void setBattery_opti_disable(boolean battery_opti_disable) {
        this.battery_opti_disable = battery_opti_disable;
    }
}
