/*
 * Holds six String values named DD, SD, OS, HA, FC and SB, each with a getter and setter and null
 * until set. No parsing happens here, so any numeric use needs conversion by the caller.
 */
package com.torvera.beaconapp.sdk.model;

public class ScoreDataModel {

    /**
     * All six are declared in one statement and stored exactly as given, including null or empty
     * text.
     */
    private String DD,SD,OS,HA,FC,SB;

    public String getDD() {
        return DD;
    }

    public void setDD(String DD) {
        this.DD = DD;
    }

    public String getSD() {
        return SD;
    }

    public void setSD(String SD) {
        this.SD = SD;
    }

    public String getOS() {
        return OS;
    }

    public void setOS(String OS) {
        this.OS = OS;
    }

    public String getHA() {
        return HA;
    }

    public void setHA(String HA) {
        this.HA = HA;
    }

    public String getFC() {
        return FC;
    }

    public void setFC(String FC) {
        this.FC = FC;
    }

    public String getSB() {
        return SB;
    }

    public void setSB(String SB) {
        this.SB = SB;
    }

}
