package com.torvera.beaconapp.sdk.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class PhoneCodeNew {

    private int error_code = 0; // 0 means no error, 1 means error in file operations

    private String log_folder = "";
    private String log_file = "";
    private ArrayList<String[]> gps_array = new ArrayList<String[]>();
    private String alert_details = "";
    private int Alert_Count = 0;
    private float acc_threshold = 10;
    private float OS_limit = 60;


    /**
     * Row state+1 of gps_array pairs with gps_speed[state], so gps_array needs at least
     * gps_speed.length + 1 rows. Column 0 is a millisecond time, columns 1 and 2 are latitude and
     * longitude, and column 6 is compared against acc_threshold. Returns [city+highway OS,
     * city+highway very OS, highway OS, highway very OS, moving samples]. If writing an alert
     * fails, it returns an empty list and sets error_code to 1.
     */
    private ArrayList<Object> OverspeedingCount(double[] gps_speed, int[] Highway, ArrayList<String[]> gps_array) {

        double start_time = 0;
        double peak_time = 0;

        double start_speed = 0;
        double peak_speed = 0;

        double start_location_lat = 0;
        double start_location_long = 0;
        double peak_location_lat = 0;
        double peak_location_long = 0;

        Boolean Alert_Status = false; //equivalent to status in overspeeding
        int state = 0;
        int moving_count = 0;
        int City_OS_Count = 0;

        int City_Very_OS_Count = 0;

        int Highway_OS_Count = 0;
        int Highway_Very_OS_Count = 0;
        for (state = 0; state < gps_speed.length; state++) {

            // Samples at 10 or more count as moving, whether or not they are overspeeding.
            if (gps_speed[state] >= 10)
                moving_count++;
            //City Overspeeding Classification
            if (Highway[state] == 0 && gps_speed[state] > OS_limit && gps_speed[state] <= OS_limit + 20.0 && Double.valueOf(gps_array.get(state + 1)[6]) <= acc_threshold)
                City_OS_Count++;
            else if (Highway[state] == 0 && gps_speed[state] > OS_limit + 20.0 && Double.valueOf(gps_array.get(state + 1)[6]) <= acc_threshold)
                City_Very_OS_Count++;
            //Highway Overspeeding Classification
            else if (Highway[state] == 1 && gps_speed[state] > OS_limit + 20.0 && gps_speed[state] <= OS_limit + 40.0 && Double.valueOf(gps_array.get(state + 1)[6]) <= acc_threshold)
                Highway_OS_Count++;
            else if (Highway[state] == 1 && gps_speed[state] > OS_limit + 40.0 && Double.valueOf(gps_array.get(state + 1)[6]) <= acc_threshold)
                Highway_Very_OS_Count++;

            //Check for overspeeding entry in case of highway
            if (!Alert_Status && gps_speed[state] > OS_limit && Highway[state] == 1 && Double.valueOf(gps_array.get(state + 1)[6]) <= acc_threshold) {
                // The highway and city entry branches record the same start and peak values. Entry
                // needs speed above OS_limit and column 6 at or below acc_threshold.
                Alert_Status = true;
                start_time = Double.valueOf(gps_array.get(state + 1)[0]);
                peak_time = Double.valueOf(gps_array.get(state + 1)[0]);
                // Rounds to one decimal, e.g. 72.46 becomes 72.5.
                start_speed = Math.round(gps_speed[state] * 10.0) / 10.0;
                peak_speed = Math.round(gps_speed[state] * 10.0) / 10.0;
                start_location_lat = Double.valueOf(gps_array.get(state + 1)[1]);
                peak_location_lat = Double.valueOf(gps_array.get(state + 1)[1]);
                start_location_long = Double.valueOf(gps_array.get(state + 1)[2]);
                peak_location_long = Double.valueOf(gps_array.get(state + 1)[2]);
            }
            //Check for overspeeding entry in case of city
            else if (!Alert_Status && gps_speed[state] > OS_limit && Highway[state] == 0 && Double.valueOf(gps_array.get(state + 1)[6]) <= acc_threshold) {
                Alert_Status = true;
                start_time = Double.valueOf(gps_array.get(state + 1)[0]);
                peak_time = Double.valueOf(gps_array.get(state + 1)[0]);
                start_speed = Math.round(gps_speed[state] * 10.0) / 10.0;
                peak_speed = Math.round(gps_speed[state] * 10.0) / 10.0;
                start_location_lat = Double.valueOf(gps_array.get(state + 1)[1]);
                peak_location_lat = Double.valueOf(gps_array.get(state + 1)[1]);
                start_location_long = Double.valueOf(gps_array.get(state + 1)[2]);
                peak_location_long = Double.valueOf(gps_array.get(state + 1)[2]);
            }
            //Check if the peak currently is stored is less than current speed
            else if (Alert_Status && gps_speed[state] > OS_limit) {

                // Only a strictly higher speed moves the peak, so on ties the earliest sample
                // stays the peak.
                if (gps_speed[state] > peak_speed) {

                    // Unlike start_speed, the peak is stored unrounded and is rounded only when it
                    // is written.
                    peak_speed = gps_speed[state];
                    peak_time = Double.valueOf(gps_array.get(state + 1)[0]);
                    peak_location_lat = Double.valueOf(gps_array.get(state + 1)[1]);
                    peak_location_long = Double.valueOf(gps_array.get(state + 1)[2]);

                }

                //change state of alert once speed is below overspeeding limit
            } else if (Alert_Status && (gps_speed[state] < OS_limit || Double.valueOf(gps_array.get(state + 1)[6]) <= acc_threshold)) {
                //write the data only if the alert lasted at least 5 seconds
                if ((Double.valueOf(gps_array.get(state + 1)[0]).longValue() - (long) start_time) / 1000 >= 5) {
                    // Every written alert is three lines: flag 1 for start, 2 for peak and 0 for
                    // end, each with time, speed, OS_limit, latitude and longitude. FileWriter
                    // appends to the alert_details path.
                    try {
                        FileWriter fstream = new FileWriter(alert_details, true);
                        String to_write = "";
                        // toPlainString keeps large millisecond times out of exponent form, e.g.
                        // 1.6E12 is written as 1600000000000.
                        BigDecimal big_star_time = BigDecimal.valueOf(start_time);
                        to_write = big_star_time.toPlainString() + ",OS," + Math.round(start_speed * 10.0) / 10.0 + "," + (int) OS_limit + ",1,," + start_location_lat + "," + start_location_long + "\n";
                        System.out.println("-----" + to_write);
                        fstream.write(to_write);
                        BigDecimal big_peak_time = BigDecimal.valueOf(peak_time);
                        to_write = big_peak_time.toPlainString() + ",OS," + Math.round(peak_speed * 10.0) / 10.0 + "," + (int) OS_limit + ",2,," + peak_location_lat + "," + peak_location_long + "\n";
                        System.out.println("-----" + to_write);
                        fstream.write(to_write);
                        BigDecimal big_end_time = BigDecimal.valueOf(Double.valueOf(gps_array.get(state + 1)[0]));
                        to_write = (big_end_time.toPlainString()) + ",OS," + Math.round(gps_speed[state] * 10.0) / 10.0 + "," + (int) OS_limit + ",0,," + gps_array.get(state + 1)[1] + "," + gps_array.get(state + 1)[2] + "\n";
                        System.out.println("-----" + to_write);
                        fstream.write(to_write);
                        fstream.close();
                    } catch (IOException e) {
                        System.out.println("Can't write in alert file 1");
                        e.printStackTrace();
                        error_code = 1;
                        // Counts collected so far are discarded and the caller gets an empty list.
                        return new ArrayList<Object>();
                    }
                    Alert_Count++;
                }
                // The alert closes even when it lasted under 5 seconds, so the next sample above
                // the limit starts a fresh alert.
                Alert_Status = false;
            }
        }
        //if till the end of file, the speed is still greater than OS threshold
        if (Alert_Status) {
            // After the loop, state equals gps_speed.length, so gps_array.get(state) is the last
            // row and gps_speed[state - 1] is the last speed. Worked example: start 1000 ms, end
            // 7000 ms gives 6 s, which meets the 5 s minimum.
            if ((Double.valueOf(gps_array.get(state)[0]).longValue() - (long) start_time) / 1000 >= 5) {
                try {
                    FileWriter fstream = new FileWriter(alert_details, true);

                    String to_write = "";
                    BigDecimal big_star_time = BigDecimal.valueOf(start_time);
                    to_write = big_star_time.toPlainString() + ",OS," + Math.round(start_speed * 10.0) / 10.0 + "," + (int) OS_limit + ",1,," + start_location_lat + "," + start_location_long + "\n";
                    System.out.println("-----" + to_write);
                    fstream.write(to_write);
                    BigDecimal big_peak_time = BigDecimal.valueOf(peak_time);
                    to_write = big_peak_time.toPlainString() + ",OS," + Math.round(peak_speed * 10.0) / 10.0 + "," + (int) OS_limit + ",2,," + peak_location_lat + "," + peak_location_long + "\n";
                    System.out.println("-----" + to_write);
                    fstream.write(to_write);
                    BigDecimal big_end_time = BigDecimal.valueOf(Double.valueOf(gps_array.get(state)[0]));
                    to_write = (big_end_time.toPlainString()) + ",OS," + Math.round(gps_speed[state - 1] * 10.0) / 10.0 + "," + (int) OS_limit + ",0,," + gps_array.get(state)[1] + "," + gps_array.get(state)[2] + "\n";
                    System.out.println("-----" + to_write);
                    fstream.write(to_write);
                    fstream.close();
                } catch (IOException e) {
                    System.out.println("Can't write in alert file 1");
                    e.printStackTrace();
                    error_code = 1;
                    return new ArrayList<Object>();
                }
                Alert_Count++;
            }
        }

        ArrayList<Object> OS_counts = new ArrayList<Object>();
        // Bands with OS_limit 60: city OS is 60 to 80 and very OS is above 80; highway OS is 80 to
        // 100 and very OS is above 100. Highway speeds from 60 to 80 start an alert but fall in no
        // band.
        OS_counts.add(City_OS_Count + Highway_OS_Count);
        OS_counts.add(City_Very_OS_Count + Highway_Very_OS_Count);
        OS_counts.add(Highway_OS_Count);
        OS_counts.add(Highway_Very_OS_Count);
        OS_counts.add(moving_count);

        return OS_counts;
    }

    /**
     * flname must list the same directory as path. Entries containing ".zip" are removed at any
     * age. Other entries must parse with df; those older than 7 days (604800 s) are removed, and
     * unparsable names are skipped.
     */
    private void delete_old_folders(File flname, DateFormat df, String path) {
        String[] dir_names;
        System.out.println(flname);
        dir_names = flname.list(); //array of all dir names
        Long date1 = System.currentTimeMillis(); //current date
        for (int i = 0; i < dir_names.length; i++) {
            System.out.println(dir_names[i]);
            try {
                if (dir_names[i].contains(".zip")) {
                    System.out.println("Removing file " + dir_names[i] + "....");
                    String writor = "Removing folder " + dir_names[i] + " ....\n";
                    write_log(log_folder + File.separator + log_file, writor);
                    // Each removal is logged before deleting. If logging fails, the whole pass
                    // stops and the remaining entries are kept.
                    if (error_code == 1) {
                        return;
                    }
                    new File(path + File.separator + dir_names[i]).delete();
                } else
                    //diff in seconds
                    if ((date1 - df.parse(dir_names[i]).getTime()) / 1000.0 > 7 * 86400) {
                        System.out.println("Removing folder " + dir_names[i] + " from backup....");
                        String writor = "Removing folder " + dir_names[i] + " from backup....\n";
                        write_log(log_folder + File.separator + log_file, writor);
                        if (error_code == 1) {
                            return;
                        }
                        // Only files directly inside the folder are deleted before the folder
                        // itself.
                        File fr = new File(path + File.separator + dir_names[i]);
                        if (fr.list() != null) {
                            for (String sr : fr.list()) {
                                new File(fr.getPath(), sr).delete();
                            }
                            fr.delete();
                        }
                    }
            } catch (ParseException e) {
                System.out.println("Folder name could not be parsed");
            }
        }
    }

    /**
     * Names must look like prefix_<seconds>.ext; the seconds are scaled to milliseconds before
     * comparing with the current time.
     */
    private void delete_flatfile_logs(File flname, String path) {
        String[] dir_names;
        dir_names = flname.list(); //array of all dir names
        Long date1 = System.currentTimeMillis(); //current date
        for (int i = 0; i < dir_names.length; i++) {
            // E.g. "log_1600000000.txt" gives 1600000000000 ms. A name without "_" or a numeric
            // part makes this throw.
            Long log_time = Long.parseLong(dir_names[i].split("_")[1].split("\\.")[0]) * 1000;
            System.out.println("log_time" + log_time);
            if ((date1 - log_time) / 1000.0 > 7 * 86400) {
                System.out.println("Removing log " + dir_names[i] + " from logs....");
                String writor = "Removing log " + dir_names[i] + " from logs....\n";
                write_log(log_folder + File.separator + log_file, writor);
                if (error_code == 1) {
                    return;
                }
                new File(path + File.separator + dir_names[i]).delete();
            }
        }
    }

    /**
     * Names must look like <milliseconds>.ext, with no scaling applied. Entries older than 7 days
     * are deleted after logging.
     */
    private void delete_flatfile_crash(File flname, String path) {
        String[] dir_names;
        dir_names = flname.list(); //array of all dir names
        Long date1 = System.currentTimeMillis(); //current date
        for (int i = 0; i < dir_names.length; i++) {
            Long log_time = Long.parseLong(dir_names[i].split("\\.")[0]);
            System.out.println("log_time" + log_time);
            if ((date1 - log_time) / 1000.0 > 7 * 86400) {
                System.out.println("Removing log " + dir_names[i] + " from crash....");
                String writor = "Removing log " + dir_names[i] + " from crash....\n";
                write_log(log_folder + File.separator + log_file, writor);
                if (error_code == 1) {
                    return;
                }
                new File(path + File.separator + dir_names[i]).delete();
            }
        }
    }

}
