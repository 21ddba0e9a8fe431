package com.torvera.beaconapp.sdk.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

public class PhoneCodeNew {

    private int error_code = 0;
    private String log_folder = "";
    private String log_file="";
    private String alert_details = "";

    private int Alert_Count = 0;

    private float bump_limit = 3.5f;
    private float y_mean = 0.0f;
    private float z_mean = 9.8f;
    private float SL_high = 3.5f;
    private float SL_moderate = 2.5f;

    private int aa = 0;
    private int da = 0;
    private int ta = 0;

    /**
     * Returns bump times truncated to whole seconds in milliseconds, each listed once, in the
     * order they are found; an empty or one-peak input gives an empty list.
     */
    private ArrayList<Long> bumps(ArrayList<double[]> df, ArrayList<double[]> df_gps, double mean_of_z, String deviceId) {

        ArrayList<Long> bump = new ArrayList<>();
        ArrayList<double[]> peaks = new ArrayList<>();

        // mark samples beyond the bump limit above (+1) or below (-1) the mean of z
        for (int i = 0; i < df.size(); i++) {
            // Column 0 is the timestamp in milliseconds and column 3 is the z acceleration;
            // samples within the limit on either side are ignored.
            if (df.get(i)[3] > mean_of_z + bump_limit) {
                peaks.add(new double[]{df.get(i)[0], 1, i});
            } else if (df.get(i)[3] < mean_of_z - bump_limit) {
                peaks.add(new double[]{df.get(i)[0], -1, i});
            }
        }

        // opposite peaks within one second form a bump, stored by its starting second
        for (int i = 0; i < peaks.size() - 1; i++) {
            System.out.println("hereeee list "+Arrays.toString(peaks.get(i)));
            // Only neighbouring peaks with opposite signs are paired, e.g. +1 at 12400 ms and -1
            // at 13300 ms give 0.9 s, which counts, while a same-sign run never forms a bump.
            if (peaks.get(i + 1)[1] != peaks.get(i)[1] && (peaks.get(i + 1)[0] - peaks.get(i)[0]) / 1000 <= 1) {
                System.out.println("hereeee list this"+Arrays.toString(peaks.get(i)));
                // Floors to the starting second, e.g. 12400 ms becomes 12000, so several pairs
                // inside one second merge into one entry.
                long bump_time = (long) (peaks.get(i)[0] / 1000) * 1000;
                if (!bump.contains(bump_time)) {
                    bump.add(bump_time);
                }
            }
        }

        if (bump.size() == 1) {
            System.out.println("hereeee1 "+bump.get(0));
        }

        return bump;
    }
    
    /**
     * The stable, theta, phi and psi lists and acc_dec_turn are all indexed by the same
     * stable-period index and must have equal length.
     */
    private void event_detection(final ArrayList<double[]> df_acc, ArrayList<double[]> df_gps, ArrayList<double[]> stable, ArrayList<Object> theta_arr1, ArrayList<Object> phipre_arr1, final ArrayList<Object> psipost_arr1, final String deviceid, final ArrayList<Object> acc_dec_turn) {
        // c counts accepted samples inside the current window and indexes the per-sample angle
        // lists; it restarts at -1 for each window.
        for (int index = 0, c; index < stable.size(); index++) {

            c = -1;
            double[] list = stable.get(index);

            System.out.println("\ntime"+list[0]+list[1]);

            String text0 = "\ntime "+list[0]+" "+list[1]+"\n";

            // Every log write can set error_code, and processing stops at the first failure.
            write_log(log_folder+File.separator+log_file, text0);

            if (error_code == 1) {
                return;
            }

            //orientation information
            if (Double.isNaN((double) psipost_arr1.get(index))) {
                System.out.println("Angles are not defined");
                String text = "Angles are not defined\n";


                write_log(log_folder+File.separator+log_file, text);

                if (error_code == 1) {
                    return;
                }
            } else {

                double rot_mat_y;
                double rot_mat_z;
                double rot_mat_x;
                // rotating acc values from device's frame of reference
                // to manually defined frame of reference on the phone (phi)
                // and on the vehicle (theta, psi)

                final ArrayList<Double> z_ax = new ArrayList<>();
                // gps data inside the stable duration
                ArrayList<double[]> segment_df_gps = new ArrayList<>();

                for (int i_loc = 0; i_loc < df_gps.size(); i_loc++) {
                    // Window bounds are exclusive at both ends for both GPS and acceleration
                    // samples.
                    if (df_gps.get(i_loc)[0] > list[0] && df_gps.get(i_loc)[0] < list[1]) {
                        segment_df_gps.add(df_gps.get(i_loc));
                    }
                }

                ArrayList<double[]> df_acc_rotated = new ArrayList<>();
                for (int i = 0; i < df_acc.size(); i++) {

                    if (!Double.isNaN(df_acc.get(i)[0])) {
                        if (df_acc.get(i)[0] > list[0] && df_acc.get(i)[0] < list[1]) {

                            // c is advanced before the NaN check on the rotated values, so it
                            // stays aligned with the angle lists even when a sample is later
                            // dropped.
                            c++;

                            // A flag of 0 means a single phi and theta for the whole window; any
                            // other value expects lists with one angle per in-window sample, while
                            // psi is always one value per window.
                            if (stable.get(index)[2] == 0) {

                                // The order matters: first rotate about z by phi in the phone
                                // frame, then about y by theta, then about z by psi into the
                                // vehicle frame.
                                rot_mat_x = df_acc.get(i)[1] * Math.cos((double) phipre_arr1.get(index)) + df_acc.get(i)[2] * Math.sin((double) phipre_arr1.get(index));
                                rot_mat_y = -df_acc.get(i)[1] * Math.sin((double) phipre_arr1.get(index)) + df_acc.get(i)[2] * Math.cos((double) phipre_arr1.get(index));
                                rot_mat_z = df_acc.get(i)[3];

                                double x = rot_mat_x * Math.cos((double) theta_arr1.get(index)) - rot_mat_z * Math.sin((double) theta_arr1.get(index));
                                double z = rot_mat_x * Math.sin((double) theta_arr1.get(index)) + rot_mat_z * Math.cos((double) theta_arr1.get(index));
                                double y = rot_mat_y;

                                rot_mat_x = x * Math.cos((double) psipost_arr1.get(index)) + y * Math.sin((double) psipost_arr1.get(index));
                                rot_mat_y = -x * Math.sin((double) psipost_arr1.get(index)) + y * Math.cos((double) psipost_arr1.get(index));
                                rot_mat_z = z;

                            } else {

                                rot_mat_x = df_acc.get(i)[1] * Math.cos((double) ((ArrayList) phipre_arr1.get(index)).get(c)) + df_acc.get(i)[2] * Math.sin((double) ((ArrayList) phipre_arr1.get(index)).get(c));
                                rot_mat_y = -df_acc.get(i)[1] * Math.sin((double) ((ArrayList) phipre_arr1.get(index)).get(c)) + df_acc.get(i)[2] * Math.cos((double) ((ArrayList) phipre_arr1.get(index)).get(c));
                                rot_mat_z = df_acc.get(i)[3];

                                double x = rot_mat_x * Math.cos((double) ((ArrayList) theta_arr1.get(index)).get(c)) - rot_mat_z * Math.sin((double) ((ArrayList) theta_arr1.get(index)).get(c));
                                double z = rot_mat_x * Math.sin((double) ((ArrayList) theta_arr1.get(index)).get(c)) + rot_mat_z * Math.cos((double) ((ArrayList) theta_arr1.get(index)).get(c));
                                double y = rot_mat_y;

                                rot_mat_x = x * Math.cos((double) psipost_arr1.get(index)) + y * Math.sin((double) psipost_arr1.get(index));
                                rot_mat_y = -x * Math.sin((double) psipost_arr1.get(index)) + y * Math.cos((double) psipost_arr1.get(index));
                                rot_mat_z = z;

                            }

                            double[] a_list = new double[4];

                            a_list[0] = df_acc.get(i)[0];
                            a_list[1] = rot_mat_x;
                            a_list[2] = rot_mat_y;
                            a_list[3] = rot_mat_z;

                            if (!Double.isNaN(a_list[1]) && !Double.isNaN(a_list[2]) && !Double.isNaN(a_list[3])) {

                                df_acc_rotated.add(a_list);
                                z_ax.add(rot_mat_z);

                            }
                        }
                    }
                }

                ArrayList mark_list = (ArrayList) acc_dec_turn.get(index);
                // Detect bumps
                double z_mean1 = mean(z_ax);
                ArrayList<Long> bump = bumps(df_acc_rotated, segment_df_gps, z_mean1, deviceid);

                detecting_events(df_acc_rotated, segment_df_gps, bump, mark_list, deviceid);
                if (error_code == 1) {
                    return;
                }

            }

        }
    }

    private double findcost(double[] list1, ArrayList<Double> list2) {


        // Dynamic-time-warping table: row 0 and column 0 are infinite except [0][0], so every path
        // must start by pairing the first elements of both series.
        double[][] matrix = new double[list1.length + 1][list2.size() + 1];

        matrix[0][0] = 0;

        for (int i = 1; i < (list1.length + 1); i++) {
            matrix[i][0] = Double.POSITIVE_INFINITY;
        }

        for (int i = 1; i < (list2.size() + 1); i++) {
            matrix[0][i] = Double.POSITIVE_INFINITY;
        }

        for (int i = 0; i < list1.length; i++) {
            for (int j = 0; j < list2.size(); j++) {
                double penalty = Math.pow((list1[i] - list2.get(j)), 2);
                // Each cell adds the squared difference to the cheapest of left, up or diagonal,
                // e.g. values 2 and 5 add 9 to the best neighbouring cost.
                matrix[i + 1][j + 1] = penalty + Math.min(Math.min(matrix[i + 1][j], matrix[i][j + 1]), matrix[i][j]);
            }
        }

        // Starts from the full alignment cost; the walk below then adds every cell on the path
        // back to the origin, so the returned value is larger than the plain table cost.
        double cost = matrix[list1.length][list2.size()];


        System.out.println();

        int x = list1.length;
        int y = list2.size();
        // The walk reads index x-1 and y-1 together, so it can only end cleanly when x and y reach
        // zero at the same step; with an empty list, or when one index hits zero first, it reads
        // index -1 and throws.
        while ((x != 0) || (y != 0)) {
            if ((matrix[x - 1][y - 1] <= matrix[x - 1][y]) && (matrix[x - 1][y - 1] <= matrix[x][y - 1])) {
                cost += matrix[x - 1][y - 1];
                x = x - 1;
                y = y - 1;
            } else if ((matrix[x - 1][y] <= matrix[x - 1][y - 1]) && (matrix[x - 1][y] <= matrix[x][y - 1])) {
                cost += matrix[x - 1][y];
                x = x - 1;

            } else {
                cost += matrix[x][y - 1];
                y = y - 1;
            }

        }

        return cost;

    }

    /**
     * class_ must be sorted second-aligned times in milliseconds; the result holds the starts
     * removed by the axis check, those removed by a bump, then the low, medium and high counts.
     */
    private ArrayList<Object> calculate_events(ArrayList<double[]> df, ArrayList<double[]> df_gps, ArrayList<Long> bump, ArrayList<Double> class_, String event_type, String sign) {

        System.out.println("lenDf"+df.size());

        ArrayList<Object> object_for_events = new ArrayList<>();
        // event identification


        ArrayList<Double> removeclass = new ArrayList<>();
        ArrayList<Double> removebump = new ArrayList<>();

        Dictionary event_count_check = new Hashtable();
        Dictionary event_length_check = new Hashtable();

        ArrayList event_start = new ArrayList();
        double epre = 0;
        for (int i = 0; i < class_.size(); i++) {
            if (i == 0) {
                epre = class_.get(i);
                event_count_check.put(epre, 1);
                event_length_check.put(epre, 1);
                event_start.add(epre);
            } else if (class_.get(i) == (class_.get(i - 1) + 1000)) {
                event_count_check.put(epre, (int) event_count_check.get(epre) + 1);
                event_length_check.put(epre, (int) event_length_check.get(epre) + 1);
            } else {
                epre = class_.get(i);
                event_count_check.put(epre, 1);
                event_length_check.put(epre, 1);
                event_start.add(epre);
            }
        }


        // remove events based on bump, y, z-axis

        for (Object einfo1 : event_start) {
            double einfo = (double) einfo1;

            ArrayList<Double> new_df_y = new ArrayList<>();
            ArrayList<Double> new_df_z = new ArrayList<>();

            for (int i = 0; i < df.size(); i++) {
                if (df.get(i)[0] >= einfo && df.get(i)[0] <= (einfo + (int) event_length_check.get(einfo) * 1000)) {
                    new_df_y.add(df.get(i)[2]);
                    new_df_z.add(df.get(i)[3]);
                }
            }

            // The event type is compared by reference, so only the same string instances as the
            // literals "HA", "SB" and "FC" match; the same holds for sign.
            if (event_type == "HA" || event_type == "SB") {
                // Acceleration and braking events are dropped when the mean lateral y leaves
                // y_mean plus or minus 1.5; turns are dropped when mean z leaves z_mean plus or
                // minus 1.5.
                if (mean(new_df_y) > y_mean + 1.5 || mean(new_df_y) < y_mean - 1.5) {
                    removeclass.add(einfo);
                    event_count_check.remove(einfo);
                    continue;
                }
            } else {
                if (mean(new_df_z) > z_mean + 1.5 || mean(new_df_z) < z_mean - 1.5) {
                    removeclass.add(einfo);
                    event_count_check.remove(einfo);
                    continue;
                }
            }

            System.out.println("hereeeee"+bump.size());

            for (Object bump_event1 : bump) {

                double bump_event = (long) bump_event1;

                // The bump window uses the count entry, which matches the length at this point
                // because the count is still unchanged.
                if (bump_event >= einfo && bump_event <= (einfo + (int) event_count_check.get(einfo) * 1000)) {

                    System.out.println("removing"+einfo);

                    String text31 = "removing "+ einfo +"\n";

                    write_log(log_folder+File.separator+log_file, text31);
                    if (error_code == 1) {
                        return object_for_events;
                    }

                    removebump.add(einfo);
                    event_count_check.remove(einfo);
                    break;
                }
            }

        }


        // count events per severity level
        int lowS = 0;
        int midS = 0;
        int highS = 0;

        // Only events left after both removals are reported; the Hashtable gives them in no set
        // time order.
        Enumeration eventobj2 = event_count_check.keys();

        while (eventobj2.hasMoreElements()) {
            double einfo = (double) eventobj2.nextElement();

            // identify GPS locations for the detected events
            ArrayList<Double> new_df_lat = new ArrayList<>();
            ArrayList<Double> new_df_lon = new ArrayList<>();
            ArrayList<Double> new_df2_lat = new ArrayList<>();
            ArrayList<Double> new_df2_lon = new ArrayList<>();
            for (int i = 0; i < df_gps.size(); i++) { // loop through all gps data

                // GPS fixes inside the event are preferred and the first one is used; otherwise
                // the last fix read at or before the start is used; with neither, the event is
                // skipped without counting.
                if (df_gps.get(i)[0] <= einfo) {
                    new_df2_lat.add(df_gps.get(i)[1]);
                    new_df2_lon.add(df_gps.get(i)[2]);
                }

                if (df_gps.get(i)[0] >= einfo && df_gps.get(i)[0] <= (einfo + (int) event_count_check.get(einfo) * 1000)) {
                    new_df_lat.add(df_gps.get(i)[1]);
                    new_df_lon.add(df_gps.get(i)[2]);
                }
            }

            double latMean = 0;
            double lonMean = 0;

            if (new_df_lat.size() == 0) {
                if (new_df2_lat.size() == 0) {
                    System.out.println("Skipping because nearby gps data is not available");
                    continue;
                }
                latMean = new_df2_lat.get(new_df2_lat.size() - 1);
                lonMean = new_df2_lon.get(new_df2_lon.size() - 1);
            } else {
                latMean = new_df_lat.get(0);
                lonMean = new_df_lon.get(0);
            }
            // identify the severity of the events left after the bump and axis checks
            ArrayList<Double> event_acc_df2 = new ArrayList<>();

            if (event_type == "HA" || event_type == "SB") {
                // check acc_x
                for (int i = 0; i < df.size(); i++) {
                    if (df.get(i)[0] >= einfo && df.get(i)[0] <= (einfo + (int) event_count_check.get(einfo) * 1000)) {
                        event_acc_df2.add(df.get(i)[1]);
                    }
                }
            } else {
                // check acc_y
                for (int i = 0; i < df.size(); i++) {
                    if (df.get(i)[0] >= einfo && df.get(i)[0] <= (einfo + (int) event_count_check.get(einfo) * 1000)) {
                        event_acc_df2.add(df.get(i)[2]);
                    }
                }
            }

            double severity;
            if (event_acc_df2.size() >= 3) {

                // Severity is the largest ("+") or smallest ("-") three-sample moving average,
                // e.g. 1, 4, 4, 1 gives averages 3 and 3, so the result is 3.
                severity = (event_acc_df2.get(0) + event_acc_df2.get(1) + event_acc_df2.get(2)) / 3;
                if (sign == "+") {
                    for (int i = 1; i < event_acc_df2.size() - 1; i++) {
                        double eventSeverity = (event_acc_df2.get(i - 1) + event_acc_df2.get(i) + event_acc_df2.get(i + 1)) / 3;
                        if (eventSeverity > severity) {
                            severity = eventSeverity;
                        }
                    }
                } else { // "-"
                    for (int i = 1; i < event_acc_df2.size() - 1; i++) {
                        double eventSeverity = (event_acc_df2.get(i - 1) + event_acc_df2.get(i) + event_acc_df2.get(i + 1)) / 3;
                        if (eventSeverity < severity) {
                            severity = eventSeverity;
                        }
                    }
                }

            } else {
                // When event has length less than 3
                // If length=1: event_severity=accVal[0]; If length=2: the larger ("+") or smaller ("-") value
                if (event_acc_df2.size() == 0) {
                    // With no samples, severity is NaN, every comparison is false, so the event
                    // falls into Low.
                    severity = Double.NaN;
                } else if (event_acc_df2.size() == 1) {
                    severity = event_acc_df2.get(0);
                } else {
                    if (sign == "+") {
                        severity = Math.max(event_acc_df2.get(0), event_acc_df2.get(1));

                        if (Double.isNaN(severity) && !Double.isNaN(Math.min(event_acc_df2.get(0), event_acc_df2.get(1)))) {
                            severity = Math.min(event_acc_df2.get(0), event_acc_df2.get(1));
                        }
                    } else {
                        severity = Math.min(event_acc_df2.get(0), event_acc_df2.get(1));
                        if (Double.isNaN(severity) && !Double.isNaN(Math.max(event_acc_df2.get(0), event_acc_df2.get(1)))) {
                            severity = Math.max(event_acc_df2.get(0), event_acc_df2.get(1));
                        }
                    }
                }
            }
            String SL;

            // Thresholds are mirrored for negative events: below -3.5 is High and from -3.5 up to
            // below -2.5 is Medium.
            if (sign == "+") {
                if (severity > SL_high) {
                    SL = "High";
                    highS = highS+1;
                } else if (severity > SL_moderate && severity <= SL_high) {
                    SL = "Medium";
                    midS = midS+1;
                } else {
                    SL = "Low";
                    lowS = lowS+1;
                }
            } else if (sign == "-") {
                if (severity < -SL_high) {
                    SL = "High";
                    highS = highS+1;
                } else if (severity < -SL_moderate && severity >= -SL_high) {
                    SL = "Medium";
                    midS = midS+1;
                } else {
                    SL = "Low";
                    lowS = lowS + 1;
                }
            } else {
                SL = "";
            }

            try {

                FileWriter fw = new FileWriter(alert_details, true); //the true will append the new data

                // The severity is written in units of g, rounded to one decimal, e.g. 4.9 / 9.8
                // gives 0.5; the file is opened in append mode for every event.
                String text = BigDecimal.valueOf(einfo).toPlainString()+","+ event_type+","+ ((double) Math.round((severity*10/9.8))/10) +",0,1,"+SL+","+latMean+","+lonMean+"\n";

                System.out.println("-----"+text);

                fw.write(text);
                fw.close();

            } catch (IOException ioe) {
                System.out.println("Can't write in alert file 1");
                ioe.printStackTrace();
                // A failed write stops processing, and the caller checks error_code; the partial
                // result list is returned empty.
                error_code = 1;
                return object_for_events;
            }

            Alert_Count += 1;
            if (event_type == "HA") {
                aa += 1;
                System.out.println("aa"+ aa);
            } else if (event_type == "SB") {
                da += 1;
            } else if (event_type == "FC") {
                ta += 1;
            }

        }

        object_for_events.add(removeclass);
        object_for_events.add(removebump);
        object_for_events.add(lowS);
        object_for_events.add(midS);
        object_for_events.add(highS);
        return object_for_events;

    }

}
