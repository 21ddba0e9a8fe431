/*
 * Thin static wrappers over a FirebaseAnalytics instance that each caller obtains and passes in;
 * the class keeps no state of its own.
 */
package com.torvera.beaconapp.utils;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The screens' analytics calls, sent to Firebase Analytics.
 */
public class AutoBeaconAnalytics {

    /**
     * Returns the runtime class's simple name, e.g. "LoginActivity", which LoginActivity passes as
     * both screen name and screen class.
     */
    public static String getClassName(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    public static void logScreenName(FirebaseAnalytics firebaseAnalytics, Activity activity, String screenName, String screenClass) {
        firebaseAnalytics.setCurrentScreen(activity, screenName, screenClass);
    }

    /**
     * Logs the item (e.g. "sign_up", "edit_profile") as selected content of the given type.
     */
    public static void updateFirebaseEvent(FirebaseAnalytics firebaseAnalytics, String item, String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Firebase attaches this id to the events logged after the call.
     */
    public static void setUserId(FirebaseAnalytics firebaseAnalytics, String userId) {
        firebaseAnalytics.setUserId(userId);
    }

    /**
     * Logs the standard APP_OPEN event carrying id, name and content type; a null argument is
     * still put into the bundle under its key.
     */
    public static void updateFirebaseAppOpen(FirebaseAnalytics firebaseAnalytics, String itemId, String itemName, String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);
    }
}
