/*
 * Logs Bluetooth ACL connect, disconnect-request and disconnect broadcasts. On a connect, it
 * starts the accelerometer service, but only when the phone is in DEVICE_ACCEL mode and the
 * connected device's address equals the stored vehicle MAC address. onReceive reloads the
 * preferences into a field on every broadcast, and startAccelerometerServiceCheck reads that
 * field, so it relies on onReceive running first. A service that is already running is restarted
 * only when the accel_service_status preference is false.
 */
package com.torvera.beaconapp.sdk.utils;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.torvera.beaconapp.sdk.services.AccelerometerService;

import java.util.Objects;

public class BtConnectionReceiver extends BroadcastReceiver {

    BluetoothDevice mBluetoothDevice;
    SharedPreferences mSharedPrefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Check for bluetooth connection
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // requireNonNull throws on a broadcast with no action. Actions other than the three cases
        // below fall through and are ignored.
        switch (Objects.requireNonNull(intent.getAction())) {
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                LogUtil.writeToTxtFile("Connected to bluetooth device");

                // Check for the application mode : if Device or Beacon
                String app_mode = mSharedPrefs.getString("app_mode", "");
                // The default here is empty, so an empty value means the mode was never saved. The
                // same outcome is logged as for any mode other than DEVICE_ACCEL.
                if(app_mode.isEmpty()){
                    LogUtil.writeToTxtFile("Phone mode not active. Accelerometer service not started");
                }else if(app_mode.equals("DEVICE_ACCEL")){
                    mBluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    LogUtil.writeToTxtFile("Device : " + mBluetoothDevice.getName());
                    // The literal default doubles as a marker for no saved address, so the address
                    // comparison runs only once a real address has been stored.
                    String mac_address = mSharedPrefs.getString("vehicle_bt_device_mac_address", "Bluetooth MAC Address");

                    if(mac_address.equals("Bluetooth MAC Address")){
                        // Device MAC address not added
                        LogUtil.writeToTxtFile("Vehicle Bluetooth not added");
                    }else if(mBluetoothDevice.getAddress().equals(mac_address)){
                        // Bluetooth device added and is the same as that connected, so the accelerometer service should be started
                        startAccelerometerServiceCheck(context);
                    }
                }else{
                    LogUtil.writeToTxtFile("Phone mode not active. Accelerometer service not started");
                }
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                LogUtil.writeToTxtFile("Disconnection from bluetooth device requested");
                mBluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogUtil.writeToTxtFile("Device : " + mBluetoothDevice.getName());
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                LogUtil.writeToTxtFile("Disconnected from bluetooth device");
                mBluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogUtil.writeToTxtFile("Device : " + mBluetoothDevice.getName());
                break;
        }
    }

    private void startAccelerometerServiceCheck(Context context){
        LogUtil.writeToTxtFile("Connected to car Bluetooth. Starting accelerometer service");
        // If the service is not running, it is started fresh and the status flag is not checked.
        if (!CommonMethods.isMyServiceRunning(AccelerometerService.class, context)) {
            startAccelerometerService(context);
        }else{
            LogUtil.writeToTxtFile("Accelerometer service already running");
            // A false status means the running service is treated as inactive. It is stopped and
            // started again instead of being left as it is.
            boolean accel_service_status = mSharedPrefs.getBoolean("accel_service_status", false);
            if(!accel_service_status){
                LogUtil.writeToTxtFile("Stopping and starting accelerometer service");
                context.stopService(new Intent(context, AccelerometerService.class));
                startAccelerometerService(context);
            }
        }
    }

    private void startAccelerometerService(Context context){
        LogUtil.writeToTxtFile("Starting Accelerometer service");
        Intent myServiceIntent = new Intent(context, AccelerometerService.class);
        myServiceIntent.setAction("start_service");
        // From Android O, a start from the background must use startForegroundService. The started
        // service then has to call startForeground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(myServiceIntent);
        } else {
            context.startService(myServiceIntent);
        }
    }
}
