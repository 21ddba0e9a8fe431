package com.torvera.beaconapp.sdk.utils;

import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

public class PhoneCodeNew {
    private int error_code = 0;                     // To denote the type of error occurred. If error_code=0, no exception occurred
    private String alert_details = "";              // Path of the file the alerts are appended to
    private int Alert_Count = 0;            // To count number of alerts
    private int turn2 = 0;                          // Turn2 alerts : bend rate between w2 and w3
    private int turn3 = 0;                          // Turn3 alerts : bend rate of at least w3

    private float acc_threshold = (float) 10.0;     // GPS records whose column 10 value exceeds this are skipped
    private float SL_high = (float) 3.5;            // Set the High risk threshold
    private float SL_moderate = (float) 2.5;        // Set the Moderate risk threshold

    private float w1 = (float) 5.0;                 // Minimum bending rate threshold in case of fast cornering

    private float w2 = (float) 194.0;               // bending rate threshold for Turn2 type
    private float w3 = (float) 290.0;               // bending rate threshold for Turn3 type
    private float direc_threshold_2 = (float) 20;
    private int tg = 0;

    /**
     * Scans consecutive GPS triples for sharp, fast bends, counts Turn2/Turn3 maneuvers into
     * turn2/turn3, then groups detections lying within 1000 ms of each other and appends one "FC"
     * line per group to alert_details. Record columns as used here: 0 time in ms, 1 and 2 angles
     * fed to sin/cos as radians, 7 speed, 10 the value compared with acc_threshold.
     */
    private void FastCorneringnew_notstable(ArrayList<double[]> data_gps){
        // Function to detect Fast Cornering events and to label Turn2/Turn3 type turns

        ArrayList<Double> starttime2_distrib = new ArrayList<>();             // Timestamps of detected Turn2 maneuvers
        ArrayList<Double> starttime3_distrib = new ArrayList<>();             // Timestamps of detected Turn3 maneuvers
        ArrayList<double[]> bend_intervals = new ArrayList<>();               // Start and endtime of every bend above w1
        ArrayList<Double> bend_times = new ArrayList<>();                     // Timestamps of every bend above w1
        ArrayList<double[]> time_start_end1 = new ArrayList<>();              // To store start and endtime of Turn2 maneuver
        ArrayList<double[]> time_start_end2 = new ArrayList<>();              // To store start and endtime of Turn3 maneuver
        ArrayList<Double> diff2 = new ArrayList<>();                          // Durations of the Turn2 maneuvers
        ArrayList<Double> diff3 = new ArrayList<>();                          // Durations of the Turn3 maneuvers
        Dictionary<Double, Double> bendRate_dictionary2 = new Hashtable<>();    // To store bendrate value for timestamps in starttime2_distrib
        Dictionary<Double, Double> bendRate_dictionary3 = new Hashtable<>();    // To store bendrate value for timestamps in starttime3_distrib
        int turn_2_count = 0;
        int turn_3_count = 0;
        // Starts at 2 because each step reads the two records before it; fewer than three records
        // means nothing is detected and no alert is written.
        for (int i2d = 2; i2d < data_gps.size(); i2d++) {
            // A triple is skipped if any of its three records exceeds acc_threshold, so one such
            // record suppresses three consecutive windows.
            if (data_gps.get(i2d)[10] > acc_threshold)
                continue;
            else if(data_gps.get(i2d - 1)[10] > acc_threshold)
                continue;
            else if(data_gps.get(i2d - 2)[10] > acc_threshold)
                continue;
            else  {
                // Heading change in degrees between the last two GPS segments
                double a1 = (data_gps.get(i2d)[2] - data_gps.get(i2d - 1)[2]);
                // x1/y1 form the bearing of the segment from i2d-1 to i2d from the column 1 and 2
                // values; atan2 keeps the full -pi..pi range.
                double x1 = Math.cos(data_gps.get(i2d)[1]) * Math.sin(a1);
                double y1 = (Math.cos(data_gps.get(i2d - 1)[1]) * Math.sin(data_gps.get(i2d)[1])) -
                        (Math.sin(data_gps.get(i2d - 1)[1]) * Math.cos(data_gps.get(i2d)[1]) * Math.cos(a1));
                double xy1 = Math.atan2(x1, y1);
                double a2 = (data_gps.get(i2d - 1)[2] - data_gps.get(i2d - 2)[2]);
                double x2 = Math.cos(data_gps.get(i2d - 1)[1]) * Math.sin(a2);
                double y2 = (Math.cos(data_gps.get(i2d - 2)[1]) * Math.sin(data_gps.get(i2d - 1)[1])) -
                        (Math.sin(data_gps.get(i2d - 2)[1]) * Math.cos(data_gps.get(i2d - 1)[1]) * Math.cos(a2));
                double xy2 = Math.atan2(x2, y2);
                // The raw difference of two atan2 results can reach 360 degrees; folding anything
                // above 180 keeps the smaller turn, e.g. 350 becomes 10.
                double diff = Math.abs(Math.toDegrees(xy1 - xy2));
                if (diff > 180)
                    diff = 360 - diff;

                // Mean speed over the three records
                double sp = (data_gps.get(i2d)[7] + data_gps.get(i2d - 1)[7] + data_gps.get(i2d - 2)[7]) / 3;

                // Columns 0 are in ms, so deltaT is in seconds; equal timestamps give 0 and
                // bend_rate becomes infinite or NaN.
                double deltaT = (data_gps.get(i2d)[0] - data_gps.get(i2d - 2)[0]) / 1000;

                // 0.0174533 converts degrees to radians, so bend_rate is 100 * radians * speed /
                // seconds. Example: 30 degrees, sp 10, deltaT 2 gives 30*10*0.0174533*100/2 =
                // about 261.8, which lands between w2 and w3.
                double bend_rate = diff * sp * 0.0174533 * 100 / deltaT;
                // All three gates must hold: bend above w1, heading change of at least
                // direc_threshold_2 degrees, and at most 3 s spanned by the triple.
                if (bend_rate > w1 && diff >= direc_threshold_2 && deltaT <= 3) {
                    //Record details when bend rate is greater than w1

                    double[] t_se = {(double)(data_gps.get(i2d - 2)[0]), (double)(data_gps.get(i2d)[0])};
                    bend_intervals.add(t_se);
                    bend_times.add((double)(data_gps.get(i2d)[0]));


                    // sp * 3.6 > 20 only passes if sp is in m/s, i.e. above 20 km/h.
                    if (w2 <= bend_rate && bend_rate < w3 && sp * 3.6 > 20) {
                        // Count a new Turn2 maneuver when it is the first one or lies more than 1000 ms after an earlier detection

                        if (starttime2_distrib.size() == 0 && starttime3_distrib.size() == 0)
                            turn_2_count++;
                        else if (starttime2_distrib.size() != 0
                                && (data_gps.get(i2d)[0] - starttime2_distrib.get(starttime2_distrib.size() - 1)) > 1000) {
                            turn_2_count++;
                        } else if (starttime3_distrib.size() != 0) {
                            if (data_gps.get(i2d)[0]-starttime3_distrib.get(starttime3_distrib.size()-1)>1000){
                                turn_2_count++;
                            }
                        }

                        // starttime2_distrib, time_start_end1 and bendRate_dictionary2 get one
                        // entry each per detection, in the same order; the loops below pair them
                        // by position.
                        starttime2_distrib.add(data_gps.get(i2d)[0]);
                        t_se[0] = (double)(data_gps.get(i2d - 2)[0]);
                        t_se[1] = (double)(data_gps.get(i2d)[0]);
                        time_start_end1.add(t_se);
                        // Keyed by timestamp, so two detections with the same column 0 value keep
                        // only the later bend rate.
                        bendRate_dictionary2.put(starttime2_distrib.get(starttime2_distrib.size() - 1), bend_rate);
                        System.out.println("w3" + bend_rate + "p_3" + sp + "direc" + diff);

                    }

                    // w2 <= rate < w3 and rate >= w3 do not overlap, so one triple feeds at most
                    // one of the two lists.
                    if (bend_rate >= w3 && 3.6 * sp > 20) {
                        if(i2d==28){
                            System.out.println( starttime2_distrib.toString()+starttime3_distrib.toString()+data_gps.get(i2d)[0]);
                        }
                        // Same counting rule as for Turn2, but measured against the last Turn2
                        // time whenever any Turn2 exists.
                        if (starttime2_distrib.size() == 0 && starttime3_distrib.size() == 0)
                            turn_3_count++;

                        else if (starttime2_distrib.size() != 0) {
                            if (data_gps.get(i2d)[0] - starttime2_distrib.get(starttime2_distrib.size() - 1) > 1000)
                                turn_3_count++;
                        } else if (starttime3_distrib.size() != 0) {
                            if (data_gps.get(i2d)[0] - starttime3_distrib.get(starttime3_distrib.size() - 1) > 1000)
                                turn_3_count++;
                        }
                        starttime3_distrib.add(data_gps.get(i2d)[0]);
                        t_se[0] = (double)(data_gps.get(i2d - 2)[0]);
                        t_se[1] = (double)(data_gps.get(i2d)[0]);
                        time_start_end2.add(t_se);
                        bendRate_dictionary3.put(starttime3_distrib.get(starttime3_distrib.size() - 1), bend_rate);
                        System.out.println("w3" + bend_rate + "p_3" + sp + "direc" + diff);

                    }
                }
            }
        }
        // The counts are added to the fields, so repeated calls accumulate.
        turn2 += turn_2_count;
        turn3 += turn_3_count;


        ArrayList<Double> sp2 = new ArrayList<>();
        ArrayList<Double> sp3 = new ArrayList<>();
        double[] col2;
        double[] col;
        int indx2 = 0;
        int indx3 = 0;
        ArrayList<double[]> col_t_se1 = new ArrayList<>();
        ArrayList<double[]> col_t_se2 = new ArrayList<>();
        // Looks up the record whose timestamp matches each Turn2 detection; with duplicate
        // timestamps the last matching index wins.
        for (double t_se_turn2 : starttime2_distrib) {
            try{
                for (int i6 = 0; i6 < data_gps.size(); i6++) {
                    if (data_gps.get(i6)[0] == t_se_turn2) {
                        indx2 = i6;
                    }
                }
            }
            catch (Exception ignored){
                continue;
            }

            // If no record matched, indx2 keeps its value from the previous detection (0 at
            // first), so the stored record is reused.
            col_t_se1.add(data_gps.get(indx2));
            sp2.add(bendRate_dictionary2.get(t_se_turn2));
            // indx3 walks time_start_end1 in step with starttime2_distrib because both were
            // appended together.
            double diff = time_start_end1.get(indx3)[1] - time_start_end1.get(indx3)[0];
            diff2.add(diff);
            indx3 += 1;

        }

        // indx3 is reset for the Turn3 list, while indx2 carries over from the Turn2 loop.
        indx3 = 0;
        for (double t_se_turn2 : starttime3_distrib) {
            try {
                for (int i6 = 0; i6 < data_gps.size(); i6++) {
                    if (data_gps.get(i6)[0] == t_se_turn2) {
                        indx2 = i6;
                    }

                }
            }
            catch(Exception ignored){
                continue;
            }
            col_t_se2.add(data_gps.get(indx2));
            sp3.add(bendRate_dictionary3.get(t_se_turn2));
            double diff = time_start_end2.get(indx3)[1] - time_start_end2.get(indx3)[0];
            diff3.add(diff);
            indx3 += 1;
        }


        ArrayList<Double> col_sp;
        // Groups Turn2 detections: a detection within 1000 ms of the previous one in the group
        // extends it; a larger gap closes the group and writes one alert. lon1 is the group start
        // time and lon the latest member time.
        if (col_t_se1.size() != 0) {
            col2 = col_t_se1.get(0);
            double d1 = diff2.get(0);
            double lon1 = col2[0];
            double lon = col2[0];
            col_sp = new ArrayList<>();
            // Bend rates are divided by 100 before thresholds; a rate of 261.8 becomes 2.618.
            col_sp.add(sp2.get(0) / 100);
            for (int i = 0; i < col_t_se1.size()-1; i++) {

                System.out.println("t_here..." + i + "length " + diff2.size());
                col2 = col_t_se1.get(i + 1);
                // The gap is measured from the latest member, not the group start, so a chain of
                // detections each under 1000 ms apart stays one group of any length.
                if ((col2[0] - lon) <= 1000) {
                    lon = col2[0];
                    col_sp.add(sp2.get(i + 1) / 100);

                }
                else{
                    ArrayList<Double> x_a2 = new ArrayList<>();
                    ArrayList<Double> y_a2 = new ArrayList<>();
                    ArrayList<Double> x_b2 = new ArrayList<>();
                    ArrayList<Double> y_b2 = new ArrayList<>();
                    for (int i5 = 0; i5 < data_gps.size(); i5++){
                        // Records inside the group's time span give the location; if none match,
                        // the last record at or before lon1 is used; with neither, 0.0/0.0 is
                        // written.
                        if ((data_gps.get(i5)[0] >= lon1) && (data_gps.get(i5)[0] <= lon)){
                            x_a2.add(data_gps.get(i5)[1]);
                            y_a2.add(data_gps.get(i5)[2]);
                        }
                        else if(data_gps.get(i5)[0]<=lon1){
                            x_b2.add(data_gps.get(i5)[1]);
                            y_b2.add(data_gps.get(i5)[2]);
                        }
                    }
                    double x_orig2 = 0.0;
                    double y_orig2 = 0.0;
                    if (x_a2.size() == 0){
                        if (x_b2.size() == 0){
                            x_orig2 = 0.0;
                            y_orig2 = 0.0;
                        }
                        else{
                            x_orig2 = x_b2.get(x_b2.size() - 1);
                            y_orig2 = y_b2.get(y_b2.size() - 1);
                        }
                    }
                    else {
                        x_orig2 = x_a2.get(0);
                        y_orig2 = y_a2.get(0);
                    }
                    double selected_sps;
                    // With three or more values, the lowest 3-point moving average is taken,
                    // starting from the first value; with two, their minimum; with one, that
                    // value. Example [3.0, 4.0, 2.0] gives min(3.0, 3.0) = 3.0, so "Medium".
                    if (col_sp.size() >= 3) {
                        selected_sps = col_sp.get(0);
                        for (int i5 = 1; i5 < col_sp.size() - 1; i5++) {
                            double temp = (col_sp.get(i5 - 1) + col_sp.get(i5) + col_sp.get(i5 + 1)) / 3;
                            if (temp < selected_sps)
                                selected_sps = temp;
                        }
                    } else
                    if (col_sp.size() == 0)
                        selected_sps = Double.NaN;
                    else if (col_sp.size() == 2) {
                        selected_sps = Math.min(col_sp.get(0), col_sp.get(1));
                    } else selected_sps = col_sp.get(0);
                    String category;
                    // Thresholds apply to the scaled rate: above 3.5 is High, above 2.5 up to 3.5
                    // Medium, else Low; NaN falls to Low.
                    if (selected_sps > SL_high) {
                        category = "High";
                    } else if ((selected_sps > SL_moderate) && (selected_sps <= SL_high))
                        category = "Medium";
                    else
                        category = "Low";

                    System.out.println(col_sp.toString());
                    System.out.println(selected_sps);
                    System.out.println(selected_sps / 9.8);
                    try {
                        // The writer is opened in append mode once per alert, so earlier lines in
                        // the file are kept.
                        FileWriter writer = new FileWriter(alert_details, true);
                        // Line format: group start time in plain notation, "FC", value/9.8 rounded
                        // to one decimal (3.0 gives 0.3), "0", "1", category, location.
                        String alert = BigDecimal.valueOf(lon1).toPlainString() + "," + "FC" + "," +
                                Math.round(selected_sps * 10 / 9.8) / 10.0 + "," + "0" + "," + "1"
                                + "," + category + ","+x_orig2+","+y_orig2 + "\n";
                        System.out.println("-----" + alert);
                        writer.write(alert);
                        writer.close();
                    } catch (IOException e) {
                        System.out.println("Can't write in alert file 1");
                        e.printStackTrace();
                        error_code = 1;
                        // A write failure sets error_code 1 and ends the method, so later groups,
                        // including the Turn3 ones, get no alert.
                        return;
                    }
                    Alert_Count += 1;
                    tg += 1;
                    double bendRatio = diff2.get(i + 1);
                    // The detection that broke the gap starts the next group.
                    lon1 = col2[0];
                    lon = col2[0];
                    col_sp = new ArrayList<>();
                    col_sp.add(sp2.get(i + 1) / 100);
                }
            }
            // The final open group is never closed inside the loop, so it is written here; this
            // block runs whenever at least one Turn2 detection exists.
            ArrayList<Double> x_a2 = new ArrayList<>();
            ArrayList<Double> y_a2 = new ArrayList<>();
            ArrayList<Double> speedDataAlert2 = new ArrayList<>();
            ArrayList<Double> x_b2 = new ArrayList<>();
            ArrayList<Double> y_b2 = new ArrayList<>();
            ArrayList<Double> speedDataAlert1 = new ArrayList<>();
            for (int i5 = 0; i5 < data_gps.size(); i5++){
                if ((data_gps.get(i5)[0] >= lon1) && (data_gps.get(i5)[0] <= lon)){
                    x_a2.add(data_gps.get(i5)[1]);
                    y_a2.add(data_gps.get(i5)[2]);
                    speedDataAlert2.add(data_gps.get(i5)[7]);
                }
                else if(data_gps.get(i5)[0]<=lon1){
                    x_b2.add(data_gps.get(i5)[1]);
                    y_b2.add(data_gps.get(i5)[2]);
                    speedDataAlert1.add(data_gps.get(i5)[7]);
                }
            }
            double x_orig2 = 0.0;
            double y_orig2 = 0.0;
            double speedatajustbwalerts2;
            if (x_a2.size() == 0){
                if (x_b2.size() == 0){
                    x_orig2 = 0.0;
                    y_orig2 = 0.0;
                    speedatajustbwalerts2 = 0;
                }
                else{
                    x_orig2 = x_b2.get(x_b2.size() - 1);
                    y_orig2 = y_b2.get(y_b2.size() - 1);
                    speedatajustbwalerts2 = speedDataAlert1.get(speedDataAlert1.size()-1);
                }
            }
            else {
                x_orig2 = x_a2.get(0);
                y_orig2 = y_a2.get(0);
                speedatajustbwalerts2 = speedDataAlert2.get(speedDataAlert2.size()-1);
            }
            double selected_sps;
            if (col_sp.size() >= 3) {
                selected_sps = col_sp.get(0);
                for (int i5 = 1; i5 < col_sp.size() - 1; i5++) {
                    double temp = (col_sp.get(i5 - 1) + col_sp.get(i5) + col_sp.get(i5 + 1)) / 3;
                    if (temp < selected_sps)
                        selected_sps = temp;
                }
            } else
            if (col_sp.size() == 0)
                selected_sps = Double.NaN;
            else if (col_sp.size() == 2) {
                selected_sps = Math.min(col_sp.get(0), col_sp.get(1));
            } else selected_sps = col_sp.get(0);
            String category;
            if (selected_sps > SL_high) {
                category = "High";
            } else if ((selected_sps > SL_moderate) && (selected_sps <= SL_high))
                category = "Medium";
            else
                category = "Low";

            System.out.println(col_sp.toString());
            System.out.println(selected_sps);
            System.out.println(selected_sps / 9.8);
            try {
                FileWriter writer = new FileWriter(alert_details, true);
                String alert = BigDecimal.valueOf(lon1).toPlainString() + "," + "FC" + "," +
                        Math.round(selected_sps * 10 / 9.8) / 10.0 + "," + "0" + "," + "1"
                        + "," + category + ","+x_orig2+","+y_orig2 + "\n";
                System.out.println("-----" + alert);
                writer.write(alert);
                writer.close();
            } catch (IOException e) {
                System.out.println("Can't write in alert file 1");
                e.printStackTrace();
                error_code = 1;
                return;
            }
            Alert_Count += 1;
            tg += 1;
        }
        ArrayList<Double> col_sp2;
        // Same grouping and alert writing as for Turn2, applied to Turn3 detections; both kinds
        // write "FC" and share the same thresholds.
        if (col_t_se2.size() != 0) {
            double d1 = diff3.get(0);
            col_sp2 = new ArrayList<>();
            col = col_t_se2.get(0);
            double lon1 = col[0];
            double lon = col[0];
            col_sp2.add(sp3.get(0) / 100);
            for (int i = 0; i < col_t_se2.size()-1; i++) {
                col = col_t_se2.get(i + 1);
                if ((col[0] - lon) <= 1000) {
                    lon = col[0];
                    col_sp2.add(sp3.get(i + 1) / 100);

                }
                else {
                    ArrayList<Double> x_a3 = new ArrayList<>();
                    ArrayList<Double> y_a3 = new ArrayList<>();
                    ArrayList<Double> speedDataAlert3 = new ArrayList<>();
                    ArrayList<Double> x_b3 = new ArrayList<>();
                    ArrayList<Double> y_b3 = new ArrayList<>();
                    ArrayList<Double> speedDataAlert1 = new ArrayList<>();
                    for (int i6 = 0; i6 < data_gps.size(); i6++) {
                        if ((data_gps.get(i6)[0] >= lon1) && (data_gps.get(i6)[0] <= lon)) {
                            x_a3.add(data_gps.get(i6)[1]);
                            y_a3.add(data_gps.get(i6)[2]);
                            speedDataAlert3.add(data_gps.get(i6)[7]);
                        } else if (data_gps.get(i6)[0] <= lon1) {
                            x_b3.add(data_gps.get(i6)[1]);
                            y_b3.add(data_gps.get(i6)[2]);
                            speedDataAlert1.add(data_gps.get(i6)[7]);
                        }
                    }
                    double x_orig3 = 0.0;
                    double y_orig3 = 0.0;
                    double speedatajustbwalerts3 = 0.0;
                    if (x_a3.size() == 0) {
                        if (x_b3.size() == 0) {
                            x_orig3 = 0.0;
                            y_orig3 = 0.0;
                        } else {
                            x_orig3 = x_b3.get(x_b3.size() - 1);
                            y_orig3 = y_b3.get(y_b3.size() - 1);
                            speedatajustbwalerts3 = speedDataAlert1.get(speedDataAlert1.size() - 1);
                        }
                    } else {
                        x_orig3 = x_a3.get(0);
                        y_orig3 = y_a3.get(0);
                        speedatajustbwalerts3 = speedDataAlert3.get(0);
                    }
                    double selected_sps;
                    if (col_sp2.size() >= 3) {
                        selected_sps = col_sp2.get(0);
                        for (int i6 = 1; i6 < col_sp2.size() - 1; i6++) {
                            double temp = (col_sp2.get(i6 - 1) + col_sp2.get(i6) + col_sp2.get(i6 + 1)) / 3;
                            if (temp < selected_sps)
                                selected_sps = temp;
                        }
                    } else if (col_sp2.size() == 0)
                        selected_sps = Double.NaN;
                    else if (col_sp2.size() == 2) {
                        selected_sps = Math.min(col_sp2.get(0), col_sp2.get(1));
                    } else selected_sps = col_sp2.get(0);
                    String category;
                    if (selected_sps > SL_high) {
                        category = "High";
                    } else if ((selected_sps > SL_moderate) && (selected_sps <= SL_high))
                        category = "Medium";
                    else
                        category = "Low";

                    System.out.println(col_sp2.toString());
                    System.out.println(selected_sps);
                    System.out.println(selected_sps / 9.8);
                    try {
                        FileWriter writer = new FileWriter(alert_details, true);
                        String alert = BigDecimal.valueOf(lon1).toPlainString() + "," + "FC" + "," +
                                Math.round(selected_sps * 10 / 9.8) / 10.0 + "," + "0" + "," + "1"
                                + "," + category + "," + x_orig3 + "," + y_orig3 + "\n";
                        System.out.println("-----" + alert);

                        writer.write(alert);
                        writer.close();
                    } catch (IOException e) {
                        System.out.println("Can't write in alert file 1");
                        e.printStackTrace();
                        error_code = 1;
                        return;
                    }
                    Alert_Count += 1;
                    tg += 1;
                    lon1 = col[0];
                    lon = col[0];
                    col_sp2 = new ArrayList<>();
                    col_sp2.add(sp3.get(i + 1) / 100);
                }
            }
                // Writes the last open Turn3 group, which the loop above never flushes.
                ArrayList<Double> x_a3 = new ArrayList<>();
                ArrayList<Double> y_a3 = new ArrayList<>();
                ArrayList<Double> speedDataAlert3 = new ArrayList<>();
                ArrayList<Double> x_b3 = new ArrayList<>();
                ArrayList<Double> y_b3 = new ArrayList<>();
                ArrayList<Double> speedDataAlert1 = new ArrayList<>();
                for (int i6 = 0; i6 < data_gps.size(); i6++) {
                    if ((data_gps.get(i6)[0] >= lon1) && (data_gps.get(i6)[0] <= lon)) {
                        x_a3.add(data_gps.get(i6)[1]);
                        y_a3.add(data_gps.get(i6)[2]);
                        speedDataAlert3.add(data_gps.get(i6)[7]);
                    } else if (data_gps.get(i6)[0] <= lon1) {
                        x_b3.add(data_gps.get(i6)[1]);
                        y_b3.add(data_gps.get(i6)[2]);
                        speedDataAlert1.add(data_gps.get(i6)[7]);
                    }
                }
                double x_orig3 = 0.0;
                double y_orig3 = 0.0;
                double speedatajustbwalerts3 = 0.0;
                if (x_a3.size() == 0) {
                    if (x_b3.size() == 0) {
                        x_orig3 = 0.0;
                        y_orig3 = 0.0;
                    } else {
                        x_orig3 = x_b3.get(x_b3.size() - 1);
                        y_orig3 = y_b3.get(y_b3.size() - 1);
                        speedatajustbwalerts3 = speedDataAlert1.get(speedDataAlert1.size() - 1);
                    }
                } else {
                    x_orig3 = x_a3.get(0);
                    y_orig3 = y_a3.get(0);
                    speedatajustbwalerts3 = speedDataAlert3.get(speedDataAlert3.size() - 1);
                }
                double selected_sps;
                if (col_sp2.size() >= 3) {
                    selected_sps = col_sp2.get(0);
                    for (int i6 = 1; i6 < col_sp2.size() - 1; i6++) {
                        double temp = (col_sp2.get(i6 - 1) + col_sp2.get(i6) + col_sp2.get(i6 + 1)) / 3;
                        if (temp < selected_sps)
                            selected_sps = temp;
                    }
                } else if (col_sp2.size() == 0)
                    selected_sps = Double.NaN;
                else if (col_sp2.size() == 2) {
                    selected_sps = Math.min(col_sp2.get(0), col_sp2.get(1));
                } else selected_sps = col_sp2.get(0);
                String category;
                if (selected_sps > SL_high) {
                    category = "High";
                } else if ((selected_sps > SL_moderate) && (selected_sps <= SL_high))
                    category = "Medium";
                else
                    category = "Low";

                System.out.println(col_sp2.toString());
                System.out.println(selected_sps);
                System.out.println(selected_sps / 9.8);
                try {
                    FileWriter writer = new FileWriter(alert_details, true);
                    String alert = BigDecimal.valueOf(lon1).toPlainString() + "," + "FC" + "," +
                            Math.round(selected_sps * 10 / 9.8) / 10.0 + "," + "0" + "," + "1"
                            + "," + category + "," + x_orig3 + "," + y_orig3 +"\n";
                    System.out.println("-----" + alert);

                    writer.write(alert);
                    writer.close();
                } catch (IOException e) {
                    System.out.println("Can't write in alert file 1");
                    e.printStackTrace();
                    error_code = 1;
                    return;
                }
                Alert_Count += 1;
                tg += 1;
            }
        }
    }
