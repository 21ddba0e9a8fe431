package com.torvera.beaconapp.sdk.utils;

import j$.time.Instant;
import j$.time.LocalDate;
import j$.time.LocalDateTime;
import j$.time.ZoneId;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class PhoneCodeNew {
    /**
     * Set once when the object is created and used for the total-time log lines.
     */
    double t_t = System.currentTimeMillis();
    private ArrayList<double[]> stable_new_new;
    private ArrayList<double[]> data_acc1;
    private float st1;
    String deviceId_to_append;
    /**
     * Checked after every helper call. The helpers set it to 1 to stop the run.
     */
    private int error_code = 0; // 1 = some error in program
    private String input_folder = "";
    private String log_folder = "";
    private String log_file = "";
    private String dir2;
    private String backup = "";
    private String Trip_Summary = "";
    private int prod_flag = 0;
    private Long startTime = (long)0,endTime = (long)0;
    private ArrayList<String[]> gps_array =  new ArrayList<>();
    private String gps_details = "";
    private String alert_details = "";
    private int first_time = 1,count_acc = 0,count_dec = 0,count_turn = 0;
    private double distance = 0,distance_on_hold = 0;
    private ArrayList<Double> avg_of_selec_speed =  new ArrayList<>() , avg_of_selec_speed_hold =  new ArrayList<>();
    private int  start_speed_for_dist = 0,end_speed_for_dist = 0;
    private double Start_Lat = 0,Start_Lng = 0,End_Lat = 0,End_Lng = 0;
    private int Alert_Count = 0;
    private int acc1 = 0,acc2 = 0,acc3 =0 ,dec1=0,dec2=0,dec3=0,turn1=0,turn2=0,turn3=0;
    private float time_dd = 0;
    private int dd_count = 0;
    private double time_of_travel=0;
    private float acc_threshold = 10;
    private float from_acc_time=0,from_gps_time=0;
    private int psipost_less_than3_filter = 0,freq_1_filter=0,multiple_peak_filter=0,maj_filter = 0;
    private float tt=0;
    private int ag=0,dg=0,tg=0,aa=0,da=0,ta=0;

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
        String[] chilrden = strings.toArray(new String[strings.size()]);
        // The stems all have the same length, so for plain digit strings the lexicographic sort
        // gives chronological order. The trip grouping below relies on this order.
        Arrays.sort(chilrden);
        System.out.println(Arrays.toString(chilrden));

        int i;
        for(i=0;i<chilrden.length;i++){
            System.out.println(chilrden[i]);
            String temp = chilrden[i];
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
                    double min_speed=0,max_speed=0,avg_speed=0;
                    ArrayList<Double> speed = new ArrayList<Double>();
                    if(gps_array.size()>1){
                        for(int j=1;j<gps_array.size();j++) {
                            speed.add(Double.valueOf(gps_array.get(j)[3]));
                            if(Double.valueOf(gps_array.get(j)[3]) > max_speed)
                                max_speed = Double.valueOf(gps_array.get(j)[3]);
                        }
                        // The variable names do not match the values: min_speed holds the median
                        // of the GPS speeds and avg_speed holds their 95th percentile. max_speed
                        // is the true maximum, starting from 0.
                        min_speed= median(speed);
                        avg_speed= percentile(speed, 95.0);
                    }
                    // A trip is scored only when it has a GPS file and enough speed. A trip longer
                    // than 0.5 needs a maximum speed above 15, a shorter one needs a median above
                    // 15. It must also satisfy distance per second <= 200 and a 95th-percentile
                    // speed <= 200. A trip of exactly 0.5 passes neither distance test and is
                    // rejected.
                    if(gps_details != "" && ((distance > 0.5 && max_speed > 15) || (distance < 0.5 && min_speed > 15))
                            && (distance / ((double) (endTime - startTime) / 1000.0)) <= 200 && avg_speed <= 200) {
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
                            distraction_score1 -= (float)((time_dd/(float)time_of_travel)*100.0*Math.pow(1.01,(double)dd_count));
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
                        long trip_time;
                        trip_time = endTime-startTime;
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
                        } else if ((distance > 0.5 && max_speed < 15) || (distance < 0.5 && min_speed < 15)) {
                            System.out.println("Speed is less "+distance+" "+max_speed+" "+min_speed);
                            write_log(log_folder+ File.separator+log_file,"Speed is less\n");
                            if(error_code == 1) return;
                        } else if ((distance / ((double)(endTime - startTime) / 1000.0)) > 200 || avg_speed > 200) {
                            System.out.println("In flight detected "+distance+" "+startTime+" "+endTime+" "+avg_speed);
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
                startTime=(long) 0; endTime=(long) 0;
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
                ArrayList gps_bearing_kalman_speed = (ArrayList) current_trip.get(1);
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
                // detection. The stability windows are built from the GPS-derived list, not from
                // this smoothed data.
                ArrayList data_smooth = smoothing(data_acc1);

                System.out.println("time: " + (System.currentTimeMillis() - smooth_time));
                System.out.println("Breaking into minitrips..............");
                write_log(log_folder+ File.separator+log_file,"Breaking into minitrips..............\n");
                if(error_code == 1) return;
                long break_time = System.currentTimeMillis();
                ArrayList<double[]> stable = stability_check(gps_bearing_kalman_speed);
                if(error_code == 1) return;

                System.out.println(stable.size());
                System.out.println("time: " + (System.currentTimeMillis() - break_time));


                System.out.println("Checking for distractions..............");
                write_log(log_folder+ File.separator+log_file,"Checking for distractions..............\n");
                if(error_code == 1) return;
                long ds_time = System.currentTimeMillis();

                // DDscoring runs before the angle steps and adds to the distraction fields,
                // time_dd and dd_count, which are reset only when a new trip starts.
                DDscoring(stable,gps,gps_bearing_kalman_speed);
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

                ArrayList<Object> ans = psipost_estimation2(data_smooth, gps_bearing_kalman_speed, gps, drift, theta_arr, phipre_arr);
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
                    return;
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
            double min_speed=0,max_speed=0,avg_speed=0;
            ArrayList<Double> speed = new ArrayList<Double>();
            if(gps_array.size()>1){
                for(int j=1;j<gps_array.size();j++) {
                    speed.add(Double.valueOf(gps_array.get(j)[3]));
                    if(Double.valueOf(gps_array.get(j)[3]) > max_speed)
                        max_speed = Double.valueOf(gps_array.get(j)[3]);
                }
                min_speed= median(speed);
                avg_speed= percentile(speed,95.0);
            }
            System.out.println("gps_details" + gps_details + "minspeed" + max_speed + "speed95per" + avg_speed);

            // These are the same acceptance tests as for trips closed inside the loop, here
            // applied to the last trip.
            if(gps_details != "" && ((distance > 0.5 && max_speed > 15) || (distance < 0.5 && min_speed > 15))
                    && (distance / ((double)(endTime - startTime) / 1000.0)) <= 200 && avg_speed <= 200) {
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
                    distraction_score1 -= (float) ((time_dd / (float) time_of_travel) * 100.0 * Math.pow(1.01, (double) dd_count));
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
                long trip_time;
                trip_time = endTime - startTime;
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
                } else if ((distance > 0.5 && max_speed < 15) || (distance < 0.5 && min_speed < 15)) {
                    System.out.println("Speed is less "+distance+" "+max_speed+" "+min_speed);
                    write_log(log_folder+ File.separator+log_file,"Speed is less\n");
                    if(error_code == 1) return;
                } else if ((distance / ((double)(endTime - startTime) / 1000.0)) > 200 || avg_speed > 200) {
                    System.out.println("In flight detected "+distance+" "+startTime+" "+endTime+" "+avg_speed);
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
}
