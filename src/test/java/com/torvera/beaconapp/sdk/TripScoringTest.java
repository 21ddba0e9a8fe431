package com.torvera.beaconapp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvera.beaconapp.sdk.utils.AutoBeaconSDKApplication;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.LogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;


/**
 * Trip scoring as the services run it: a log line (which makes the PhoneAppR/Logs folder), then
 * CommonMethods.processPhoneFiles over a made drive in PhoneAppR/input_data.
 */
@RunWith(RobolectricTestRunner.class)
public class TripScoringTest {

    public static final long START = 1700000000000L;

    /** One accelerometer+GPS line per second, as AccelerometerService.writeDataAcc writes them, heading north. */
    public static void writeDrive(long start, double... speeds) throws IOException {
        File input = new File(AutoBeaconSDKApplication.getRootFile(), "PhoneAppR/input_data");
        input.mkdirs();
        StringBuilder drive = new StringBuilder();
        double lat = 12.97;
        for (int i = 0; i < speeds.length; i++) {
            long t = start + 1000L * i;
            drive.append(String.format(Locale.US, "$$4,%d,%f,%f,%f,1,%d,%f,%f,%f,%f,%f,%f\n",
                    t, 0.1, 0.2, 9.8, t, lat, 77.59, speeds[i], 900.0, 0.0, 5.0));
            lat += speeds[i] / 111195;
        }
        Files.write(new File(input, start + ".csv").toPath(), drive.toString().getBytes());
    }

    public static double[] steady(double speed, int seconds) {
        double[] speeds = new double[seconds];
        Arrays.fill(speeds, speed);
        return speeds;
    }

    private static void score() {
        LogUtil.writeToTxtFile("Running phone P 1");
        CommonMethods.processPhoneFiles();
    }

    private static File output(String name) {
        return new File(AutoBeaconSDKApplication.getRootFile(), "PhoneAppR/output_folder/" + name);
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(output(name).toPath()));
    }

    @Test
    public void steadyDriveOverTheLimitGivesATripWithOverspeeding() throws IOException {
        writeDrive(START, steady(20.0, 30));          // 72 km/h for 29 s
        score();

        String[] trips = read("Trip_Summary.csv").trim().split("\n");
        assertEquals(1, trips.length);
        assertTrue(trips[0], trips[0].startsWith("1700000000000,1700000000000,1700000029000,1,12.97,77.59,"));
        assertTrue(trips[0], trips[0].contains(",{SD:90.0;OS:50.0;SB:100.0;HA:100.0;FC:100.0;DD:100.0},Be mindful of Overspeeding,"));
        assertTrue(read("1700000000000_Alert_Details.txt").contains("\n1700000000000,OS,72.0,60,1,,12.97,77.59\n"));
    }

    @Test
    public void tooSlowOrTooShortDriveGivesNoTrip() throws IOException {
        writeDrive(START, steady(3.0, 30));           // 10.8 km/h: median speed under 15 km/h
        score();
        assertFalse(output("Trip_Summary.csv").exists());

        writeDrive(START, steady(20.0, 1));           // a single fix
        score();
        assertFalse(output("Trip_Summary.csv").exists());
        assertFalse(output("1700000000000_Alert_Details.txt").exists());
    }

    @Test
    public void hardAccelerationGivesItsAlert() throws IOException {
        double[] speeds = steady(16.0, 42);
        Arrays.fill(speeds, 0, 20, 10.0);
        speeds[20] = 13.0;                     // +3 m/s in one second
        writeDrive(START, speeds);
        score();

        assertTrue(read("1700000000000_Alert_Details.txt").contains("\n1700000020000,HA,0.3,0,1,Medium,12.971799,77.59\n"));
        assertTrue(read("Trip_Summary.csv").contains("Be mindful of Hard Acceleration"));
    }
}
