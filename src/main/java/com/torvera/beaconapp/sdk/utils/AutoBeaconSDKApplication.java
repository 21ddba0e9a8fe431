/*
 * Holds the default shared preferences and a static application context, and sets the Singleton's
 * log subfolder to today's date and its main folder from the stored app mode. The constructor must
 * run first, because until then getAppContext and getRootFile return null.
 */
package com.torvera.beaconapp.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AutoBeaconSDKApplication {

	private SharedPreferences mSharedPrefs;
	private static Context context;

	public AutoBeaconSDKApplication(Context context) {
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		Singleton.getInstance();
		AutoBeaconSDKApplication.context = context;

		// The day comes first, so the subfolder name is a two-digit day, a two-digit month and a
		// four-digit year, joined by dashes.
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
		String date = df.format(new Date());
		Singleton.getInstance().mSubFolder = date;
	}

	public void setLogFolder() {
		// Setting log folder
		String app_mode = mSharedPrefs.getString("app_mode", "DEVICE_ACCEL");

		// A missing key counts as DEVICE_ACCEL. Any stored mode other than the two names leaves
		// mMainFolder unchanged.
		if (app_mode.equals("BEACON")) {
			Singleton.getInstance().mMainFolder = "AutoBeacon";
		} else if (app_mode.equals("DEVICE_ACCEL")) {
			Singleton.getInstance().mMainFolder = "PhoneAppR";
		}
	}

	public static File getRootFile(){
		if(getAppContext() != null){
			return getAppContext().getExternalFilesDir(null);
		}
		return null;
	}

	public static Context getAppContext(){
		return AutoBeaconSDKApplication.context;
	}
}
