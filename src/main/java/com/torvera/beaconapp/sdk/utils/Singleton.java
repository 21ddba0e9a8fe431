package com.torvera.beaconapp.sdk.utils;

/**
 * Process-wide names of the current recording file and of the log folders.
 */
public class Singleton {

    private static Singleton mInstance;

    public String mFileName;
    public String mMainFolder;
    public String mSubFolder;

    /**
     * Synchronized so two first callers cannot each create an instance; the fields themselves are
     * not guarded.
     */
    public static synchronized Singleton getInstance() {
        if (mInstance == null) {
            mInstance = new Singleton();
        }
        return mInstance;
    }
}
