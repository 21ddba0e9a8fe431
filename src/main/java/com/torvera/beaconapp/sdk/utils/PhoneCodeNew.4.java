package com.torvera.beaconapp.sdk.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class PhoneCodeNew {
    private int error_code = 0;
    private String log_folder = "";
    private String log_file = "";
    private int prod_flag = 0;
    private int valid_stable_time_period = 120;
    private int first_median_over_points = 500;
    private int second_mean_over_points = 60;
    private int breaking_seconds = 300000;
    private int min_length_of_acc_data = 2500;

    // Keeps stable periods whose orientation stays steady; drifting periods are split into chunks flagged with 1.
    private ArrayList<double[]> find_drift(ArrayList<double[]> data_acc, ArrayList<double[]> stable) {
        ArrayList<double[]> temp_return = new ArrayList<>();
        for (double[] timeframe : stable) {
            String log = null;
            if (this.prod_flag == 0) {
                log = "(st[1]-st[0]).total_seconds()" + ((timeframe[1] - timeframe[0]) / 1000) + "\n";
                this.write_log(this.log_folder + File.separator + this.log_file, log);
                // When error_code is 1 after a log write, the method returns the partial result
                // built so far and does not process the remaining periods.
                if (this.error_code == 1) {
                    return temp_return;
                }
            }
            // The duration is the timestamp difference divided by 1000, so it is in seconds.
            // Periods under valid_stable_time_period (120 s) are skipped.
            if ((timeframe[1] - timeframe[0]) / 1000 < this.valid_stable_time_period) {
                log = "Stable period between " + timeframe[0] + " and " + timeframe[1] + " is of short duration.\n";
                if (this.prod_flag == 0) {
                    this.write_log(this.log_folder + File.separator + this.log_file, log);
                    if (this.error_code == 1) {
                        return temp_return;
                    }
                }
            } else {
                ArrayList<double[]> data_acc_portion = new ArrayList<>();
                for (int i = 0; i < data_acc.size(); i++) {
                    // Both bounds are strict, so samples exactly at the period start or end are
                    // left out.
                    if ((data_acc.get(i)[0] > timeframe[0]) && (data_acc.get(i)[0] < timeframe[1])) {
                        data_acc_portion.add(data_acc.get(i));
                    }
                }
                if (data_acc_portion.size() < this.min_length_of_acc_data) {
                    System.out.println("Stable period between " + timeframe[0] + " and " + timeframe[1] + " has less data.");
                    if (this.prod_flag == 0) {
                        log = "Stable period between" + timeframe[0] + " and" + timeframe[1] + " has less data.\n";
                        this.write_log(this.log_folder + File.separator + this.log_file, log);
                        if (this.error_code == 1) {
                            return temp_return;
                        }
                    }
                    System.out.println("len(data_acc_portion)" + data_acc_portion.size());
                    if (this.prod_flag == 0) {
                        log = "len(data_acc_portion) " + data_acc_portion.size();
                        this.write_log(this.log_folder + File.separator + this.log_file, log);
                        if (this.error_code == 1) {
                            return temp_return;
                        }
                    }
                } else {
                    ArrayList<Double> theta = new ArrayList<>();
                    ArrayList<Double> phi = new ArrayList<>();
                    ArrayList<Double> median_x = new ArrayList<>();
                    ArrayList<Double> median_y = new ArrayList<>();
                    ArrayList<Double> median_z = new ArrayList<>();
                    // Coarse pass: each window median covers first_median_over_points (500)
                    // consecutive samples, and the window start steps by 50. With 2600 samples the
                    // starts are 0, 50 … 2050, which gives 42 medians. The loop uses "<", so the
                    // last possible start (size minus 500) is never taken.
                    for (int ii = 0; ii < data_acc_portion.size() - this.first_median_over_points; ii += 50) {
                        ArrayList<Double> x = new ArrayList<>();
                        ArrayList<Double> y = new ArrayList<>();
                        ArrayList<Double> z = new ArrayList<>();
                        for (int i = ii; i < (ii + this.first_median_over_points); i++) {
                            x.add(data_acc_portion.get(i)[1]);
                            y.add(data_acc_portion.get(i)[2]);
                            z.add(data_acc_portion.get(i)[3]);
                        }
                        median_x.add(median(x));
                        median_y.add(median(y));
                        median_z.add(median(z));
                    }
                    // Second pass: each point is the mean of second_mean_over_points (60)
                    // consecutive coarse medians. If there are 60 or fewer medians, phi and theta
                    // stay empty and the period gets no entry in the result at all. At the minimum
                    // of 2500 samples there are 40 medians, so a period needs about 3500 samples
                    // to produce any angle.
                    for (int ii = 0; ii < median_x.size() - this.second_mean_over_points; ii++) {
                        ArrayList<Double> x = new ArrayList<>();
                        ArrayList<Double> y = new ArrayList<>();
                        ArrayList<Double> z = new ArrayList<>();
                        for (int i = ii; i < (ii + this.second_mean_over_points); i++) {
                            x.add(median_x.get(i));
                            y.add(median_y.get(i));
                            z.add(median_z.get(i));
                        }
                        double mx = mean(x);
                        double my = mean(y);
                        double mz = mean(z);
                        // phi is the azimuth of the smoothed gravity vector in the x-y plane, in
                        // the range -pi to pi.
                        phi.add(Math.atan2(my, mx));
                        // theta is the polar angle from the z axis, in the range 0 to pi. If all
                        // three means are 0, the division is 0/0 and theta becomes NaN.
                        theta.add(Math.acos(mz / Math.sqrt(Math.pow(mx, 2) + Math.pow(my, 2) + Math.pow(mz, 2))));
                    }
                    if (phi.size() != 0) {
                        System.out.println("Range_of_phi:" + Collections.max(phi) + " - " + Collections.min(phi));
                        System.out.println("Range_of_theta:" + Collections.max(theta) + " - " + Collections.min(theta));
                        if (this.prod_flag == 0) {
                            log = "Range_of_phi: " + Collections.max(phi) + " - " + Collections.min(phi) + "\n";
                            this.write_log(this.log_folder + File.separator + this.log_file, log);
                            if (this.error_code == 1) {
                                return temp_return;
                            }
                            log = "Range_of_theta: " + Collections.max(theta) + " - " + Collections.min(theta) + "\n";
                            this.write_log(this.log_folder + File.separator + this.log_file, log);
                            if (this.error_code == 1) {
                                return temp_return;
                            }
                        }
                        // Collections.max and Collections.min compare with Double.compareTo, which
                        // orders NaN above every number. So a NaN theta makes theta_change NaN,
                        // and the 0.5 threshold comparison below is then false.
                        double phi_change = Collections.max(phi) - Collections.min(phi);
                        double theta_change = Collections.max(theta) - Collections.min(theta);
                        // This folds a spread above 180 degrees back, because phi wraps at plus or
                        // minus pi. For example, phi values of 3.1 and -3.1 have a raw spread of
                        // 6.2 rad, which becomes 2*pi - 6.2 = 0.083 rad. Theta never spans more
                        // than pi, so the same fold on theta_change never changes it.
                        if (phi_change > Math.toRadians(180)) {
                            phi_change = Math.toRadians(360) - phi_change;
                        }
                        if (theta_change > Math.toRadians(180)) {
                            theta_change = Math.toRadians(360) - theta_change;
                        }
                        System.out.println("Difference_of_phi" + phi_change);
                        System.out.println("Difference_of_theta" + theta_change);
                        if (this.prod_flag == 0) {
                            log = "Difference_of_phi " + phi_change + "\n";
                            this.write_log(this.log_folder + File.separator + this.log_file, log);
                            if (this.error_code == 1) {
                                return temp_return;
                            }
                            log = "Difference_of_theta " + theta_change + "\n";
                            this.write_log(this.log_folder + File.separator + this.log_file, log);
                            if (this.error_code == 1) {
                                return temp_return;
                            }
                        }
                        // A swing of 0.5 rad (about 28.6 degrees) or more in either angle counts
                        // as drift. The threshold is in radians and is compared against the folded
                        // spreads.
                        if ((phi_change >= 0.5) || (theta_change >= 0.5)) {
                            System.out.println("The phone is drifting slowly. Breaking stable period...");
                            if (this.prod_flag == 0) {
                                log = "The phone is drifting slowly. Breaking stable period...\n";
                                this.write_log(this.log_folder + File.separator + this.log_file, log);
                                if (this.error_code == 1) {
                                    return temp_return;
                                }
                            }
                            // Breaks the period into consecutive chunks of breaking_seconds
                            // (300000, in the same units as the timestamps, which the /1000 above
                            // treats as milliseconds). The last chunk is clipped to the period
                            // end. For example, a span of 0 to 700000 gives [0,300000],
                            // [300000,600000] and [600000,700000], each with flag 1.
                            for (double t = timeframe[0]; t < timeframe[1]; t += this.breaking_seconds) {
                                if (t + this.breaking_seconds > timeframe[1]) {
                                    temp_return.add(new double[]{t, timeframe[1], 1});
                                } else {
                                    temp_return.add(new double[]{t, t + this.breaking_seconds, 1});
                                }
                            }
                        } else {
                            // A steady period is kept whole with flag 0. Periods that are too
                            // short or have too little data are dropped from the result, not
                            // flagged.
                            temp_return.add(new double[]{timeframe[0], timeframe[1], 0});
                        }
                    }
                }
            }
        }
        return temp_return;
    }

    /**
     * For each period, estimates the phone orientation angles from the accelerometer. Periods
     * flagged 1 give a list of per-sample angles. Other periods give a single angle taken from the
     * period's median. Returns [theta_all, phi_all] with one entry per period, in input order. If
     * a log write fails, it returns an empty list.
     */
    private ArrayList<Object> theta_phipre_estimation(ArrayList<double[]> data_acc, ArrayList<double[]> data_gps, ArrayList<double[]> stable) {
        ArrayList<Object> temp_return = new ArrayList<>();
        ArrayList<Object> theta_all = new ArrayList<>();
        ArrayList<Object> phi_all = new ArrayList<>();
        for (double[] st : stable) {
            // Only flag 1, meaning a period broken by find_drift, gets the per-sample treatment.
            // Any other flag value is handled as one steady block.
            if (st[2] == 1) {
                ArrayList<Double> median_x = new ArrayList<>();
                ArrayList<Double> median_y = new ArrayList<>();
                ArrayList<Double> median_z = new ArrayList<>();
                ArrayList<double[]> data_acc_portion = new ArrayList<>();
                for (int i = 0; i < data_acc.size(); i++) {
                    if (data_acc.get(i)[0] > st[0] && data_acc.get(i)[0] < st[1]) {
                        data_acc_portion.add(data_acc.get(i));
                    }
                }
                // Median over a window of 500 samples on each side, recomputed every 10 samples
                int be_flag = 0;
                for (int k = 0; k < data_acc_portion.size(); k++) {
                    // Samples within roughly 500 of either end of the portion get NaN, so the
                    // per-sample list always matches data_acc_portion.size(). The window from
                    // k-500 to k+499 stays in bounds because k+499 is at most size-1. If the
                    // portion has 1000 or fewer samples, every entry is NaN.
                    if (k > 500 && k <= data_acc_portion.size() - 500) {
                        if (be_flag == 0) {
                            ArrayList<Double> x = new ArrayList<>();
                            ArrayList<Double> y = new ArrayList<>();
                            ArrayList<Double> z = new ArrayList<>();
                            for (int ii = (k - 500); ii < (k + 500); ii++) {
                                x.add(data_acc_portion.get(ii)[1]);
                                y.add(data_acc_portion.get(ii)[2]);
                                z.add(data_acc_portion.get(ii)[3]);
                            }
                            median_x.add(median(x));
                            median_y.add(median(y));
                            median_z.add(median(z));
                            be_flag = 1;
                        } else {
                            // Between recomputations the last median is reused. be_flag cycles
                            // from 0 to 9, so a fresh median is computed once every 10 samples.
                            median_x.add(median_x.get(median_x.size() - 1));
                            median_y.add(median_y.get(median_y.size() - 1));
                            median_z.add(median_z.get(median_z.size() - 1));
                            be_flag += 1;
                            if (be_flag == 10) {
                                be_flag = 0;
                            }
                        }
                    } else {
                        // NaN medians give NaN phi and theta, because atan2 and acos pass NaN
                        // through.
                        median_x.add(Double.NaN);
                        median_y.add(Double.NaN);
                        median_z.add(Double.NaN);
                    }
                }
                ArrayList<Double> theta = new ArrayList<>();
                ArrayList<Double> phi = new ArrayList<>();
                for (int i = 0; i < median_x.size(); i++) {
                    phi.add(Math.atan2(median_y.get(i), median_x.get(i)));
                    theta.add(Math.acos(median_z.get(i) / Math.sqrt(Math.pow(median_x.get(i), 2) + Math.pow(median_y.get(i), 2) + Math.pow(median_z.get(i), 2))));
                }
                phi_all.add(phi);
                theta_all.add(theta);
            } else {
                // This branch logs even when prod_flag is not 0, unlike find_drift.
                System.out.println("time" + st[0] + "  " + st[1]);
                String log = "time" + st[0] + "  " + st[1] + "\n";
                this.write_log(this.log_folder + File.separator + this.log_file, log);
                if (this.error_code == 1) {
                    return temp_return;
                }
                ArrayList<Double> x = new ArrayList<>();
                ArrayList<Double> y = new ArrayList<>();
                ArrayList<Double> z = new ArrayList<>();
                for (int i = 0; i < data_acc.size(); i++) {
                    if (data_acc.get(i)[0] > st[0] && data_acc.get(i)[0] < st[1]) {
                        x.add(data_acc.get(i)[1]);
                        y.add(data_acc.get(i)[2]);
                        z.add(data_acc.get(i)[3]);
                    }
                }
                // If no sample falls inside the period, x is empty. The result then depends on how
                // median() handles an empty list.
                double median_x = median(x);
                double median_y = median(y);
                double median_z = median(z);
                double phi = Math.atan2(median_y, median_x);
                double theta = Math.acos(median_z / Math.sqrt(Math.pow(median_x, 2) + Math.pow(median_y, 2) + Math.pow(median_z, 2)));
                theta_all.add(theta);
                phi_all.add(phi);
            }
        }
        temp_return.add(theta_all);
        temp_return.add(phi_all);
        return temp_return;
    }

    /**
     * Same structure and return shape as theta_phipre_estimation. The difference is that only
     * accelerometer samples taken while moving above 10 km/h feed the medians, so acceleration
     * from riding slowly or standing still is left out.
     */
    private ArrayList<Object> theta_phipre_estimation_bike(ArrayList<double[]> data_acc, ArrayList<double[]> data_gps, ArrayList<double[]> stable) {
        ArrayList<Object> theta_all = new ArrayList<>();
        ArrayList<Object> phi_all = new ArrayList<>();
        ArrayList<Object> temp_return = new ArrayList<>();
        for (double[] st : stable) {
            if (st[2] == 1) {
                ArrayList<Double> median_x = new ArrayList<>();
                ArrayList<Double> median_y = new ArrayList<>();
                ArrayList<Double> median_z = new ArrayList<>();
                ArrayList<double[]> data_acc_portion = new ArrayList<>();
                for (int i = 0; i < data_acc.size(); i++) {
                    if (data_acc.get(i)[0] > st[0] && data_acc.get(i)[0] < st[1]) {
                        data_acc_portion.add(data_acc.get(i));
                    }
                }
                int be_flag = 0;
                for (int k = 0; k < data_acc_portion.size(); k++) {
                    if (k > 500 && k <= data_acc_portion.size() - 500) {
                        if (be_flag == 0) {
                            ArrayList<Double> x = new ArrayList<>();
                            ArrayList<Double> y = new ArrayList<>();
                            ArrayList<Double> z = new ArrayList<>();
                            for (int ii = -500; ii < 500; ii++) {
                                ArrayList<Double> speeds = new ArrayList<>();
                                for (int j = 0; j < data_gps.size(); j++) {
                                    // Collects GPS speeds, read from column 7, whose timestamps
                                    // fall strictly within plus or minus 2000 of the sample time.
                                    // This scans every GPS row for every sample, so the cost is
                                    // the number of window samples times the number of GPS rows.
                                    if (data_gps.get(j)[0] > (data_acc_portion.get(k + ii)[0] - 2000) && data_gps.get(j)[0] < (data_acc_portion.get(k + ii)[0] + 2000)) {
                                        speeds.add(data_gps.get(j)[7]);
                                    }
                                }
                                // A sample with no GPS fix nearby is skipped entirely, not counted
                                // as slow.
                                if (speeds.size() == 0) {
                                    continue;
                                }
                                // Only samples taken above 10 km/h (speed in m/s)
                                double speed_avg = nanmean(speeds);
                                // 3.6 converts m/s to km/h, so 10 km/h is about 2.78 m/s. If every
                                // speed is NaN, nanmean's result decides the outcome. A NaN
                                // average fails this comparison, so the sample is dropped.
                                if (speed_avg * 3.6 > 10) {
                                    x.add(data_acc_portion.get(k + ii)[1]);
                                    y.add(data_acc_portion.get(k + ii)[2]);
                                    z.add(data_acc_portion.get(k + ii)[3]);
                                }
                            }
                            // The window can end up with few or no samples after the speed filter,
                            // so this median may come from far fewer than 1000 points or from an
                            // empty list.
                            median_x.add(median(x));
                            median_y.add(median(y));
                            median_z.add(median(z));
                            be_flag = 1;
                        } else {
                            median_x.add(median_x.get(median_x.size() - 1));
                            median_y.add(median_y.get(median_y.size() - 1));
                            median_z.add(median_z.get(median_z.size() - 1));
                            be_flag += 1;
                            if (be_flag == 10) {
                                be_flag = 0;
                            }
                        }
                    } else {
                        median_x.add(Double.NaN);
                        median_y.add(Double.NaN);
                        median_z.add(Double.NaN);
                    }
                }
                ArrayList<Double> theta = new ArrayList<>();
                ArrayList<Double> phi = new ArrayList<>();
                for (int i = 0; i < median_x.size(); i++) {
                    phi.add(Math.atan2(median_y.get(i), median_x.get(i)));
                    theta.add(Math.acos(median_z.get(i) / Math.sqrt(Math.pow(median_x.get(i), 2) + Math.pow(median_y.get(i), 2) + Math.pow(median_z.get(i), 2))));
                }
                phi_all.add(phi);
                theta_all.add(theta);
            } else {
                System.out.println("time" + st[0] + st[1]);
                String log = "time" + st[0] + "  " + st[1] + "\n";
                this.write_log(this.log_folder + File.separator + this.log_file, log);
                if (this.error_code == 1) {
                    return temp_return;
                }
                ArrayList<double[]> data_acc_portion = new ArrayList<>();
                for (int i = 0; i < data_acc.size(); i++) {
                    if (data_acc.get(i)[0] > st[0] && data_acc.get(i)[0] < st[1]) {
                        data_acc_portion.add(data_acc.get(i));
                    }
                }
                ArrayList<Double> x = new ArrayList<>();
                ArrayList<Double> y = new ArrayList<>();
                ArrayList<Double> z = new ArrayList<>();
                for (int i = 0; i < data_acc_portion.size(); i++) {
                    ArrayList<Double> speeds = new ArrayList<>();
                    for (int j = 0; j < data_gps.size(); j++) {
                        if (data_gps.get(j)[0] > (data_acc_portion.get(i)[0] - 2000) && data_gps.get(j)[0] < (data_acc_portion.get(i)[0] + 2000)) {
                            speeds.add(data_gps.get(j)[7]);
                        }
                    }
                    if (speeds.size() == 0) {
                        continue;
                    }
                    double speed_avg = nanmean(speeds);
                    if (speed_avg * 3.6 > 10) {
                        x.add(data_acc_portion.get(i)[1]);
                        y.add(data_acc_portion.get(i)[2]);
                        z.add(data_acc_portion.get(i)[3]);
                    }
                }
                double median_x = median(x);
                double median_y = median(y);
                double median_z = median(z);
                double phi = Math.atan2(median_y, median_x);
                double theta = Math.acos(median_z / Math.sqrt(Math.pow(median_x, 2) + Math.pow(median_y, 2) + Math.pow(median_z, 2)));
                theta_all.add(theta);
                phi_all.add(phi);
            }
        }
        temp_return.add(theta_all);
        temp_return.add(phi_all);
        return temp_return;
    }

}
