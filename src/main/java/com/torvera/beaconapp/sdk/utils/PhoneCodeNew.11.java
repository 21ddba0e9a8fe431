package com.torvera.beaconapp.sdk.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PhoneCodeNew {

    private int error_code = 0;

    private String log_folder = "";
    private String log_file = "";

    private ArrayList<double[]> stable_new_new;



    private ArrayList<String[]> gps_array = new ArrayList<>();


    private String alert_details = "";
    private int Alert_Count = 0;


    private int acc2 = 0;
    private int acc3 = 0;
    private int dec2 = 0;
    private int dec3 = 0;


    private double time_of_travel = 0.0;


    private void events_using_gps(ArrayList<double[]> data_gps_portion, String status) {
        ArrayList<Double> dvdt = new ArrayList<>();
        ArrayList<ArrayList<Integer>> acc_new = new ArrayList<>();
        ArrayList<ArrayList<Integer>> dec_new = new ArrayList<>();
        ArrayList<ArrayList<Integer>> turn_new = new ArrayList<>();
        ArrayList<Double> time_instant_of_acc = new ArrayList<>();
        ArrayList<Double> acc_lat = new ArrayList<>();
        ArrayList<Double> acc_long = new ArrayList<>();
        ArrayList<Double> time_instant_of_dec = new ArrayList<>();
        ArrayList<Double> dec_long = new ArrayList<>();
        ArrayList<Double> dec_lat = new ArrayList<>();
        int next_acc_dec = 0;      // 0: next stopped,         1: next acc,        -1:next_dec

        for (int gps_num = 1; gps_num < data_gps_portion.size(); gps_num++) {

            // Column 0 is a millisecond timestamp, so the time step is divided by 1000 to give the
            // change in column 7 per second. Example: 30.0 to 33.0 over 1000 ms gives 3.0.
            double dvkmbdt = (data_gps_portion.get(gps_num)[7] - data_gps_portion.get(gps_num - 1)[7]) / ((data_gps_portion.get(gps_num)[0] - data_gps_portion.get(gps_num - 1)[0]) / 1000);
            double dop = data_gps_portion.get(gps_num)[10];
            dvdt.add(dvkmbdt);

            // Three-state machine (see next_acc_dec). Crossing +2.5 opens an acceleration episode,
            // crossing -2.5 opens a deceleration episode, and dropping back closes it. A reversal
            // closes the open episode at the same index where the new one starts. Rows whose
            // column 10 is above acc_threshold cannot open an episode and close any open one.
            if (dvkmbdt >= 2.5 && (next_acc_dec == 0 || next_acc_dec == -1) && dop <= acc_threshold) { //still if next_acc, continue the same loop, else create a new loop
                if (next_acc_dec == -1) {
                    // Starting an acceleration straight from deceleration first closes the open
                    // deceleration episode at this index.
                    dec_new.get(dec_new.size() - 1).add(gps_num);
                }
                ArrayList<Integer> new_loop = new ArrayList<>();
                new_loop.add(gps_num);
                acc_new.add(new_loop);

                time_instant_of_acc.add(data_gps_portion.get(gps_num)[0]);
                acc_lat.add(data_gps_portion.get(gps_num)[1]);
                acc_long.add(data_gps_portion.get(gps_num)[2]);
                next_acc_dec = 1;
            } else if ((dvkmbdt < 2.5 || dop > acc_threshold) && next_acc_dec == 1) {
                acc_new.get(acc_new.size() - 1).add(gps_num);
                next_acc_dec = 0;
            } else if (dvkmbdt <= -2.5 && (next_acc_dec == 0 || next_acc_dec == 1) && dop <= acc_threshold) {
                if (next_acc_dec == 1) {
                    // Starting a deceleration straight from acceleration first closes the open
                    // acceleration episode at this index.
                    acc_new.get(acc_new.size() - 1).add(gps_num);
                }
                ArrayList<Integer> new_loop = new ArrayList<>();
                new_loop.add(gps_num);
                dec_new.add(new_loop);

                time_instant_of_dec.add(data_gps_portion.get(gps_num)[0]);
                dec_lat.add(data_gps_portion.get(gps_num)[1]);
                dec_long.add(data_gps_portion.get(gps_num)[2]);
                next_acc_dec = -1;

            } else if ((dvkmbdt > -2.5 || dop > acc_threshold ) && next_acc_dec == -1) {
                dec_new.get(dec_new.size() - 1).add(gps_num);
                next_acc_dec = 0;
            }
        }

        // An episode still open after the last row is closed with the portion size as its end.
        // This keeps every episode at exactly two indices [start, end] for the scans below.
        if (acc_new.size() != 0) {
            if (acc_new.get(acc_new.size() - 1).size() == 1) {
                acc_new.get(acc_new.size() - 1).add(data_gps_portion.size());
            }
        }

        if (dec_new.size() != 0) {
            if (dec_new.get(dec_new.size() - 1).size() == 1) {
                dec_new.get(dec_new.size() - 1).add(data_gps_portion.size());
            }
        }

        System.out.println(data_gps_portion.size());
        System.out.print('a');
        for (int i = 0; i < acc_new.size(); i++) {
            System.out.print(acc_new.get(i).toString() + " ");
        }
        System.out.println();

        System.out.print('d');
        for (int i = 0; i < dec_new.size(); i++) {
            System.out.print(dec_new.get(i).toString() + " ");
        }
        System.out.println();


        for (int i = 0; i < acc_new.size(); i++) {
            double maxi = 0;
            // dvdt is one shorter than the portion: dvdt[k-1] holds the change from row k-1 to row
            // k. This is why the seed uses start-1.
            maxi = dvdt.get(acc_new.get(i).get(0) - 1); //dvdt starts from 1 to n-1
            // Scans from dvdt[start] up to dvdt[end-2], skipping NaN values (from a zero time step
            // or NaN input). The seed value itself is not skipped if it is NaN.
            for (int loop_val = acc_new.get(i).get(0); loop_val < acc_new.get(i).get(1) - 1; loop_val++) {
                if ((dvdt.get(loop_val)).isNaN()) {
                    continue;
                } else if (dvdt.get(loop_val) > maxi) {
                    maxi = dvdt.get(loop_val);
                }
            }

            String level_alert = "";
            // Peaks above 3.5 per second are High; anything that opened an episode (at least 2.5)
            // is otherwise Medium.
            if (maxi > 3.5) {
                acc3++;
                level_alert = "High";
            } else {
                acc2++;
                level_alert = "Medium";
            }
            try {
                // The file is opened in append mode for each alert, so alerts from every call on
                // this instance accumulate in one file.
                FileWriter nf = new FileWriter(this.alert_details, true);
                // Line layout: plain timestamp, type HA, peak divided by 9.8 and rounded to one
                // decimal, the fixed fields 0 and 1, level, then latitude and longitude at the
                // episode start. Example: a peak of 3.6 gives round(36/9.8)=4, written as 0.4.
                String alert_line = BigDecimal.valueOf(time_instant_of_acc.get(i)).toPlainString() + ",HA," + Math.round(maxi * 10 / 9.8) / 10.0 + ",0,1," + level_alert + "," + acc_lat.get(i) + "," + acc_long.get(i) + "\n";
                System.out.println("-----" + alert_line);
                nf.write(alert_line);
                nf.close();
            } catch (IOException e) {
                System.out.println("Can't write in alert file 1");
                e.printStackTrace();
                error_code = 1;
                // On a write failure, error_code is set and the method returns before the
                // cornering step. Callers check error_code after each call.
                return;
            }
            Alert_Count++;
            ag++;

        }


        for (int i = 0; i < dec_new.size(); i++) {
            double mini = 0;
            // The minimum of dvdt[start-1 .. end-2] seeds the value. The loop that follows
            // revisits the same range and can only confirm it.
            List subGroup = dvdt.subList(dec_new.get(i).get(0) - 1, dec_new.get(i).get(1) - 1);
            mini = nanmin(new ArrayList<>(subGroup));
            for (int loop_val = dec_new.get(i).get(0); loop_val < dec_new.get(i).get(1) - 1; loop_val++) {
                if ((dvdt.get(loop_val)).isNaN()) {
                    continue;
                } else if (dvdt.get(loop_val) < mini) {
                    mini = dvdt.get(loop_val);
                }
            }
            String level_alert = "";
            // Troughs below -3.5 per second are High; otherwise Medium.
            if (mini < (-3.5)) {
                dec3++;
                level_alert = "High";
            } else {
                dec2++;
                level_alert = "Medium";
            }
            try {
                FileWriter nf = new FileWriter(this.alert_details, true);
                // Same layout as the acceleration line with type SB. The value keeps its negative
                // sign, e.g. -4.0 gives -0.4.
                String alert_line = BigDecimal.valueOf(time_instant_of_dec.get(i)).toPlainString() + ",SB," + Math.round(mini * 10 / 9.8) / 10.0 + ",0,1," + level_alert + "," + dec_lat.get(i) + "," + dec_long.get(i) + "\n";
                System.out.println("-----" + alert_line);
                nf.write(alert_line);
                nf.close();
            } catch (IOException e) {
                System.out.println("Can't write in alert file 1");
                e.printStackTrace();
                error_code = 1;
                return;
            }
            Alert_Count++;
            dg++;
        }

        // The cornering routine is chosen by the status tag the caller passed.
        if (status == "stable") {
            FastCorneringnew(data_gps_portion);
        } else if (status == "not_stable") {
            FastCorneringnew_notstable(data_gps_portion);
        }

        if (error_code == 1) {
            return;
        }
    }

    /**
     * Upper limit on column 10 for a row to start an acceleration or deceleration episode.
     */
    private float acc_threshold = 10;

    /**
     * Splits the trip into the GPS rows before the first interval, within and between each [start,
     * end) interval of stable_new_new, and after the last interval, then runs event detection on
     * each slice. The float arguments are local copies, so the updated totals are returned as a
     * list in the order from_gps_time, from_acc_time, st1. An early error return gives an empty
     * list.
     */
    private ArrayList<Object> find_gps_alerts(ArrayList<double[]> data_gps, ArrayList<double[]> stable_new_new, ArrayList<Object> psipost_arr, float from_gps_time, float from_acc_time, float st1) {

        ArrayList<Object> fgt_fat_st1_arr = new ArrayList<Object>();
        // With no intervals, the whole trip is handled as one not-stable slice.
        if (stable_new_new.size() == 0) {
            events_using_gps(data_gps, "not_stable");

            if (error_code == 1) {
                return fgt_fat_st1_arr;
            }
            if (data_gps.size() != 0) {
                // Durations are added in seconds (millisecond difference divided by 1000).
                from_gps_time += ((data_gps.get(data_gps.size() - 1)[0] - data_gps.get(0)[0]) / 1000);
            }
        } else {

            // before sequence
            ArrayList<double[]> gps_seq_before_seq = new ArrayList<>();
            for (int i = 0; i < data_gps.size(); i++) {
                if (data_gps.get(i)[0] < stable_new_new.get(0)[0]) {
                    gps_seq_before_seq.add(data_gps.get(i));
                }
            }
            System.out.println("From GPS before " + stable_new_new.get(0)[0]);

            String log = "From GPS before " + stable_new_new.get(0)[0] + '\n';
            write_log(log_folder + File.separator + log_file, log);


            if (error_code == 1) {
                return fgt_fat_st1_arr;
            }
            events_using_gps(gps_seq_before_seq, "not_stable");

            if (error_code == 1) {
                return fgt_fat_st1_arr;
            }
            if (gps_seq_before_seq.size() != 0) {
                from_gps_time += ((stable_new_new.get(0)[0] - data_gps.get(0)[0]) / 1000);
            }
            // Handles each interval and the gap to the next one. The last interval has no
            // following gap, so it is handled after the loop. psipost_arr must have one entry per
            // interval, in the same order.
            for (int j = 0; j < stable_new_new.size() - 1; j++) {
                double time1 = stable_new_new.get(j)[1];
                double time2 = stable_new_new.get(j)[0];
                ArrayList<double[]> gps_seq_within_seq = new ArrayList<>();
                // st1 sums every interval's length in seconds, whichever source handles it.
                st1 += (float) (time1 - time2) / 1000.0F;

                // within sequence
                for (int i = 0; i < data_gps.size(); i++) {
                    if (data_gps.get(i)[0] >= stable_new_new.get(j)[0] && data_gps.get(i)[0] < stable_new_new.get(j)[1]) {
                        gps_seq_within_seq.add(data_gps.get(i));
                    }
                }

                // A NaN in psipost_arr means this interval is analysed from GPS; otherwise its
                // length counts toward from_acc_time and no GPS events are produced for it.
                if (Double.isNaN((Double) psipost_arr.get(j))) {
                    System.out.println("From GPS between " + stable_new_new.get(j)[0] + "and" + stable_new_new.get(j)[1]);

                    String log_word = "From GPS between " + stable_new_new.get(j)[0] + " and " + stable_new_new.get(j)[1] + '\n';
                    write_log(log_folder + File.separator + log_file, log_word);
                    if (error_code == 1) {
                        return fgt_fat_st1_arr;
                    }
                    events_using_gps(gps_seq_within_seq, "stable");

                    if (error_code == 1) {
                        return fgt_fat_st1_arr;
                    }
                    // Time is credited to GPS only when the slice actually held rows.
                    if (gps_seq_within_seq.size() != 0) {
                        from_gps_time += ((stable_new_new.get(j)[1] - stable_new_new.get(j)[0]) / 1000);
                    }
                } else {
                    from_acc_time += ((stable_new_new.get(j)[1] - stable_new_new.get(j)[0]) / 1000);
                }

                // between sequence
                ArrayList<double[]> gps_seq_between_seq = new ArrayList<>();

                for (int i = 0; i < data_gps.size(); i++) {
                    if (data_gps.get(i)[0] >= stable_new_new.get(j)[1] && data_gps.get(i)[0] < stable_new_new.get(j + 1)[0]) {
                        gps_seq_between_seq.add(data_gps.get(i));
                    }
                }
                System.out.println("From GPS between " + stable_new_new.get(j)[1] + "and" + stable_new_new.get(j + 1)[0]);
                String b = "From GPS between " + stable_new_new.get(j)[1] + " and " + stable_new_new.get(j + 1)[0] + '\n';
                write_log(log_folder + File.separator + log_file, b);

                if (error_code == 1) {
                    return fgt_fat_st1_arr;
                }
                events_using_gps(gps_seq_between_seq, "not_stable");

                if (error_code == 1) {
                    return fgt_fat_st1_arr;
                }
                if (gps_seq_between_seq.size() != 0) {
                    from_gps_time += ((stable_new_new.get((j + 1))[0] - stable_new_new.get(j)[1]) / 1000);
                }

            }

            // last seq
            st1 += (float) (stable_new_new.get(stable_new_new.size() - 1)[1] - stable_new_new.get(stable_new_new.size() - 1)[0]) / 1000.0F;
            ArrayList<double[]> gps_seq_last_seq = new ArrayList<>();

            for (int i = 0; i < data_gps.size(); i++) {
                if (data_gps.get(i)[0] >= stable_new_new.get(stable_new_new.size() - 1)[0] && data_gps.get(i)[0] < stable_new_new.get(stable_new_new.size() - 1)[1]) {
                    gps_seq_last_seq.add(data_gps.get(i));
                }
            }

            if (Double.isNaN((Double) psipost_arr.get(psipost_arr.size() - 1))) {
                System.out.println("From GPS between " + stable_new_new.get(stable_new_new.size() - 1)[0] + "and" + stable_new_new.get(stable_new_new.size() - 1)[1]);
                String l = "From GPS between " + stable_new_new.get(stable_new_new.size() - 1)[0] + " and " + stable_new_new.get(stable_new_new.size() - 1)[1] + '\n';
                write_log(log_folder + File.separator + log_file, l);

                if (error_code == 1) {
                    return fgt_fat_st1_arr;
                }
                events_using_gps(gps_seq_last_seq, "stable");

                if (error_code == 1) {
                    return fgt_fat_st1_arr;
                }
                if (gps_seq_last_seq.size() != 0) {
                    from_gps_time += ((stable_new_new.get(stable_new_new.size() - 1)[1] - stable_new_new.get(stable_new_new.size() - 1)[0]) / 1000);
                }
            } else {
                from_acc_time += ((stable_new_new.get(stable_new_new.size() - 1)[1] - stable_new_new.get(stable_new_new.size() - 1)[0]) / 1000);
            }

            // after_seq
            ArrayList<double[]> gps_seq_after_seq = new ArrayList<>();
            for (int i = 0; i < data_gps.size(); i++) {
                // Rows at or after the end of the last interval form the after slice, matching the
                // half-open bounds used above.
                if (data_gps.get(i)[0] >= stable_new_new.get(stable_new_new.size() - 1)[1]) {
                    gps_seq_after_seq.add(data_gps.get(i));
                }
            }

            System.out.println("From GPS after " + stable_new_new.get(stable_new_new.size() - 1)[1]);

            String e = "From GPS after " + stable_new_new.get(stable_new_new.size() - 1)[1] + '\n';
            write_log(log_folder + File.separator + log_file, e);

            if (error_code == 1) {
                return fgt_fat_st1_arr;
            }
            events_using_gps(gps_seq_after_seq, "not_stable");
            if (error_code == 1) {
                return fgt_fat_st1_arr;
            }
            if (gps_seq_after_seq.size() != 0) {

                from_gps_time += ((data_gps.get(data_gps.size() - 1)[0] - stable_new_new.get(stable_new_new.size() - 1)[1]) / 1000);
            }
        }

        fgt_fat_st1_arr.add(from_gps_time);
        fgt_fat_st1_arr.add(from_acc_time);
        fgt_fat_st1_arr.add(st1);

        return fgt_fat_st1_arr;
    }


    private int ag = 0, dg = 0;

    /**
     * Sums the seconds spent in runs where column 3 is above 10. Row 0 is never examined. A value
     * of exactly 10 neither starts nor ends a run.
     */
    private void trip_time_moving(ArrayList<String[]> gps_array) {
        double start_time = 0, end_time = 0;
        time_of_travel = 0;

        boolean going = false;

        for (int n = 1; n < gps_array.size(); n++) {
            if (Double.valueOf(gps_array.get(n)[3]) > 10 && !going) {
                start_time = Double.valueOf(gps_array.get(n)[0]);
                going = true;
            } else if (Double.valueOf(gps_array.get(n)[3]) < 10 && going) {
                end_time = Double.valueOf(gps_array.get(n)[0]);
                time_of_travel += ((end_time - start_time) / 1000);
                going = false;
            }
        }

        // A run still open at the last row ends at that row's timestamp.
        if (going) {
            end_time = Double.valueOf(gps_array.get(gps_array.size() - 1)[0]);
            time_of_travel += ((end_time - start_time) / 1000);
        }

        System.out.println(time_of_travel);
    }

    private float OS_limit = 60.0F;

    /**
     * Returns [identify_highway, speed], both indexed by row-1, so speed[k] is column 3 of row
     * k+1. gps_array must hold at least one row, or the array sizes go negative.
     */
    private ArrayList<Object> IsHighway(ArrayList<String[]> gps_array) {
        //identifies the individual highways and stores the bounds into onset_speed, end_speed
        ArrayList<Integer> onset_speed = new ArrayList<>();
        ArrayList<Integer> end_speed = new ArrayList<>();
        double[] speed = new double[gps_array.size() - 1];
        boolean Is_highway = false;


        for (int gps_ct = 1; gps_ct < gps_array.size(); gps_ct++) {
            speed[gps_ct - 1] = Double.valueOf(gps_array.get(gps_ct)[3]);
            // onset/end indices follow the same row-1 offset. A segment ends at the first value at
            // or below OS_limit.
            if (Double.valueOf(gps_array.get(gps_ct)[3]) > OS_limit && !Is_highway) {
                onset_speed.add(gps_ct - 1);
                Is_highway = true;
            }
            if (Double.valueOf(gps_array.get(gps_ct)[3]) <= OS_limit && Is_highway) {
                end_speed.add(gps_ct - 1);
                Is_highway = false;
            }
        }

        if (Is_highway) {
            // A segment still open at the end is closed at the last speed index.
            end_speed.add(gps_array.size() - 2);
        }

        ArrayList<Double> mean_speed = new ArrayList<>();
        ArrayList<Double> std_speed = new ArrayList<>();
        double[] is_it_highway = new double[end_speed.size()];


        for (int j = 0; j < end_speed.size(); j++) {
            System.out.println(onset_speed.get(j) + " " + end_speed.get(j));

            ArrayList<Double> one_highway = new ArrayList<>();
            int duration = end_speed.get(j) - onset_speed.get(j);
            System.out.println(duration);
            // A segment whose start equals its end has no samples. Its mean is the single onset
            // value, and the variance is taken of an empty list.
            if (!end_speed.get(j).equals(onset_speed.get(j))) {

                for (int t = onset_speed.get(j); t < end_speed.get(j); t++) {
                    one_highway.add(Double.valueOf(gps_array.get(t + 1)[3]));
                }

                mean_speed.add(mean(one_highway));
                std_speed.add(Math.sqrt(variance(one_highway)));
            } else {
                mean_speed.add(Double.valueOf(gps_array.get(onset_speed.get(j) + 1)[3]));
                std_speed.add(Math.sqrt(variance(one_highway)));
            }

            // A segment counts as highway when its standard deviation is below 15% of its mean and
            // it spans at least 60 samples. Example: at a mean of 80, the standard deviation must
            // be under 12.
            if (std_speed.get(j) < (mean_speed.get(j) * 0.15)) {
                if (duration >= 60) {
                    is_it_highway[j] = 1;
                }
            }
        }

        int[] identify_highway = new int[gps_array.size() - 1];
        for (int j = 0; j < end_speed.size(); j++) {
            if (is_it_highway[j] == 1) {
                // Marks [onset, end), so the end index itself stays 0.
                for (int t = onset_speed.get(j); t < end_speed.get(j); t++) {
                    identify_highway[t] = 1;
                }
            }
        }

        ArrayList<Object> h_s = new ArrayList<>();
        h_s.add(identify_highway);
        h_s.add(speed);

        return h_s;
    }

}
