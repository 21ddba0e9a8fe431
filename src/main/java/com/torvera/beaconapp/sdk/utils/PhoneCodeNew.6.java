package com.torvera.beaconapp.sdk.utils;

import java.io.File;
import java.util.ArrayList;

public class PhoneCodeNew {
    private int error_code = 0; // 1 if error is there
    private String log_folder = "";
    private String log_file = "";
    private int prod_flag = 0; // 0 debug, 1 production
    private float acc_threshold = 10; // maximum accepted GPS accuracy value
    private int min_length_of_gps_data = 50;
    private int min_length_of_acc_data = 2500;
    private float gps_speed_thres = 10; // in km/h
    private int no_of_points_acc = 50;
    private int time_thres = 5; // in seconds
    private float acc_thres = (float) 0.8; // this is for accelerometer features
    private int heading_thres = 10; // in degrees
    private int psipost_less_than3_filter = 0;

    /**
     * Splits each stable period into a psi-post angle estimate. Returns five lists in a fixed
     * order: psi_post_arr, valid_regions, stable_period_output, theta_arr_output,
     * phipre_arr_output. A caller that reads them by index depends on that order. theta_arr and
     * phipre_arr must have one entry per stable period. That entry is a Double when the period's
     * third column is 0, and an ArrayList<Double> of per-sample angles when it is 1.
     */
    private ArrayList<Object> psipost_estimation2(ArrayList<double[]> data_acc_phone, ArrayList<double[]> data_gyro_phone, ArrayList<double[]> data_gps, ArrayList<double[]> stable_period, ArrayList<Object> theta_arr, ArrayList<Object> phipre_arr) {
//        stable_period, 2darray, (num_stb_period,3)
//        output is psi_post_arr, valid_regions, stable_period, theta_arr and phipre_arr;
//        a stable period with per-sample angles (third column 1) may be split into two
        ArrayList<Object> output = new ArrayList<Object>();
        ArrayList<Double> psi_post_arr = new ArrayList<Double>();
        ArrayList<Object> valid_regions = new ArrayList<Object>();
        ArrayList<double[]> stable_period_output = new ArrayList<double[]>();
        ArrayList<Object> theta_arr_output = new ArrayList<Object>();
        ArrayList<Object> phipre_arr_output = new ArrayList<Object>();

        for (int st_per = 0; st_per < stable_period.size(); st_per++) {
            double[] each_stable_period_1 = stable_period.get(st_per);
            ArrayList<Double> psipost_valid_rms_region = new ArrayList<Double>();
            ArrayList<Double> time_of_strong_events = new ArrayList<Double>();
            ArrayList<double[]> valid_regions_time = new ArrayList<double[]>();
            ArrayList<Double> filtered_ax = new ArrayList<Double>();
            ArrayList<Double> filtered_ay = new ArrayList<Double>();
            ArrayList<Double> filtered_az = new ArrayList<Double>();
            ArrayList<Double> phi_pre_event = new ArrayList<Double>();
            ArrayList<Double> theta_event = new ArrayList<Double>();
            ArrayList<Double> event_angle_arr = new ArrayList<Double>();

            System.out.println("time" + each_stable_period_1[0] + each_stable_period_1[1]);
            String str = "time" + each_stable_period_1[0]+ " " + each_stable_period_1[1] +"\n" ;
            write_log(this.log_folder + File.separator + this.log_file, str);

           // error_code is checked after every write_log call. Once it is 1, the method returns
           // the output list before anything has been added to it, so callers get an empty list
           // rather than five lists.
           if (this.error_code == 1) {
                    return output;
           }
            // A constant-angle period with an undefined angle cannot be rotated, so it yields NaN
            // with its inputs passed through.
            if ((each_stable_period_1[2] == 0) && ((Double.isNaN((double) theta_arr.get(st_per))) || (Double.isNaN((double) phipre_arr.get(st_per))))) {
                System.out.println("Theta and phipre angle are not defined");
                if (this.prod_flag == 0) {
                    str = "Theta and phipre angle are not defined\n";
                } else if (this.prod_flag == 1) {
                    str = "Ang 1 and 2 not defined.\n";
                }
                write_log(this.log_folder + File.separator + this.log_file, str);
                if (this.error_code == 1) {
                    return output;
                }
                psi_post_arr.add(Double.NaN);
                theta_arr_output.add(theta_arr.get(st_per));
                phipre_arr_output.add(phipre_arr.get(st_per));
                stable_period_output.add(each_stable_period_1);
                valid_regions.add(new double[0]);
            }
             else {
                // consider gps data for the full stable period
                 ArrayList<double[]> data_gps_portion = new ArrayList<double[]>();
                for (int d = 0; d < data_gps.size(); d++) {
                    // Bounds are exclusive at both ends. A GPS fix is kept only if its speed, in
                    // m/s times 3.6 to get km/h, exceeds gps_speed_thres and its accuracy is
                    // within acc_threshold. For example, 3 m/s is 10.8 km/h and passes the 10 km/h
                    // threshold.
                    if ((data_gps.get(d)[0] > each_stable_period_1[0]) && (data_gps.get(d)[0] < each_stable_period_1[1])) {
                        if ((data_gps.get(d)[7]*3.6 > this.gps_speed_thres)  && (data_gps.get(d)[10] <= this.acc_threshold)) {
                            data_gps_portion.add(data_gps.get(d));
                        }
                    }
                }

                ArrayList<double[]> data_acc_portion = new ArrayList<double[]>();
                for (int d = 0; d < data_acc_phone.size(); d++) {
                    if ((data_acc_phone.get(d)[0] > each_stable_period_1[0]) && (data_acc_phone.get(d)[0] < each_stable_period_1[1])) {
                            data_acc_portion.add(data_acc_phone.get(d));
                    }
                }
                 int temp;
                // Periods with too few good GPS fixes or accelerometer samples yield NaN. Their
                // inputs are passed through unchanged, so all output lists stay the same length.
                if ((data_gps_portion.size() >= this.min_length_of_gps_data) && (data_acc_portion.size() >= this.min_length_of_acc_data)) {
                    ArrayList<Double> axass;
                    ArrayList<Double> ayass;
                    ArrayList<Double> azass;
                    if (each_stable_period_1[2] == 0) {
                        // one theta and phipre for the whole stable period
                        ArrayList<Double> a11 = new ArrayList<Double>();
                        ArrayList<Double>  a21 = new ArrayList<Double>();
                        ArrayList<Double>  a31 = new ArrayList<Double>();

                        for (int j = 0; j < data_acc_portion.size(); j++) {
                            // This rotates the phone x/y by phipre and then x/z by theta. After
                            // both rotations, axass and ayass hold the horizontal components that
                            // the window means are tested on.
                            double a1 = data_acc_portion.get(j)[1] * Math.cos((Double) phipre_arr.get(st_per)) + data_acc_portion.get(j)[2] * Math.sin((Double)phipre_arr.get(st_per));
                            double a2 = -data_acc_portion.get(j)[1] * Math.sin((Double) phipre_arr.get(st_per)) + data_acc_portion.get(j)[2] * Math.cos((Double)phipre_arr.get(st_per));
                            double a3 = data_acc_portion.get(j)[3];
                            a11.add(a1 * Math.cos((double) theta_arr.get(st_per)) - a3 * Math.sin((double)theta_arr.get(st_per)));
                            a21.add(a2);
                            a31.add(a1 * Math.sin((double) theta_arr.get(st_per)) + a3 * Math.cos((double)theta_arr.get(st_per)));
                        }
                        azass = a31;
                        axass = a11;
                        ayass = a21;
                    } else {
                        // one theta and phipre per accelerometer sample
                        ArrayList<Double> phipre_samples = (ArrayList<Double>) phipre_arr.get(st_per);
                        ArrayList<Double> theta_samples = (ArrayList<Double>) theta_arr.get(st_per);
                        ArrayList<Double> a_11 = new ArrayList<Double>();
                        ArrayList<Double>  a_21 = new ArrayList<Double>();
                        ArrayList<Double>  a_31 = new ArrayList<Double>();
                        for (int j = 0; j < data_acc_portion.size(); j++) {
                            double a1 = data_acc_portion.get(j)[1] * Math.cos(phipre_samples.get(j)) + data_acc_portion.get(j)[2] * Math.sin(phipre_samples.get(j));
                            double a2 = -data_acc_portion.get(j)[1] * Math.sin(phipre_samples.get(j)) + data_acc_portion.get(j)[2] * Math.cos(phipre_samples.get(j));
                            double a3 = data_acc_portion.get(j)[3];
                            a_11.add(Math.cos(theta_samples.get(j)) * a1 - Math.sin(theta_samples.get(j)) * a3);
                            a_21.add(a2);
                            a_31.add(a1 * Math.sin(theta_samples.get(j)) + a3 * Math.cos(theta_samples.get(j)));
                        }
                        azass = a_31;
                        axass = a_11;
                        ayass = a_21;
                    }

                    temp = 0;
                    // windows of no_of_points_acc samples
                    for (int start = 0; start < data_acc_portion.size() - this.no_of_points_acc; start += this.no_of_points_acc) {
                        // Only full windows whose span is within time_thres seconds count.
                        // Timestamps are in milliseconds, hence the division by 1000. For example,
                        // 50 samples spanning 4200 ms give 4.2 s, which passes a 5 s threshold.
                        if ((data_acc_portion.get(this.no_of_points_acc + start)[0] - data_acc_portion.get(start)[0]) / 1000.0 <= this.time_thres) {
                            ArrayList<Double> ax_ass = new ArrayList<Double>();
                            ArrayList<Double> ay_ass = new ArrayList<Double>();
                            ArrayList<Double> acc_x = new ArrayList<Double>();
                            ArrayList<Double> acc_y = new ArrayList<Double>();
                            ArrayList<Double> acc_z = new ArrayList<Double>();
                            ArrayList<Double> phi_pre_acc_unrotated = new ArrayList<Double>();
                            ArrayList<Double> theta_acc = new ArrayList<Double>();
                            for (int k = start; k < this.no_of_points_acc + start; k++) {
                                ax_ass.add(axass.get(k));
                                ay_ass.add(ayass.get(k));
                                acc_x.add(data_acc_portion.get(k)[1]);
                                acc_y.add(data_acc_portion.get(k)[2]);
                                acc_z.add(data_acc_portion.get(k)[3]);
                                if (each_stable_period_1[2] == 1) {
                                    phi_pre_acc_unrotated.add(((ArrayList<Double>) phipre_arr.get(st_per)).get(k));
                                    theta_acc.add(((ArrayList<Double>) theta_arr.get(st_per)).get(k));
                                }
                            }
                            double mean_ax = mean(ax_ass);
                            double mean_ay = mean(ay_ass);
                            // The horizontal mean magnitude must reach acc_thres to count as a
                            // strong event. Only windows of 1.5 or more go into
                            // valid_regions_time, so events may be recorded without a matching
                            // valid region.
                            if (Math.sqrt(Math.pow(mean_ax, 2) + Math.pow(mean_ay, 2)) >= this.acc_thres) {
                                double time = data_acc_portion.get(this.no_of_points_acc / 2 + start)[0];
                                if (Math.sqrt(Math.pow(mean_ax, 2) + Math.pow(mean_ay, 2)) >= 1.5) {
                                    // merge windows less than 2 seconds apart into one region
                                    if (valid_regions_time.size() == 0) {
                                        valid_regions_time.add(new double[]{data_acc_portion.get(start)[0], data_acc_portion.get(this.no_of_points_acc + start)[0]});
                                    } else if ((long) (data_acc_portion.get(start)[0] / 1000.0) - (long) (valid_regions_time.get(valid_regions_time.size() - 1)[1] / 1000.0) >= 2L) {
                                        valid_regions_time.add(new double[]{data_acc_portion.get(start)[0], data_acc_portion.get(this.no_of_points_acc + start)[0]});
                                    } else {
                                        double[] merged_region = {valid_regions_time.get(valid_regions_time.size() - 1)[0], data_acc_portion.get(this.no_of_points_acc + start)[0]};
                                        valid_regions_time.set(valid_regions_time.size() - 1, merged_region);
                                    }
                                }
                                double gps_time = 0.0;
                                for (int g = 0; g < data_gps_portion.size(); g++) {
                                    // The asymmetric window runs from 500 ms before to 600 ms
                                    // after the window centre. The first GPS fix inside it is
                                    // used. A gps_time of 0.0 doubles as "not found".
                                    if (data_gps_portion.get(g)[0] >= time - 500.0 && data_gps_portion.get(g)[0] <= time + 600.0) {
                                        gps_time = data_gps_portion.get(g)[0];
                                        break;
                                    }
                                }
                                if (gps_time != 0.0) {
                                    // the GPS heading has to stay steady around the event
                                    double first_heading = Double.NaN;
                                    double max_heading_change = 0.0;
                                    int gps_count = 0;
                                    for (int g = 0; g < data_gps_portion.size(); g++) {
                                        // The heading is checked from 1 s before to 2 s after the
                                        // matched fix. The change is measured against the first
                                        // fix in that span and wrapped to [-180, 180] degrees. For
                                        // example, 350° to 10° gives a 20° change, not -340°.
                                        if (data_gps_portion.get(g)[0] >= gps_time - 1000.0 && data_gps_portion.get(g)[0] <= gps_time + 2000.0) {
                                            if (gps_count == 0) {
                                                first_heading = data_gps_portion.get(g)[5];
                                            }
                                            gps_count++;
                                            double heading_change = data_gps_portion.get(g)[5] - first_heading;
                                            if (Math.toDegrees(heading_change) > 180.0) {
                                                heading_change = Math.toRadians(Math.toDegrees(heading_change) - 360.0);
                                            } else if (Math.toDegrees(heading_change) < -180.0) {
                                                heading_change = Math.toRadians(Math.toDegrees(heading_change) + 360.0);
                                            }
                                            if (Math.abs(heading_change) > max_heading_change) {
                                                max_heading_change = Math.abs(heading_change);
                                            }
                                        }
                                    }
                                    // At least two fixes are needed, so a single fix cannot pass
                                    // with a zero heading change.
                                    if (gps_count >= 2 && Math.toDegrees(max_heading_change) < this.heading_thres) {
                                        temp++;
                                        // An event in the same whole second as the previous one is
                                        // averaged pairwise into the last entry instead of being
                                        // appended. Repeated merges weight the newest window at
                                        // one half and older ones progressively less.
                                        // time_of_strong_events keeps the first event's time.
                                        if (time_of_strong_events.size() > 0 && (long) time / 1000L == (long) (time_of_strong_events.get(time_of_strong_events.size() - 1) / 1000.0)) {
                                            // same second as the previous event: average with it
                                            double[] ax_pair = new double[2];
                                            ax_pair[0] = filtered_ax.get(filtered_ax.size() - 1);
                                            ax_pair[1] = mean(acc_x);
                                            double[] ay_pair = new double[2];
                                            ay_pair[0] = filtered_ay.get(filtered_ay.size() - 1);
                                            ay_pair[1] = mean(acc_y);
                                            double[] az_pair = new double[2];
                                            az_pair[0] = filtered_az.get(filtered_az.size() - 1);
                                            az_pair[1] = mean(acc_z);
                                            filtered_ax.set(filtered_ax.size() - 1, mean(ax_pair));
                                            filtered_ay.set(filtered_ay.size() - 1, mean(ay_pair));
                                            filtered_az.set(filtered_az.size() - 1, mean(az_pair));
                                            if (each_stable_period_1[2] == 1) {
                                                double[] phipre_pair = new double[2];
                                                phipre_pair[0] = phi_pre_event.get(phi_pre_event.size() - 1);
                                                phipre_pair[1] = mean(phi_pre_acc_unrotated);
                                                double[] theta_pair = new double[2];
                                                theta_pair[0] = theta_event.get(theta_event.size() - 1);
                                                theta_pair[1] = mean(theta_acc);
                                                phi_pre_event.set(phi_pre_event.size() - 1, mean(phipre_pair));
                                                theta_event.set(theta_event.size() - 1, mean(theta_pair));
                                            }
                                        } else {
                                            time_of_strong_events.add(time);
                                            filtered_ax.add(mean(acc_x));
                                            filtered_ay.add(mean(acc_y));
                                            filtered_az.add(mean(acc_z));
                                            if (each_stable_period_1[2] == 1) {
                                                phi_pre_event.add(mean(phi_pre_acc_unrotated));
                                                theta_event.add(mean(theta_acc));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (filtered_ax.size() == 0) {
                        System.out.println("No region found to detect the psi post angle");
                        String str1 = this.prod_flag == 0 ? "No region found to detect the psi post angle\n"
                                : this.prod_flag == 1 ? "No region found for ang 3" : str;
                        write_log(this.log_folder + File.separator + this.log_file, str1);
                        if (this.error_code == 1) {
                            return output;
                        }
                        psi_post_arr.add(Double.NaN);
                        theta_arr_output.add(theta_arr.get(st_per));
                        phipre_arr_output.add(phipre_arr.get(st_per));
                        stable_period_output.add(each_stable_period_1);
                        // This empties event_angle_arr so that the valid_regions check below adds
                        // only one entry for this period.
                        event_angle_arr.clear();
                    } else {
                        if (this.prod_flag == 0) {
                            write_log(this.log_folder + File.separator + this.log_file, "time of accel/decel " + time_of_strong_events + "\n");
                            if (this.error_code == 1) {
                                return output;
                            }
                        }
                        for (int k = 0; k < filtered_ax.size(); k++) {
                            ArrayList<Double> gyro_x = new ArrayList<Double>();
                            ArrayList<Double> gyro_y = new ArrayList<Double>();
                            ArrayList<Double> gyro_z = new ArrayList<Double>();
                            for (int g = 0; g < data_gyro_phone.size(); g++) {
                                // The gyro samples within ±1 s of each event are gathered here. If
                                // all three variances stay at or below 0.05, the phone is treated
                                // as not moving relative to the vehicle.
                                if (data_gyro_phone.get(g)[0] >= time_of_strong_events.get(k) - 1000.0 && data_gyro_phone.get(g)[0] <= time_of_strong_events.get(k) + 1000.0) {
                                    gyro_x.add(data_gyro_phone.get(g)[1]);
                                    gyro_y.add(data_gyro_phone.get(g)[2]);
                                    gyro_z.add(data_gyro_phone.get(g)[3]);
                                }
                            }
                            if (this.prod_flag == 0) {
                                String str1 = "Gyro_Variance " + variance(gyro_x) + " " + variance(gyro_y) + " " + variance(gyro_z) + "\n";
                                write_log(this.log_folder + File.separator + this.log_file, str1);
                                if (this.error_code == 1) {
                                    return output;
                                }
                            }
                            if (!(variance(gyro_x) > 0.05) && !(variance(gyro_y) > 0.05) && !(variance(gyro_z) > 0.05)) {
                                double numerator;
                                double denominator;
                                if (each_stable_period_1[2] == 0) {
                                    numerator = -filtered_ax.get(k) * Math.sin((Double) phipre_arr.get(st_per)) + filtered_ay.get(k) * Math.cos((Double) phipre_arr.get(st_per));
                                    denominator = (filtered_ax.get(k) * Math.cos((Double) phipre_arr.get(st_per)) + filtered_ay.get(k) * Math.sin((Double) phipre_arr.get(st_per))) * Math.cos((Double) theta_arr.get(st_per))
                                            - filtered_az.get(k) * Math.sin((Double) theta_arr.get(st_per));
                                } else {
                                    numerator = -filtered_ax.get(k) * Math.sin(phi_pre_event.get(k)) + filtered_ay.get(k) * Math.cos(phi_pre_event.get(k));
                                    denominator = (filtered_ax.get(k) * Math.cos(phi_pre_event.get(k)) + filtered_ay.get(k) * Math.sin(phi_pre_event.get(k))) * Math.cos(theta_event.get(k))
                                            - filtered_az.get(k) * Math.sin(theta_event.get(k));
                                }
                                // Both atan2 and its opposite-direction solution are kept. This is
                                // because acceleration and deceleration give a 180° ambiguity. The
                                // list therefore always holds two angles per accepted event.
                                psipost_valid_rms_region.add(Math.atan2(numerator, denominator));
                                psipost_valid_rms_region.add(Math.atan2(-numerator, -denominator));
                            } else {
                                System.out.println("Skipping event at " + time_of_strong_events.get(k) + "because of suspected phone movement");
                                String str1 = "Skipping event at " + time_of_strong_events.get(k) + " because of suspected phone movement\n";
                                write_log(this.log_folder + File.separator + this.log_file, str1);
                                if (this.error_code == 1) {
                                    return output;
                                }
                            }
                        }
                        ArrayList<Double> psipost_deg = new ArrayList<Double>();
                        System.out.print("All the psipost angles for a stable period are:");
                        for (double angle : psipost_valid_rms_region) {
                            System.out.print(Math.toDegrees(angle) + " ");
                            psipost_deg.add(Math.toDegrees(angle));
                        }
                        System.out.println();
                        if (this.prod_flag == 0) {
                            write_log(this.log_folder + File.separator + this.log_file, "All the psipost angles for a stable period are: " + psipost_deg + "\n");
                            if (this.error_code == 1) {
                                return output;
                            }
                        }
                        System.out.println("Length of psipost angles" + psipost_valid_rms_region.size());
                        if (this.prod_flag == 0) {
                            write_log(this.log_folder + File.separator + this.log_file, "Length of psipost angles " + psipost_valid_rms_region.size() + "\n");
                            if (this.error_code == 1) {
                                return output;
                            }
                        }
                        System.out.println("Length of ax" + filtered_ax.size());
                        if (this.prod_flag == 0) {
                            write_log(this.log_folder + File.separator + this.log_file, "Length of ax " + filtered_ax.size() + "\n");
                            if (this.error_code == 1) {
                                return output;
                            }
                        }
                        // A size below 6 means fewer than 3 accepted events, because each event
                        // contributes two angles.
                        if (psipost_valid_rms_region.size() < 6) {
                            this.psipost_less_than3_filter++;
                        }
                        // The histogram uses 36 bins of 10 degrees over -180 to 180, built from
                        // the degree values.
                        ArrayList<double[]> hist = histogram(psipost_deg, 36, new int[]{-180, 180});
                        if (each_stable_period_1[2] == 0) {
                            event_angle_arr = find_correct_angle(hist, psipost_valid_rms_region, time_of_strong_events, data_gps_portion);
                            if (this.error_code == 1) {
                                return output;
                            }
                            theta_arr_output.add(theta_arr.get(st_per));
                            phipre_arr_output.add(phipre_arr.get(st_per));
                            stable_period_output.add(each_stable_period_1);
                        } else {
                            System.out.println("Calling find_correct_angle1");
                            write_log(this.log_folder + File.separator + this.log_file, " Calling 2nd function\n");
                            if (this.error_code == 1) {
                                return output;
                            }
                            ArrayList<Object> event_angle_output = find_correct_angle1(hist, psipost_valid_rms_region, time_of_strong_events, data_gps_portion);
                            if (this.error_code == 1) {
                                return output;
                            }
                            event_angle_arr = (ArrayList<Double>) event_angle_output.get(0);
                            double split_time = (Double) event_angle_output.get(1);
                            // Two returned angles mean the per-sample period is split at
                            // split_time. Each half gets its own stable period row, angle lists
                            // and valid_regions entry, so the outputs stay aligned.
                            if (event_angle_arr.size() == 2) {
                                // split the stable period at split_time
                                int split_index = 0;
                                // The split index counts samples in the full data_acc_phone that
                                // fall between the period start and split_time. This matches the
                                // per-sample angle lists only if those lists are indexed the same
                                // way as the samples of this period.
                                for (int d = 0; d < data_acc_phone.size(); d++) {
                                    if (data_acc_phone.get(d)[0] > each_stable_period_1[0] && data_acc_phone.get(d)[0] < split_time) {
                                        split_index++;
                                    }
                                }
                                theta_arr_output.add(subArray((ArrayList<Double>) theta_arr.get(st_per), 0, split_index));
                                phipre_arr_output.add(subArray((ArrayList<Double>) phipre_arr.get(st_per), 0, split_index));
                                // Both halves keep 1.0 in the third column because their angles
                                // are still per sample.
                                stable_period_output.add(new double[]{each_stable_period_1[0], split_time, 1.0});
                                int theta_size = ((ArrayList<Double>) theta_arr.get(st_per)).size();
                                int phipre_size = ((ArrayList<Double>) phipre_arr.get(st_per)).size();
                                theta_arr_output.add(subArray((ArrayList<Double>) theta_arr.get(st_per), split_index, theta_size));
                                phipre_arr_output.add(subArray((ArrayList<Double>) phipre_arr.get(st_per), split_index, phipre_size));
                                stable_period_output.add(new double[]{split_time, each_stable_period_1[1], 1.0});
                                if (this.prod_flag == 0) {
                                    // The three sizes are added together with + before the string
                                    // is built, so one summed number is printed rather than three
                                    // values.
                                    System.out.println(((ArrayList<?>) theta_arr.get(st_per)).size()
                                            + ((ArrayList<?>) theta_arr_output.get(theta_arr_output.size() - 1)).size()
                                            + ((ArrayList<?>) theta_arr_output.get(theta_arr_output.size() - 2)).size());
                                    String str1 = ((ArrayList<?>) theta_arr.get(st_per)).size()
                                            + ((ArrayList<?>) theta_arr_output.get(theta_arr_output.size() - 1)).size()
                                            + ((ArrayList<?>) theta_arr_output.get(theta_arr_output.size() - 2)).size() + "\n";
                                    write_log(this.log_folder + File.separator + this.log_file, str1);
                                    if (this.error_code == 1) {
                                        return output;
                                    }
                                    // The phipre output indices are used here to read
                                    // theta_arr_output. Both lists receive the same number of
                                    // entries, so the indices coincide.
                                    System.out.println(((ArrayList<?>) phipre_arr.get(st_per)).size()
                                            + ((ArrayList<?>) theta_arr_output.get(phipre_arr_output.size() - 1)).size()
                                            + ((ArrayList<?>) theta_arr_output.get(phipre_arr_output.size() - 2)).size());
                                    String str2 = ((ArrayList<?>) phipre_arr.get(st_per)).size()
                                            + ((ArrayList<?>) theta_arr_output.get(phipre_arr_output.size() - 1)).size()
                                            + ((ArrayList<?>) theta_arr_output.get(phipre_arr_output.size() - 2)).size() + "\n";
                                    write_log(this.log_folder + File.separator + this.log_file, str2);
                                    if (this.error_code == 1) {
                                        return output;
                                    }
                                }
                            } else {
                                theta_arr_output.add(theta_arr.get(st_per));
                                phipre_arr_output.add(phipre_arr.get(st_per));
                                stable_period_output.add(each_stable_period_1);
                            }
                        }
                        // psi_post_arr gets one value per output period, or two after a split. The
                        // empty-event branch above already added NaN.
                        for (double angle : event_angle_arr) {
                            psi_post_arr.add(angle);
                        }
                    }
                    // valid_regions gets one entry per output stable period, or two when the
                    // period was split. That keeps it parallel to stable_period_output. Both
                    // halves share the same region list.
                    valid_regions.add(valid_regions_time);
                    if (event_angle_arr.size() == 2) {
                        valid_regions.add(valid_regions_time);
                    }
                } else {
                    String str1 = "len(data_gps_portion) " + data_gps_portion.size() + " len(data_acc_portion) " + data_acc_portion.size() + "\n";
                    write_log(this.log_folder + File.separator + this.log_file, str1);
                    if (this.error_code == 1) {
                        return output;
                    }
                    String str2 = "Stable period between " + each_stable_period_1[0] + " and " + each_stable_period_1[1] + " has less data.\n";
                    write_log(this.log_folder + File.separator + this.log_file, str2);
                    if (this.error_code == 1) {
                        return output;
                    }
                    psi_post_arr.add(Double.NaN);
                    theta_arr_output.add(theta_arr.get(st_per));
                    phipre_arr_output.add(phipre_arr.get(st_per));
                    stable_period_output.add(each_stable_period_1);
                    valid_regions.add(new double[0]);
                    temp = 0;
                }
                System.out.println("abc" + temp);
            }
        }
        output.add(psi_post_arr);
        output.add(valid_regions);
        output.add(stable_period_output);
        output.add(theta_arr_output);
        output.add(phipre_arr_output);
        return output;

        }



}
