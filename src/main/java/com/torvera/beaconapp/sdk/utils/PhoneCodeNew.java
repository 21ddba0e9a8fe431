package com.torvera.beaconapp.sdk.utils;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Scanner;

public class PhoneCodeNew {

    private ArrayList<double[]> data_acc1;
    String deviceId_to_append;
    Scanner lines;
    private float st1;
    private ArrayList<double[]> stable_new_new;
    /**
     * Set once when the object is created and used for the total-time log lines.
     */
    double t_t = System.currentTimeMillis();
    /**
     * To denote the type of error occurred. If error_code=0, no exception occurred; 1 = some
     * error in program. Checked after every helper call. The helpers set it to 1 to stop the run.
     */
    private int error_code = 0;
    private String output_folder = "";
    private String input_folder = "";
    private String log_folder = "";
    private String log_file = "";
    private String backup = "";
    
    // Path of the file the alerts are appended to
    private String alert_details = "";

    private String dir2;

    private String Trip_Summary = "";
    // 0 debug, 1 production
    private int prod_flag = 0;

    private Long startTime;
    /**
     * Both fields start at 0; the chained assignment sets startTime first, then endTime.
     */
    private Long endTime = startTime = 0L;
    private ArrayList<String[]> gps_array = new ArrayList<>();
    private String gps_details = "";

	// Variables for event classification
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

    // To count number of alerts
    private int Alert_Count = 0;

    /**
     * These hold the three count categories returned by calculate_events for acceleration,
     * deceleration and turns. They only ever grow.
     */
    private int acc1 = 0;
    private int acc2 = 0;
    private int acc3 = 0;
    private int dec1 = 0;
    private int dec2 = 0;
    private int dec3 = 0;
    private int turn1 = 0;
    // Turn2 alerts : bend rate between w2 and w3
    private int turn2 = 0;
    // Turn3 alerts : bend rate of at least w3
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
    /**
     * Maximum accepted GPS accuracy value: GPS records whose column 10 value exceeds this are
     * skipped. Also the upper limit on column 10 for a row to start an acceleration or
     * deceleration episode.
     */
    private float acc_threshold = 10f;

    private int min_length_of_gps_data = 50;
    private int first_median_over_points = 500;
    private int second_mean_over_points = 60;

    /**
     * In milliseconds, 300000 is five minutes.
     */
    private int breaking_seconds = 300000;
    private int min_length_of_acc_data = 2500;
    // in km/h
    private float gps_speed_thres = 10;
    private int no_of_points_acc = 50;

    // in seconds
    private int time_thres = 5;
    // this is for accelerometer features
    private float acc_thres = 0.8f;

    // in degrees
    private int heading_thres = 10;

    private double hist_bin_width = 10;

    private double accel_limit = 0.8;
    private int no_of_accel = 1;
    private double min_ratio = 0.65;
    private int min_count = 3;
    private float bump_limit = 3.50f;
    /**
     * The margin is in seconds and is applied on both sides of each slot. The GPS window adds its
     * own fixed millisecond offsets on top of it.
     */
    private float buffer_time = 1f;
    private int DTW_no_of_points = 100;
    private int DTW_shift = 20;
    private float y_mean = 0.0f;
    private float z_mean = 9.8f;

    // Set the High risk threshold
    // high severity level
    private float SL_high = 3.5f;
    // Set the Moderate risk threshold
    // moderate severity level
    private float SL_moderate = 2.5f;
    // Minimum bending rate threshold in case of fast cornering
    // starting of a turn
    private float w1 = 5f;
    // bending rate threshold for Turn2 type
    // fast changing  medium
    private float w2 = 194f;
    // bending rate threshold for Turn3 type
    // fast changing  high
    private float w3 = 290f;
    // minimum change of direction in degrees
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
        // The writer is closed also when the write throws.
        try (FileWriter my_file_writer = new FileWriter(log_path,true)) {
            my_file_writer.write(log);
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

        return sqDiff / (a.length);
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

        return sqDiff / (a.size());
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

        // Bin width is the range divided by the number of bins
        double width=(double) (limits[1] - limits[0]) / nbins;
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

	/**
	 * Reads one comma-separated sensor log and sorts each line by its first field (accelerometer
	 * or gyroscope) or by its shape (GPS). On success it returns five entries in this order:
	 * accel_data, gyro_data, Accel_threshold_Data, the alert file path and the GPS file path. On
	 * any failure it sets error_code to 1 and returns whatever has been added so far, which at
	 * those points is an empty list. The instance fields (first_time, the counters, distance, the
	 * held values and gps_array) are never reset here, so they carry over when this is called
	 * again on the same object.
	 */
	private ArrayList<Object> read_data1(File data, String deviceId) {
		ArrayList<double[]> accel_data = new ArrayList<double[]>(),
				gyro_data = new ArrayList<double[]>();
		ArrayList<double[]> Accel_threshold_Data = new ArrayList<double[]>();
		ArrayList<Object> res = new ArrayList<Object>();
		ArrayList<Double> accelerometer_Timestamps = new ArrayList<Double>();

		ArrayList<Double> laptitudes = new ArrayList<Double>(), longitudes = new ArrayList<Double>(), gps_Timestamps = new ArrayList<Double>();
		ArrayList<Double> laptitudes_inRad = new ArrayList<Double>(), longitudes_inRad = new ArrayList<Double>();
		ArrayList<Double> azimuth_inRad = new ArrayList<Double>(),
				distance = new ArrayList<Double>();
		ArrayList<Double> speed = new ArrayList<Double>(), speed_from_distance = new ArrayList<Double>();

		ArrayList<Double> altitude_of_trip = new ArrayList<Double>();
		ArrayList<Double> acceleration = new ArrayList<Double>(),
				tm_variation = new ArrayList<Double>();

		ArrayList<Double> gps_times = new ArrayList<Double>();
		ArrayList<Double> gps_laptitudes = new ArrayList<Double>(), gps_longitudes = new ArrayList<Double>();
		ArrayList<Double> gps_azimuth = new ArrayList<Double>();
		ArrayList<Double> gps_speeds = new ArrayList<Double>();
		ArrayList<Double> gps_bandWidth = new ArrayList<Double>(),gps_altitude=new ArrayList<Double>();

		ArrayList<Double> ave_turns = new ArrayList<Double>(), turn_angle = new ArrayList<Double>();

		try {
			lines = new Scanner(data);
			double latitude = 0.0;
			double longitude = 0.0;
			boolean initialized = true;
			while (lines.hasNextLine()) {
				String line = lines.nextLine();
				// An accelerometer row is stored as timestamp, field 3, field 2, field 4. Fields 2
				// and 3 are stored in swapped order, unlike the gyroscope rows.
				if (line.split(",")[0].equals(accel_code)) {
					accelerometer_Timestamps.add(Double
							.valueOf(line.split(",")[1]));
					accel_data
							.add(new double[] {
									Double.valueOf(line.split(",")[1])
											.doubleValue(),
									Double.valueOf(line.split(",")[3])
											.doubleValue(),
									Double.valueOf(line.split(",")[2])
											.doubleValue(),
									Double.valueOf(line.split(",")[4])
											.doubleValue() });
				}
				if (line.split(",")[0].equals(gyro_code)) {
					// Gyroscope lines whose timestamp is 0 are dropped.
					if (Double.valueOf(line.split(",")[1]).doubleValue() != 0) {
						gyro_data
								.add(new double[] {
										Double.valueOf(line.split(",")[1])
												.doubleValue(),
										Double.valueOf(line.split(",")[2])
												.doubleValue(),
										Double.valueOf(line.split(",")[3])
												.doubleValue(),
										Double.valueOf(line.split(",")[4])
												.doubleValue() });
					}
				}
				// A GPS line has exactly 13 fields, with field 5 equal to gps_code. The fields
				// used are 6 = timestamp in ms, 7 = latitude, 8 = longitude, 9 = speed in m/s, 10
				// = bandwidth, 11 = azimuth in degrees and 12 = altitude. Lines with any other
				// field count are ignored, even if field 5 matches.
				if (line.split(",").length == 13
						&& (line.split(",")[5]).equals(gps_code)) {
					// GPS fixes closer than 0.8 s to the previous one are skipped
					if ((gps_Timestamps.size() < 1)
							|| !(((Double.valueOf(line.split(",")[6])
									.doubleValue() - gps_Timestamps
									.get(gps_Timestamps.size() - 1)
									.doubleValue()) / 1000.0) < 0.8)) {

						// Speed times 3.6 gives km/h, so the threshold of 5 km/h is about 1.39
						// m/s. endTime and End_Lat/End_Lng move on every moving fix, so they end
						// up holding the last moving fix.
						if ((Double.valueOf(line.split(",")[9]).doubleValue() * 3.6) > 5) {
							if (start_speed_for_dist == 0)
								start_speed_for_dist = 1;
							end_speed_for_dist = 1;

							endTime = Long.valueOf(line.split(",")[6]);
							End_Lat = Double.valueOf(line.split(",")[7]);
							End_Lng = Double.valueOf(line.split(",")[8]);
						}
						if ((Double.valueOf(line.split(",")[9]).doubleValue() * 3.6) <= 5) {
							end_speed_for_dist = 0;
						}

						// Only the first moving fix sets startTime and the start position and
						// creates the alert file. FileWriter truncates any existing file, so each
						// run begins with only the header line.
						if (first_time == 1
								&& (Double.valueOf(line.split(",")[9])
										.doubleValue() * 3.6) > 5) {
							gps_details = this.output_folder + File.separator
									+ deviceId + "_GPS_Details.txt";
							alert_details = this.output_folder + File.separator
									+ deviceId + "_Alert_Details.txt";

							FileWriter f;
							try {
								f = new FileWriter(alert_details);
								f.write("Timestamp,Type,Value,Threshold,Flag,Severity,Lat,Lng\n");
								f.close();
							} catch (IOException e) {
								System.out
										.println("Can't write heading in alert file");
								e.printStackTrace();
								this.error_code = 1;
								return res;
							}
							this.startTime = Long.valueOf(line.split(",")[6]);
							Start_Lat = Double.valueOf(line.split(",")[7]);
							Start_Lng = Double.valueOf(line.split(",")[8]);
							first_time = 0;
						}

						if (gps_Timestamps.size() < 1
								|| !(Double.valueOf(line.split(",")[6])
										.doubleValue() == gps_Timestamps
										.get(gps_Timestamps.size() - 1)
										.doubleValue())) {
							gps_Timestamps.add(Double.valueOf(line.split(",")[6]));
							laptitudes.add(Double.valueOf(line.split(",")[7]));
							longitudes.add(Double.valueOf(line.split(",")[8]));
							azimuth_inRad.add(Double.valueOf(Math
									.toRadians(Double.valueOf(line.split(",")[11])
											.doubleValue())));
							speed.add(Double.valueOf(line.split(",")[9]));
							laptitudes_inRad.add(Double.valueOf(Math
									.toRadians(laptitudes
											.get(laptitudes.size() - 1)
											.doubleValue())));
							longitudes_inRad.add(Double.valueOf(Math
									.toRadians(longitudes
											.get(longitudes.size() - 1)
											.doubleValue())));
							altitude_of_trip.add(Double.valueOf(line.split(",")[12]));
							// initialized is cleared when the first recorded altitude is below 30.
							// The altitude branches further down depend on this flag.
							if (altitude_of_trip.size() == 1) {
								if (altitude_of_trip.get(0)
										.doubleValue() < 30) {
									initialized = false;
								}
							}
							// A NaN is added so that speed_from_distance keeps one entry per
							// accepted fix. This also covers the first fix, when there is no
							// previous point yet.
							if ((laptitudes_inRad.size() < 2)
									|| laptitudes
											.get(laptitudes.size() - 1)
											.isNaN()
									|| laptitudes
											.get(laptitudes.size() - 2)
											.isNaN()) {
								speed_from_distance.add(Double.valueOf((0.0D / 0.0D)));
							} else {
								speed_from_distance.add(Double
										.valueOf(haversine(
												laptitudes
														.get(laptitudes
																.size() - 1)
														.doubleValue(),
												longitudes
														.get(longitudes
																.size() - 1)
														.doubleValue(),
												laptitudes
														.get(laptitudes
																.size() - 2)
														.doubleValue(),
												longitudes
														.get(longitudes
																.size() - 2)
														.doubleValue())
												* 1000.0D
												/ ((gps_Timestamps
														.get(gps_Timestamps
																.size() - 1)
														.doubleValue()
														- gps_Timestamps
																.get(gps_Timestamps
																		.size() - 2)
																.doubleValue()) / 1000.0D)));
							}

							if (laptitudes_inRad.size() >= 2) {
								double dLat = laptitudes_inRad.get(laptitudes_inRad.size() - 1)
										.doubleValue()
										- laptitudes_inRad.get(laptitudes_inRad.size() - 2)
												.doubleValue();
								double dLng = longitudes_inRad.get(longitudes_inRad.size() - 1)
										.doubleValue()
										- longitudes_inRad.get(longitudes_inRad.size() - 2)
												.doubleValue();
								double a = Math.sin(dLat / 2.0D)
										* Math.sin(dLat / 2.0D)
										+ Math.cos(laptitudes_inRad
												.get(laptitudes_inRad.size() - 1))
												* Math.cos(laptitudes_inRad
														.get(laptitudes_inRad.size() - 2))
												* Math.sin(dLng / 2.0D)
												* Math.sin(dLng / 2.0D);

								// 6371000 is the Earth radius in metres, so this distance is in
								// metres.
								distance.add(Double.valueOf(6371000.0D * (2.0D * Math
										.atan2(Math.sqrt(a), Math.sqrt(1.0D - a)))));

								// Time step in seconds between this fix and the previous one. For
								// example, 1000 ms between fixes gives 1.0 s.
								tm_variation
										.add(Double.valueOf(((gps_Timestamps
												.get(gps_Timestamps.size() - 1)
												.doubleValue() - gps_Timestamps
												.get(gps_Timestamps.size() - 2)
												.doubleValue()) / 1000.0D)));

								// Acceleration in m/s². For example, going from 10 to 12 m/s over
								// 2 s gives 1.0.
								acceleration
										.add(Double.valueOf((speed
												.get(speed.size() - 1)
												.doubleValue() - speed
												.get(speed.size() - 2)
												.doubleValue())
												/ tm_variation
														.get(tm_variation.size() - 1)
														.doubleValue()));

								double speed_avg = (speed
										.get(speed.size() - 1)
										.doubleValue() + speed
										.get(speed.size() - 2)
										.doubleValue()) / 2.0D;

								// A turn sample is only taken when fixes are less than 5 s apart.
								// Because of this, ave_turns and turn_angle grow together but can
								// have fewer entries than gps_Timestamps.
								if (((gps_Timestamps.get(gps_Timestamps
										.size() - 1)
										.doubleValue() - gps_Timestamps
										.get(gps_Timestamps.size() - 2)
										.doubleValue()) / 1000.0D) < 5.0D) {
									double angleDiff = Math.abs(azimuth_inRad
											.get(azimuth_inRad.size() - 1)
											.doubleValue()
											- azimuth_inRad
													.get(azimuth_inRad
															.size() - 2)
													.doubleValue());
									// The heading change is folded into the range 0 to 180
									// degrees. For example, headings of 350 and 10 degrees give
									// 340, which becomes 20.
									if (Math.toDegrees(angleDiff) > 180)
										angleDiff = Math
												.toRadians(360 - Math
														.toDegrees(angleDiff));
									ave_turns.add(Double.valueOf(speed_avg));
									// Turn rate in radians per second.
									turn_angle
											.add(Double.valueOf(angleDiff
													/ (((gps_Timestamps
															.get(gps_Timestamps
																	.size() - 1)
															.doubleValue() - gps_Timestamps
															.get(gps_Timestamps
																	.size() - 2)
															.doubleValue()) / 1000.0D))));
								}
								// Distance and the altitude handling only start once a moving fix
								// has been seen. They also need both this fix and the previous one
								// to have a latitude that is not NaN.
								if ((!laptitudes.get(laptitudes.size() - 1)
										.isNaN())
										&& (!laptitudes
												.get(laptitudes.size() - 2)
												.isNaN())
										&& (start_speed_for_dist == 1)) {
									// Each of these altitude branches appends its own row and then
									// uses continue. That skips the shared row at the bottom and
									// the gps_array step, so every fix still adds exactly one row
									// to Accel_threshold_Data. On those fixes the distance code
									// below is skipped as well.
									if ((altitude_of_trip
											.get(altitude_of_trip.size() - 1)
											.doubleValue() >= 30)
											&& (initialized == false)) {
										// latitude and longitude hold the previous fix. They are
										// used as the second point in the distance sums below.
										latitude = laptitudes
												.get(laptitudes.size() - 2)
												.doubleValue();
										longitude = longitudes
												.get(longitudes.size() - 2)
												.doubleValue();
										Accel_threshold_Data
												.add(new double[] {
														Double.valueOf(
																gps_Timestamps
																		.get(gps_Timestamps
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																laptitudes
																		.get(laptitudes
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																longitudes
																		.get(longitudes
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																laptitudes_inRad
																		.get(laptitudes_inRad
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																longitudes_inRad
																		.get(laptitudes_inRad
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																azimuth_inRad
																		.get(azimuth_inRad
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																distance
																		.get(distance
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																speed
																		.get(speed
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																acceleration
																		.get(acceleration
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																tm_variation
																		.get(tm_variation
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																altitude_of_trip
																		.get(altitude_of_trip
																				.size() - 1)
																		.doubleValue())
																.doubleValue() });
										initialized = true;
										continue;
									} else if (altitude_of_trip
											.get(altitude_of_trip.size() - 1)
											.doubleValue() >= 30
											&& (initialized == true)) {
										Accel_threshold_Data
												.add(new double[] {
														Double.valueOf(
																gps_Timestamps
																		.get(gps_Timestamps
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																laptitudes
																		.get(laptitudes
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																longitudes
																		.get(longitudes
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																laptitudes_inRad
																		.get(laptitudes_inRad
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																longitudes_inRad
																		.get(laptitudes_inRad
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																azimuth_inRad
																		.get(azimuth_inRad
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																distance
																		.get(distance
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																speed
																		.get(speed
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																acceleration
																		.get(acceleration
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																tm_variation
																		.get(tm_variation
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																altitude_of_trip
																		.get(altitude_of_trip
																				.size() - 1)
																		.doubleValue())
																.doubleValue() });
										continue;
									}
									// A fix below altitude 30 while initialized is true only
									// clears the flag. It takes no reference point, so the check
									// below sees the values left from earlier fixes.
									if ((altitude_of_trip
											.get(altitude_of_trip.size() - 1)
											.doubleValue() < 30)
											&& (initialized == true))
										initialized = false;
									else if ((altitude_of_trip
											.get(altitude_of_trip.size() - 1)
											.doubleValue() < 30)
											&& (initialized == false)) {
										latitude = laptitudes
												.get(laptitudes.size() - 2)
												.doubleValue();
										longitude = longitudes
												.get(longitudes.size() - 2)
												.doubleValue();
									}
									// Until a reference point has been taken, latitude and
									// longitude are still 0. In that case the row is added and
									// distance is not accumulated.
									if ((latitude == 0.0D)
											|| (longitude == 0.0D)) {
										Accel_threshold_Data
												.add(new double[] {
														Double.valueOf(
																gps_Timestamps
																		.get(gps_Timestamps
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																laptitudes
																		.get(laptitudes
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																longitudes
																		.get(longitudes
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																laptitudes_inRad
																		.get(laptitudes_inRad
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																longitudes_inRad
																		.get(laptitudes_inRad
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																azimuth_inRad
																		.get(azimuth_inRad
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																distance
																		.get(distance
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																speed
																		.get(speed
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																acceleration
																		.get(acceleration
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																tm_variation
																		.get(tm_variation
																				.size() - 1)
																		.doubleValue())
																.doubleValue(),
														Double.valueOf(
																altitude_of_trip
																		.get(altitude_of_trip
																				.size() - 1)
																		.doubleValue())
																.doubleValue() });
										continue;
									}
									// While moving, any held distance and held speeds are
									// committed first, then this step is added. While stopped, the
									// step goes into distance_on_hold instead. Because of this, a
									// stationary stretch at the end of the log is never counted
									// unless movement resumes.
									if (end_speed_for_dist == 1) {
										this.distance += distance_on_hold;
										for (double spd_val : avg_of_selec_speed_hold) {
											avg_of_selec_speed
													.add(spd_val);
										}
										distance_on_hold = 0;
										avg_of_selec_speed_hold = new ArrayList<Double>();
										this.distance += haversine(
												laptitudes
														.get(laptitudes
																.size() - 1)
														.doubleValue(),
												longitudes
														.get(longitudes
																.size() - 1)
														.doubleValue(),
												latitude, longitude);
										// Speeds are stored in km/h.
										avg_of_selec_speed
												.add(speed
														.get(speed.size() - 1)
														.doubleValue() * 3.6);
									} else if (end_speed_for_dist == 0) {
										distance_on_hold += haversine(
												laptitudes
														.get(laptitudes
																.size() - 1)
														.doubleValue(),
												longitudes
														.get(longitudes
																.size() - 1)
														.doubleValue(),
												latitude, longitude);
										avg_of_selec_speed_hold
												.add(speed
														.get(speed.size() - 1)
														.doubleValue() * 3.6);
									}
								}
							} else {
								// NaN placeholders for the first fix keep distance, acceleration
								// and tm_variation the same length as gps_Timestamps. The rows
								// built from the last entries depend on that.
								distance.add(Double.valueOf((0.0D / 0.0D)));
								acceleration.add(Double.valueOf((0.0D / 0.0D)));
								tm_variation.add(Double.valueOf((0.0D / 0.0D)));
							}
							// Each row in Accel_threshold_Data has 11 values in this order:
							// timestamp, lat, lng, lat rad, lng rad, azimuth rad, distance, speed,
							// acceleration, dt, altitude.
							Accel_threshold_Data
									.add(new double[] {
											Double.valueOf(
													gps_Timestamps
															.get(gps_Timestamps
																	.size() - 1)
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													laptitudes
															.get(laptitudes
																	.size() - 1)
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													longitudes
															.get(longitudes
																	.size() - 1)
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													laptitudes_inRad
															.get(laptitudes_inRad
																	.size() - 1)
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													longitudes_inRad
															.get(laptitudes_inRad
																	.size() - 1)
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													azimuth_inRad
															.get(azimuth_inRad
																	.size() - 1)
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													distance
															.get(distance
																	.size() - 1)
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													speed
															.get(speed
																	.size() - 1)
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													acceleration
															.get(acceleration
																	.size() - 1)
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													tm_variation
															.get(tm_variation
																	.size() - 1)
															.doubleValue())
													.doubleValue(),
											Double.valueOf(
													altitude_of_trip
															.get(altitude_of_trip
																	.size() - 1)
															.doubleValue())
													.doubleValue() });

							// The first fix always goes to gps_array. Later fixes go in only when
							// the gap, truncated to whole seconds, is at least 1. For example, 1.9
							// s gives 1 and is kept, while 0.9 s gives 0 and is dropped.
							if (gps_Timestamps.size() < 2) {
								// Gps
								gps_times.add((Double) gps_Timestamps
										.get(gps_Timestamps.size() - 1));
								gps_laptitudes.add(Double.valueOf(line.split(",")[7]));
								gps_longitudes.add(Double.valueOf(line.split(",")[8]));
								gps_azimuth.add(Double.valueOf(line.split(",")[11]));
								gps_speeds.add(Double.valueOf(line.split(",")[9]));
								gps_bandWidth.add(Double.valueOf(line.split(",")[10]));
								gps_altitude.add(Double.valueOf(line.split(",")[12]));
								// BigDecimal.toPlainString writes the millisecond timestamp
								// without exponent notation, for example 1600000000000 rather than
								// 1.6E12. The speed is written in km/h.
								gps_array.add(new String[] {
										BigDecimal.valueOf(
												gps_times
														.get(gps_times
																.size() - 1)
														.doubleValue())
												.toPlainString(),
										String.valueOf(gps_laptitudes
												.get(gps_laptitudes.size() - 1)),
										String.valueOf(gps_longitudes
												.get(gps_longitudes.size() - 1)),
										String.valueOf(gps_speeds
												.get(gps_speeds.size() - 1)
												.doubleValue() * 3.6),
										String.valueOf(gps_azimuth
												.get(gps_azimuth.size() - 1)),
										String.valueOf(gps_bandWidth
												.get(gps_bandWidth.size() - 1)),
										String.valueOf(gps_altitude.get(gps_altitude
												.size() - 1)) });
							} else if (gps_Timestamps.size() >= 2) {
								// Gps
								if ((int) ((gps_Timestamps
										.get(gps_Timestamps.size() - 1)
										.doubleValue() - gps_Timestamps
										.get(gps_Timestamps.size() - 2)
										.doubleValue()) / 1000.0) >= 1) {
									gps_times.add((Double) gps_Timestamps
											.get(gps_Timestamps.size() - 1));
									gps_laptitudes.add(Double.valueOf(line.split(",")[7]));
									gps_longitudes.add(Double.valueOf(line.split(",")[8]));
									gps_azimuth.add(Double.valueOf(line.split(",")[11]));
									gps_speeds.add(Double.valueOf(line.split(",")[9]));
									gps_bandWidth.add(Double.valueOf(line.split(",")[10]));
									gps_altitude.add(Double.valueOf(line.split(",")[12]));
									gps_array.add(new String[] {
											BigDecimal.valueOf(
													gps_times
															.get(gps_times
																	.size() - 1)
															.doubleValue())
													.toPlainString(),
											String.valueOf(gps_laptitudes
													.get(gps_laptitudes
															.size() - 1)),
											String.valueOf(gps_longitudes
													.get(gps_longitudes.size() - 1)),
											String.valueOf(gps_speeds
													.get(gps_speeds.size() - 1)
													.doubleValue() * 3.6),
											String.valueOf(gps_azimuth
													.get(gps_azimuth.size() - 1)),
											String.valueOf(gps_bandWidth
													.get(gps_bandWidth.size() - 1)),
											String.valueOf(gps_altitude
													.get(gps_altitude.size() - 1)) });
								}
							}
						}
					}
				}
			}
			// If there are no turn samples but accelerometer data exists, each counter goes up by
			// one for every whole minute the accelerometer timestamps span. For example, a span of
			// 150000 ms adds 2 to each.
			if (ave_turns.size() == 0 && accelerometer_Timestamps.size() != 0) {

				this.count_turn += (int) (((Double) accelerometer_Timestamps
						.get(accelerometer_Timestamps.size() - 1) - (Double) accelerometer_Timestamps
						.get(0)) / 60000.0);
				this.count_acc += (int) (((Double) accelerometer_Timestamps
						.get(accelerometer_Timestamps.size() - 1) - (Double) accelerometer_Timestamps
						.get(0)) / 60000.0);
				this.count_dec += (int) (((Double) accelerometer_Timestamps
						.get(accelerometer_Timestamps.size() - 1) - (Double) accelerometer_Timestamps
						.get(0)) / 60000.0);
			}

			// If no moving fix was ever seen, startTime falls back to the first accelerometer
			// timestamp, or 0 if there is none. The alert file header is still written, so its
			// path is always set on success.
			if (first_time == 1) {
				if (accelerometer_Timestamps.size() != 0) {
					this.startTime = accelerometer_Timestamps.get(0).longValue();
				} else {
					this.startTime = 0L;
				}
				Start_Lat = 0;
				Start_Lng = 0;

				gps_details = this.output_folder + File.separator + deviceId
						+ "_GPS_Details.txt";
				alert_details = this.output_folder + File.separator + deviceId
						+ "_Alert_Details.txt";

				FileWriter f;
				try {
					f = new FileWriter(alert_details);
					f.write("Timestamp,Type,Value,Threshold,Flag,Severity,Lat,Lng\n");
					f.close();
				} catch (IOException e) {
					System.out.println("Can't write heading in alert file");
					e.printStackTrace();
					this.error_code = 1;
					lines.close();
					return res;
				}
				first_time = 0;
			}
			// With no accepted GPS fix, endTime falls back to the last accelerometer timestamp.
			// The end position is reset only when there is no accelerometer data either.
			if (gps_Timestamps.size() == 0) {
				if (accelerometer_Timestamps.size() != 0) {
					this.endTime = accelerometer_Timestamps
							.get(accelerometer_Timestamps.size() - 1).longValue();
				} else {
					this.endTime = 0L;
					End_Lat = 0;
					End_Lng = 0;
				}
			}

			boolean acceleration_flag = false, decceleration_flag = false, turn_flag = false;

			// An event is counted when two consecutive samples are both above 0.7, or both below
			// -0.7. It is counted only once until a sample falls back inside the band. Comparisons
			// with NaN are false, so the NaN entry for the first fix never starts an event. A
			// value of exactly ±0.7 neither starts an event nor ends one.
			for (int i = 0; i < acceleration.size() - 1; ++i) {
				double current = acceleration.get(i).doubleValue();
				double next = acceleration.get(i + 1).doubleValue();
				if ((current > 0.7) && (next > 0.7)
						&& (acceleration_flag == false)) {
					this.count_acc += 1;
					acceleration_flag = true;
					decceleration_flag = false;
				} else if ((current < -0.7) && (next < -0.7)
						&& (decceleration_flag == false)) {
					this.count_dec += 1;
					acceleration_flag = false;
					decceleration_flag = true;
				} else if (((current < 0.7) && (current > -0.7))
						|| ((next < 0.7) && (next > -0.7))) {
					// back inside the neutral band: the running event ends
					acceleration_flag = false;
					decceleration_flag = false;
				}
			}

			// A turn is counted when the turn rate is above 10 degrees per second and the average
			// speed is above 3 m/s. It is counted only once until either value drops below its
			// limit.
			for (int g = 0; g < ave_turns.size(); ++g) {
				if (((Math.toDegrees(turn_angle.get(g).doubleValue()) > 10))
						&& (ave_turns.get(g).doubleValue() > 3)
						&& (turn_flag == false)) {
					this.count_turn += 1;
					turn_flag = true;
				} else if ((((Math.toDegrees(turn_angle.get(g).doubleValue()) < 10)) || (ave_turns
						.get(g).doubleValue() < 3))
						&& (turn_flag == true)) {
					turn_flag = false;
				}

			}

			lines.close();
			res.add(accel_data);
			res.add(gyro_data);
			res.add(Accel_threshold_Data);
			res.add(this.alert_details);
			res.add(this.gps_details);
			System.out.println("!!!!!" + gps_array.size());

		} catch (FileNotFoundException e) {
			System.out
					.println("File not found error occurred. Can't read input file");
			e.printStackTrace();
			this.error_code = 1;
			if (lines != null) {
				lines.close();
			}
			return res;
		} catch (Exception e) {
			System.out.println("An error occurred. Can't read input file");
			e.printStackTrace();
			this.error_code = 1;
			if (lines != null) {
				lines.close();
			}
			return res;
		}
		return res;
	}

    // Moving average over 2k+1 samples, applied only when those samples span at most two seconds.
    private ArrayList<double[]> smoothing(ArrayList<double[]> df) {
        ArrayList<double[]> smoothed_data = new ArrayList<>();
        // Smoothed output only covers indices k to size-k-1, so the first and last k samples are
        // dropped; with k = 5 a list of fewer than 11 samples yields an empty result.
        for (int i = k; i < (df.size()-k); i++) {
            double sum_gyrox = 0;
            double sum_gyroy = 0;
            double sum_gyroz = 0;
            double smooth_gyrox;
            double smooth_gyroy;
            double smooth_gyroz;

            // Column 0 is a timestamp in milliseconds; if the 11-sample window spans more than
            // 2000 ms the raw sample is kept unchanged, so gaps in recording are not averaged
            // across.
            if (((df.get(i+k)[0] - df.get(i-k)[0]) <= 2000)) {
                for (int j = (i - k); j < (i+k+1); j++) {
                    sum_gyrox += df.get(j)[1];
                    sum_gyroy += df.get(j)[2];
                    sum_gyroz += df.get(j)[3];
                }
                // The divisor is the window length 2k+1, which is 11 for k = 5.
                smooth_gyrox = sum_gyrox / ((k*2)+1);
                smooth_gyroy = sum_gyroy / ((k*2)+1);
                smooth_gyroz = sum_gyroz / ((k*2)+1);
            } else {
                smooth_gyrox = df.get(i)[1];
                smooth_gyroy = df.get(i)[2];
                smooth_gyroz = df.get(i)[3];
            }
            double timestamp = df.get(i)[0];
            // Rows with any NaN value are dropped rather than passed on, so the output can be
            // shorter than size-2k and its indices no longer line up with the input.
            if (!Double.isNaN(timestamp) && !Double.isNaN(smooth_gyrox) && !Double.isNaN(smooth_gyroy) && !Double.isNaN(smooth_gyroz)) {
                double[] data = {timestamp, smooth_gyrox, smooth_gyroy, smooth_gyroz};
                smoothed_data.add(data);
            }
        }
        return smoothed_data;
    }

    // Returns {start, end} timestamps of the periods in which the gyro variance stays low on all axes.
    private ArrayList<double[]> stability_check(ArrayList<double[]> data_gyro) {
        ArrayList<double[]> stable_points = new ArrayList<>();
        double[] data = new double[2];
        // s == 1 means no stable period is open and s == 0 means one is open with its start
        // recorded in data[0].
        int s = 1;
        // This limit is compared in seconds, because the timestamp difference below is divided by
        // 1000.
        int allowed_missing_data_duration = gyro_time_diff_allowed;
        // The 25-sample window advances by 5 samples at a time, so consecutive windows overlap by
        // 20 samples.
        for (int i = 0; i < (data_gyro.size() - stability_check_no_of_data); i += 5) {
            if (((data_gyro.get(i + stability_check_no_of_data)[0] - data_gyro.get(i)[0]) / 1000) < allowed_missing_data_duration) {
                double[] datax = new double[stability_check_no_of_data];
                double[] datay = new double[stability_check_no_of_data];
                double[] dataz = new double[stability_check_no_of_data];
                for (int j = i; j < (stability_check_no_of_data + i); j++) {
                    datax[j - i] = data_gyro.get(j)[1];
                    datay[j - i] = data_gyro.get(j)[2];
                    dataz[j - i] = data_gyro.get(j)[3];
                }
                // A period opens only when the variance of every axis is at or below the limit,
                // and closes as soon as any one axis goes above it.
                if (((variance(datax) <= stability_check_variance) && (variance(datay) <= stability_check_variance) && (variance(dataz) <= stability_check_variance)) && s == 1) {
                    data[0] = data_gyro.get(i)[0];
                    s = 0;
                } else if (((variance(datax) > stability_check_variance) || (variance(datay) > stability_check_variance)
                        || (variance(dataz) > stability_check_variance)) && s == 0) {
                    data[1] = data_gyro.get(i)[0];
                    // A new array is allocated after each add because the list keeps a reference
                    // to the same array object.
                    stable_points.add(data);
                    data = new double[2];
                    s = 1;
                }
            } else {
                // A gap in the data closes any open stable period at the start of the gap window,
                // so a period never spans missing data.
                if (s == 0) {
                    data[1] = data_gyro.get(i)[0];
                    stable_points.add(data);
                    data = new double[2];
                    s = 1;
                }
                int time1 = i;
                int time2 = i + stability_check_no_of_data ;
                System.out.println("data missing between i="+time1+"and"+time2);
                String content = "data missing between i= "+time1+" and "+time2+"\n";
                write_log( this.log_folder + File.separator + this.log_file , content);
                // error_code is checked after write_log, so a failed log write ends the scan early
                // with the periods found so far.
                if(error_code == 1) return stable_points;
            }
        }
        // A period still open when the data runs out is closed with the timestamp of the last
        // sample.
        if (s == 0) {
            data[1] = data_gyro.get(data_gyro.size() - 1)[0];
            stable_points.add(data);
        }
        return stable_points;
    }

    // Looks for distracted driving between two timestamps, minute by minute, and appends one alert if found.
    private void DD_calculation(ArrayList<double[]> data_gyro, ArrayList<double[]> data_gps, double start, double end) {
        // duration is the end of the current window, at most one minute after start and never past
        // end.
        double duration = start + 60000;
        if(duration > end) duration = end;

        double start_time = start;
        int start_dd = 0;
        double dd_duration = 0;
        double dd_lat = 0;
        double dd_lon = 0;

        while (true) {
            double gyro_sum_of_sq;
            ArrayList<Double> arr_sum_of_sq = new ArrayList<>();
            for (int j = 0; j < data_gyro.size(); j++) {
                if (data_gyro.get(j)[0] >= start_time && data_gyro.get(j)[0] <= duration) {
                    gyro_sum_of_sq = Math.pow(data_gyro.get(j)[1], 2) + Math.pow(data_gyro.get(j)[2], 2) + Math.pow(data_gyro.get(j)[3], 2);
                    arr_sum_of_sq.add(gyro_sum_of_sq);
                }
            }
            if (arr_sum_of_sq.size() == 0) {
                if(duration >= end) break;
                double previous_duration = duration;
                duration += 60000;
                if(duration > end) duration = end;
                // The scan stops once the next window would add less than 10 seconds, so a short
                // tail at the end is never examined.
                if(((duration - previous_duration)/1000) < 10 ) break;
                start_time = previous_duration;
                continue;
            }

            double max_sq;

            // With three or more samples, the peak is taken over a 3-point moving average of the
            // squared gyro magnitude, which reduces the effect of single spikes; with fewer
            // samples the raw maximum is used.
            if (arr_sum_of_sq.size() >= 3) {
                double sum = 0;
                max_sq = 0;
                for (int j = 1; j < arr_sum_of_sq.size() - 1; j++) {
                    sum = (arr_sum_of_sq.get(j - 1) + arr_sum_of_sq.get(j) + arr_sum_of_sq.get(j + 1)) / 3;
                    if (sum >= max_sq) {
                        max_sq = sum;
                    }
                }
            } else {
                // Collections.max is only reached when the list holds one or two values; the empty
                // case is handled above.
                max_sq = Collections.max(arr_sum_of_sq);
            }
            System.out.println(max_sq);

            // A minute whose peak reaches 15 is then examined in sub-windows of 10 seconds.
            if (max_sq >= 15) {
                double dd_end = start_time + 10000;
                while (true) {
                    ArrayList<Double> sub_arr_sum_of_sq = new ArrayList<>();
                    for (int k = 0; k < data_gyro.size(); k++) {
                        if (data_gyro.get(k)[0] >= start_time && data_gyro.get(k)[0] <= dd_end) {
                            gyro_sum_of_sq = Math.pow(data_gyro.get(k)[1], 2) + Math.pow(data_gyro.get(k)[2], 2) + Math.pow(data_gyro.get(k)[3], 2);
                            sub_arr_sum_of_sq.add(gyro_sum_of_sq);
                        }
                    }
                    ArrayList<Double> dd_arr_lat = new ArrayList<>();
                    ArrayList<Double> dd_arr_lon = new ArrayList<>();
                    ArrayList<double[]> dd_lat_lon_speed = new ArrayList<>();
                    double dd_speed = 0;
                    int count = 0;
                    for (int a = 0; a < data_gps.size(); a++) {
                        // GPS fixes at or before the sub-window start are kept, and the last of
                        // them gives the location when no fix falls inside the sub-window.
                        if (data_gps.get(a)[0] <= start_time) {
                            dd_lat_lon_speed.add(data_gps.get(a));
                        }
                        if (data_gps.get(a)[0] >= start_time && data_gps.get(a)[0] <= dd_end) {
                            dd_arr_lat.add(data_gps.get(a)[1]);
                            dd_arr_lon.add(data_gps.get(a)[2]);
                            // Speed is averaged only over fixes whose accuracy value (column 10)
                            // is within acc_threshold and whose speed (column 7) is not NaN;
                            // multiplying by 3.6 converts m/s to km/h.
                            if ((data_gps.get(a)[10] <= acc_threshold) && (!Double.isNaN(data_gps.get(a)[7]))) {
                                dd_speed = dd_speed + (data_gps.get(a)[7] * 3.6);
                                count++;
                            }
                        }
                    }
                    // When count is 0 this gives NaN (or 0/0), and a NaN speed fails the
                    // greater-than-10 test below.
                    dd_speed /= count;
                    // A sub-window needs more than 20 gyro samples before it is judged.
                    if (sub_arr_sum_of_sq.size() > 20) {
                        System.out.println("Time:" + start_time + "  " + dd_end);
                        System.out.println("gyro_sum_of_sq" + sub_arr_sum_of_sq.get(0) + sub_arr_sum_of_sq.get(sub_arr_sum_of_sq.size() - 1));
                        System.out.println("Percentile" + percentile(sub_arr_sum_of_sq, 25) + percentile(sub_arr_sum_of_sq, 50) + percentile(sub_arr_sum_of_sq, 75) + percentile(sub_arr_sum_of_sq, 90));
                        System.out.println("Speed" + dd_speed);
                        // A sub-window counts as distracted when its median squared gyro magnitude
                        // is at least 0.08 and the mean speed is above 10 km/h.
                        if ((percentile(sub_arr_sum_of_sq, 50) >= 0.08) && (dd_speed > 10)) {
                            this.time_dd = this.time_dd + (float) ((dd_end - start_time) / 1000);
                            dd_duration = dd_duration + (dd_end - start_time) / 1000;
                            // Only the first distracted sub-window sets the alert location and
                            // adds to dd_count; later ones only add to the duration.
                            if(start_dd == 0) {
                                dd_count++;
                                if (dd_arr_lat.size() == 0) {
                                    if (dd_lat_lon_speed.size() == 0) {
                                        System.out.println("Skipping because nearby gps data is not available");
                                        // This continue re-runs the same sub-window, because
                                        // start_time and dd_end are left unchanged.
                                        continue;
                                    }
                                    dd_lat = dd_lat_lon_speed.get((dd_lat_lon_speed.size() - 1))[1];
                                    dd_lon = dd_lat_lon_speed.get((dd_lat_lon_speed.size() - 1))[2];
                                } else {
                                    dd_lat = dd_arr_lat.get(0);
                                    dd_lon = dd_arr_lon.get(0);
                                }
                                start_dd=1;
                            }
                        }
                    }
                    if(dd_end>=duration) break;
                    start_time = dd_end;
                    dd_end = dd_end + 10000;
                    if(dd_end > duration) dd_end = duration;
                    // The sub-window loop stops once the remaining part of the minute would be
                    // shorter than 5 seconds.
                    if(((dd_end - start_time)/1000)<5) break;
                }
            }
            if(duration >= end) break;
            double previous_duration = duration;
            duration += 60000;
            if(duration > end) duration = end;
            if(((duration - previous_duration)/1000)<10) break;
            start_time = previous_duration;
        }
        // At most one alert line is written for each call; it holds the call's start time, the
        // total duration in whole seconds, and the first location found.
        if(start_dd==1){
            try {
                // The file is opened in append mode, so alerts from earlier calls are kept.
                FileWriter writer = new FileWriter(alert_details,true);
                String content = BigDecimal.valueOf(start).toPlainString() + "," + "DD" + "," + (int) dd_duration + "," + "0" + "," + "1" + "," + "" + "," + dd_lat + "," + dd_lon + "\n";
                System.out.println("-----"+content);
                writer.write(content);
                writer.close();
                Alert_Count++;
            } catch (IOException e) {
                System.out.println("Can't write in alert file 1");
                e.printStackTrace();
                error_code = 1;
            }
        }
    }

    // Scores distracted driving in the gyro data outside long stable periods; without any, scans the whole trip.
    private void DDscoring(ArrayList<double[]> stable_points, ArrayList<double[]> data_gps, ArrayList<double[]> data_gyro) {
        if(data_gyro.size() == 0) {
            System.out.println("No gyro data, can't calculate distracted driving.");
            write_log( this.log_folder + File.separator + this.log_file , "No gyro data, can't calculate distracted driving."+"\n");
            return;
        }

        double stable_end = 0;
        int j=0;
        for (int i=0;i<stable_points.size();i++) {
            // Stable periods shorter than valid_stable_time_period seconds (120) are skipped and
            // do not split the trip.
            if (((stable_points.get(i)[1]-stable_points.get(i)[0])/1000) < valid_stable_time_period) continue;
            // j marks whether a qualifying stable period has been seen; the first one decides
            // whether the stretch from the first gyro sample up to that period is scored.
            if (j==0) {
                stable_end = stable_points.get(i)[0];
                int gyro_offset_count = 0;
                for(int k=0 ; k<data_gyro.size() ; k++){
                    if(data_gyro.get(k)[0] >= data_gyro.get(0)[0] && data_gyro.get(k)[0] <= stable_end){
                        gyro_offset_count++;
                    }
                }
                // A gap between stable periods is scored only if it lasts more than 10 seconds and
                // holds more than 50 gyro samples.
                if(!(((stable_end-data_gyro.get(0)[0])/1000) > 10 && gyro_offset_count > 50)){
                    stable_end = stable_points.get(i)[1];
                    j=1;
                    continue;
                }
                DD_calculation(data_gyro,data_gps,data_gyro.get(0)[0],stable_end);
                if(error_code == 1) return;
                stable_end = stable_points.get(i)[1];
                j=1;
            } else {
                double stable_start = stable_points.get(i)[0];
                int gyro_offset_count = 0;
                for(int k=0 ; k<data_gyro.size() ; k++){
                    if(data_gyro.get(k)[0] >= stable_end && data_gyro.get(k)[0] <= stable_start){
                        gyro_offset_count++;
                    }
                }
                if(!(((stable_start-stable_end)/1000) > 10 && gyro_offset_count > 50)){
                    stable_end = stable_points.get(i)[1];
                    continue;
                }
                DD_calculation(data_gyro,data_gps,stable_end,stable_start);
                if(error_code == 1) return;
                stable_end = stable_points.get(i)[1];
            }
        }
        double last_point;
        // stable_end stays 0 only when no stable period reaches 120 seconds, because timestamps
        // are non-zero.
        if(stable_end != 0){
            last_point = data_gyro.get(data_gyro.size()-1)[0];
            int gyro_offset_count = 0;
            for(int k=0 ; k<data_gyro.size() ; k++){
                if(data_gyro.get(k)[0] >= stable_end && data_gyro.get(k)[0] <= last_point){
                    gyro_offset_count++;
                }
            }

            // The stretch after the last stable period gets the same 10-second and 50-sample test
            // as the gaps.
            if(!(((last_point-stable_end)/1000) > 10 && gyro_offset_count > 50)) return;
            DD_calculation(data_gyro,data_gps,stable_end,last_point);
            if(error_code == 1) return;
        }else{
            // With no qualifying stable period the scan below runs up to the last gyro sample.
            last_point = data_gyro.get(data_gyro.size()-1)[0];
        }
        // Without a qualifying stable period, the whole trip is scanned in fixed one-minute steps,
        // and each distracted run is written as an alert as soon as it ends.
        if(stable_end == 0){
            double start_time = data_gyro.get(0)[0];
            // dd_end is the end of the current minute; an empty minute moves both on by one minute.
            double dd_end = data_gyro.get(0)[0] + 60000;
            double dd_lat=0;
            double dd_lon=0;
            double dd_duration= 0;

            int start_dd=0;
            double alert_start_time=0;
            while (start_time <= data_gyro.get(data_gyro.size()-1)[0]) {
                double gyro_sum_of_sq;
                ArrayList<Double> arr_sum_of_sq = new ArrayList<>();

                for (int k = 0; k < data_gyro.size(); k++) {
                    if (data_gyro.get(k)[0] >= start_time && data_gyro.get(k)[0] <= (start_time+60000)) {
                        gyro_sum_of_sq = Math.pow(data_gyro.get(k)[1], 2) + Math.pow(data_gyro.get(k)[2], 2) + Math.pow(data_gyro.get(k)[3], 2);
                        arr_sum_of_sq.add(gyro_sum_of_sq);
                    }
                }
                if (arr_sum_of_sq.size() == 0) {
                    if(dd_end >= last_point) break;

                    double next_end = dd_end + 60000;
                    if(next_end > last_point) next_end = last_point;
                    if(((next_end - dd_end)/1000)< 10) break;
                    start_time = dd_end;
                    dd_end = next_end;
                    continue;
                }
                double max_sq;

                if (arr_sum_of_sq.size() >= 3) {
                    double sum = 0;
                    max_sq = 0;
                    for (int j1 = 1; j1 < arr_sum_of_sq.size() - 1; j1++) {
                        sum = (arr_sum_of_sq.get(j1 - 1) + arr_sum_of_sq.get(j1) + arr_sum_of_sq.get(j1 + 1)) / 3;
                        if (sum >= max_sq) {
                            max_sq = sum;
                        }
                    }
                } else {
                    max_sq = Collections.max(arr_sum_of_sq);
                }

                if (max_sq >= 15) {
                    double sub_start_time = start_time;
                    // The condition uses <=, so the sub-windows can run up to 10 seconds past the
                    // minute and overlap the start of the next one.
                    while(sub_start_time<=(start_time+60000) ) {
                        double sub_end_time = sub_start_time+10000;
                        ArrayList<Double> sub_arr_sum_of_sq = new ArrayList<>();

                        for (int i = 0; i < data_gyro.size(); i++) {
                            if (data_gyro.get(i)[0] >= sub_start_time && data_gyro.get(i)[0] <= sub_end_time) {
                                gyro_sum_of_sq = Math.pow(data_gyro.get(i)[1], 2) + Math.pow(data_gyro.get(i)[2], 2) + Math.pow(data_gyro.get(i)[3], 2);
                                sub_arr_sum_of_sq.add(gyro_sum_of_sq);
                            }
                        }

                        if (sub_arr_sum_of_sq.size() > 20) {

                            ArrayList<Double> dd_arr_lat = new ArrayList<>();
                            ArrayList<Double> dd_arr_lon = new ArrayList<>();
                            double dd_speed=0;
                            int count_speed=0;
                            double dd_speed_loss=0;
                            int count_speed_loss=0;
                            int gps_point = -1;
                            for (int i=0;i<data_gps.size();i++) {
                                // gps_point becomes the first fix at or after the sub-window
                                // start; this latitude/longitude list holds every later fix, not
                                // just those inside the sub-window.
                                if (data_gps.get(i)[0] >= sub_start_time) {
                                    dd_arr_lat.add(data_gps.get(i)[1]);
                                    dd_arr_lon.add(data_gps.get(i)[2]);
                                    if(gps_point == -1){
                                        gps_point = i;
                                    }
                                }
                                if (data_gps.get(i)[0] >= sub_start_time && data_gps.get(i)[0] <= sub_end_time) {
                                    if(!Double.isNaN(data_gps.get(i)[7])) {
                                        dd_speed = dd_speed + (data_gps.get(i)[7] * 3.6);
                                        count_speed++;
                                        if (data_gps.get(i)[10] <= acc_threshold){
                                            dd_speed_loss = dd_speed_loss + (data_gps.get(i)[7] * 3.6);
                                            count_speed_loss++;
                                        }
                                    }
                                }
                            }
                            dd_speed=dd_speed/count_speed;
                            // This test uses the average speed from fixes within acc_threshold;
                            // dd_speed, which includes every fix, is only printed.
                            if ((percentile(sub_arr_sum_of_sq, 50) >= 0.08) && (dd_speed_loss/count_speed_loss > 10)) {
                                System.out.println("Time:"+sub_start_time+"  "+sub_end_time);
                                System.out.println("Percentile"+percentile(sub_arr_sum_of_sq, 25)+percentile(sub_arr_sum_of_sq, 50)+percentile(sub_arr_sum_of_sq, 75)+percentile(sub_arr_sum_of_sq, 90));
                                System.out.println("Speed"+dd_speed);

                                // alert_start_time is set from the first distracted sub-window of
                                // a run, and the alert line reports it.
                                if(start_dd==0){
                                    dd_count++;
                                    if(dd_arr_lat.size()==0) {
                                        if(gps_point == 0){
                                            dd_lat = data_gps.get(gps_point)[1];
                                            dd_lon = data_gps.get(gps_point)[2];
                                        }else{
                                            gps_point--;
                                            dd_lat = data_gps.get(gps_point)[1];
                                            dd_lon = data_gps.get(gps_point)[2];
                                        }

                                    } else {
                                        dd_lat = dd_arr_lat.get(0);
                                        dd_lon = dd_arr_lon.get(0);
                                    }
                                    alert_start_time=sub_start_time;
                                    start_dd=1;
                                }
                                this.time_dd = this.time_dd + (float) ((sub_end_time-sub_start_time)/1000);
                                dd_duration = dd_duration + (sub_end_time-sub_start_time)/1000;
                            }else if(start_dd==1){
                                try {
                                    FileWriter writer = new FileWriter(alert_details,true);
                                    String content = BigDecimal.valueOf(alert_start_time).toPlainString() + "," + "DD" + "," + (int) dd_duration + "," + "0" + "," + "1" + "," + "" + "," + dd_lat + "," + dd_lon + "\n";
                                    System.out.println("-----"+content);
                                    writer.write(content);
                                    writer.close();
                                    Alert_Count++;
                                    start_dd=0;
                                    dd_duration=0;
                                } catch (IOException e) {
                                    System.out.println("Can't write in alert file 1");
                                    e.printStackTrace();
                                    error_code = 1;
                                    return;
                                }
                            }
                        }
                        sub_start_time=sub_end_time;
                    }
                }else if(start_dd==1){
                    try {
                        FileWriter writer = new FileWriter(alert_details,true);
                        String content = BigDecimal.valueOf(alert_start_time).toPlainString() + "," + "DD" + "," + (int) dd_duration + "," + "0" + "," + "1" + "," + "" + "," + dd_lat + "," + dd_lon + "\n";
                        System.out.println("-----"+content);
                        writer.write(content);
                        writer.close();
                        Alert_Count++;
                        dd_duration=0;
                        start_dd=0;
                    } catch (IOException e) {
                        System.out.println("Can't write in alert file 1");
                        e.printStackTrace();
                        error_code = 1;
                        return;
                    }
                }
                start_time = start_time + 60000;
                dd_end = dd_end + 60000;
            }
            // A run still open when the scan ends is written here, so no run is lost at the end of
            // the trip.
            if(start_dd==1){
                try {
                    FileWriter writer = new FileWriter(alert_details,true);
                    String content = BigDecimal.valueOf(alert_start_time).toPlainString() + "," + "DD" + "," + (int) dd_duration + "," + "0" + "," + "1" + "," + "" + "," + dd_lat + "," + dd_lon + "\n";
                    System.out.println("-----"+content);
                    writer.write(content);
                    writer.close();
                    Alert_Count++;
                } catch (IOException e) {
                    System.out.println("Can't write in alert file 1");
                    e.printStackTrace();
                    error_code = 1;
                    return;
                }
            }
        }
    }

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

    /**
     * Accelerometer-based driving event detector (acceleration, deceleration,
     * right/left turns).
     *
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
            // A window that falls inside a gap in the data holds no samples and is skipped.
            if (df1.size() == 0) {
                continue;
            }
            double time0 = df1.get(df1.size() - 1)[0] - df1.get(0)[0];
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
                Ax.add(df1.get(i)[1]);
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
                        double t = (df1.get(i)[0] / 1000);
                        t = (long) t;
                        t = t * 1000;
                        if (!hard_dec_times.contains(t)) {
                            hard_dec_times.add(t);
                        }
                    }
                } else {
                    for (int i = 0; i < df1.size(); i++) {
                        double t = (df1.get(i)[0] / 1000);
                        t = (long) t;
                        t = t * 1000;
                        if (!hard_dec_mild_times.contains(t)) {
                            hard_dec_mild_times.add(t);
                        }
                    }
                }
            } else if (dec_cost == c) {
                for (int i = 0; i < df1.size(); i++) {
                    double t = (df1.get(i)[0] / 1000);
                    t = (long) t;
                    t = t * 1000;
                    if (!dec_times.contains(t)) {
                        dec_times.add(t);
                    }
                }
            } else if (hard_acc_cost == c) {
                if (hard_acc_cost / (acc_cost + hard_acc_cost) <= 0.3) {
                    for (int i = 0; i < df1.size(); i++) {
                        double t = (df1.get(i)[0] / 1000);
                        t = (long) t;
                        t = t * 1000;
                        if (!hard_acc_times.contains(t)) {
                            hard_acc_times.add(t);
                        }
                    }
                } else {
                    for (int i = 0; i < df1.size(); i++) {
                        double t = (df1.get(i)[0] / 1000);
                        t = (long) t;
                        t = t * 1000;
                        if (!hard_acc_mild_times.contains(t)) {
                            hard_acc_mild_times.add(t);
                        }
                    }
                }
            } else if (acc_cost == c) {
                for (int i = 0; i < df1.size(); i++) {
                    double t = (df1.get(i)[0] / 1000);
                    t = (long) t;
                    t = t * 1000;
                    if (!acc_times.contains(t)) {
                        acc_times.add(t);
                    }
                }
            } else if (static_cost == c) {
                for (int i = 0; i < df1.size(); i++) {
                    double t = (df1.get(i)[0] / 1000);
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
                Ay.add(df1.get(i)[2]);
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
                        double t = (df1.get(i)[0] / 1000);
                        t = (long) t;
                        t = t * 1000;
                        if (!hard_right_class.contains(t)) {
                            hard_right_class.add(t);
                        }
                    }
                } else {
                    for (int i = 0; i < df1.size(); i++) {
                        double t = (df1.get(i)[0] / 1000);
                        t = (long) t;
                        t = t * 1000;
                        if (!hard_right_mild_class.contains(t)) {
                            hard_right_mild_class.add(t);
                        }
                    }
                }
            } else if (right_cost == y) {
                for (int i = 0; i < df1.size(); i++) {
                    double t = (df1.get(i)[0] / 1000);
                    t = (long) t;
                    t = t * 1000;
                    if (!right_class.contains(t)) {
                        right_class.add(t);
                    }
                }
            } else if (hard_left_cost == y) {
                if ((hard_left_cost / (left_cost + hard_left_cost)) <= 0.3) {
                    for (int i = 0; i < df1.size(); i++) {
                        double t = (df1.get(i)[0] / 1000);
                        t = (long) t;
                        t = t * 1000;
                        if (!hard_left_class.contains(t)) {
                            hard_left_class.add(t);
                        }
                    }
                } else {
                    for (int i = 0; i < df1.size(); i++) {
                        double t = (df1.get(i)[0] / 1000);
                        t = (long) t;
                        t = t * 1000;
                        if (!hard_left_mild_class.contains(t)) {
                            hard_left_mild_class.add(t);
                        }
                    }
                }
            } else if (left_cost == y) {
                for (int i = 0; i < df1.size(); i++) {
                    double t = (df1.get(i)[0] / 1000);
                    t = (long) t;
                    t = t * 1000;
                    if (!left_class.contains(t)) {
                        left_class.add(t);
                    }
                }
            } else if (straight_cost == y) {
                for (int i = 0; i < df1.size(); i++) {
                    double t = (df1.get(i)[0] / 1000);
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

    /**
     * Scans consecutive GPS triples for sharp, fast bends, counts Turn2/Turn3 maneuvers into
     * turn2/turn3, then groups detections lying within 1000 ms of each other and appends one "FC"
     * line per group to alert_details. Record columns as used here: 0 time in ms, 3 and 4 angles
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
                // Longitude change in radians between the last two records
                double a1 = (data_gps.get(i2d)[4] - data_gps.get(i2d - 1)[4]);
                // x1/y1 form the bearing of the segment from i2d-1 to i2d from the column 3 and 4
                // values; atan2 keeps the full -pi..pi range.
                double x1 = Math.cos(data_gps.get(i2d)[3]) * Math.sin(a1);
                double y1 = (Math.cos(data_gps.get(i2d - 1)[3]) * Math.sin(data_gps.get(i2d)[3])) -
                        (Math.sin(data_gps.get(i2d - 1)[3]) * Math.cos(data_gps.get(i2d)[3]) * Math.cos(a1));
                double xy1 = Math.atan2(x1, y1);
                double a2 = (data_gps.get(i2d - 1)[4] - data_gps.get(i2d - 2)[4]);
                double x2 = Math.cos(data_gps.get(i2d - 1)[3]) * Math.sin(a2);
                double y2 = (Math.cos(data_gps.get(i2d - 2)[3]) * Math.sin(data_gps.get(i2d - 1)[3])) -
                        (Math.sin(data_gps.get(i2d - 2)[3]) * Math.cos(data_gps.get(i2d - 1)[3]) * Math.cos(a2));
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

                    double[] t_se = {data_gps.get(i2d - 2)[0], data_gps.get(i2d)[0]};
                    bend_intervals.add(t_se);
                    bend_times.add(data_gps.get(i2d)[0]);


                    // sp * 3.6 > 20 only passes if sp is in m/s, i.e. above 20 km/h.
                    if (w2 <= bend_rate && bend_rate < w3 && sp * 3.6 > 20) {
                        // Count a new Turn2 maneuver when it is the first one or lies more than 1000 ms after the last Turn2
                        // detection, or after the last Turn3 detection while there is no Turn2 yet

                        if (starttime2_distrib.size() == 0 && starttime3_distrib.size() == 0)
                            turn_2_count++;
                        else if (starttime2_distrib.size() != 0
                                && (data_gps.get(i2d)[0] - starttime2_distrib.get(starttime2_distrib.size() - 1)) > 1000) {
                            turn_2_count++;
                        } else if (starttime2_distrib.size() == 0 && starttime3_distrib.size() != 0) {
                            if (data_gps.get(i2d)[0]-starttime3_distrib.get(starttime3_distrib.size()-1)>1000){
                                turn_2_count++;
                            }
                        }

                        // starttime2_distrib, time_start_end1 and bendRate_dictionary2 get one
                        // entry each per detection, in the same order; the loops below pair them
                        // by position.
                        starttime2_distrib.add(data_gps.get(i2d)[0]);
                        t_se[0] = data_gps.get(i2d - 2)[0];
                        t_se[1] = data_gps.get(i2d)[0];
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
                        t_se[0] = data_gps.get(i2d - 2)[0];
                        t_se[1] = data_gps.get(i2d)[0];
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

    /**
     * Detects fast cornering in a GPS trace and appends one CSV alert row per grouped turn to the file
     * named by alert_details. turn2, turn3, Alert_Count and tg accumulate across calls, and error_code
     * is set to 1 when a write fails.
     *
     * Each row of data_gps is indexed by column: 0 is a timestamp in ms, 1 and 2 are written out
     * as lon and lat, 5 is a bearing in radians, 7 is speed and 10 is compared against
     * acc_threshold. Rows must be in time order, because grouping compares each turn only with the
     * end of the current group. Turns are split by bend_rate into the [w2, w3) band and the >= w3 band,
     * and each band is grouped and reported separately.
     */
    private void FastCorneringnew(ArrayList<double[]> data_gps) {

        ArrayList<double[]> turn = new ArrayList<double[]>();

        ArrayList<Double> time = new ArrayList<>();
        ArrayList<Double> time_2 = new ArrayList<>();
        ArrayList<Double> time_3 = new ArrayList<>();

        ArrayList<double[]> turn_2 = new ArrayList<double[]>();

        ArrayList<double[]> turn_3 = new ArrayList<double[]>();

        int k_2=0;
        int k_3=0;

        Dictionary d_1 = new Hashtable();
        Dictionary d_2 = new Hashtable();

        for(int i=2;i<data_gps.size();i++){

            // A three-sample window is used only when all three rows have column 10 at or below
            // acc_threshold (10). Otherwise the window is skipped. Fewer than three rows yields no
            // turns.
            if((data_gps.get(i)[10])>acc_threshold || (data_gps.get(i-1)[10])>acc_threshold || (data_gps.get(i-2)[10])>acc_threshold){

                continue;
            }
            else{
                double bearing_straight = data_gps.get(i-2)[5];
                double bearing_now = data_gps.get(i)[5];
                // The bearings are radians, so the absolute difference is converted to degrees
                // before the 180 fold below.
                double direc = Math.toDegrees(Math.abs(bearing_now - bearing_straight));  //radian to degree

                // Taking care of  355 degree and 5 degree direc Case
                if(direc>180){
                    // This folds the wrap-around. For example, bearings of 355 and 5 degrees give
                    // 350, which becomes 10.
                    direc = 360-direc;
                }
                double speed = (data_gps.get(i)[7]+data_gps.get(i-1)[7]+data_gps.get(i-2)[7])/3;
                double temptime = data_gps.get(i)[0]-data_gps.get(i-2)[0];
                temptime = temptime/1000.0; //converting time from ms to s

                // 0.0174533 converts the degrees back to radians, and the factor 100 is removed
                // later by the /100 in grouping. For example, direc 30, speed 10 and temptime 2 s
                // give 30*10*0.0174533*100/2 ≈ 261.8, which falls in the [w2, w3) band. A zero
                // temptime gives infinity or NaN here.
                double bend_rate = direc*speed*0.0174533*100/temptime; // 0.0174533: degrees to radians

                // A turn needs bend_rate above w1, at least 20 degrees of heading change, and a window
                // no longer than 3 s.
                if(bend_rate>w1 && direc>=direc_threshold_2 && temptime <=3){
                    double turn_temp[] = new double[]{data_gps.get(i-2)[0],data_gps.get(i)[0]};
                    turn.add(turn_temp);
                    time_2.add(data_gps.get(i)[0]);

                    // turn between w2 and w3
                    if (w2<=bend_rate && bend_rate < w3 && ((3.6)*speed)>20){

                        // k_2 counts a new medium turn if this is the first band sample of either
                        // kind. It also counts one if the sample is more than 1000 ms after the
                        // last medium sample, or, while there is no medium sample yet, more than
                        // 1000 ms after the last high sample.
                        if(time.size() == 0 && time_3.size() == 0 ){
                            k_2 = k_2+1;
                        }
                        else if(time.size() != 0 && (data_gps.get(i)[0] - time.get(time.size() - 1)) > 1000){
                            k_2 = k_2+1;
                        }
                        else if (time.size() == 0 && time_3.size() != 0 && (data_gps.get(i)[0] - time_3.get(time_3.size() - 1)) > 1000){
                            k_2 = k_2+1;
                        }

                        time.add(data_gps.get(i)[0]);
                        double[] time_temp_array = new double[]{data_gps.get(i-2)[0],data_gps.get(i)[0]};
                        turn_2.add(time_temp_array);
                        // Values are keyed by timestamp, so a repeated timestamp overwrites the
                        // earlier bend_rate.
                        d_1.put(time.get(time.size()-1),bend_rate);

                        System.out.println("w3"+bend_rate+"p_3"+speed+"direc"+direc);
                    }

                    // turn at or above w3

                    if(bend_rate>=w3 && ((3.6)*speed)>20){
                        if(i==(28)){
                            System.out.println(time.toString() + time_3.toString() + data_gps.get(i)[0]);
                        }
                        // When time is non-empty, only the gap to the last medium sample decides
                        // whether a new high turn is counted. The gap to time_3 is checked only
                        // while time is empty.
                        if(time.size() == 0 && time_3.size() == 0 || (time.size() !=0 ? (data_gps.get(i)[0]-time.get(time.size()-1)) > 1000 : time_3.size() !=0 && (data_gps.get(i)[0]-time_3.get(time_3.size()-1)) > 1000)) {
                            k_3=k_3+1;
                        }
                        time_3.add(data_gps.get(i)[0]);
                        double[] time_temp_array = new double[]{data_gps.get(i-2)[0],data_gps.get(i)[0]};
                        turn_3.add(time_temp_array);
                        d_2.put(time_3.get(time_3.size()-1),bend_rate);
                        System.out.println("w3"+bend_rate+"p_3"+speed+"direc"+direc);
                    }
                }

            }
        }

        // The counts are added to the running totals before any alert is written, so a later write
        // failure does not undo them.
        turn2 = turn2 + k_2;
        turn3 = turn3 + k_3;
        ArrayList<double[]> temp1 = new ArrayList<>();
        ArrayList<double[]> temp2 = new ArrayList<>();
        ArrayList<Double> temp3 = new ArrayList<>();
        ArrayList<Double> temp4 = new ArrayList<>();
        ArrayList<Double> temp5 = new ArrayList<>();
        ArrayList<Double> temp6 = new ArrayList<>();


        int GPS_count2=0;
        int l_2 = 0;


        // This keeps the last row whose timestamp equals the medium sample time. If no row
        // matches, l_2 keeps its previous value, which starts at 0.
        for (double index : time){
            double var = index;
            try {
                for (int object = 0; object < data_gps.size(); object++) {
                    if (data_gps.get(object)[0] == var) {
                        l_2 = object;
                    }
                }
            }catch (Exception e){
                continue;
            }
            temp1.add(data_gps.get(l_2));
            // d_1 is a raw Dictionary, so the stored Double is unboxed through a cast.
            temp3.add((double)d_1.get(var));
            temp5.add(turn_2.get(GPS_count2)[1]-turn_2.get(GPS_count2)[0]);
            GPS_count2 = GPS_count2 + 1;

        }
        int GPS_count3=0;



        for (double index_1 : time_3){
            double var1 = index_1;
            try {
                for (int object = 0; object < data_gps.size(); object++) {
                    if (data_gps.get(object)[0] == var1) {
                        l_2 = object;
                    }
                }
            }
            catch (Exception e){
                continue;
            }

            temp2.add(data_gps.get(l_2));
            temp4.add((double)d_2.get(var1));
            temp6.add(turn_3.get(GPS_count3)[1]-turn_3.get(GPS_count3)[0]);
            GPS_count3 = GPS_count3 +1;

        }





        /*
            --------------  Grouping  --------------
         */

        ArrayList<Double> group_w;
        int loc_temp;
        double start ;
        double end ;

        double SI ;
        String severity = "";
        int action_till_now_marker = 1;
        int stop_marker = 0;
        double lat;
        double lon;
        double speed_SI;

        // Medium turns are grouped only when at least one exists. A group is a run of samples in
        // which each one is no more than 1000 ms after the previous group end.
        if(temp1.size()!=0){
            group_w = new ArrayList<>();
            start = temp1.get(0)[0];
            end  = temp1.get(0)[0];
            loc_temp = 0;
            // Dividing by 100 removes the scale factor applied when bend_rate was computed.
            group_w.add((temp3.get(loc_temp))/100);
            temp5.get(0);
            int k_temp = 0;
            while (k_temp < temp1.size()-1){
                System.out.println("t_here..."+String.valueOf(k_temp)+"length "+String.valueOf(temp5.size()));
                k_temp = k_temp + 1;
                double[] temp_data =temp1.get(k_temp);

                // samples less than a second apart belong to the same turn
                if (temp_data[0] - end <= 1000) {

                    end = temp_data[0];
                    group_w.add((temp3.get(k_temp))/100.0);
                } else {
                    ArrayList<Double> lon_fc = new ArrayList<>();
                    ArrayList<Double> lat_fc = new ArrayList<>();
                    ArrayList<Double> lon_fc_before = new ArrayList<>();
                    ArrayList<Double> lat_fc_before = new ArrayList<>();
                    // The alert position is the first row inside [start, end]. If there is none,
                    // it is the last row at or before start. If there is no such row either, the
                    // position is 0, 0.
                    for(int i_1=0;i_1<data_gps.size();i_1++){
                        if(data_gps.get(i_1)[0] >= start && data_gps.get(i_1)[0] <= end){
                            lon_fc.add(data_gps.get(i_1)[1]);
                            lat_fc.add(data_gps.get(i_1)[2]);
                        }
                        else if(data_gps.get(i_1)[0] <= start){
                            lon_fc_before.add(data_gps.get(i_1)[1]);
                            lat_fc_before.add(data_gps.get(i_1)[2]);
                         }
                    }
                    if(lon_fc.size()==0){
                        if(lon_fc_before.size()==0){
                            lon =  0;
                            lat =  0;
                        }
                        else {
                            lon = lon_fc_before.get((lon_fc_before.size()) - 1);
                            lat = lat_fc_before.get((lat_fc_before.size()) - 1);
                        }
                    }
                    else {
                        lon = lon_fc.get(0);
                        lat = lat_fc.get(0);
                    }

                    // SI is the smallest of group_w[0] and every 3-sample moving average. For
                    // example, [3.0, 4.0, 5.0, 2.0] gives averages 4.0 and 3.67, so SI stays 3.0.
                    // A 2-sample group takes the smaller value, and a 1-sample group takes its
                    // only value.
                    if(group_w.size()>=3) {
                        SI = group_w.get(0);

                        for (int k1 = 1; k1 < group_w.size() - 1; k1++) {
                            if (((group_w.get(k1 - 1) + group_w.get(k1) + group_w.get(k1 + 1)) / 3) < SI) {
                                SI = (group_w.get(k1 - 1) + group_w.get(k1) + group_w.get(k1 + 1)) / 3;
                            }
                        }
                    }
                    else if(group_w.size() == 0){
                        SI = Double.NaN;
                    }
                    else if(group_w.size() == 2){
                        SI = Math.min(group_w.get(0),group_w.get(1));
                    }
                    else {
                        SI = group_w.get(0);
                    }



                    // Values above 3.5 are High, values in (2.5, 3.5] are Medium, and everything
                    // else is Low. A NaN SI fails every comparison and is Low.
                    if (SI > SL_high) {
                        severity = "High";
                    } else if (SI > SL_moderate && SI <= SL_high) {
                        severity = "Medium";
                    } else {
                        severity = "Low";
                    }
                    System.out.println(group_w.toString());
                    System.out.println(SI);
                    System.out.println(SI/9.8);
                        // The file is reopened in append mode for every row, so earlier alerts
                        // are kept, and closed also when the write throws.
                        try (FileWriter w1 = new FileWriter(alert_details, true)) {
                            // The row fields are start time, "FC", SI/9.8 rounded to one decimal,
                            // stop marker, action marker, severity, lon and lat. toPlainString
                            // keeps a large ms timestamp out of exponent notation. For example, SI
                            // 3.0 gives round(3.06)/10 = 0.3.
                            String details = BigDecimal.valueOf(start).toPlainString() + "," + "FC" + "," + String.valueOf(Math.round(SI * 10 / 9.8d) / 10d) + "," + String.valueOf(stop_marker) + "," + String.valueOf(action_till_now_marker) + "," + severity + "," + lon + "," + lat + "\n";
                            System.out.println("-----" + details);
                            w1.write(details);
                            w1.close();

                        } catch (IOException e) {
                            System.out.println("Can't write in alert file 1");
                            e.printStackTrace();
                            error_code = 1;
                            // Returning here skips every remaining group in both bands and leaves
                            // Alert_Count unchanged for this row.
                            return;
                        }

                        Alert_Count = Alert_Count + 1;


                    tg++;



                    temp5.get(k_temp);
                    // The sample that broke the gap rule starts the next group.
                    start = temp_data[0];
                    end = temp_data[0];
                    group_w = new ArrayList<>();
                    group_w.add((temp3.get(k_temp))/100.0);
                }

            }

            // The last open group is never closed inside the loop, so it is reported here. As a
            // result, every non-empty band writes at least one row.
            ArrayList<Double> lon_fc = new ArrayList<>();
            ArrayList<Double> lat_fc = new ArrayList<>();
            ArrayList<Double> speed_fc = new ArrayList<>();
            ArrayList<Double> lon_fc_before = new ArrayList<>();
            ArrayList<Double> lat_fc_before = new ArrayList<>();
            ArrayList<Double> speed_fc_before = new ArrayList<>();
            for(int i_1=0;i_1<data_gps.size();i_1++){
                if(data_gps.get(i_1)[0] >= start && data_gps.get(i_1)[0] <= end){
                    lon_fc.add(data_gps.get(i_1)[1]);
                    lat_fc.add(data_gps.get(i_1)[2]);
                    speed_fc.add(data_gps.get(i_1)[7]);
                }
                 else if(data_gps.get(i_1)[0] <= start){
                    lon_fc_before.add(data_gps.get(i_1)[1]);
                    lat_fc_before.add(data_gps.get(i_1)[2]);
                    speed_fc_before.add(data_gps.get(i_1)[7]);
                }
            }

            if(lon_fc.size()==0){
                if(lon_fc_before.size()==0){
                    lon =  0;
                    lat =  0;
                    speed_SI = 0;
                }
                else {
                    lon = lon_fc_before.get((lon_fc_before.size()) - 1);
                    lat = lat_fc_before.get((lat_fc_before.size()) - 1);
                    speed_SI = speed_fc_before.get((speed_fc_before.size()) - 1);
                }
            }
            else {
                lon = lon_fc.get(0);
                lat = lat_fc.get(0);
                // This uses the speed of the last row in the window, while position uses the first
                // row.
                speed_SI = speed_fc.get(speed_fc.size()-1);
            }
            if(group_w.size()>=3){
                SI = group_w.get(0);

                for(int k1=1;k1<group_w.size()-1;k1++){
                    if(((group_w.get(k1-1)+group_w.get(k1)+group_w.get(k1+1))/3)<SI){
                        SI = (group_w.get(k1-1)+group_w.get(k1)+group_w.get(k1+1))/3;
                    }
                }
            }
            else if(group_w.size() == 0){
                SI = Double.NaN;
            }
            else if(group_w.size() == 2){
                SI = Math.min(group_w.get(0),group_w.get(1));
            }
            else {
                SI = group_w.get(0);
            }
            if(SI > SL_high){
                severity = "High";
            }
            else if(SI > SL_moderate && SI <= SL_high){
                severity = "Medium";
            }
            else{
                severity = "Low";
            }
            System.out.println(group_w.toString());
            System.out.println(SI);
            System.out.println(SI/9.8);

                try (FileWriter w1 = new FileWriter(alert_details, true)) {
                    String details = BigDecimal.valueOf(start).toPlainString() + "," + "FC" + "," + String.valueOf(Math.round(SI * 10 / 9.8d) / 10d) + "," + String.valueOf(stop_marker) + "," + String.valueOf(action_till_now_marker) + "," + severity + "," + lon + "," + lat + "\n";
                    System.out.println("-----" + details);
                    w1.write(details);
                    w1.close();

                } catch (IOException e) {
                    System.out.println("Can't write in alert file 1");
                    e.printStackTrace();
                    error_code = 1;
                    return;
                }

                Alert_Count = Alert_Count + 1;
                tg++;

        }

         /*
                Grouping of the turns at or above w3
         */

        ArrayList<Double> group_w_3 = new ArrayList<>();
        int loc_temp_3;
        double start_3 ;
        double end_3 ;

        double SI_3 ;
        String severity_3 = "";
        int action_till_now_marker_3 = 1;
        int stop_marker_3 = 0;
        double lat_3;
        double lon_3;
        double speed_SI_3;

        // Turns at or above w3 are grouped in the same way, with the same 1000 ms gap rule, the
        // same SI and the same thresholds. Their timestamps are independent of the medium groups.
        if(temp2.size()!=0){
            temp6.get(0);
            group_w_3 = new ArrayList<>();
            start_3 = temp2.get(0)[0];
            end_3 = temp2.get(0)[0];
            loc_temp_3 = 0;
            group_w_3.add(temp4.get(loc_temp_3)/100);
            int k_temp_3 = 0;
            while (k_temp_3 < temp2.size()-1){
                k_temp_3 = k_temp_3 + 1;
                double[] temp_data =temp2.get(k_temp_3);
                if (temp_data[0] - end_3 <= 1000) {
                    group_w_3.add((temp4.get(k_temp_3))/100);
                    end_3 = temp_data[0];
                } else {
                    ArrayList<Double> lon_fc_3 = new ArrayList<>();
                    ArrayList<Double> lat_fc_3 = new ArrayList<>();
                    ArrayList<Double> speed_fc_3 = new ArrayList<>();
                    ArrayList<Double> lon_fc_before_3 = new ArrayList<>();
                    ArrayList<Double> lat_fc_before_3 = new ArrayList<>();
                    ArrayList<Double> speed_fc_before_3 = new ArrayList<>();

                    for(int i_1=0;i_1<data_gps.size();i_1++){
                        if(data_gps.get(i_1)[0] >= start_3 && data_gps.get(i_1)[0] <= end_3){
                            lon_fc_3.add(data_gps.get(i_1)[1]);
                            lat_fc_3.add(data_gps.get(i_1)[2]);
                            speed_fc_3.add(data_gps.get(i_1)[7]);
                        }
                        else if(data_gps.get(i_1)[0] <= start_3){
                            lon_fc_before_3.add(data_gps.get(i_1)[1]);
                            lat_fc_before_3.add(data_gps.get(i_1)[2]);
                            speed_fc_before_3.add(data_gps.get(i_1)[7]);
                        }
                    }
                    if(lon_fc_3.size()==0){
                        if(lon_fc_before_3.size()==0){
                            lon_3 = 0;
                            lat_3 = 0;
                            speed_SI_3 = 0;

                        }
                        else{
                            lon_3 = lon_fc_before_3.get((lon_fc_before_3.size())-1);
                            lat_3 = lat_fc_before_3.get((lat_fc_before_3.size())-1);
                            speed_SI_3 = speed_fc_before_3.get((speed_fc_before_3.size())-1);
                        }
                    }
                    else{
                        lon_3 = lon_fc_3.get(0);
                        lat_3 = lat_fc_3.get(0);
                        // Inside the loop this uses the speed of the first row in the window,
                        // while the final group below uses the last row.
                        speed_SI_3 = speed_fc_3.get(0);
                    }

                    if(group_w_3.size()>=3){
                        SI_3 = group_w_3.get(0);

                        for(int k1=1;k1<group_w_3.size()-1;k1++){
                            if(((group_w_3.get(k1-1)+group_w_3.get(k1)+group_w_3.get(k1+1))/3)<SI_3){
                                SI_3 = (group_w_3.get(k1-1)+group_w_3.get(k1)+group_w_3.get(k1+1))/3;
                            }
                        }
                    }
                    else if(group_w_3.size() == 0){
                        SI_3 = Double.NaN;
                    }
                    else if(group_w_3.size() == 2){
                        SI_3 = Math.min(group_w_3.get(0),group_w_3.get(1));
                    }
                    else {
                        SI_3 = group_w_3.get(0);
                    }

                    if (SI_3 > SL_high) {
                        severity_3 = "High";
                    } else if (SI_3 > SL_moderate && SI_3 <= SL_high) {
                        severity_3 = "Medium";
                    } else {
                        severity_3 = "Low";
                    }
                    System.out.println(group_w_3.toString());
                    System.out.println(SI_3);
                    System.out.println(SI_3/9.8);

                                try {
                                    FileWriter w1;
                                    w1 = new FileWriter(alert_details, true);
                                    // This uses the same row format as the medium band, also with
                                    // "FC", so rows from the two bands can only be told apart by
                                    // their values.
                                    String details = BigDecimal.valueOf(start_3).toPlainString() + "," + "FC" + "," + String.valueOf(Math.round(SI_3 * 10 / 9.8d) / 10d) + "," + String.valueOf(stop_marker_3) + "," + String.valueOf(action_till_now_marker_3) + "," + severity_3 + "," + lon_3 + "," + lat_3 + "\n";
                                    System.out.println("-----" + details);
                                    w1.write(details);
                                    w1.close();

                                } catch (IOException e) {
                                    System.out.println("Can't write in alert file 1");
                                    e.printStackTrace();
                                    error_code = 1;
                                    return;
                                }

                                Alert_Count = Alert_Count + 1;
                                tg++;


                    // The sample that broke the gap rule starts the next high group.
                    start_3 = temp_data[0];
                    end_3 = temp_data[0];
                    group_w_3 = new ArrayList<>();
                    group_w_3.add((temp4.get(k_temp_3))/100);
                }
            }
            // The last high group is reported after the loop, in the same way as the medium band.
            ArrayList<Double> lon_fc_3 = new ArrayList<>();
            ArrayList<Double> lat_fc_3 = new ArrayList<>();
            ArrayList<Double> speed_fc_3 = new ArrayList<>();
            ArrayList<Double> lon_fc_before_3 = new ArrayList<>();
            ArrayList<Double> lat_fc_before_3 = new ArrayList<>();
            ArrayList<Double> speed_fc_before_3 = new ArrayList<>();


            for(int i_1=0;i_1<data_gps.size();i_1++){
                if(data_gps.get(i_1)[0] >= start_3 && data_gps.get(i_1)[0] <= end_3){
                    lon_fc_3.add(data_gps.get(i_1)[1]);
                    lat_fc_3.add(data_gps.get(i_1)[2]);
                    speed_fc_3.add(data_gps.get(i_1)[7]);
                }
                else if(data_gps.get(i_1)[0] <= start_3){
                    lon_fc_before_3.add(data_gps.get(i_1)[1]);
                    lat_fc_before_3.add(data_gps.get(i_1)[2]);
                    speed_fc_before_3.add(data_gps.get(i_1)[7]);
                }

            }
            if(lon_fc_3.size()==0){
                if(lon_fc_before_3.size()==0){
                    lon_3 = 0;
                    lat_3 = 0;
                    speed_SI_3 = 0;

                }
                else{
                    lon_3 = lon_fc_before_3.get((lon_fc_before_3.size())-1);
                    lat_3 = lat_fc_before_3.get((lat_fc_before_3.size())-1);
                    speed_SI_3 = speed_fc_before_3.get((speed_fc_before_3.size())-1);
                }
            }
            else{
                lon_3 = lon_fc_3.get(0);
                lat_3 = lat_fc_3.get(0);
                speed_SI_3=speed_fc_3.get(speed_fc_3.size()-1);
            }

            if (group_w_3.size() >= 3) {
                SI_3 = group_w_3.get(0);

                for (int k1 = 1; k1 < group_w_3.size() - 1; k1++) {
                    if (((group_w_3.get(k1 - 1) + group_w_3.get(k1) + group_w_3.get(k1 + 1)) / 3) < SI_3) {
                        SI_3 = (group_w_3.get(k1 - 1) + group_w_3.get(k1) + group_w_3.get(k1 + 1)) / 3;
                    }
                }
            } else if (group_w_3.size() == 0) {
                SI_3 = Double.NaN;
            } else if (group_w_3.size() == 2) {
                SI_3 = Math.min(group_w_3.get(0), group_w_3.get(1));
            } else {
                SI_3 = group_w_3.get(0);
            }

            if (SI_3 > SL_high) {
                severity_3 = "High";
            } else if (SI_3 > SL_moderate && SI_3 <= SL_high) {
                severity_3 = "Medium";
            } else {
                severity_3 = "Low";
            }
            System.out.println(group_w_3.toString());
            System.out.println(SI_3);
            System.out.println(SI_3/9.8);

                try {
                    FileWriter w1;
                    w1 = new FileWriter(alert_details, true);
                    String details = BigDecimal.valueOf(start_3).toPlainString() + "," + "FC" + "," + String.valueOf(Math.round(SI_3 * 10 / 9.8d) / 10d) + "," + String.valueOf(stop_marker_3) + "," + String.valueOf(action_till_now_marker_3) + "," + severity_3 + "," + lon_3 + "," + lat_3 + "\n";
                    System.out.println("-----" + details);
                    w1.write(details);
                    w1.close();

                } catch (IOException e) {
                    System.out.println("Can't write in alert file 1");
                    e.printStackTrace();
                    error_code = 1;
                    return;
                }

                Alert_Count = Alert_Count + 1;
                tg++;


        }
    }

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
            } else if ((dvkmbdt < 2.5 && dvkmbdt > -2.5 || dop > acc_threshold) && next_acc_dec == 1) {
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
            // dvdt is one shorter than the portion: dvdt[k-1] holds the change from row k-1 to row
            // k. This is why the seed uses start-1.
            double maxi = dvdt.get(acc_new.get(i).get(0) - 1); //dvdt starts from 1 to n-1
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
            // The minimum of dvdt[start-1 .. end-2] seeds the value. The loop that follows
            // revisits the same range and can only confirm it.
            List subGroup = dvdt.subList(dec_new.get(i).get(0) - 1, dec_new.get(i).get(1) - 1);
            double mini = nanmin(new ArrayList<>(subGroup));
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
                    try (FileWriter fstream = new FileWriter(alert_details, true)) {
                        // toPlainString keeps large millisecond times out of exponent form, e.g.
                        // 1.6E12 is written as 1600000000000.
                        BigDecimal big_star_time = BigDecimal.valueOf(start_time);
                        String to_write = big_star_time.toPlainString() + ",OS," + Math.round(start_speed * 10.0) / 10.0 + "," + (int) OS_limit + ",1,," + start_location_lat + "," + start_location_long + "\n";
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

                    BigDecimal big_star_time = BigDecimal.valueOf(start_time);
                    String to_write = big_star_time.toPlainString() + ",OS," + Math.round(start_speed * 10.0) / 10.0 + "," + (int) OS_limit + ",1,," + start_location_lat + "," + start_location_long + "\n";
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

    /**
     * Clears old backup and log folders, then processes the CSV files of the input folder in order:
     * files closer than 120 s to the end of the previous trip belong to the same trip, each finished
     * trip is scored and appended to the trip summary, and every processed file is moved to the backup
     * folder (or to the error folder when processing fails).
     */
    private void whole_program1(String carorbike){
        // Without an input folder nothing is done and error_code is set. A failing write_log may
        // already have set it.
        File trip_folder = new File(input_folder);
        if(!trip_folder.exists()) {
            System.out.println("No input folder");
            write_log(log_folder+ File.separator+log_file,"No input folder\n");
            if(error_code == 1) return;
            error_code = 1;
            return;
        }
        File backup_folder = new File(backup);
        // The backup and error folders must exist before the old-folder cleanup and the per-file
        // moves.
        if (!backup_folder.exists()) {
            if (backup_folder.mkdirs()) {
                System.out.println("Directory is created!");
            } else {
                System.out.println("Exception thrown: Backup Folder IOException");
                error_code = 1;
                return;
            }
        }

        File error_folder = new File(backup+File.separator+"error");
        if (!error_folder.exists()) {
            if (error_folder.mkdirs()) {
                System.out.println("Directory is created!");
            } else {
                System.out.println("Exception thrown: Error Folder IOException");
                error_code = 1;
                return;
            }
        }


        // The cleanup runs before any file is read. delete_old_folders parses folder names with
        // the given pattern: dd_MM_yyyy for backups and dd-MM-yyyy for logs.
        File B = new File(backup);
        SimpleDateFormat format = new SimpleDateFormat("dd_MM_yyyy");
        delete_old_folders(B,format,backup);
        System.out.println("next");
        File EB = new File(backup+File.separator+"error");
        delete_old_folders(EB,format,backup+File.separator+"error");

        File LB = new File(dir2 + File.separator + "Logs");

        delete_old_folders(LB,new SimpleDateFormat("dd-MM-yyyy"),dir2+File.separator+"Logs");

        File l_f_b = new File(log_folder);
        delete_flatfile_logs(l_f_b,log_folder);

        File c_d_b = new File(dir2+File.separator+"crash_data");
        // Crash data is cleaned only when the folder exists. The log folder is passed without such
        // a check.
        if(c_d_b.exists()) {
            delete_flatfile_crash(c_d_b,dir2+File.separator+"crash_data");
        }

        String[] pathnames = new File(input_folder).list();
        ArrayList<String> strings = new ArrayList<String>();

        // File.list returns null when input_folder is not a readable directory.
        for( String pathname : pathnames) {
            // Only names of exactly 17 characters containing ".csv" are taken, which is 13
            // characters before the extension, e.g. a 13-digit epoch-millisecond timestamp. Names
            // whose stem does not parse as a long are skipped here, so the parse in the main loop
            // is not expected to fail.
            if(pathname.contains(".csv") && pathname.length() == 17) {
                try{
                    // only checks that the file name is a number
                    Long.valueOf((pathname.substring(0,pathname.length()-4))).longValue();
                }catch (NumberFormatException e)
                {
                    continue;
                }
                strings.add(pathname.substring(0,pathname.length()-4));
            }
        }
        String[] children = strings.toArray(new String[strings.size()]);
        // The stems all have the same length, so for plain digit strings the lexicographic sort
        // gives chronological order. The trip grouping below relies on this order.
        Arrays.sort(children);
        System.out.println(Arrays.toString(children));

        int i;
        for(i=0;i<children.length;i++){
            System.out.println(children[i]);
            String temp = children[i];
            long tp=0,tp1=0;
            try
            {
                // tp1 is the end time of the trip so far. It is 0 on the first file, which the i
                // == 0 test covers.
                tp =  Long.valueOf(temp);
                tp1 =  Long.valueOf(endTime.longValue());
            }
            catch (NumberFormatException e)
            {
                System.out.println("Filename can't be converted to int. Wrong filename.");
                error_code = 1;
                return;
            }
            // a gap of more than 120 s after the end of the previous trip starts a new trip
            if(i==0 || (i >= 1 && (tp-tp1)/1000 > 120) ){
                // Before a new trip is opened, the trip collected so far is scored and written
                // out. This is skipped on the first file because nothing has been collected yet.
                // The same scoring runs once more after the loop for the last trip.
                if(i!= 0){
                    System.out.println("Calculate score here");
                    double median_speed=0,max_speed=0,p95_speed=0;
                    ArrayList<Double> speed = new ArrayList<Double>();
                    if(gps_array.size()>1){
                        for(int j=1;j<gps_array.size();j++) {
                            speed.add(Double.valueOf(gps_array.get(j)[3]));
                            if(Double.valueOf(gps_array.get(j)[3]) > max_speed)
                                max_speed = Double.valueOf(gps_array.get(j)[3]);
                        }
                        median_speed= median(speed);
                        p95_speed= percentile(speed, 95.0);
                    }
                    // A trip is scored only when it has a GPS file and enough speed. A trip longer
                    // than 0.5 needs a maximum speed above 15, a shorter one needs a median above
                    // 15. It must also satisfy distance per second <= 200 and a 95th-percentile
                    // speed <= 200. A trip of exactly 0.5 passes neither distance test and is
                    // rejected.
                    if(gps_details != "" && ((distance > 0.5 && max_speed > 15) || (distance < 0.5 && median_speed > 15))
                            && (distance / ((double) (endTime - startTime) / 1000.0)) <= 200 && p95_speed <= 200) {
                        FileWriter csvWriter_gps=null;
                        try {
                            csvWriter_gps = new FileWriter(gps_details);
                            csvWriter_gps.write(gps_array.get(0)[0] + "," + gps_array.get(0)[1] + "," + gps_array.get(0)[2] + "," + gps_array.get(0)[3] + "," + gps_array.get(0)[4] + "," + gps_array.get(0)[5] + "," + gps_array.get(0)[6] + "\n");
                            for (int j = 1; j < gps_array.size(); j++) {
                                // Only rows with accuracy (column 6) of at most 30 and a timestamp
                                // inside [startTime, endTime] are written. The header row is
                                // always written first.
                                if(Double.valueOf(gps_array.get(j)[6]) <= 30 && Double.valueOf(gps_array.get(j)[0]) >= Double.valueOf(startTime.longValue()) && Double.valueOf(gps_array.get(j)[0]) <= Double.valueOf(endTime.longValue()))
                                    csvWriter_gps.write(gps_array.get(j)[0] + "," + gps_array.get(j)[1] + "," + gps_array.get(j)[2] + "," + gps_array.get(j)[3] + "," + gps_array.get(j)[4] + "," + gps_array.get(j)[5] + "," + gps_array.get(j)[6] + "\n");
                            }
                            csvWriter_gps.close();
                        } catch (IOException e) {
                            System.out.println("Can't write in gps file");
                            write_log(log_folder+ File.separator+log_file,"Can't write in gps file");
                            if(error_code == 1) return;
                            e.printStackTrace();
                            error_code = 1;
                            return;
                        }
                        // trip_time_moving, IsHighway and OverspeedingCount all take the whole
                        // gps_array including its header row at index 0.
                        trip_time_moving(gps_array);
                        ArrayList<Object> ans = IsHighway(gps_array);
                        int[] IsHighway = (int[]) ans.get(0);

                        double[] azi = (double[]) ans.get(1);
                        ans = OverspeedingCount(azi,IsHighway,gps_array);

                        // OverspeedingCount may set error_code. The result list is read only after
                        // that check, so a failed call never reaches the casts below.
                        if(error_code == 1) return;

                        int Overspeeding_Count1 = (int) ans.get(0);
                        int max_speed_count = (int) ans.get(1);
                        int Overspeeding_Count1_H = (int) ans.get(2);
                        int max_speed_count_H = (int) ans.get(3);
                        int ishighway_count = (int) ans.get(4);
                        //Events
                        float speeding_score,acceleration_score,braking_score,turning_score;
                        float distraction_score1;
                        float AGS,DGS,TGS,AAS,DAS,TAS;
                        float ATS1,DTS1,TTS1;
                        float HS_MS_OS,HS_HS_OS,OS_MS_OS,OS_HS_OS;

                        System.out.println(acc1+" "+acc2+" "+acc3+" "+dec1+" "+dec2+" "+dec3+" "+turn1+" "+turn2+" "+turn3+" "+count_acc+" "+count_dec+" "+count_turn+" "+time_dd+" "+dd_count+" "+time_of_travel);
                        if(time_of_travel == 0){
                            distraction_score1 = 100;
                        }
                        else {
                            distraction_score1 = 100;
                            // Distraction penalty is the distracted share of travel time in
                            // percent, scaled by 1.01^dd_count. Example: time_dd 30,
                            // time_of_travel 600, dd_count 10 gives 5 * 1.1046 = 5.52, so the
                            // score is 94.48.
                            distraction_score1 -= (float)((time_dd/(float)time_of_travel)*100.0*Math.pow(1.01,dd_count));
                            System.out.println("here==="+time_dd+" "+time_of_travel+" "+dd_count);
                        }
                        if(ishighway_count==0){
                            speeding_score = 100;
                        }
                        else{
                            speeding_score = 100;
                            // Each overspeeding sample costs 50 points and each max-speed sample
                            // 100 points, both scaled by ishighway_count. Example: 2 and 1 out of
                            // 20 give 100 - 5 - 5 = 90. The result can go below zero and is
                            // clamped further down.
                            speeding_score = speeding_score - ((float)Overspeeding_Count1/(float)ishighway_count)*25*2 - ((float)max_speed_count/(float)ishighway_count)*50*2;
                        }
                        if(count_acc==0){
                            acceleration_score=100;
                        }
                        else{
                            // Events of level 1, 2 and 3 cost 20, 40 and 60 points, weighted by
                            // their share of count_acc. Example: acc1 2, acc2 1, acc3 0 with
                            // count_acc 10 gives 100 - 4 - 4 = 92. Braking and turning below use
                            // the same weights.
                            acceleration_score = 100 - ((float)acc1 / (float) count_acc) * 20 - ((float)acc2 / (float) count_acc) * 40 - ((float)acc3 / (float) count_acc) * 60;
                        }
                        if(count_dec==0){
                            braking_score=100;
                        }
                        else{
                            braking_score = 100 - ((float)dec1 / (float) count_dec) * 20 - ((float)dec2 / (float) count_dec) * 40 - ((float)dec3 / (float) count_dec) * 60;
                        }
                        if(count_turn==0){
                            turning_score=100;
                        }
                        else{
                            turning_score = 100 - ((float)turn1 / (float) count_turn) * 20 - ((float)turn2 / (float) count_turn) * 40 - ((float)turn3 / (float) count_turn) * 60;
                        }
                        // Clamping happens before averaging, so a single very bad category can
                        // pull the driving score down by at most 20 points.
                        if(distraction_score1<0)
                            distraction_score1=0;
                        if(speeding_score<0)
                            speeding_score=0;
                        if(acceleration_score<0)
                            acceleration_score=0;
                        if(braking_score<0)
                            braking_score=0;
                        if(turning_score<0)
                            turning_score=0;
                        // The driving score is the plain mean of the five clamped category scores,
                        // so it lies between 0 and 100.
                        float driving_score = (speeding_score+acceleration_score+braking_score+turning_score+distraction_score1)/5;

                        if(count_acc==0) {
                            AGS = 100;
                            DGS = 100;
                            TGS = 100;
                        }
                        else {
                            // These sub-scores are 100 minus the share of events of one level, in
                            // percent, rounded to two decimals through Math.round(x * 100) / 100.
                            // Example: acc1 1 of 3 gives 66.67.
                            AGS = (float)(Math.round((100d - (float)acc1/(float)count_acc*100f) * 100d) / 100d);
                            DGS = (float)(Math.round((100d - (float)acc2/(float)count_acc*100f) * 100d) / 100d);
                            TGS = (float)(Math.round((100d - (float)acc3/(float)count_acc*100f) * 100d) / 100d);
                        }

                        if(count_dec==0) {
                            AAS = 100;
                            DAS = 100;
                            TAS = 100;
                        }else{

                            AAS=(float)(Math.round((100d - (float)dec1/(float)count_dec*100f) * 100d) / 100d);
                            DAS=(float)(Math.round((100d - (float)dec2/(float)count_dec*100f) * 100d) / 100d);
                            TAS=(float)(Math.round((100d - (float)dec3/(float)count_dec*100f) * 100d) / 100d);
                        }

                        if(count_turn==0) {
                            ATS1 = 100;
                            DTS1 = 100;
                            TTS1 = 100;
                        }else {
                            ATS1=(float)(Math.round((100d - (float)turn1/(float)count_turn*100f) * 100d) / 100d);
                            DTS1=(float)(Math.round((100d - (float)turn2/(float)count_turn*100f) * 100d) / 100d);
                            TTS1=(float)(Math.round((100d - (float)turn3/(float)count_turn*100f) * 100d) / 100d);
                        }
                        if(ishighway_count==0){
                            HS_MS_OS = 100;HS_HS_OS = 100;
                            OS_MS_OS = 100;OS_HS_OS = 100;
                        }else{
                            HS_MS_OS = (float)(Math.round((100d - (float)Overspeeding_Count1_H/(float)ishighway_count*100f) * 100d) / 100d);
                            HS_HS_OS = (float)(Math.round((100d - (float)max_speed_count_H/(float)ishighway_count*100f) * 100d) / 100d);
                            // The difference between the total count and the highway count is
                            // counted against ishighway_count as well, not against a count of
                            // non-highway samples.
                            OS_MS_OS = (float)(Math.round((100d - (float)(Overspeeding_Count1-Overspeeding_Count1_H)/(float)ishighway_count*100f) * 100d) / 100d);
                            OS_HS_OS = (float)(Math.round((100d - (float)(max_speed_count-max_speed_count_H)/(float)ishighway_count*100f) * 100d) / 100d);
                        }
                        float FAS =100,NTS=100;
                        // Trip length in whole seconds sets FAS: more than 4 h gives 70, more than
                        // 3 h gives 80, more than 2 h gives 90, anything else gives 100.
                        if(((endTime-startTime)/1000) > 14400){
                            FAS = 70;
                        }
                        else{
                            if(((endTime-startTime)/1000) > 10800 && ((endTime-startTime)/1000) <= 14400)
                                FAS = 80;
                            else{
                                if(((endTime-startTime)/1000) > 7200 && ((endTime-startTime)/1000) <= 10800)
                                    FAS = 90;
                                else
                                    FAS = 100;
                            }
                        }
                        // For trips shorter than a day, NTS counts the local clock hours from the
                        // start hour through the end hour, both included, that fall in 18..23 or
                        // 0..5. Example: from 20 to 22 counts 3 hours, which gives NTS 85.
                        if(((endTime-startTime)/1000) >= 86400){
                            NTS = 70;
                        }
                        else {
                            long temp2 = startTime;
                            long temp3 = endTime;
                            int night = 0;

                            LocalDateTime date = LocalDateTime.ofInstant(Instant.ofEpochMilli(temp2),
                                    ZoneId.systemDefault());
                            LocalDateTime date2 = LocalDateTime.ofInstant(Instant.ofEpochMilli(temp3),
                                    ZoneId.systemDefault());
                            int hour1 = date.getHour();
                            int hour2 = date2.getHour();
                            if(hour1 <= hour2){
                                for(int k=hour1; k<= hour2;k++){
                                    if(k >= 18 || k<6)
                                        night++;
                                }
                            }
                            else{
                                // When the trip crosses midnight, the first loop runs up to 24
                                // inclusive and the second stops before the end hour. Example:
                                // start 22 and end 2 counts 22, 23 and 24, then 0 and 1, which is
                                // 5 hours and gives NTS 75.
                                if(hour2 < hour1){
                                    for(int k=hour1; k<= 24;k++){
                                        if(k >= 18 || k<6)
                                            night++;
                                    }
                                    for(int k=0; k< hour2;k++){
                                        if(k >= 18 || k<6)
                                            night++;
                                    }
                                }
                            }

                            // Each counted night hour costs 5 points, with a floor of 70 from 6
                            // hours on.
                            if(night > 5){
                                NTS = 70;
                            }
                            else{
                                if(night > 4 && night <= 5){
                                    NTS = 75;
                                }
                                else{
                                    if(night > 3 && night <= 4){
                                        NTS = 80;
                                    }
                                    else{
                                        if(night > 2 && night <= 3){
                                            NTS = 85;
                                        }
                                        else{
                                            if(night > 1 && night <= 2){
                                                NTS = 90;
                                            }
                                            else{
                                                if(night > 0 && night <= 1){
                                                    NTS = 95;
                                                }
                                                else{
                                                    NTS = 100;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        System.out.println("Score "+speeding_score+" "+acceleration_score+" "+braking_score+" "+turning_score+" "+distraction_score1+" "+ driving_score);
                        String score = "Score "+speeding_score+" "+acceleration_score+" "+braking_score+" "+turning_score+" "+distraction_score1+" "+ driving_score+"\n";
                        write_log(log_folder+ File.separator+log_file,score);
                        if(error_code == 1) return;
                        long trip_time = endTime-startTime;
                        double duration_sec = (double)trip_time/1000;
                        ArrayList<Double> speed_all = new ArrayList<>();
                        ArrayList<Double> good_speed = new ArrayList<>();

                        for(int j=1;j<gps_array.size();j++)
                        {
                            speed_all.add(Double.valueOf(gps_array.get(j)[3]));
                            if(Double.valueOf(gps_array.get(j)[6]) <=  acc_threshold) {
                                good_speed.add(Double.valueOf(gps_array.get(j)[6]));
                            }
                        }
                        String score1 = "{SD:"+ (Math.round(driving_score * 100.0) / 100.0)+";OS:"+ (Math.round(speeding_score * 100.0) / 100.0) +";SB:"+(Math.round((braking_score) * 100.0) / 100.0)+";HA:"+(Math.round(acceleration_score * 100.0) / 100.0)+";FC:"+(Math.round(turning_score * 100.0) / 100.0)+";DD:"+ (Math.round(distraction_score1 * 100.0) / 100.0)+"}";
                        String message;
                        // A reason is given only when some category is below 90. Each check needs
                        // a strict minimum, so when two categories tie for the lowest score the
                        // chain falls through to "Distracted Driving".
                        if(Math.min(distraction_score1,Math.min(turning_score,Math.min(acceleration_score,Math.min(speeding_score,braking_score))))< 90){
                            String reason;
                            if(speeding_score < braking_score && speeding_score < acceleration_score && speeding_score < turning_score && speeding_score < distraction_score1)
                            {
                                reason = "Overspeeding";
                            }
                            else if(braking_score < speeding_score && braking_score < acceleration_score && braking_score < turning_score && braking_score < distraction_score1)
                            {
                                reason = "Sudden Breaking";
                            }
                            else if(acceleration_score < speeding_score && acceleration_score < braking_score && acceleration_score < turning_score && acceleration_score < distraction_score1)
                            {
                                reason = "Hard Acceleration";
                            }
                            else if(turning_score < speeding_score && turning_score < acceleration_score && turning_score < braking_score && turning_score < distraction_score1)
                            {
                                reason = "Fast Cornering";
                            }
                            else
                            {
                                reason = "Distracted Driving";
                            }
                            message = "Be mindful of "+ reason;
                        }
                        else{
                            message = "That was a good drive";
                        }
                        System.out.println("from_acc_time"+this.from_acc_time);
                        System.out.println("from_gps_time"+this.from_gps_time);
                        score = "from_acc_time "+this.from_acc_time+"\nfrom_gps_time "+this.from_gps_time+"\n";
                        write_log(log_folder+ File.separator+log_file,score);
                        if(error_code == 1) return;
                        // When both times are 0, the float division yields NaN and the int cast
                        // turns it into 0. The trip after the loop keeps the float, so the summary
                        // shows NaN there instead.
                        int PERCENTAGE_GOOD_ACC = (int)(this.from_acc_time/(this.from_gps_time+this.from_acc_time)*100f);
                        System.out.println(PERCENTAGE_GOOD_ACC);
                        // Subtracting 1 leaves out the header row. good_speed collects accuracy
                        // values at or below acc_threshold, so only its size is used, not its
                        // contents.
                        int PERCENTAGE_GOOD_GPS = (int)((float)good_speed.size()/(gps_array.size()-1)*100f);
                        System.out.println(PERCENTAGE_GOOD_GPS);
                        int sum1=0;
                        for(int j:IsHighway){
                            if(j==1)
                                sum1++;
                        }
                        int PERCENTAGE_HIGHWAY = 0;
                        // An empty IsHighway array gives 0/0. That is NaN in double, and the cast
                        // turns it into 0 percent.
                        PERCENTAGE_HIGHWAY=(int)((double)(sum1)/(double)(IsHighway.length)*100);

                        // stable_new_new and the filter counters hold values from the last file
                        // processed, because both are reset for every file. NoF and F1..F3
                        // therefore describe only that file and not the whole trip.
                        int NOF = stable_new_new.size();
                        int F1 = 0;
                        F1 = stable_new_new.size() - psipost_less_than3_filter;
                        int F2 = 0;
                        F2 = stable_new_new.size() - freq_1_filter - multiple_peak_filter;
                        int F3 = 0;
                        F3 = stable_new_new.size() - freq_1_filter - multiple_peak_filter - maj_filter ;
                        // The time span in seconds between the first and last accelerometer rows
                        // of the last file. tt is reset to 0 for each file, so the += adds only
                        // this span.
                        tt+=(float)(data_acc1.get(data_acc1.size()-1)[0] - data_acc1.get(0)[0])/1000;
                        String score_details="{ACC:"+PERCENTAGE_GOOD_ACC+";GPS:"+PERCENTAGE_GOOD_GPS+";HW:"+PERCENTAGE_HIGHWAY+";OSHMS:"+HS_MS_OS+";OSHHS:"+HS_HS_OS+";OSCMS:"+OS_MS_OS+";OSCHS:"+OS_HS_OS+";HALS:"+AGS+";HAMS:"+DGS+";HAHS:"+TGS+";SBLS:"+AAS+";SBMS:"+DAS+";SBHS:"+TAS+";FCLS:"+ATS1+";FCMS:"+DTS1+";FCHS:"+TTS1+";FAS:"+Math.round(FAS)+";NTS:"+Math.round(NTS)+";HDS:"+(100-PERCENTAGE_HIGHWAY)+";ADen:"+count_acc+";DDen:"+count_dec+";TDen:"+count_turn+";NoF:"+NOF+";F1:"+F1+";F2:"+F2+";F3:"+F3+";TT:"+(Math.round(tt*10)/10.0)+";ST:"+(Math.round(st1*10)/10.0)+";ACT:"+(Math.round(from_acc_time*10)/10.0)+";AA:"+aa+";DA:"+da+";TA:"+ta+";AG:"+ag+";DG:"+dg+";TG:"+tg+";VT:0"+";UR:0"+";UC:0}";
                        try {
                            FileWriter csvWriter;
                            csvWriter = new FileWriter(Trip_Summary, true);
                            // Summary columns in order are: device id, start, end, the constant 1,
                            // start and end coordinates, distance and duration to two decimals,
                            // mean selected speed, alert count, score block, message and detail
                            // block. The file is opened in append mode, so earlier trips are kept.
                            csvWriter.write(deviceId_to_append + "," + startTime + "," + endTime + "," + "1" + "," + Start_Lat + "," + Start_Lng + "," + End_Lat + "," + End_Lng + "," + (Math.round(distance * 100.0) / 100.0) + "," + (Math.round(duration_sec * 100.0) / 100.0) + "," + (Math.round(mean(avg_of_selec_speed) * 100.0) / 100.0) + "," + Alert_Count + "," + score1 + "," + message + "," + score_details + "\n");
                            csvWriter.close();
                        } catch (IOException e) {
                            System.out.println("Can't write heading in trip summary file");
                            write_log(log_folder+ File.separator+log_file,"Can't write heading in trip summary file");
                            if(error_code == 1) return;
                            e.printStackTrace();
                            error_code = 1;
                            return;
                        }
                    }
                    else {
                        // Only the first reason that applies is logged. When gps_details is set
                        // but none of the speed or flight tests match, nothing is logged, but the
                        // alert file is still deleted.
                        if(gps_details == "") {
                            System.out.println("GPS data is empty");
                            write_log(log_folder+ File.separator+log_file,"GPS data is empty\n");
                            if(error_code == 1) return;
                        } else if ((distance > 0.5 && max_speed < 15) || (distance < 0.5 && median_speed < 15)) {
                            System.out.println("Speed is less "+distance+" "+max_speed+" "+median_speed);
                            write_log(log_folder+ File.separator+log_file,"Speed is less\n");
                            if(error_code == 1) return;
                        } else if ((distance / ((double)(endTime - startTime) / 1000.0)) > 200 || p95_speed > 200) {
                            System.out.println("In flight detected "+distance+" "+startTime+" "+endTime+" "+p95_speed);
                            write_log(log_folder+ File.separator+log_file,"In flight detected\n");
                            if(error_code == 1) return;
                        }
                        // A rejected trip leaves no alert file behind. A failed delete is only
                        // logged and does not stop processing.
                        File alert_file = new File(alert_details);
                        if(alert_file.exists()){
                            if (alert_file.delete()) {
                                System.out.println("File deleted successfully");
                            } else {
                                System.out.println("Could not delete alert file");
                                write_log(log_folder+ File.separator+log_file,"Could not delete alert file");
                                if(error_code == 1) return;
                            }
                        }
                        try{
                            // The one-second pause is made only after a rejected trip. An
                            // interrupt is printed and otherwise ignored.
                            Thread.sleep(1000);
                        }catch (InterruptedException e){
                            System.out.println(e);
                        }
                    }
                }
                System.out.println("New trip");
                String[] r1 = {"Timestamp","Lat","Lng","Speed","Heading","Altitude","Accuracy"};
                // Row 0 of gps_array is always the header. All readers of this list start at index
                // 1 or read the header explicitly.
                gps_array.clear();
                gps_array.add(r1);
                if(i!=0) {
                    // Every trip after the first gets its own log file named by the current epoch
                    // second. The first trip keeps the log_file the instance already had. Two
                    // trips started within the same second would append to the same file.
                    log_file = "log_" + System.currentTimeMillis() / 1000 + ".txt";
                    String New_log = "";
                    if (prod_flag == 1)
                        New_log = "#####Running Script in Production Mode-Java Code#####\n";
                    else
                        New_log = "#####Running Script in Development Mode- Java Code#####\n";

                    write_log(log_folder + File.separator + log_file, New_log);
                    if (error_code == 1) return;
                }
                // Every per-trip accumulator is reset here. The scoring above must run before this
                // block, because it reads these fields.
                gps_details = "";
                alert_details = "";
                first_time = 1;
                from_acc_time=0;
                from_gps_time=0;
                count_acc = 0;
                count_dec=0;
                count_turn =0;
                startTime=0L; endTime=0L;
                distance = 0;distance_on_hold = 0;
                avg_of_selec_speed =  new ArrayList<>();avg_of_selec_speed_hold =  new ArrayList<>();
                start_speed_for_dist = 0;end_speed_for_dist = 0;
                Start_Lat = 0;Start_Lng = 0;End_Lat = 0;End_Lng = 0;
                Alert_Count = 0;
                acc1=0;acc2=0;acc3=0;dec1=0;dec2=0;dec3=0;turn1=0;turn2=0;turn3=0;
                time_dd = 0;
                dd_count = 0;
                time_of_travel=0;
            }

            try {
                temp = temp + ".csv";
                System.out.println(temp);
                String temp_name = temp.split("\\.")[0];
                System.out.println("File to analyse:" + temp);
                String New_log = "File to analyse:" + temp + "\n";
                write_log(log_folder+ File.separator+log_file,New_log);
                if(error_code == 1) return;

                String csv_path = input_folder + File.separator + temp;
                File input_file = new File(csv_path);

                // While first_time is 1, the device id written to the summary is taken from the
                // current file's name stem.
                if (first_time == 1){
                    deviceId_to_append = temp_name;
                }
                System.out.println("Reading data..................");
                write_log(log_folder+ File.separator+log_file,"Reading data..................\n");
                if(error_code == 1) return;
                long program_time = System.currentTimeMillis();
                long read_time = System.currentTimeMillis();
                //Reading data files into acc
                ArrayList<Object> current_trip = read_data1(input_file, temp_name);
                if(error_code == 1) return;

                data_acc1 = (ArrayList<double[]>) current_trip.get(0);
                ArrayList gyro_data = (ArrayList) current_trip.get(1);
                ArrayList gps = (ArrayList) current_trip.get(2);
                this.alert_details = (String) current_trip.get(3);
                this.gps_details = (String) current_trip.get(4);
                // Filter counters, tt, st1 and the event tallies are reset per file and not per
                // trip, unlike the accumulators reset at the start of a trip.
                psipost_less_than3_filter = 0;freq_1_filter=0;multiple_peak_filter=0;maj_filter = 0;
                tt=0;st1=0;
                ag=0;dg=0;tg=0;aa=0;da=0;ta=0;

                System.out.println("time: " + (System.currentTimeMillis() - read_time));
                System.out.println("Smoothing data................");
                write_log(log_folder+ File.separator+log_file,"Smoothing data................\n");
                if(error_code == 1) return;
                long smooth_time = System.currentTimeMillis();

                // data_smooth is the input to drift finding, the angle estimation and event
                // detection. The stability windows are built from the gyroscope list, not from
                // this smoothed data.
                ArrayList data_smooth = smoothing(data_acc1);

                System.out.println("time: " + (System.currentTimeMillis() - smooth_time));
                System.out.println("Breaking into minitrips..............");
                write_log(log_folder+ File.separator+log_file,"Breaking into minitrips..............\n");
                if(error_code == 1) return;
                long break_time = System.currentTimeMillis();
                ArrayList<double[]> stable = stability_check(gyro_data);
                if(error_code == 1) return;

                System.out.println(stable.size());
                System.out.println("time: " + (System.currentTimeMillis() - break_time));


                System.out.println("Checking for distractions..............");
                write_log(log_folder+ File.separator+log_file,"Checking for distractions..............\n");
                if(error_code == 1) return;
                long ds_time = System.currentTimeMillis();

                // DDscoring runs before the angle steps and adds to the distraction fields,
                // time_dd and dd_count, which are reset only when a new trip starts.
                DDscoring(stable,gps,gyro_data);
                if(error_code == 1) return;

                System.out.println("time: " + (System.currentTimeMillis() - ds_time));

                System.out.println("Checking for drifts..............");
                write_log(log_folder+ File.separator+log_file,"Checking for drifts..............\n");
                if(error_code == 1) return;
                long find_drift_time = System.currentTimeMillis();
                ArrayList drift = find_drift(data_smooth, stable);
                if(error_code == 1) return;

                System.out.println(drift.size());
                System.out.println("time: " + (System.currentTimeMillis() - find_drift_time));
                System.out.println("Calculating conversion angles 1 and 2..............");
                write_log(log_folder+ File.separator+log_file,"Calculating conversion angles 1 and 2..............\n");
                if(error_code == 1) return;
                long theta_arr_time = System.currentTimeMillis();
                ArrayList theta_arr=new ArrayList<>();
                ArrayList phipre_arr=new ArrayList<>();


                // Values other than "car" and "bike" leave theta_arr and phipre_arr empty, and
                // they are passed on that way to psipost_estimation2.
                if(carorbike=="car") {
                    ArrayList<Object> ans = theta_phipre_estimation(data_smooth, gps, drift);
                    if(error_code == 1) return;
                    theta_arr = (ArrayList) ans.get(0);
                    phipre_arr = (ArrayList) ans.get(1);
                } else if(carorbike=="bike"){
                    ArrayList<Object> ans = theta_phipre_estimation_bike(data_smooth, gps, drift);
                    if(error_code == 1) return;
                    theta_arr = (ArrayList) ans.get(0);
                    phipre_arr = (ArrayList) ans.get(1);
                }
                System.out.println("time: " + (System.currentTimeMillis() - theta_arr_time));
                System.out.println("Calculating conversion angle 3..............");
                write_log(log_folder+ File.separator+log_file,"Calculating conversion angle 3..............\n");
                if(error_code == 1) return;
                theta_arr_time = System.currentTimeMillis();

                ArrayList<Object> ans = psipost_estimation2(data_smooth, gyro_data, gps, drift, theta_arr, phipre_arr);
                if(error_code == 1) return;
                ArrayList psipost_arr = (ArrayList) ans.get(0);
                ArrayList psipost_arr_median = (ArrayList) ans.get(1);
                // stable_new_new replaces the windows from stability_check. It is indexed in step
                // with psipost_arr, theta_new and phipre_new in the loop below.
                stable_new_new = (ArrayList<double[]>) ans.get(2);
                ArrayList theta_new = (ArrayList) ans.get(3);
                ArrayList phipre_new = (ArrayList) ans.get(4);

                System.out.println("time: " + (System.currentTimeMillis() - theta_arr_time));

                // only the text of the last window is kept for the log
                String transfer_score = "Calculating conversion angle 3..............\n";
                for(int j=0;j<psipost_arr.size();j++)
                {
                    System.out.println(j);
                    System.out.println(stable_new_new.get(j)[0]+" "+stable_new_new.get(j)[1]+" "+stable_new_new.get(j)[2]);

                    transfer_score = j+"\n";
                    // A window whose third column is 1 holds a list of angles that is averaged
                    // with nanmean. Any other window holds a single Double.
                    if(stable_new_new.get(j)[2]==1){
                        System.out.println("theta_arr"+Math.toDegrees(nanmean((ArrayList) theta_new.get(j))));
                        System.out.println("phipre_arr"+Math.toDegrees(nanmean((ArrayList) phipre_new.get(j))));
                        transfer_score = transfer_score + "theta_arr"+Math.toDegrees(nanmean((ArrayList) theta_new.get(j)))+"\n";
                        transfer_score = transfer_score + "phipre_arr"+Math.toDegrees(nanmean((ArrayList) phipre_new.get(j)))+"\n";
                    }

                    else{
                        System.out.println("theta_arr"+Math.toDegrees((Double) theta_new.get(j)));
                        System.out.println("phipre_arr"+Math.toDegrees((Double) phipre_new.get(j)));
                        transfer_score = transfer_score + "theta_arr"+Math.toDegrees((Double) theta_new.get(j))+"\n";
                        transfer_score = transfer_score + "phipre_arr"+Math.toDegrees((Double) phipre_new.get(j))+"\n";
                    }
                    System.out.println("psipost_arr"+ Math.toDegrees((Double) psipost_arr.get(j)));
                    transfer_score = transfer_score + "psipost_arr"+Math.toDegrees((Double) psipost_arr.get(j))+"\n";
                }

                // printing to logs
                if(prod_flag == 0) {
                    write_log(log_folder+ File.separator+log_file,transfer_score);
                    if(error_code == 1) return;
                }

                System.out.println("Calculating driving events..............");
                write_log(log_folder+ File.separator+log_file,"Calculating driving events..............\n");
                if(error_code == 1) return;
                long events_time = System.currentTimeMillis();
                // event_detection updates the acc, dec and turn counters that the scoring reads
                // when the trip is closed.
                event_detection(data_smooth, gps, stable_new_new, theta_new, phipre_new, psipost_arr, temp_name, psipost_arr_median);
                if(error_code == 1) return;
                System.out.println("time: " + (System.currentTimeMillis() - events_time));
                long events_time1 = System.currentTimeMillis();
                // The running from_gps_time, from_acc_time and st1 are passed in and the updated
                // values come back. This is how they add up across the files of one trip.
                ArrayList<Object> ans1 = find_gps_alerts(gps,stable_new_new,psipost_arr,from_gps_time,from_acc_time,st1);
                if(error_code == 1) return;
                this.from_gps_time = (float) ans1.get(0);
                this.from_acc_time = (float) ans1.get(1);
                this.st1 =(float)ans1.get(2);

                System.out.println("from_gps_time,from_acc_time"+this.from_gps_time+" "+this.from_acc_time);
                System.out.println("time: " + (System.currentTimeMillis() - events_time1));
                double t_t1 = (System.currentTimeMillis() - program_time);
                System.out.println("time taken in seconds: " + t_t1);
                String time_log = "time taken in seconds: " + t_t1+"\n";
                write_log(log_folder+ File.separator+log_file,time_log);
                if(error_code == 1) return;



                System.out.println(LocalDate.now());
                String day,month;
                // Day and month are zero-padded so the folder name matches the dd_MM_yyyy pattern
                // that delete_old_folders parses. Example: day 5 becomes "05".
                if(LocalDate.now().getDayOfMonth()>=10)
                    day = String.valueOf(LocalDate.now().getDayOfMonth());
                else
                    day= "0"+LocalDate.now().getDayOfMonth();

                if(LocalDate.now().getMonthValue()>=10)
                    month = String.valueOf(LocalDate.now().getMonthValue());
                else
                    month= "0"+LocalDate.now().getMonthValue();

                // The backup subfolder is named after today's date, not after the trip's
                // timestamps.
                File trip_date = new File(backup+File.separator+day+"_"+month+"_"+LocalDate.now().getYear());
                String destination =backup+File.separator+day+"_"+month+"_"+LocalDate.now().getYear();

                if(!trip_date.exists()) {
                    if (trip_date.mkdirs()) {
                        System.out.println("Directory is created!");
                    } else {
                        System.out.println("Exception thrown: IOException while creating backup subfolder");
                        write_log(log_folder+ File.separator+log_file,"Exception thrown: IOException while creating backup subfolder\n");
                        if(error_code == 1) return;
                        error_code = 1;
                        return;
                    }
                }


                String new_path = destination +File.separator+ temp;
                File source_path = new File(new_path);
                destination = input_folder + File.separator + temp;

                File destination_path = new File(destination);
                // Any earlier copy with the same name is removed first, because renameTo can fail
                // when the target exists. The result of delete is not checked.
                if(source_path.exists())
                    source_path.delete();
                // The processed file is moved out of the input folder. If the move fails,
                // error_code is set and the whole run stops, leaving later files unprocessed.
                if (destination_path.renameTo(source_path)) {

                    System.out.println("File moved successfully");
                } else {
                    System.out.println("Failed to move the file to backup");
                    write_log(log_folder+ File.separator+log_file,"Failed to move the file to backup\n");
                    if(error_code == 1) return;
                    error_code = 1;
                    return;
                }
            }
            catch (Exception e){
                e.printStackTrace();
                System.out.println("Error encountered !!! Running except clause...");
                write_log(log_folder+ File.separator+log_file,"Error encountered !!! Running except clause...\n");
                if(error_code == 1) return;
                // Day and month are not zero-padded here, so day 5 of month 3 gives a folder
                // starting "5_3_". Names like that do not fit the dd_MM_yyyy pattern given to
                // delete_old_folders for the error folder.
                File error_folder1 = new File(backup+File.separator+"error"+File.separator+LocalDate.now().getDayOfMonth()+"_"+LocalDate.now().getMonthValue()+"_"+LocalDate.now().getYear());
                String destination1 = error_folder1.toString();
                if(!error_folder1.exists()) {
                    if (error_folder1.mkdirs()) {
                        System.out.println("Directory is created!");
                    } else {
                        System.out.println("Exception thrown: IOException while creating backup error subfolder");
                        write_log(log_folder+ File.separator+log_file,"Exception thrown: IOException while creating backup error subfolder\n");
                        if(error_code == 1) return;
                        error_code = 1;
                        return;
                    }
                }
                String new_path1 = destination1 +File.separator+ temp;
                File source_path1 = new File(new_path1);
                destination1 = input_folder + File.separator + temp;
                File destination_path1 = new File(destination1);

                if(source_path1.exists())
                    source_path1.delete();
                if (destination_path1.renameTo(source_path1)) {
                    System.out.println("File moved successfully");
                    // t_t is the time this instance was created, so the logged total covers
                    // everything since construction.
                    double t_t1 = System.currentTimeMillis() - t_t;
                    System.out.println("Total time taken in miliseconds: " + t_t1);
                    String total_log = "Total time taken in miliseconds: " + t_t1+"\n";
                    write_log(log_folder+ File.separator+log_file,total_log);
                    if(error_code == 1) return;

                    write_log(log_folder+ File.separator+log_file,e.toString());
                    if(error_code == 1) return;
                    // The failed file is set aside; the files after it and the open trip are
                    // still processed and scored.
                    continue;
                } else {
                    System.out.println("Failed to move the file to backup error");
                    write_log(log_folder+ File.separator+log_file,"Failed to move the file to backup error\n");
                    if(error_code == 1) return;
                    error_code = 1;
                    return;
                }
            }
        }

        // i ends at the number of files after the loop and is never -1, so this branch always
        // runs. With no files, gps_details is still empty and the trip is rejected as having no
        // GPS data.
        if (i != -1) {
            double median_speed=0,max_speed=0,p95_speed=0;
            ArrayList<Double> speed = new ArrayList<Double>();
            if(gps_array.size()>1){
                for(int j=1;j<gps_array.size();j++) {
                    speed.add(Double.valueOf(gps_array.get(j)[3]));
                    if(Double.valueOf(gps_array.get(j)[3]) > max_speed)
                        max_speed = Double.valueOf(gps_array.get(j)[3]);
                }
                median_speed= median(speed);
                p95_speed= percentile(speed,95.0);
            }
            System.out.println("gps_details" + gps_details + "minspeed" + max_speed + "speed95per" + p95_speed);

            // These are the same acceptance tests as for trips closed inside the loop, here
            // applied to the last trip.
            if(gps_details != "" && ((distance > 0.5 && max_speed > 15) || (distance < 0.5 && median_speed > 15))
                    && (distance / ((double)(endTime - startTime) / 1000.0)) <= 200 && p95_speed <= 200) {
                FileWriter csvWriter_gps=null;
                try {
                    csvWriter_gps = new FileWriter(gps_details);
                    csvWriter_gps.write(gps_array.get(0)[0] + "," + gps_array.get(0)[1] + "," + gps_array.get(0)[2] + "," + gps_array.get(0)[3] + "," + gps_array.get(0)[4] + "," + gps_array.get(0)[5] + "," + gps_array.get(0)[6] + "\n");
                    for (int j = 1; j < gps_array.size(); j++) {
                        if(Double.valueOf(gps_array.get(j)[6]) <= 30 && Double.valueOf(gps_array.get(j)[0]) >= Double.valueOf(startTime.longValue()) && Double.valueOf(gps_array.get(j)[0]) <= Double.valueOf(endTime.longValue()))
                            csvWriter_gps.write(gps_array.get(j)[0] + "," + gps_array.get(j)[1] + "," + gps_array.get(j)[2] + "," + gps_array.get(j)[3] + "," + gps_array.get(j)[4] + "," + gps_array.get(j)[5] + "," + gps_array.get(j)[6] + "\n");
                    }
                    csvWriter_gps.close();
                } catch (IOException e) {
                    System.out.println("Can't write in gps file");
                    write_log(log_folder+ File.separator+log_file,"Can't write in gps file");
                    if(error_code == 1) return;
                    e.printStackTrace();
                    error_code = 1;
                    return;
                }
                trip_time_moving(gps_array);
                ArrayList<Object> ans = IsHighway(gps_array);

                int[] IsHighway = (int[]) ans.get(0);
                double[] azi = (double[]) ans.get(1);
                ans = OverspeedingCount(azi, IsHighway, gps_array);

                if(error_code == 1) return;

                int Overspeeding_Count1 = (int) ans.get(0);
                int max_speed_count = (int) ans.get(1);
                int Overspeeding_Count1_H = (int) ans.get(2);
                int max_speed_count_H = (int) ans.get(3);
                int ishighway_count = (int) ans.get(4);
                //Events
                float speeding_score, acceleration_score, braking_score, turning_score;
                float distraction_score1;
                float AGS, DGS, TGS, AAS, DAS, TAS;
                float ATS1, DTS1, TTS1;
                float HS_MS_OS, HS_HS_OS, OS_MS_OS, OS_HS_OS;

                System.out.println(acc1 + " " + acc2 + " " + acc3 + " " + dec1 + " " + dec2 + " " + dec3 + " " + turn1 + " " + turn2 + " " + turn3 + " " + count_acc + " " + count_dec + " " + count_turn + " " + time_dd + " " + dd_count + " " + time_of_travel);
                if (time_of_travel == 0) {
                    distraction_score1 = 100;
                } else {
                    distraction_score1 = 100;
                    distraction_score1 -= (float) ((time_dd / (float) time_of_travel) * 100.0 * Math.pow(1.01, dd_count));
                    System.out.println("here===" + time_dd + " " + time_of_travel + " " + dd_count);
                }
                if (ishighway_count == 0) {
                    speeding_score = 100;
                } else {
                    speeding_score = 100;
                    speeding_score = speeding_score - ((float) Overspeeding_Count1 / (float) ishighway_count) * 25 * 2 - ((float) max_speed_count / (float) ishighway_count) * 50 * 2;
                }
                if (count_acc == 0) {
                    acceleration_score = 100;
                } else {
                    acceleration_score = 100 - ((float) acc1 / (float) count_acc) * 20 - ((float) acc2 / (float) count_acc) * 40 - ((float) acc3 / (float) count_acc) * 60;
                }
                if (count_dec == 0) {
                    braking_score = 100;
                } else {
                    braking_score = 100 - ((float) dec1 / (float) count_dec) * 20 - ((float) dec2 / (float) count_dec) * 40 - ((float) dec3 / (float) count_dec) * 60;
                }
                if (count_turn == 0) {
                    turning_score = 100;
                } else {
                    turning_score = 100 - ((float) turn1 / (float) count_turn) * 20 - ((float) turn2 / (float) count_turn) * 40 - ((float) turn3 / (float) count_turn) * 60;
                }
                if (distraction_score1 < 0)
                    distraction_score1 = 0;
                if (speeding_score < 0)
                    speeding_score = 0;
                if (acceleration_score < 0)
                    acceleration_score = 0;
                if (braking_score < 0)
                    braking_score = 0;
                if (turning_score < 0)
                    turning_score = 0;
                float driving_score = (speeding_score + acceleration_score + braking_score + turning_score + distraction_score1) / 5;

                if (count_acc == 0) {
                    AGS = 100;
                    DGS = 100;
                    TGS = 100;
                } else {
                    AGS = (float) (Math.round((100d - acc1 * 100f / count_acc) * 100d) / 100d);
                    DGS = (float) (Math.round((100d - acc2 * 100f / count_acc) * 100d) / 100d);
                    TGS = (float) (Math.round((100d - acc3 * 100f / count_acc) * 100d) / 100d);
                }

                if (count_dec == 0) {
                    AAS = 100;
                    DAS = 100;
                    TAS = 100;
                } else {

                    AAS = (float) (Math.round((100d - dec1 * 100f / count_dec) * 100d) / 100d);
                    DAS = (float) (Math.round((100d - dec2 * 100f / count_dec) * 100d) / 100d);
                    TAS = (float) (Math.round((100d - dec3 * 100f / count_dec) * 100d) / 100d);
                }

                if (count_turn == 0) {
                    ATS1 = 100;
                    DTS1 = 100;
                    TTS1 = 100;
                } else {
                    ATS1 = (float) (Math.round((100d - turn1 * 100f / count_turn) * 100d) / 100d);
                    DTS1 = (float) (Math.round((100d - turn2 * 100f / count_turn) * 100d) / 100d);
                    TTS1 = (float) (Math.round((100d - turn3 * 100f / count_turn) * 100d) / 100d);
                }
                if (ishighway_count == 0) {
                    HS_MS_OS = 100;
                    HS_HS_OS = 100;
                    OS_MS_OS = 100;
                    OS_HS_OS = 100;
                } else {
                    HS_MS_OS = (float) (Math.round((100d - Overspeeding_Count1_H * 100f / (float) ishighway_count) * 100d) / 100d);
                    HS_HS_OS = (float) (Math.round((100d - max_speed_count_H * 100f / (float) ishighway_count) * 100d) / 100d);
                    OS_MS_OS = (float) (Math.round((100d - (Overspeeding_Count1 - Overspeeding_Count1_H) * 100f / (float) ishighway_count) * 100d) / 100d);
                    OS_HS_OS = (float) (Math.round((100d - (max_speed_count - max_speed_count_H) * 100f / (float) ishighway_count) * 100d) / 100d);
                }
                float FAS = 100, NTS = 100;
                if (((endTime - startTime) / 1000) > 14400) {
                    FAS = 70;
                } else {
                    if (((endTime - startTime) / 1000) > 10800 && ((endTime - startTime) / 1000) <= 14400)
                        FAS = 80;
                    else {
                        if (((endTime - startTime) / 1000) > 7200 && ((endTime - startTime) / 1000) <= 10800)
                            FAS = 90;
                        else
                            FAS = 100;
                    }
                }
                if (((endTime - startTime) / 1000) >= 86400) {
                    NTS = 70;
                } else {
                    long temp2 = startTime;
                    long temp3 = endTime;
                    int night = 0;

                    LocalDateTime date = LocalDateTime.ofInstant(Instant.ofEpochMilli(temp2),
                            ZoneId.systemDefault());
                    LocalDateTime date2 = LocalDateTime.ofInstant(Instant.ofEpochMilli(temp3),
                            ZoneId.systemDefault());
                    int hour1 = date.getHour();
                    int hour2 = date2.getHour();
                    if (hour1 <= hour2) {
                        for (int k = hour1; k <= hour2; k++) {
                            if (k >= 18 || k < 6)
                                night++;
                        }
                    } else {
                        if (hour2 < hour1) {
                            for (int k = hour1; k <= 24; k++) {
                                if (k >= 18 || k < 6)
                                    night++;
                            }
                            for (int k = 0; k < hour2; k++) {
                                if (k >= 18 || k < 6)
                                    night++;
                            }
                        }
                    }

                    if (night > 5) {
                        NTS = 70;
                    } else {
                        if (night > 4 && night <= 5) {
                            NTS = 75;
                        } else {
                            if (night > 3 && night <= 4) {
                                NTS = 80;
                            } else {
                                if (night > 2 && night <= 3) {
                                    NTS = 85;
                                } else {
                                    if (night > 1 && night <= 2) {
                                        NTS = 90;
                                    } else {
                                        if (night > 0 && night <= 1) {
                                            NTS = 95;
                                        } else {
                                            NTS = 100;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                System.out.println("Score " + speeding_score + " " + acceleration_score + " " + braking_score + " " + turning_score + " " + distraction_score1 + " " + driving_score);
                String score = "Score " + speeding_score + " " + acceleration_score + " " + braking_score + " " + turning_score + " " + distraction_score1 + " " + driving_score + "\n";
                write_log(log_folder + File.separator + log_file, score);
                if (error_code == 1) return;
                long trip_time = endTime - startTime;
                double duration_sec = (double) trip_time / 1000;
                ArrayList<Double> speed_all = new ArrayList<>();
                ArrayList<Double> good_speed = new ArrayList<>();
                for (int j = 1; j < gps_array.size(); j++) {
                    speed_all.add(Double.valueOf(gps_array.get(j)[3]));
                    if (Double.valueOf(gps_array.get(j)[6]) <= acc_threshold) {
                        good_speed.add(Double.valueOf(gps_array.get(j)[6]));
                    }
                }

                String score1 = "{SD:" + (Math.round(driving_score * 100.0) / 100.0) + ";OS:" + (Math.round(speeding_score * 100.0) / 100.0) + ";SB:" + (Math.round((braking_score) * 100.0) / 100.0) + ";HA:" + (Math.round(acceleration_score * 100.0) / 100.0) + ";FC:" + (Math.round(turning_score * 100.0) / 100.0) + ";DD:" + (Math.round(distraction_score1 * 100.0) / 100.0) + "}";
                String message;
                if (Math.min(distraction_score1, Math.min(turning_score, Math.min(acceleration_score, Math.min(speeding_score, braking_score)))) < 90) {
                    String reason;
                    if (speeding_score < braking_score && speeding_score < acceleration_score && speeding_score < turning_score && speeding_score < distraction_score1) {
                        reason = "Overspeeding";
                    } else if (braking_score < speeding_score && braking_score < acceleration_score && braking_score < turning_score && braking_score < distraction_score1) {
                        reason = "Sudden Breaking";
                    } else if (acceleration_score < speeding_score && acceleration_score < braking_score && acceleration_score < turning_score && acceleration_score < distraction_score1) {
                        reason = "Hard Acceleration";
                    } else if (turning_score < speeding_score && turning_score < acceleration_score && turning_score < braking_score && turning_score < distraction_score1) {
                        reason = "Fast Cornering";
                    } else {
                        reason = "Distracted Driving";
                    }
                    message = "Be mindful of " + reason;
                } else {
                    message = "That was a good drive";
                }
                System.out.println("from_acc_time" + this.from_acc_time);
                System.out.println("from_gps_time" + this.from_gps_time);
                score = "from_acc_time " + this.from_acc_time + "\nfrom_gps_time " + this.from_gps_time + "\n";
                write_log(log_folder + File.separator + log_file, score);
                if (error_code == 1) return;
                // Kept as float here, unlike the in-loop copy, so the summary prints decimals, or
                // NaN when both times are 0.
                float PERCENTAGE_GOOD_ACC = (float) (this.from_acc_time / (this.from_gps_time + this.from_acc_time) * 100.0);
                System.out.println(PERCENTAGE_GOOD_ACC);
                float PERCENTAGE_GOOD_GPS = (float) ((float) good_speed.size() / (gps_array.size() - 1) * 100.0);
                System.out.println(PERCENTAGE_GOOD_GPS);
                int sum1 = 0;
                for (int j : IsHighway) {
                    if (j == 1)
                        sum1++;
                }
                int PERCENTAGE_HIGHWAY = 0;
                PERCENTAGE_HIGHWAY = (int) ((double) (sum1) / (double) (IsHighway.length) * 100);
                System.out.println("highhhhhh" + sum1 + "," + IsHighway.length);
                System.out.println(PERCENTAGE_HIGHWAY);
                int NOF = stable_new_new.size();
                int F1 = 0;
                F1 = stable_new_new.size() - psipost_less_than3_filter;
                int F2 = 0;
                F2 = stable_new_new.size() - freq_1_filter - multiple_peak_filter;
                int F3 = 0;
                F3 = stable_new_new.size() - freq_1_filter - multiple_peak_filter - maj_filter;
                tt += (float) (data_acc1.get(data_acc1.size() - 1)[0] - data_acc1.get(0)[0]) / 1000;
                System.out.println("tt " + tt);
                String score_details = "{ACC:" + PERCENTAGE_GOOD_ACC + ";GPS:" + PERCENTAGE_GOOD_GPS + ";HW:" + PERCENTAGE_HIGHWAY + ";OSHMS:" + HS_MS_OS + ";OSHHS:" + HS_HS_OS + ";OSCMS:" + OS_MS_OS + ";OSCHS:" + OS_HS_OS + ";HALS:" + AGS + ";HAMS:" + DGS + ";HAHS:" + TGS + ";SBLS:" + AAS + ";SBMS:" + DAS + ";SBHS:" + TAS + ";FCLS:" + ATS1 + ";FCMS:" + DTS1 + ";FCHS:" + TTS1 + ";FAS:" + Math.round(FAS) + ";NTS:" + Math.round(NTS) + ";HDS:" + (100 - PERCENTAGE_HIGHWAY) + ";ADen:" + count_acc + ";DDen:" + count_dec + ";TDen:" + count_turn + ";NoF:" + NOF + ";F1:" + F1 + ";F2:" + F2 + ";F3:" + F3 + ";TT:" + (Math.round(tt * 10) / 10.0) + ";ST:" + (Math.round(st1 * 10) / 10.0) + ";ACT:" + (Math.round(from_acc_time * 10) / 10.0) + ";AA:" + aa + ";DA:" + da + ";TA:" + ta + ";AG:" + ag + ";DG:" + dg + ";TG:" + tg + ";VT:0" + ";UR:0" + ";UC:0}";
                try {
                    FileWriter csvWriter;
                    csvWriter = new FileWriter(Trip_Summary, true);
                    csvWriter.write(deviceId_to_append + "," + startTime + "," + endTime + "," + "1" + "," + Start_Lat + "," + Start_Lng + "," + End_Lat + "," + End_Lng + "," + (Math.round(distance * 100.0) / 100.0) + "," + (Math.round(duration_sec * 100.0) / 100.0) + "," + (Math.round(mean(avg_of_selec_speed) * 100.0) / 100.0) + "," + Alert_Count + "," + score1 + "," + message + "," + score_details + "\n");
                    csvWriter.close();
                } catch (IOException e) {
                    System.out.println("Can't write heading in trip summary file");
                    write_log(log_folder + File.separator + log_file, "Can't write heading in trip summary file");
                    if (error_code == 1) return;
                    e.printStackTrace();
                    error_code = 1;
                    return;
                }
                // The total time is logged only when the last trip is accepted.
                double t_t1 = System.currentTimeMillis() - t_t;
                System.out.println("Total time taken in miliseconds: " + t_t1);
                score = "Total time taken in miliseconds: " + t_t1 + "\n";
                write_log(log_folder + File.separator + log_file, score);
            } else {
                // For a rejected last trip, only the reason and the alert-file deletion are
                // logged.
                if(gps_details=="")
                {
                    System.out.println("GPS data is empty");
                    write_log(log_folder+ File.separator+log_file,"GPS data is empty\n");
                    if(error_code == 1) return;
                } else if ((distance > 0.5 && max_speed < 15) || (distance < 0.5 && median_speed < 15)) {
                    System.out.println("Speed is less "+distance+" "+max_speed+" "+median_speed);
                    write_log(log_folder+ File.separator+log_file,"Speed is less\n");
                    if(error_code == 1) return;
                } else if ((distance / ((double)(endTime - startTime) / 1000.0)) > 200 || p95_speed > 200) {
                    System.out.println("In flight detected "+distance+" "+startTime+" "+endTime+" "+p95_speed);
                    write_log(log_folder+ File.separator+log_file,"In flight detected\n");
                    if(error_code == 1) return;
                }

                File alert_file = new File(alert_details);
                if(alert_file.exists()){
                    if (alert_file.delete()) {
                        System.out.println("File deleted successfully");
                    } else {
                        System.out.println("Could not delete alert file");
                        write_log(log_folder+ File.separator+log_file,"Could not delete alert file");
                        if(error_code == 1) return;
                    }
                }
            }
        } else{
            write_log(log_folder+ File.separator+log_file,"No data to process\n");
        }
    }

    /*
     * Runs the processing twice: first for car data, then for bike data.
     * Each run sets up its output and log folders, writes the run headers
     * to a new log file and stops as soon as error_code is set.
     */
    public void whole_program() {
        this.error_code = 0;
        // dir2 must be set through set_input_path first; if it is null the paths start with the
        // literal "null".
        this.output_folder = this.dir2 + File.separator + "output_folder";
        this.log_folder = this.output_folder + File.separator + "log_folder";

        File file = new File(this.output_folder);
        // mkdirs returns false when creation fails, which is reported as error_code 1 and ends the
        // whole run, so the bike pass never starts.
        if (!file.exists()) {
            boolean result = file.mkdirs();
            if (result) {
                System.out.println("Directory is created!");
            } else {
                System.out.println("Exception thrown: Output Folder IOException");
                this.error_code = 1;
                return;
            }
        }

        file = new File(this.log_folder);
        if (!file.exists()) {
            boolean result = file.mkdirs();
            if (result) {
                System.out.println("Directory is created!");
            } else {
                System.out.println("Exception thrown: Log Folder IOException");
                this.error_code = 1;
                return;
            }
        }

        // Seconds-resolution timestamp: two runs within the same second share one log file name,
        // so the car and bike logs can collide only if they share a folder, which they don't here.
        this.log_file = "log_" + System.currentTimeMillis() / 1000 + ".txt";
        File log = new File(this.log_file);
        System.out.println("For Car");
        write_log(this.log_folder + File.separator + this.log_file, "---For Car---\n");
        // write_log signals failure only through error_code, so each call is followed by this
        // check.
        if (this.error_code == 1){
            return;
        }

        String temp_string = "";
        if (this.prod_flag == 1) {
            temp_string = "#####Running Script in Production Mode#####\n";
        } else {
            temp_string = "#####Running Script in Development Mode#####\n";
        }

        write_log(this.log_folder + File.separator + this.log_file, temp_string);
        if (this.error_code == 1){
            return;
        }

        // Trip_Summary lives inside the current output folder, giving car and bike separate
        // summary files.
        this.Trip_Summary = this.output_folder + File.separator + "Trip_Summary.csv";
        
        this.input_folder = this.dir2 +File.separator+ "input_data";
        this.backup = this.input_folder + File.separator + "backup";
        
        whole_program1("car");
        if (this.error_code == 1){
            return;
        }
        
        
        // Fields are overwritten in place for the bike run, so anything read after this point sees
        // bike paths; whole_program1 takes its folders from these fields, not from arguments.
        this.output_folder = this.dir2 + File.separator + "output_folder_bike";
        this.log_folder = this.output_folder + File.separator + "log_folder";

        file = new File(this.output_folder);
        if (!file.exists()) {
            boolean result = file.mkdirs();
            if (result) {
                System.out.println("Directory is created!");
            } else {
                System.out.println("Exception thrown: IOException");
                this.error_code = 1;
                return;
            }
        }

        file = new File(this.log_folder);
        if (!file.exists()) {
            boolean result = file.mkdirs();
            if (result) {
                System.out.println("Directory is created!");
            } else {
                System.out.println("Exception thrown: Log Folder IOException");
                this.error_code = 1;
                return;
            }
        }

        // Bike log gets a fresh name and lands under output_folder_bike/log_folder.
        this.log_file = "log_" + System.currentTimeMillis() / 1000 + ".txt";
        log = new File(this.log_file);
        System.out.println("For Bike");
        write_log(this.log_folder + File.separator + this.log_file, "---For Bike---\n");
        if (this.error_code == 1){
            return;
        }

        if (this.prod_flag == 1) {
            temp_string = "#####Running Script in Production Mode#####\n";
        } else {
            temp_string = "#####Running Script in Development Mode#####\n";
        }

        write_log(this.log_folder + File.separator + this.log_file, temp_string);
        if (this.error_code == 1) {
        	return;
        }
        this.Trip_Summary = this.output_folder + File.separator + "Trip_Summary.csv";
        
        this.input_folder = this.dir2 +File.separator+ "input_data_bike";
        this.backup = this.input_folder + File.separator + "backup";
        
        whole_program1("bike");
        if (this.error_code == 1){
            return;
        }
        
    }

    /**
     * Base directory under which input_data, input_data_bike and both output folders are built.
     */
    public void set_input_path(String dir_path) {
        this.dir2 = dir_path;
        
    }

    public static void main(String arg[]) {
        PhoneCodeNew pcn = new PhoneCodeNew();
        String input_path = "C:"+File.separator+"Users"+File.separator+"jdoe"+File.separator+"Desktop"+File.separator+"JaneDoe"+File.separator+"Phone_based"+File.separator+"for_java_files";
        pcn.set_input_path(input_path);
        pcn.whole_program();
    }
}
