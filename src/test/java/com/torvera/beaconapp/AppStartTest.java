/*
 * Checks that starting the Robolectric application creates AutoBeaconApp and sets up the SDK with
 * the app's external files directory as its root folder.
 */
package com.torvera.beaconapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.torvera.beaconapp.sdk.utils.AutoBeaconSDKApplication;
import com.torvera.beaconapp.sdk.utils.Singleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startCreatesTheSdkApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AutoBeaconApp);
        assertEquals(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                AutoBeaconSDKApplication.getRootFile());
        // The SDK singleton holds the same main folder name that the trip tests pass when storing
        // trips.
        assertEquals("PhoneAppR", Singleton.getInstance().mMainFolder);
    }
}
