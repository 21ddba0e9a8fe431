package com.torvera.beaconapp.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvera.beaconapp.sdk.services.TrackerService;

/**
 * Broadcast receiver, fired by TrackerService's alarm, that asks the tracker service to stop itself
 * rather than stopping it directly.
 */
public class AlarmService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        stopTrackerService(context);
    }

    private void stopTrackerService(Context context){
        LogUtil.writeToTxtFile("AlarmService : Stopping tracker service");
        if(CommonMethods.isMyServiceRunning(TrackerService.class, context)){
            //Tracker service running, should stop the service
            Intent myServiceIntent = new Intent(context, TrackerService.class);
            // The "stop_service" action lets TrackerService run its own shutdown path when it
            // receives this intent.
            myServiceIntent.setAction("stop_service");
            context.startService(myServiceIntent);
        }
    }
}
