package com.torvera.beaconapp.sdk.utils;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Detects fast cornering in a GPS trace and appends one CSV alert row per grouped turn to the file
 * named by alert_details. turn2, turn3, Alert_Count and tg accumulate across calls, and error_code
 * is set to 1 when a write fails.
 */
public class PhoneCodeNew {

    private int error_code = 0;
    private String alert_details = "";
    private int Alert_Count = 0;
    private int turn2 = 0;
    private int turn3 = 0;

    private float acc_threshold = (float) 10;
    private float SL_high = (float) 3.5; // high severity level
    private float SL_moderate = (float) 2.5; // moderate severity level
    private float w1 = (float) 5; // starting of a turn
    private float w2 = (float) 194; // fast changing  medium
    private float w3 = (float) 290; // fast changing  high
    private float direc_threshold_2 = (float) 20; // minimum change of direction in degrees

    private int tg = 0;
    /**
     * Each row of data_gps is indexed by column: 0 is a timestamp in ms, 1 and 2 are written out
     * as lon and lat, 5 is a bearing in radians, 7 is speed and 10 is compared against
     * acc_threshold. Rows must be in time order, because grouping compares each turn only with the
     * end of the current group. Turns are split by lat into the [w2, w3) band and the >= w3 band,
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
                double lat = direc*speed*0.0174533*100/temptime; // 0.0174533: degrees to radians

                // A turn needs lat above w1, at least 20 degrees of heading change, and a window
                // no longer than 3 s.
                if(lat>w1 && direc>=direc_threshold_2 && temptime <=3){
                    double turn_temp[] = new double[]{data_gps.get(i-2)[0],data_gps.get(i)[0]};
                    turn.add(turn_temp);
                    time_2.add(data_gps.get(i)[0]);

                    // turn between w2 and w3
                    if (w2<=lat && lat < w3 && ((3.6)*speed)>20){

                        // k_2 counts a new medium turn if this is the first band sample of either
                        // kind. It also counts one if the sample is more than 1000 ms after the
                        // last medium sample, or else more than 1000 ms after the last high
                        // sample.
                        if(time.size() == 0 && time_3.size() == 0 ){
                            k_2 = k_2+1;
                        }
                        else if(time.size() != 0 && (data_gps.get(i)[0] - time.get(time.size() - 1)) > 1000){
                            k_2 = k_2+1;
                        }
                        else if (time_3.size() != 0 && (data_gps.get(i)[0] - time_3.get(time_3.size() - 1)) > 1000){
                            k_2 = k_2+1;
                        }

                        time.add(data_gps.get(i)[0]);
                        double[] time_temp_array = new double[]{data_gps.get(i-2)[0],data_gps.get(i)[0]};
                        turn_2.add(time_temp_array);
                        // Values are keyed by timestamp, so a repeated timestamp overwrites the
                        // earlier lat.
                        d_1.put(time.get(time.size()-1),lat);

                        System.out.println("w3"+lat+"p_3"+speed+"direc"+direc);
                    }

                    // turn at or above w3

                    if(lat>=w3 && ((3.6)*speed)>20){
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
                        d_2.put(time_3.get(time_3.size()-1),lat);
                        System.out.println("w3"+lat+"p_3"+speed+"direc"+direc);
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
        String severity = String.valueOf("");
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
            // Dividing by 100 removes the scale factor applied when lat was computed.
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
                        severity = String.valueOf("High");
                    } else if (SI > SL_moderate && SI <= SL_high) {
                        severity = String.valueOf("Medium");
                    } else {
                        severity = String.valueOf("Low");
                    }
                    System.out.println(group_w.toString());
                    System.out.println(SI);
                    System.out.println(SI/9.8);
                        try {


                            FileWriter w1;
                            // The file is reopened in append mode for every row, so earlier alerts
                            // are kept.
                            w1 = new FileWriter(alert_details, true);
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
                severity = String.valueOf("High");
            }
            else if(SI > SL_moderate && SI <= SL_high){
                severity = String.valueOf("Medium");
            }
            else{
                severity = String.valueOf("Low");
            }
            System.out.println(group_w.toString());
            System.out.println(SI);
            System.out.println(SI/9.8);

                try {

                    FileWriter w1;
                    w1 = new FileWriter(alert_details, true);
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
        String severity_3 = String.valueOf("");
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
                        severity_3 = String.valueOf("High");
                    } else if (SI_3 > SL_moderate && SI_3 <= SL_high) {
                        severity_3 = String.valueOf("Medium");
                    } else {
                        severity_3 = String.valueOf("Low");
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
                severity_3 = String.valueOf("High");
            } else if (SI_3 > SL_moderate && SI_3 <= SL_high) {
                severity_3 = String.valueOf("Medium");
            } else {
                severity_3 = String.valueOf("Low");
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
}
