package com.torvera.beaconapp.sdk.utils;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class PhoneCodeNew {

    private ArrayList<double[]> data_acc1;
    String deviceId_to_append;
    Scanner lines;
    private float st1;
    private ArrayList<double[]> stable_new_new;
    double t_t = System.currentTimeMillis();
    private int error_code = 0;
    private String output_folder = "";
    private String input_folder = "";
    private String log_folder = "";
    private String log_file = "";
    private String backup = "";
    
    private String alert_details = "";

    private String dir2;

    private String Trip_Summary = "";
    private int prod_flag = 0;

    private Long startTime;
    /**
     * Both fields start at 0; the chained assignment sets startTime first, then endTime.
     */
    private Long endTime = startTime = 0L;
    private ArrayList<String[]> gps_array = new ArrayList<>();
    private String gps_details = "";

    private int first_time = 1;

    private int count_acc = 0;
    private int count_dec = 0;
    private int count_turn = 0;

    private double distance = 0.0;
    private double distance_on_hold = 0.0;
    private ArrayList<Double> avg_of_selec_speed = new ArrayList<>();
    private ArrayList<Double> avg_of_selec_speed_hold = new ArrayList<>();
    private int start_speed_for_dist = 0;
    private int end_speed_for_dist = 0;
    private double Start_Lat = 0.0;
    private double Start_Lng = 0.0;
    private double End_Lat = 0.0;
    private double End_Lng = 0.0;

    private int Alert_Count = 0;

    private int acc1 = 0;
    private int acc2 = 0;
    private int acc3 = 0;
    private int dec1 = 0;
    private int dec2 = 0;
    private int dec3 = 0;
    private int turn1 = 0;
    private int turn2 = 0;
    private int turn3 = 0;
    private float time_dd = 0.0f;
    private int dd_count = 0;

    private int k = 5;

    private double time_of_travel = 0.0;

    private String accel_code = "$$4";
    private String gyro_code = "$$3";
    private String gps_code = "1";

    private int stability_check_no_of_data = 25;
    private double stability_check_variance = 0.2;
    private int gyro_time_diff_allowed = 10;
    private int valid_stable_time_period = 120;
    private float acc_threshold = 10f;

    private int min_length_of_gps_data = 50;
    private int first_median_over_points = 500;
    private int second_mean_over_points = 60;

    /**
     * In milliseconds, 300000 is five minutes.
     */
    private int breaking_seconds = 300000;
    private int min_length_of_acc_data = 2500;
    private float gps_speed_thres = 10;
    private int no_of_points_acc = 50;

    private int time_thres = 5;
    private float acc_thres = 0.8f;

    private int heading_thres = 10;

    private double hist_bin_width = 10;

    private double accel_limit = 0.8;
    private int no_of_accel = 1;
    private double min_ratio = 0.65;
    private int min_count = 3;
    private float bump_limit = 3.50f;
    private float buffer_time = 1f;
    private int DTW_no_of_points = 100;
    private int DTW_shift = 20;
    private float y_mean = 0.0f;
    private float z_mean = 9.8f;

    private float SL_high = 3.5f;
    private float SL_moderate = 2.5f;
    private float w1 = 5f;
    private float w2 = 194f;
    private float w3 = 290f;
    private float direc_threshold_2 = 20f;

    private float from_acc_time = 0f;
    private float from_gps_time = 0f;
    private float OS_limit = 60f;

    private int psipost_less_than3_filter = 0;
    private int freq_1_filter = 0;
    private int multiple_peak_filter = 0;
    private int maj_filter = 0;

    private float tt = 0f;
    private int ag = 0;
    private int dg = 0;
    private int tg = 0;
    private int aa = 0;
    private int da = 0;
    private int ta = 0;

    /**
     * Each reference curve has 48 points, symmetric around its two central peak values; the hard
     * curves span 2 to 3 in magnitude, the normal ones 0.5 to 1.5.
     */
    double[] hard_dec_ref = {-2,-2.01,-2.03,-2.05,-2.08,-2.11,-2.15,-2.2,-2.26,
            -2.33,-2.4,-2.46,-2.53,-2.6,-2.65,-2.7,-2.74,-2.78,-2.82,-2.86,-2.9,-2.94,-2.97,
            -3,-3,-2.97,-2.94,-2.9,-2.86,-2.82,-2.78,-2.74,-2.7,-2.65,-2.6,-2.53,-2.46,-2.4,
            -2.33,-2.26,-2.2,-2.15,-2.11,-2.08,-2.05,-2.03,-2.01,-2};
    double[] dec_ref = {-0.5,-0.51,-0.53,-0.55,-0.58,-0.61,-0.65,-0.7,-0.76,
            -0.83,-0.9,-0.96,-1.03,-1.1,-1.15,-1.2,-1.24,-1.28,-1.32,-1.36,-1.4,-1.44,-1.47,
            -1.5,-1.5,-1.47,-1.44,-1.4,-1.36,-1.32,-1.28,-1.24,-1.2,-1.15,-1.1,-1.03,-0.96,-0.9,
            -0.83,-0.76,-0.7,-0.65,-0.61,-0.58,-0.55,-0.53,-0.51,-0.5};
// Acceleration Reference Trajectories
    double[] hard_acc_ref = {2,2.01,2.03,2.05,2.08,2.11,2.15,2.2,2.26,
            2.33,2.4,2.46,2.53,2.6,2.65,2.7,2.74,2.78,2.82,2.86,2.9,2.94,2.97,
            3,3,2.97,2.94,2.9,2.86,2.82,2.78,2.74,2.7,2.65,2.6,2.53,2.46,2.4,
            2.33,2.26,2.2,2.15,2.11,2.08,2.05,2.03,2.01,2};
    double[] acc_ref = {0.5,0.51,0.53,0.55,0.58,0.61,0.65,0.7,0.76,
            0.83,0.9,0.96,1.03,1.1,1.15,1.2,1.24,1.28,1.32,1.36,1.4,1.44,1.47,
            1.5,1.5,1.47,1.44,1.4,1.36,1.32,1.28,1.24,1.2,1.15,1.1,1.03,0.96,0.9,
            0.83,0.76,0.7,0.65,0.61,0.58,0.55,0.53,0.51,0.5};

// Static Reference Trajectory

    double[] static_ref = {0 , 0, 0, 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0, 0, 0, 0, 0 , 0 ,
            0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0, 0, 0, 0 , 0 , 0 , 0 , 0, 0, 0, 0 , 0, 0, 0, 0, 0};


// Right Turn Reference Trajectories

    double[] hard_right_ref = {2,2.01,2.03,2.05,2.08,2.11,2.15,2.2,2.26,
            2.33,2.4,2.46,2.53,2.6,2.65,2.7,2.74,2.78,2.82,2.86,2.9,2.94,2.97,
            3,3,2.97,2.94,2.9,2.86,2.82,2.78,2.74,2.7,2.65,2.6,2.53,2.46,2.4,
            2.33,2.26,2.2,2.15,2.11,2.08,2.05,2.03,2.01,2};


 // Left Turn Reference Trajectories
    double[] hard_left_ref = {-2,-2.01,-2.03,-2.05,-2.08,-2.11,-2.15,-2.2,-2.26,
            -2.33,-2.4,-2.46,-2.53,-2.6,-2.65,-2.7,-2.74,-2.78,-2.82,-2.86,-2.9,-2.94,-2.97,
            -3,-3,-2.97,-2.94,-2.9,-2.86,-2.82,-2.78,-2.74,-2.7,-2.65,-2.6,-2.53,-2.46,-2.4,
            -2.33,-2.26,-2.2,-2.15,-2.11,-2.08,-2.05,-2.03,-2.01,-2};

    double[] right_ref = {0.5,0.51,0.53,0.55,0.58,0.61,0.65,0.7,0.76,
            0.83,0.9,0.96,1.03,1.1,1.15,1.2,1.24,1.28,1.32,1.36,1.4,1.44,1.47,
            1.5,1.5,1.47,1.44,1.4,1.36,1.32,1.28,1.24,1.2,1.15,1.1,1.03,0.96,0.9,
            0.83,0.76,0.7,0.65,0.61,0.58,0.55,0.53,0.51,0.5};
    double[] left_ref = {-0.5,-0.51,-0.53,-0.55,-0.58,-0.61,-0.65,-0.7,-0.76,
            -0.83,-0.9,-0.96,-1.03,-1.1,-1.15,-1.2,-1.24,-1.28,-1.32,-1.36,-1.4,-1.44,-1.47,
            -1.5,-1.5,-1.47,-1.44,-1.4,-1.36,-1.32,-1.28,-1.24,-1.2,-1.15,-1.1,-1.03,-0.96,-0.9,
            -0.83,-0.76,-0.7,-0.65,-0.61,-0.58,-0.55,-0.53,-0.51,-0.5};

// Straight Reference Trajectory
    double[] straight_ref = {0 , 0, 0, 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0, 0, 0, 0, 0 , 0 ,
            0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0, 0, 0, 0 , 0 , 0 , 0 , 0, 0, 0, 0 , 0, 0, 0, 0, 0};

    /**
     * Appends to the file at log_path, creating it if absent; on failure prints a message and sets
     * error_code to 1 rather than throwing.
     */
    private void write_log(String log_path,String log) {
        try {
            FileWriter my_file_writer = new FileWriter(log_path,true);
            my_file_writer.write(log);
            // The writer is closed only on success; if write throws, close is skipped.
            my_file_writer.close();
        } catch (IOException e) {
            System.out.println("An error occurred while writing log.");
            error_code = 1;
        }
    }



    /**
     * Great-circle distance in kilometres from degree inputs, using a 6371 km Earth radius.
     */
    private static double haversine(
            double lat1, double lon1,
            double lat2, double lon2) {
        // Differences are taken before the latitudes are converted, since lat1 and lat2 are
        // reassigned to radians below.
        double dLat=Math.toRadians((lat2 - lat1));
        double dLon=Math.toRadians((lon2 - lon1));

        lat1=Math.toRadians(lat1);
        lat2=Math.toRadians(lat2);

        double a=Math.pow(Math.sin(dLat / 2),2) + Math.pow(Math.sin(dLon / 2),2) * Math.cos(lat1) * Math.cos(lat2);
        double c=2 * Math.asin(Math.sqrt(a));
        return c * (6371);
    }



    /**
     * Population variance (divides by n, not n - 1): {1, 3} has mean 2 and variance 1. An empty
     * array gives NaN.
     */
    private static double variance(double[] a) {
        // Mean
        double sum=0.0;
        for(int i=0;i < a.length;i++)
            sum+=a[i];
        double mean=sum / (a.length);

        // Calculate the summation of squared differences
        double sqDiff=0;
        for(int i=0;i < a.length;i++)
            sqDiff+=(a[i] - mean) * (a[i] - mean);

        return (double)sqDiff / (a.length);
    }




    /**
     * Same population variance as the array form, for a list of boxed values.
     */
    private static double variance(ArrayList<Double> a) {
        // Mean
        double sum=0.0;
        for(int i=0;i < a.size();i++)
            sum+=a.get(i);
        double mean=sum / (a.size());

        // Calculate the summation of squared differences
        double sqDiff=0;
        for(int i=0;i < a.size();i++)
            sqDiff+=(a.get(i) - mean) * (a.get(i) - mean);

        return (double)sqDiff / (a.size());
    }



    /**
     * Sorts the caller's list in place before taking the middle; the caller sees the reordered
     * list.
     */
    private static double median(ArrayList<Double> a) {
        // Sort the list to compute the median
        Collections.sort(a);

        // Compute and return the median
        int length = a.size();
        // An empty list returns NaN rather than throwing.
        if (length == 0) {
            return Double.NaN;
        }
        if (length % 2 != 0) {
            return a.get(length / 2);  // For odd-sized list, return the middle element
        } else {
            return (a.get((length / 2) - 1) + a.get(length / 2)) / 2.0;  // For even-sized list, return the average of the two middle elements
        }
    }


    /**
     * An empty list divides 0.0 by 0 and returns NaN.
     */
    private static double mean(ArrayList<Double> a) {
        // Mean
        double sum=0.0;
        for(int i=0;i < a.size();i++)
            sum+=a.get(i);
        double mean=sum / (a.size());

        return mean;
    }


    private static double mean(double[] a) {
        // Mean
        double sum=0.0;
        for(int i=0;i < a.length;i++)
            sum+=a[i];
        double mean=sum / (a.length);

        return mean;
    }



    /**
     * NaN entries are left out of both the sum and the count; with no real values the result is
     * 0/0, which is NaN.
     */
    private static double nanmean(ArrayList<Double> a) {
        // Mean
        double sum=0.0;
        double count=0.0;
        for(int i=0;i < a.size();i++) {
            if (Double.isNaN(a.get(i))) {
            } else {
                sum+=a.get(i);
                count=count + 1;
            }
        }
        double mean=sum / (count);

        return mean;
    }


    /**
     * Same NaN-skipping rule as the list form; an all-NaN or empty array gives NaN.
     */
    private static double nanmean(double[] a) {
        // Mean
        double sum=0.0;
        double count=0.0;
        for(int i=0;i < a.length;i++) {
            if (Double.isNaN(a[i])) {
            } else {
                sum+=a[i];
                count=count + 1;
            }

        }
        double mean=sum / (count);

        return mean;
    }



    /**
     * Sorts the caller's list in place, so its order is changed after the call.
     */
    private static double percentile(List<Double> latencies,double percentile) {
        Collections.sort(latencies);
        // Nearest-rank index: 10 values at the 90th percentile gives ceil(9.0) = 9, read as
        // element 8. A percentile of 0 or an empty list yields index 0, and get(-1) throws.
        int index=(int)Math.ceil(percentile / 100.0 * latencies.size());
        return latencies.get(index - 1);
    }


    /**
     * An empty array returns NaN; a NaN element never replaces a larger real value because the
     * comparison fails.
     */
    private static double max(double[] list) {
        if (list.length == 0) {
            return Double.NaN;
        }
        double res=list[0];
        for(double a : list) {
            res=a > res ? a : res;
        }
        return res;
    }

    /**
     * The first element may be NaN, so the result is replaced by the first non-NaN value met; an
     * all-NaN list returns NaN.
     */
    private static double nanmax(ArrayList<Double> list) {
        if (list.size() == 0) {
            return Double.NaN;
        }
        double res=list.get(0);

        for(double a : list) {
            if (Double.isNaN(res) && (!Double.isNaN(a))) {
                res=a;
            }

            // A NaN element never wins the comparison, so NaNs are skipped after a real value is
            // held.
            res=a > res && !Double.isNaN(a) ? a : res;

        }


        return res;
    }


    /**
     * Mirrors nanmax: NaNs are skipped, and only an all-NaN or empty list returns NaN.
     */
    private static double nanmin(ArrayList<Double> list) {
        if (list.size() == 0) {
            return Double.NaN;
        }
        double res=list.get(0);


        for(double a : list) {
            if (Double.isNaN(res) && (!Double.isNaN(a))) {
                res=a;
            }

            res=a < res && !Double.isNaN(a) ? a : res;

        }

        return res;
    }



    /**
     * Returns two arrays in order: counts (nbins long) at index 0, then the nbins + 1 bin edges at
     * index 1, so callers index the result by position.
     */
    private static  ArrayList<double[]> histogram(ArrayList<Double> psipost,int nbins,int[] limits) {

        double[] hist=new double[nbins];
        double[] centers=new double[nbins + 1];

        // Bin width uses integer division of the range
        double width=(limits[1] - limits[0]) / nbins;
        for(int i=0;i <= nbins;i++) {
            centers[i]=width * i + limits[0];

        }

        System.out.println(Arrays.toString(centers));

        // Bins are half-open [centers[k-1], centers[k]), so a value equal to the upper edge, or
        // outside the edges, is counted in no bin; NaN fails every comparison and is also skipped.
        for(int j=0;j < psipost.size();j++) {

            for(int k=1;k < nbins + 1;k++) {
                if (psipost.get(j) >= centers[k - 1] && psipost.get(j) < centers[k]) {
                    hist[k - 1]+=1;
                }

            }
        }
        System.out.println(Arrays.toString(hist));
        ArrayList<double[]> outline_2d= new ArrayList<>();
        outline_2d.add(hist);
        outline_2d.add(centers);

        return outline_2d;

    }


    /**
     * Keeps indices in the half-open range [beg, end); bounds outside the list are clipped rather
     * than thrown, and beg >= end gives an empty list.
     */
    private static ArrayList<Double> subArray(ArrayList<Double> array, int beg, int end) {
        ArrayList<Double> arr = new ArrayList<Double>();

        for(int i =0; i< array.size();i++) {
            if(i>=beg && i<end) {
                arr.add(array.get(i));
            }
        }

        return arr;
    }
}
