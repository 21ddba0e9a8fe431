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
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Locale;


/**
 * Trip scoring as the services run it: a log line (which makes the PhoneAppR/Logs folder), then
 * CommonMethods.processPhoneFiles over a made drive in PhoneAppR/input_data.
 */
@RunWith(RobolectricTestRunner.class)
public class TripScoringTest {

    /**
     * Expected strings below embed this value and times counted from it.
     */
    public static final long START = 1700000000000L;

    /** One accelerometer+GPS line per second, as AccelerometerService.writeDataAcc writes them, heading north. */
    public static void writeDrive(long start, double... speeds) throws IOException {
        File input = new File(AutoBeaconSDKApplication.getRootFile(), "PhoneAppR/input_data");
        input.mkdirs();
        StringBuilder drive = new StringBuilder();
        double lat = 12.97;
        for (int i = 0; i < speeds.length; i++) {
            long t = start + 1000L * i;
            // Locale.US keeps "." as the decimal mark; a locale with a decimal comma would add
            // fields to the CSV line.
            drive.append(String.format(Locale.US, "$$4,%d,%f,%f,%f,1,%d,%f,%f,%f,%f,%f,%f\n",
                    t, 0.1, 0.2, 9.8, t, lat, 77.59, speeds[i], 900.0, 0.0, 5.0));
            // 111195 m per degree of latitude. At 10 m/s for 20 s: 12.97 + 200/111195 =
            // 12.9717986, printed as 12.971799.
            lat += speeds[i] / 111195;
        }
        // Files.write truncates, so writing again with the same start replaces the drive.
        Files.write(new File(input, start + ".csv").toPath(), drive.toString().getBytes());
    }

    /** One fix per second at a steady speed, the step into each fix taken along the given bearing (degrees). */
    private static void writeTurns(long start, double speed, double... bearings) throws IOException {
        File input = new File(AutoBeaconSDKApplication.getRootFile(), "PhoneAppR/input_data");
        input.mkdirs();
        StringBuilder drive = new StringBuilder();
        double lat = 12.97, lng = 77.59;
        for (int i = 0; i < bearings.length; i++) {
            long t = start + 1000L * i;
            double b = Math.toRadians(bearings[i]);
            lat += speed * Math.cos(b) / 111195;
            // Dividing by cos(lat) makes the east step come out as speed metres at this latitude.
            lng += speed * Math.sin(b) / (111195 * Math.cos(Math.toRadians(lat)));
            drive.append(String.format(Locale.US, "$$4,%d,%f,%f,%f,1,%d,%f,%f,%f,%f,%f,%f\n",
                    t, 0.1, 0.2, 9.8, t, lat, lng, speed, 900.0, bearings[i], 5.0));
        }
        Files.write(new File(input, start + ".csv").toPath(), drive.toString().getBytes());
    }

    /** Appends gyroscope lines at 10 Hz from second `from` to second `to` of the drive, swinging +-4 rad/s about x. */
    private static void appendGyro(long start, int from, int to) throws IOException {
        StringBuilder gyro = new StringBuilder();
        for (int i = from * 10; i < to * 10; i++) {
            gyro.append(String.format(Locale.US, "$$3,%d,%f,%f,%f\n", start + 100L * i, i % 2 == 0 ? 4.0 : -4.0, 0.0, 0.0));
        }
        // APPEND without CREATE throws if the drive file is missing, so the drive must be written
        // first.
        Files.write(new File(AutoBeaconSDKApplication.getRootFile(), "PhoneAppR/input_data/" + start + ".csv").toPath(),
                gyro.toString().getBytes(), StandardOpenOption.APPEND);
    }

    /**
     * A phone held still in the car (gyro 0, gravity on z, the car's forward axis 30 degrees off the phone's x axis):
     * accelerometer at 50 Hz, every 50th line also a GPS fix, gyro at 10 Hz; the car speeds up and brakes at 2 m/s2
     * for 6 s every 40 s. Accelerometer lines in [gapFrom, gapTo) seconds are left out.
     */
    private static void writeHeldPhoneDrive(long start, int seconds, int gapFrom, int gapTo) throws IOException {
        File input = new File(AutoBeaconSDKApplication.getRootFile(), "PhoneAppR/input_data");
        input.mkdirs();
        StringBuilder drive = new StringBuilder();
        double speed = 10.0, lat = 12.97;
        for (int k = 0; k < seconds * 50; k++) {
            long t = start + 20L * k;
            int second = k / 50;
            // +2 in seconds 20 to 25 of each 80, -2 in seconds 60 to 65, so every speed-up is
            // later matched by braking.
            double a = second % 40 >= 20 && second % 40 < 26 ? (second % 80 < 40 ? 2.0 : -2.0) : 0.0;
            // Every 5th of the 50 lines a second gives gyro at 10 Hz.
            if (k % 5 == 0) {
                drive.append(String.format(Locale.US, "$$3,%d,%f,%f,%f\n", t, 0.0, 0.0, 0.0));
            }
            if (second < gapFrom || second >= gapTo) {
                drive.append(String.format(Locale.US, "$$4,%d,%f,%f,%f", t, a * 0.5, a * 0.866, 9.8));
                // Every 50th line carries a fix: GPS at 1 Hz.
                drive.append(k % 50 == 0 ? String.format(Locale.US, ",1,%d,%f,%f,%f,%f,%f,%f\n",
                        t, lat, 77.59, speed, 900.0, 0.0, 5.0) : "\n");
            }
            // Each line is 1/50 s, so speed and latitude advance by a fiftieth of a second.
            speed += a / 50;
            lat += speed / 50 / 111195;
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

        // Same start, so this single fix replaces the slow drive.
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

    @Test
    public void brakingRightAfterAHardAccelerationGivesBothAlerts() throws IOException {
        double[] speeds = steady(10.0, 42);
        speeds[20] = 13.0;                     // +3 m/s in one second, then -3 m/s in the next
        writeDrive(START, speeds);
        score();

        String alerts = read("1700000000000_Alert_Details.txt");
        assertTrue(alerts, alerts.contains("\n1700000020000,HA,0.3,0,1,Medium,"));
        assertTrue(alerts, alerts.contains("\n1700000021000,SB,-0.3,0,1,Medium,"));
    }

    @Test
    public void aSharpTurnFollowedByOneMediumTurnCountsItOnce() throws IOException {
        double[] bearings = new double[60];    // 36 km/h: a 40 degree bend, then 4 s on, then two 25 degree steps
        Arrays.fill(bearings, 20, 25, 40.0);
        bearings[25] = 65.0;
        Arrays.fill(bearings, 26, 60, 90.0);
        writeTurns(START, 10.0, bearings);
        score();

        String trip = read("Trip_Summary.csv");
        assertTrue(trip, trip.contains(";FCLS:100.0;FCMS:50.0;FCHS:50.0;"));
    }

    @Test
    public void distractionAfterAMinuteWithoutGyroDataIsStillFound() throws IOException {
        writeDrive(START, steady(15.0, 180));  // 54 km/h for three minutes
        appendGyro(START, 0, 30);              // phone handled for 30 s, then no gyro data until 130 s
        appendGyro(START, 130, 170);
        score();

        assertTrue(read("1700000000000_Alert_Details.txt").contains("\n1700000000000,DD,70,0,1,,12.97,77.59\n"));
    }

    @Test
    public void accelerometerEventsAreFoundAcrossAGapInTheAccelerometerData() throws IOException {
        writeHeldPhoneDrive(START, 200, 102, 105);   // no accelerometer lines for 3 s of the speed-up at 100 s
        score();

        assertTrue(read("Trip_Summary.csv").contains(";ST:199.9;ACT:199.9;"));
        assertTrue(read("1700000000000_Alert_Details.txt").contains("\n1700000100000,HA,0.2,0,1,Low,"));
    }
}
