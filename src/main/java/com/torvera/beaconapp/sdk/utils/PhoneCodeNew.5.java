package com.torvera.beaconapp.sdk.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PhoneCodeNew {

    private int error_code = 0;
    private String log_folder = "";
    private String log_file = "";
    private int prod_flag = 0;
    private float acc_threshold = 10.0F;
    private double hist_bin_width = 10.0;
    private double accel_limit = 0.8;
    private int no_of_accel = 1;
    private double min_ratio = 0.65;
    private int min_count = 3;
    private int freq_1_filter = 0;
    private int multiple_peak_filter = 0;
    private int maj_filter = 0;

    // Picks, for each pair of candidate angles, the one that matches the GPS acceleration sign,
    // then appends the median of the picks to final_psi if one side wins a clear majority, else NaN.
    private ArrayList<Double> calculate_final_psi(ArrayList<Double> psipost, ArrayList<Double> time1, ArrayList<double[]> data_gps_portion, double[] angles_ranges1, double[] angles_ranges2, ArrayList<Double> final_psi, int count1, int count2, double[] angles_ranges3) {
        int i;
        int j;
        int k;
        int n;
        long m;
        ArrayList<Double> selected_psi = new ArrayList<Double>();
        // psipost holds the candidate angles in radians, two per sample: index i is the first
        // candidate and i + 1 the second. j = i / 2 is the matching index into time1, so time1
        // needs at least half as many entries as psipost.
        for (i = 0; i < psipost.size(); i = i + 2) {
            j = i / 2;

            // Only the first candidate of each pair is tested against the ranges, in degrees, with
            // both ends inclusive. Callers pass {0.0, -1.0} as the third range when they have
            // none; no angle can satisfy 0 <= x <= -1, so that range never matches.
            if (((angles_ranges1[0] <= Math.toDegrees(psipost.get(i)) && Math.toDegrees(psipost.get(i)) <= angles_ranges1[1]) || (angles_ranges2[0] <= Math.toDegrees(psipost.get(i)) && Math.toDegrees(psipost.get(i)) <= angles_ranges2[1])) || (angles_ranges3[0] <= Math.toDegrees(psipost.get(i)) && Math.toDegrees(psipost.get(i)) <= angles_ranges3[1])) {

                ArrayList<Double> lista = new ArrayList<Double>();
                for (k = 0; k < data_gps_portion.size(); k++) {
                    // Only GPS rows whose column 10 is at or below acc_threshold are used. Their
                    // column 8 value is collected as the acceleration sample.
                    if (data_gps_portion.get(k)[10] <=acc_threshold) {

                        // The cast truncates the time to a whole second before scaling back. For
                        // example, 12345.6 becomes 12000, which gives a GPS window of [11000,
                        // 14000].
                        m = (long) (time1.get(j) / 1000) * 1000;
                        if (data_gps_portion.get(k)[0] >= m - 1000 && data_gps_portion.get(k)[0] <= m + 2000) {
                            lista.add(data_gps_portion.get(k)[8]);
                        }
                    }
                }
                System.out.println("time" + String.valueOf(time1.get(j)));
                System.out.println("accel" + lista.toString());
                if (prod_flag == 0) {
                    //write to the log file.
                    String log = "accel " + lista.toString() + "\n";
                    write_log(log_folder + File.separator + log_file, log);
                    // error_code equal to 1 ends processing at once, returning the list as it
                    // stands without adding a NaN.
                    if (error_code == 1) {
                        return final_psi;
                    }
                }
                // More than no_of_accel samples are needed, so with the default of 1 there must be
                // at least two. Otherwise this pair casts no vote.
                if (lista.size() > no_of_accel) {
                    // When the samples show braking only, the second candidate is taken. When they
                    // show speeding up only, the first candidate is taken. If both signs appear,
                    // or neither passes accel_limit, the pair is skipped.
                    if (nanmin(lista) <= (-accel_limit) && nanmax(lista) < accel_limit) {
                        n = i + 1;
                        selected_psi.add(psipost.get(n));
                        System.out.println(" " + Math.toDegrees(psipost.get(n)));
                        double diff1, diff2;
                        // This is a circular distance to the start of each range. For example, 170
                        // against -170 gives 340, which folds to 20. A tie counts toward count2.
                        diff1 = Math.abs(Math.toDegrees(psipost.get(n)) - angles_ranges1[0]);

                        if (diff1 > 180)
                            diff1 = 360 - diff1;
                        diff2 = Math.abs(Math.toDegrees(psipost.get(n)) - angles_ranges2[0]);
                        if (diff2 > 180)
                            diff2 = 360 - diff2;
                        if (diff1 < diff2)
                            count1++;
                        else
                            count2++;
                    } else if (nanmin(lista) > (-accel_limit) && nanmax(lista) >= accel_limit) {
                        selected_psi.add(psipost.get(i));
                        System.out.println(" " + Math.toDegrees(psipost.get(i)));
                        double diff1, diff2;
                        diff1 = Math.abs(Math.toDegrees(psipost.get(i)) - angles_ranges1[0]);
                        if (diff1 > 180)
                            diff1 = 360 - diff1;
                        diff2 = Math.abs(Math.toDegrees(psipost.get(i)) - angles_ranges2[0]);
                        if (diff2 > 180)
                            diff2 = 360 - diff2;
                        if (diff1 < diff2)
                            count1++;
                        else
                            count2++;
                    }
                }
            }

        }
        float mx;

        System.out.print("final_angles");
        String log = "";
        for (double d : selected_psi) {
            System.out.print(" " + Math.toDegrees(d));
            log = log + String.valueOf(Math.toDegrees(d));
        }
        if (prod_flag == 0) {
            //write to the log file.
            log = "final_angles " + log + "\n";
            write_log(log_folder + File.separator + log_file, log);
            if (error_code == 1) {
                return final_psi;
            }
        }
        if (selected_psi.size() == 0) {
            System.out.println("The correct angle among the two could not be decided");
            write_log(log_folder + File.separator + log_file, "The correct angle among the two could not be decided\n");
            maj_filter++;
            if (error_code == 1) {
                return final_psi;
            }
            final_psi.add(Double.NaN);

        } else {
            // count1 and count2 are passed in by value, and callers start them at 0, so they only
            // count votes from this call.
            mx = Math.max(count1, count2);
            System.out.println("final angle size" + selected_psi.size() + " mx" + mx + "count1,count2 " + count1 + " " + count2);
            System.out.println("ratio" + ((double) mx / selected_psi.size()));
            String ratio_string = "ratio" + ((double) mx / selected_psi.size()) + "\n";
            write_log(log_folder + File.separator + log_file, ratio_string);

            if (error_code == 1) {
                return final_psi;
            }

            // The winning side needs a share strictly above min_ratio and at least min_count
            // votes. For example, 4 of 5 gives 0.8 and passes; 3 of 5 gives 0.6 and fails.
            if ((((double) mx / selected_psi.size()) > min_ratio) && (mx >= min_count)) {
                System.out.println("The correct angle is " + Math.toDegrees(median(selected_psi)));
                if (prod_flag == 0) {
                    //write to the log file.
                    log = "The correct angle is " + Math.toDegrees(median(selected_psi)) +"\n";
                } else if (prod_flag == 1) {
                    log = "The correct angle is calculated.\n";
                }
                write_log(log_folder + File.separator + log_file, log);
                if (error_code == 1) {
                    return final_psi;
                }
                // The result is appended, not replaced, so repeated calls on the same list add one
                // entry each. Each entry is either a median in radians or NaN.
                final_psi.add(median(selected_psi));
            } else {
                System.out.println("The correct angle among the two could not be decided");
                write_log(log_folder + File.separator + log_file, "The correct angle among the two could not be decided\n");

                maj_filter++;
                if (error_code == 1) {
                    return final_psi;
                }
                final_psi.add(Double.NaN);

            }
        }

        return final_psi;
    }

    private static ArrayList<Integer> find_peak_indices(double[] list, double cutoff_value) {
        ArrayList<Integer> list_of_indices = new ArrayList<Integer>();
        for (int i = 0; i < list.length; i++) {
            if (list[i] >= cutoff_value)
                list_of_indices.add(i);
        }
        return list_of_indices;
    }

    // hist.get(0) holds the bin counts, hist.get(1) the bin edges in degrees.
    private ArrayList<Double> find_correct_angle(ArrayList<double[]> hist, ArrayList<Double> psipost, ArrayList<Double> time1, ArrayList<double[]> data_gps_portion) {
        ArrayList<Double> final_psi = new ArrayList<Double>();
        // A top count of 1 means no bin holds more than one angle, so no peak stands out.
        if (max(hist.get(0)) == 1) {
            System.out.println("Peak frequency is 1, can't determine angle. ");
            // The filter counters only ever increase, once for each rejected call of its kind.
            freq_1_filter++;
            write_log(log_folder + File.separator + log_file, "Peak frequency is 1, can't determine angle. \n");
            final_psi.add(Double.NaN);
            return final_psi;
        } else {
            System.out.println("hist[0]" + Arrays.toString(hist.get(0)));
            // Every bin within one of the top count counts as a peak. For example, with a top
            // count of 5, all bins holding 4 or more are peaks.
            ArrayList<Integer> peak_indices = find_peak_indices(hist.get(0), (max(hist.get(0)) - 1));
            System.out.println("peak_indices" + peak_indices);
            // Merge neighbouring peak bins into angle ranges.
            ArrayList<double[]> angles_ranges_at_peak = new ArrayList<double[]>();
            for (int ind : peak_indices) {
                if (angles_ranges_at_peak.size() == 0)
                    angles_ranges_at_peak.add(new double[]{hist.get(1)[ind], hist.get(1)[ind + 1]});
                else {
                    // A peak bin extends the current range when its upper edge is at most one bin
                    // width past the range end. With a width of 10, [20,30] followed by [30,40]
                    // merges into [20,40].
                    if ((hist.get(1)[ind + 1] - angles_ranges_at_peak.get(angles_ranges_at_peak.size() - 1)[1]) <= hist_bin_width)
                        angles_ranges_at_peak.get(angles_ranges_at_peak.size() - 1)[1] = hist.get(1)[ind + 1];
                    else
                        angles_ranges_at_peak.add(new double[]{hist.get(1)[ind], hist.get(1)[ind + 1]});
                }
            }
            String angles_string = "";
            for (double[] d : angles_ranges_at_peak)
                angles_string = angles_string + Arrays.toString(d) + " ";
            System.out.println("angles_ranges_at_peak" + angles_string);
            if (prod_flag == 0) {
                //write to the log file.
                String log = "angles_ranges_at_peak " + angles_string + "\n";
                write_log(log_folder + File.separator + log_file, log);
                if (error_code == 1) {
                    return final_psi;
                }
            }
            if (angles_ranges_at_peak.size() > 2) {
                // More than two ranges are accepted only when there are exactly three and they
                // start at -180 and end at 180. That case is taken as one peak split across the
                // wrap point. Any other case is rejected.
                if (!(angles_ranges_at_peak.get(0)[0] == -180 && angles_ranges_at_peak.get(angles_ranges_at_peak.size() - 1)[1] == 180) || (angles_ranges_at_peak.size() - 1 > 2)) {
                    System.out.println("Multiple peaks spread across the range, can't determine angle.");
                    write_log(log_folder + File.separator + log_file, "Multiple peaks spread across the range, can't determine angle.\n");

                    multiple_peak_filter++;
                    if (error_code == 1) {
                        return final_psi;
                    }
                    final_psi.add(Double.NaN);
                    return final_psi;
                }
            }
            // The call is rejected when there are fewer than two ranges. It is also rejected when
            // the second range spans more than three bins, which is 30 degrees at the default
            // width.
            if (angles_ranges_at_peak.size() < 2 || (angles_ranges_at_peak.get(1)[1] - angles_ranges_at_peak.get(1)[0]) > (3 * hist_bin_width)) {
                System.out.println("Multiple peaks spread across the range, can't determine angle.");
                write_log(log_folder + File.separator + log_file, "Multiple peaks spread across the range, can't determine angle.\n");

                multiple_peak_filter++;
                if (error_code == 1) {
                    return final_psi;
                }
                final_psi.add(Double.NaN);
                return final_psi;
            }

            if (angles_ranges_at_peak.size() == 2) {
                final_psi = calculate_final_psi(psipost, time1, data_gps_portion, angles_ranges_at_peak.get(0), angles_ranges_at_peak.get(1), final_psi, 0, 0, new double[]{0.0, -1.0});
                if (error_code == 1) {
                    return final_psi;
                }
            } else if (angles_ranges_at_peak.size() == 3) {
                // With three ranges, the third one only widens which first candidates are
                // accepted. Only the starts of the first two ranges are used for the distance
                // votes.
                final_psi = calculate_final_psi(psipost, time1, data_gps_portion, angles_ranges_at_peak.get(0), angles_ranges_at_peak.get(1), final_psi, 0, 0, angles_ranges_at_peak.get(2));
                if (error_code == 1) {
                    return final_psi;
                }
            }

        }
        return final_psi;

    }

    // Returns a list holding the angle list and the time at which the peak sequence changes.
    private ArrayList<Object> find_correct_angle1(ArrayList<double[]> hist, ArrayList<Double> psipost, ArrayList<Double> time1, ArrayList<double[]> data_gps_portion) {
        int i, j;
        ArrayList<Double> final_psi = new ArrayList<Double>();
        double fourth_angle_time = 0;
        ArrayList<Object> return_list = new ArrayList<Object>();
        if (max(hist.get(0)) == 1) {
            System.out.println("Peak frequency is 1, can't determine angle. ");
            write_log(log_folder + File.separator + log_file, "Peak frequency is 1, can't determine angle. \n");

            freq_1_filter++;
            if (error_code == 1) {
                // Error returns give an empty list instead of the usual two entries, so callers
                // must check the size before reading from it.
                return return_list;
            }
            final_psi.add(Double.NaN);
            // Element 0 is the List of angles and element 1 is the switch time as a Double, which
            // is 0 when no switch was seen.
            return_list.add(final_psi);
            return_list.add(fourth_angle_time);
            return return_list;
        } else {
            ArrayList<Integer> peak_indices = find_peak_indices(hist.get(0), (max(hist.get(0)) - 1));
            ArrayList<double[]> angles_ranges_at_peak = new ArrayList<double[]>();
            for (int ind : peak_indices) {
                if (angles_ranges_at_peak.size() == 0)
                    angles_ranges_at_peak.add(new double[]{hist.get(1)[ind], hist.get(1)[ind + 1]});
                else {
                    // In addition to the earlier rule, the new bin's lower edge must lie within
                    // two widths of the range start. This caps a range at three bins: [0,10],
                    // [10,20] and [20,30] merge into [0,30], but [30,40] then opens a new range.
                    if ((hist.get(1)[ind + 1] - angles_ranges_at_peak.get(angles_ranges_at_peak.size() - 1)[1]) <= hist_bin_width && (hist.get(1)[ind] - angles_ranges_at_peak.get(angles_ranges_at_peak.size() - 1)[0]) <= hist_bin_width * 2)
                        angles_ranges_at_peak.get(angles_ranges_at_peak.size() - 1)[1] = hist.get(1)[ind + 1];
                    else
                        angles_ranges_at_peak.add(new double[]{hist.get(1)[ind], hist.get(1)[ind + 1]});
                }
            }
            String angles_string = "";
            for (double[] d : angles_ranges_at_peak)
                angles_string = angles_string + Arrays.toString(d) + " ";
            System.out.println("angles_ranges_at_peak" + angles_string);
            if (prod_flag == 0) {
                //write to the log file.
                String log = "angles_ranges_at_peak " + angles_string + "\n";
                write_log(log_folder + File.separator + log_file, log);
                if (error_code == 1) {
                    return return_list;
                }
            }
            // Five or more ranges are rejected here. One or three ranges fall through to the final
            // else branch and also yield NaN.
            if (angles_ranges_at_peak.size() > 4) {
                System.out.println("Multiple peaks spread across the range, can't determine angle.");
                write_log(log_folder + File.separator + log_file, "Multiple peaks spread across the range, can't determine angle.\n");

                multiple_peak_filter++;
                if (error_code == 1) {
                    return return_list;
                }
                final_psi.add(Double.NaN);
                return_list.add(final_psi);
                return_list.add(fourth_angle_time);
                return return_list;
            } else if (angles_ranges_at_peak.size() == 2) {
                System.out.println("2 peaks....");
                write_log(log_folder + File.separator + log_file, "2 peaks....\n");
                if (error_code == 1) {
                    return return_list;
                }
                final_psi = calculate_final_psi(psipost, time1, data_gps_portion, angles_ranges_at_peak.get(0), angles_ranges_at_peak.get(1), final_psi, 0, 0, new double[]{0.0, -1.0});
                if (error_code == 1) {
                    return return_list;
                }
            } else if (angles_ranges_at_peak.size() == 4) {
                // Ranges 0 and 2 form one pair, ranges 1 and 3 the other.
                ArrayList<Integer> peak_sequence = new ArrayList<Integer>();
                System.out.println("4 peaks....");
                write_log(log_folder + File.separator + log_file, "4 peaks....\n");
                if (error_code == 1) {
                    return return_list;
                }
                ArrayList<Double> peak_sequence_time = new ArrayList<Double>();
                int change_in_sequence = 0;
                for (i = 0; i < psipost.size(); i = i + 2) {
                    j = i / 2;

                    // Each first candidate is labelled 0 if it lies in range 0 or 2, and 1 if it
                    // lies in range 1 or 3. A candidate in none of these ranges is left out of the
                    // sequence entirely.
                    if ((angles_ranges_at_peak.get(0)[0] <= Math.toDegrees(psipost.get(i)) && Math.toDegrees(psipost.get(i)) <= angles_ranges_at_peak.get(0)[1]) || (angles_ranges_at_peak.get(2)[0] <= Math.toDegrees(psipost.get(i)) && Math.toDegrees(psipost.get(i)) <= angles_ranges_at_peak.get(2)[1])) {
                        peak_sequence.add(0);
                        peak_sequence_time.add(time1.get(j));
                        if (peak_sequence.size() >= 2 && peak_sequence.get(peak_sequence.size() - 2) == 1) {
                            change_in_sequence++;
                            // The switch time is the midpoint between the last two labelled
                            // samples. For example, times 4000 and 6000 give 5000. Only the most
                            // recent switch is kept.
                            fourth_angle_time = peak_sequence_time.get(peak_sequence_time.size() - 2) + (peak_sequence_time.get(peak_sequence_time.size() - 1) - peak_sequence_time.get(peak_sequence_time.size() - 2)) / 2;
                        }

                    }
                    else if ((angles_ranges_at_peak.get(1)[0] <= Math.toDegrees(psipost.get(i)) && Math.toDegrees(psipost.get(i)) <= angles_ranges_at_peak.get(1)[1]) || (angles_ranges_at_peak.get(3)[0] <= Math.toDegrees(psipost.get(i)) && Math.toDegrees(psipost.get(i)) <= angles_ranges_at_peak.get(3)[1])) {
                        peak_sequence.add(1);
                        peak_sequence_time.add(time1.get(j));
                        if (peak_sequence.size() >= 2 && peak_sequence.get(peak_sequence.size() - 2) == 0) {
                            change_in_sequence++;
                            fourth_angle_time = peak_sequence_time.get(peak_sequence_time.size() - 2) + (peak_sequence_time.get(peak_sequence_time.size() - 1) - peak_sequence_time.get(peak_sequence_time.size() - 2)) / 2;
                        }
                    }
                }
                System.out.println("The peak sequence is" + peak_sequence);
                if (prod_flag == 0) {
                    //write to the log file.
                    String log = "The peak sequence is " + peak_sequence.toString() + "\n";
                    write_log(log_folder + File.separator + log_file, log);
                    if (error_code == 1) {
                        return return_list;
                    }
                }
                // Exactly one switch means the pairs changed once. In that case two angles are
                // computed, appended in order: first for ranges 0 and 2, then for ranges 1 and 3.
                // Zero switches or several switches give NaN.
                if (change_in_sequence == 1) {
                    System.out.println("Calculating 2 angles");
                    write_log(log_folder + File.separator + log_file, "Calculating 2 angles\n");
                    if (error_code == 1) {
                        return return_list;
                    }
                    final_psi = calculate_final_psi(psipost, time1, data_gps_portion, angles_ranges_at_peak.get(0), angles_ranges_at_peak.get(2), final_psi, 0, 0, new double[]{0.0, -1.0});
                    if (error_code == 1) {
                        return return_list;
                    }
                    final_psi = calculate_final_psi(psipost, time1, data_gps_portion, angles_ranges_at_peak.get(1), angles_ranges_at_peak.get(3), final_psi, 0, 0, new double[]{0.0, -1.0});
                    if (error_code == 1) {
                        return return_list;
                    }
                } else {
                    System.out.println("The sequence is mixed, can't calculate");
                    write_log(log_folder + File.separator + log_file, "The sequence is mixed, can't calculate\n");
                    if (error_code == 1) {
                        return return_list;
                    }
                    final_psi.add(Double.NaN);
                }

            } else {
                System.out.println("Can't determine angle.");
                write_log(log_folder + File.separator + log_file, "Can't determine angle.\n");
                if (error_code == 1) {
                    return return_list;
                }
                final_psi.add(Double.NaN);
            }

        }
        return_list.add(final_psi);
        return_list.add(fourth_angle_time);
        return return_list;
    }
}
