/*
 * Stand-in for Google Play services location (com.google.android.gms:play-services-location),
 * which works only through the Google Play services app, absent here.
 * Keeps each activity-updates request as the PendingIntent that the device's activity recogniser
 * fires, with an ActivityRecognitionResult in the intent's extras
 * (ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityRecognitionClient {

    private static final Map<PendingIntent, Long> sRequests = Collections.synchronizedMap(new LinkedHashMap<PendingIntent, Long>());

    public ActivityRecognitionClient(Context context) {
    }

    /**
     * Resolves at once; the real client's Task completes only once Play services answers.
     */
    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        sRequests.put(callbackIntent, detectionIntervalMillis);
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        sRequests.remove(callbackIntent);
        return Tasks.forResult(null);
    }

    /** The requests held, each PendingIntent with its detection interval: what the recogniser fires. */
    public static Map<PendingIntent, Long> getRequests() {
        return sRequests;
    }
}
