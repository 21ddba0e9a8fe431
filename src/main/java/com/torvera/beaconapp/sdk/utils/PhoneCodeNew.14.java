package com.torvera.beaconapp.sdk.utils;

import java.io.File;

public class PhoneCodeNew {
    private String dir2;
    private int error_code = 0;
    private String output_folder = "";
    private String input_folder = "";
    private String log_folder = "";
    private String log_file = "";
    private String backup = "";
    private String Trip_Summary = "";
    private int prod_flag = 0;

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
            boolean result = false;
            result = file.mkdirs();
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
            boolean result = false;
            result = file.mkdirs();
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
            boolean result = false;
            result = file.mkdirs();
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
            boolean result = false;
            result = file.mkdirs();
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
