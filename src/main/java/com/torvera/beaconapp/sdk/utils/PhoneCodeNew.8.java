package com.torvera.beaconapp.sdk.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Accelerometer-based driving event detector (acceleration, deceleration,
 * right/left turns).
 */
public class PhoneCodeNew {

    private int error_code = 0;
    private String log_folder = "";
    private String log_file = "";
    /**
     * These hold the three count categories returned by calculate_events for acceleration,
     * deceleration and turns. They only ever grow.
     */
    private int acc1 = 0, acc2 = 0, acc3 = 0;
    private int dec1 = 0, dec2 = 0, dec3 = 0;
    private int turn1 = 0, turn2 = 0, turn3 = 0;
    /**
     * The margin is in seconds and is applied on both sides of each slot. The GPS window adds its
     * own fixed millisecond offsets on top of it.
     */
    private float buffer_time = 1.0f;

    /**
     * Event classifier: assigns each window of data to an event category.
     *
     * @param df       the accelerometer dataframe
     * @param df_gps   the gps dataframe
     * @param bump     the bump timedata
     * @param deviceId the device Id
     */
    private void getcounts(ArrayList<double[]> df, ArrayList<double[]> df_gps, ArrayList<Long> bump, String deviceId) {
        ArrayList<Double> hard_dec_times = new ArrayList<Double>();
        ArrayList<Double> dec_times = new ArrayList<Double>();
        ArrayList<Double> hard_acc_times = new ArrayList<Double>();
        ArrayList<Double> acc_times = new ArrayList<Double>();
        ArrayList<Double> static_times = new ArrayList<Double>();
        ArrayList<Double> hard_corner_times = new ArrayList<Double>();
        ArrayList<Double> corner_times = new ArrayList<Double>();
        ArrayList<Double> hard_dec_class = new ArrayList<Double>();
        ArrayList<Double> hard_dec_mild_times = new ArrayList<Double>();
        ArrayList<Double> hard_acc_class = new ArrayList<Double>();
        ArrayList<Double> hard_acc_mild_times = new ArrayList<Double>();
        ArrayList<Double> hard_right_class = new ArrayList<Double>();
        ArrayList<Double> right_class = new ArrayList<Double>();
        ArrayList<Double> hard_left_class = new ArrayList<Double>();
        ArrayList<Double> left_class = new ArrayList<Double>();
        ArrayList<Double> straight_class = new ArrayList<Double>();
        ArrayList<Double> hard_corner_class = new ArrayList<Double>();
        ArrayList<Double> corner_class = new ArrayList<Double>();
        ArrayList<Double> corner_class1 = new ArrayList<Double>();
        ArrayList<Double> not_corner_class = new ArrayList<Double>();
        ArrayList<Double> hard_right_mild_class = new ArrayList<Double>();
        ArrayList<Double> hard_left_mild_class = new ArrayList<Double>();
        double w = 2 * 1000;
        // sliding windows of 2 s, advanced by 0.4 s
        for (double is = df.get(0)[0]; is < df.get(df.size() - 1)[0]; is += 400.0) {
            ArrayList<double[]> df1 = new ArrayList<double[]>();
            for (int i = 0; i < df.size(); i++) {
                if (df.get(i)[0] >= is && df.get(i)[0] < is + w) {
                    df1.add(df.get(i));
                }
            }
            double time0 = ((double[]) df1.get(df1.size() - 1))[0] - ((double[]) df1.get(0))[0];
            if (time0 / 1000 > 3.0) {
                System.out.println("continue statement executed");
                write_log(log_folder + File.separator + log_file, "continue statement executed\n");
                // When error_code is already 1, the whole classification ends here without adding
                // any counts.
                if (error_code == 1) {
                    return;
                }
                continue;
            }
            ArrayList<Double> Ax = new ArrayList<Double>();
            // Only every second sample is compared with the references, so Ax has about half as
            // many points as df1.
            for (int i = 0; i < df1.size(); i += 2) {
                Ax.add(((double[]) df1.get(i))[1]);
            }
            double hard_dec_cost = findcost(hard_dec_ref, Ax);
            double dec_cost = findcost(dec_ref, Ax);
            double hard_acc_cost = findcost(hard_acc_ref, Ax);
            double acc_cost = findcost(acc_ref, Ax);
            double static_cost = findcost(static_ref, Ax);
            // The lowest cost wins. On a tie, the if/else order decides: hard_dec, then dec,
            // hard_acc, acc, static.
            double c = Math.min(Math.min(Math.min(Math.min(hard_dec_cost, dec_cost), hard_acc_cost), acc_cost),
                    static_cost);
            if (hard_dec_cost == c) {
                // A hard deceleration counts as hard only when its cost is at most 30% of the
                // combined hard and ordinary cost. For example, hard 3 and dec 7 gives 0.3, which
                // is hard, while hard 4 and dec 6 gives 0.4, which is mild. If both costs are 0
                // the ratio is NaN, the comparison is false, and the window goes to the mild list.
                if ((hard_dec_cost / (dec_cost + hard_dec_cost)) <= 0.3) {
                    for (int i = 0; i < df1.size(); i++) {
                        // The timestamp is truncated to the whole second, still in milliseconds.
                        // For example, 12345.6 becomes 12000.0. Samples in the same second
                        // therefore collapse to one entry, and contains() keeps each list free of
                        // duplicates.
                        double t = (((double[]) df1.get(i))[0] / 1000);
                        t = (long) t;
                        t = t * 1000;
                        if (!hard_dec_times.contains(t)) {
                            hard_dec_times.add(t);
                        }
                    }
                } else {
                    for (int i = 0; i < df1.size(); i++) {
                        double t = (((double[]) df1.get(i))[0] / 1000);
                        t = (long) t;
                        t = t * 1000;
                        if (!hard_dec_mild_times.contains(t)) {
                            hard_dec_mild_times.add(t);
                        }
                    }
                }
            } else if (dec_cost == c) {
                for (int i = 0; i < df1.size(); i++) {
                    double t = (((double[]) df1.get(i))[0] / 1000);
                    t = (long) t;
                    t = t * 1000;
                    if (!dec_times.contains(t)) {
                        dec_times.add(t);
                    }
                }
            } else if (hard_acc_cost == c) {
                if (hard_acc_cost / (acc_cost + hard_acc_cost) <= 0.3) {
                    for (int i = 0; i < df1.size(); i++) {
                        double t = (((double[]) df1.get(i))[0] / 1000);
                        t = (long) t;
                        t = t * 1000;
                        if (!hard_acc_times.contains(t)) {
                            hard_acc_times.add(t);
                        }
                    }
                } else {
                    for (int i = 0; i < df1.size(); i++) {
                        double t = (((double[]) df1.get(i))[0] / 1000);
                        t = (long) t;
                        t = t * 1000;
                        if (!hard_acc_mild_times.contains(t)) {
                            hard_acc_mild_times.add(t);
                        }
                    }
                }
            } else if (acc_cost == c) {
                for (int i = 0; i < df1.size(); i++) {
                    double t = (((double[]) df1.get(i))[0] / 1000);
                    t = (long) t;
                    t = t * 1000;
                    if (!acc_times.contains(t)) {
                        acc_times.add(t);
                    }
                }
            } else if (static_cost == c) {
                for (int i = 0; i < df1.size(); i++) {
                    double t = (((double[]) df1.get(i))[0] / 1000);
                    t = (long) t;
                    t = t * 1000;
                    if (!static_times.contains(t)) {
                        static_times.add(t);
                    }
                }
            }
            ArrayList<Double> Ay = new ArrayList<Double>();
            // The lateral axis is column 2 and is subsampled the same way as Ax.
            for (int i = 0; i < df1.size(); i += 2) {
                Ay.add(((double[]) df1.get(i))[2]);
            }
            double hard_right_cost = findcost(hard_right_ref, Ay);
            double right_cost = findcost(right_ref, Ay);
            double hard_left_cost = findcost(hard_left_ref, Ay);
            double left_cost = findcost(left_ref, Ay);
            double straight_cost = findcost(straight_ref, Ay);
            // The turn classification is independent of the longitudinal result above, so one
            // window can be both a deceleration and a turn.
            double y = Math.min(Math.min(Math.min(Math.min(hard_right_cost, right_cost), hard_left_cost), left_cost),
                    straight_cost);
            if (hard_right_cost == y) {
                // This uses the same 30% rule as the deceleration and acceleration split. A ratio
                // of exactly 0.3 still counts as hard.
                if ((hard_right_cost / (right_cost + hard_right_cost)) <= 0.3) {
                    for (int i = 0; i < df1.size(); i++) {
                        double t = (((double[]) df1.get(i))[0] / 1000);
                        t = (long) t;
                        t = t * 1000;
                        if (!hard_right_class.contains(t)) {
                            hard_right_class.add(t);
                        }
                    }
                } else {
                    for (int i = 0; i < df1.size(); i++) {
                        double t = (((double[]) df1.get(i))[0] / 1000);
                        t = (long) t;
                        t = t * 1000;
                        if (!hard_right_mild_class.contains(t)) {
                            hard_right_mild_class.add(t);
                        }
                    }
                }
            } else if (right_cost == y) {
                for (int i = 0; i < df1.size(); i++) {
                    double t = (((double[]) df1.get(i))[0] / 1000);
                    t = (long) t;
                    t = t * 1000;
                    if (!right_class.contains(t)) {
                        right_class.add(t);
                    }
                }
            } else if (hard_left_cost == y) {
                if ((hard_left_cost / (left_cost + hard_left_cost)) <= 0.3) {
                    for (int i = 0; i < df1.size(); i++) {
                        double t = (((double[]) df1.get(i))[0] / 1000);
                        t = (long) t;
                        t = t * 1000;
                        if (!hard_left_class.contains(t)) {
                            hard_left_class.add(t);
                        }
                    }
                } else {
                    for (int i = 0; i < df1.size(); i++) {
                        double t = (((double[]) df1.get(i))[0] / 1000);
                        t = (long) t;
                        t = t * 1000;
                        if (!hard_left_mild_class.contains(t)) {
                            hard_left_mild_class.add(t);
                        }
                    }
                }
            } else if (left_cost == y) {
                for (int i = 0; i < df1.size(); i++) {
                    double t = (((double[]) df1.get(i))[0] / 1000);
                    t = (long) t;
                    t = t * 1000;
                    if (!left_class.contains(t)) {
                        left_class.add(t);
                    }
                }
            } else if (straight_cost == y) {
                for (int i = 0; i < df1.size(); i++) {
                    double t = (((double[]) df1.get(i))[0] / 1000);
                    t = (long) t;
                    t = t * 1000;
                    if (!straight_class.contains(t)) {
                        straight_class.add(t);
                    }
                }
            }
        }
        // Each list is sorted into ascending time order before it is handed to calculate_events.
        // Entries from overlapping windows were added out of order.
        Collections.sort(hard_dec_times);
        Collections.sort(dec_times);
        Collections.sort(hard_acc_times);
        Collections.sort(acc_times);
        Collections.sort(static_times);
        Collections.sort(hard_right_class);
        Collections.sort(right_class);
        Collections.sort(hard_left_class);
        Collections.sort(left_class);
        Collections.sort(straight_class);
        System.out.println("hardleft" + hard_left_class);
        System.out.println("hardright_class" + hard_right_class);
        // At this point the event starting times should be available.
        // acceleration
        ArrayList<Object> temp;
        int count1, count2, count3;
        // Only the hard lists are turned into events. The mild, ordinary and static lists are
        // collected but not counted here.
        temp = calculate_events(df, df_gps, bump, hard_acc_times, "HA", "+");
        // The error check runs before the counts are read, so a failed call adds nothing to the
        // totals.
        if (error_code == 1) {
            return;
        }
        // Indices 2, 3 and 4 of the returned list hold the three counts. Each is unboxed from
        // Integer, so any other element type would throw ClassCastException.
        count1 = (int) temp.get(2);
        count2 = (int) temp.get(3);
        count3 = (int) temp.get(4);
        // The totals accumulate across calls and are never reset in this method, so every
        // processed slot adds to them.
        acc1 = acc1 + count1;
        acc2 = acc2 + count2;
        acc3 = acc3 + count3;
        // deceleration
        temp = calculate_events(df, df_gps, bump, hard_dec_times, "SB", "-");
        if (error_code == 1) {
            return;
        }
        count1 = (int) temp.get(2);
        count2 = (int) temp.get(3);
        count3 = (int) temp.get(4);

        dec1 = dec1 + count1;
        dec2 = dec2 + count2;
        dec3 = dec3 + count3;

        // right turn
        temp = calculate_events(df, df_gps, bump, hard_right_class, "FC", "+");
        if (error_code == 1) {
            return;
        }
        count1 = (int) temp.get(2);
        count2 = (int) temp.get(3);
        count3 = (int) temp.get(4);

        turn1 = turn1 + count1;
        turn2 = turn2 + count2;
        turn3 = turn3 + count3;
        // left turn

        int count4, count5, count6;
        temp = calculate_events(df, df_gps, bump, hard_left_class, "FC", "-");
        if (error_code == 1) {
            return;
        }
        count4 = (int) temp.get(2);
        count5 = (int) temp.get(3);
        count6 = (int) temp.get(4);

        // Left-turn counts are added to the same turn totals as right turns, so turn1..turn3 hold
        // both directions.
        turn1 = turn1 + count4;
        turn2 = turn2 + count5;
        turn3 = turn3 + count6;
        return;
    }

    /**
     * This method does the event-wise computation to finally compute the counts.
     *
     * @param data_acc_portion the accelerometer data portion
     * @param data_gps_portion the gps data portion
     * @param bump             the bump time data
     * @param time_to_check    the timeslot to check
     * @param deviceId         the device Id
     */
    private void detecting_events(ArrayList<double[]> data_acc_portion, ArrayList<double[]> data_gps_portion,
                                  ArrayList<Long> bump, ArrayList<double[]> time_to_check, String deviceId) {

        // Each entry holds a start time t[0] and an end time t[1], in the same milliseconds as the
        // sample timestamps.
        for (double[] t : time_to_check) {
            ArrayList<double[]> data_acc = new ArrayList<double[]>();
            for (int i = 0; i < data_acc_portion.size(); i++) {
                // The accelerometer slice is widened by buffer_time on each side. With buffer_time
                // 1.0, a slot of [10000, 12000] keeps samples from 9000 to 13000 inclusive.
                if (data_acc_portion.get(i)[0] >= t[0] - (buffer_time * 1000.0)
                        && data_acc_portion.get(i)[0] <= t[1] + (buffer_time * 1000.0)) {
                    data_acc.add(data_acc_portion.get(i));
                }
            }
            ArrayList<double[]> data_gps = new ArrayList<double[]>();
            for (int i = 0; i < data_gps_portion.size(); i++) {
                // GPS gets a wider, uneven margin: an extra 20 s before and 5 s after. With
                // buffer_time 1.0, the slot [10000, 12000] keeps GPS rows from -11000 to 18000.
                if (data_gps_portion.get(i)[0] >= (t[0] - (buffer_time * 1000.0) - 20000)
                        && data_gps_portion.get(i)[0] <= (t[1] + (buffer_time * 1000.0) + 5000)) {
                    data_gps.add(data_gps_portion.get(i));
                }
            }
            System.out.println("calculating acc/dec/turns" + t[0]);
            // Empty slices are skipped because getcounts reads the first and last elements of its
            // data list.
            if (data_acc.size() == 0) {
                System.out.println("continue");
                continue;
            }
            // event wise computation
            getcounts(data_acc, data_gps, bump, deviceId);

            // error_code stops all remaining slots, not just the current one.
            if (error_code == 1) {
                break;
            }

        }

    }
}
