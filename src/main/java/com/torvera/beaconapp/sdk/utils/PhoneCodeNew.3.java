package com.torvera.beaconapp.sdk.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

public class PhoneCodeNew {

    private int error_code = 0;

    private String log_folder = "";
    private String log_file = "";

    private float acc_threshold = 10;

    private int k = 5;

    // Moving average over 2k+1 gyro samples, applied only when those samples span at most two seconds.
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

    private int stability_check_no_of_data = 25;
    private double stability_check_variance = 0.2;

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

    private String alert_details = "";
    private int Alert_Count = 0;
    private int gyro_time_diff_allowed = 10;
    private float time_dd = 0;
    private int dd_count = 0;
    private int valid_stable_time_period = 120;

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
            // With no qualifying stable period last_point is 0, so the empty-minute branch below
            // breaks at once.
            last_point = 0;
        }
        // Without a qualifying stable period, the whole trip is scanned in fixed one-minute steps,
        // and each distracted run is written as an alert as soon as it ends.
        if(stable_end == 0){
            double start_time = data_gyro.get(0)[0];
            double dd_end = data_gyro.get(0)[0];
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

}
