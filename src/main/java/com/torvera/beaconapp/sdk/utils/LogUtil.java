/*
 * Appends text to files under AutoBeaconSDKApplication.getRootFile(), creating subfolders when
 * they are missing. Folder and base file names come from the Singleton instance's fields or from
 * the caller. Each write opens the file in append mode, writes, flushes and closes it, so no file
 * stays open between calls. IOExceptions are printed and swallowed, never passed to callers. Three
 * of the writers are synchronized on the class, which keeps their entries from interleaving;
 * writeLocData is not synchronized.
 */
package com.torvera.beaconapp.sdk.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {

    /**
     * This compile-time switch is read only by writeToTxtFile and writeToLocData; the other two
     * writers ignore it.
     */
    public static final boolean LOG_ENABLE = true;

    public static void writeLocData(String pFileType, String pTxtData)
    {
        // An empty pFileType writes to the base name plus ".csv", and any other value writes to
        // base_type.txt. No newline is added, so each caller must end its own records.
        String fileName = Singleton.getInstance().mFileName+".csv";
        if(!pFileType.isEmpty())
            fileName = Singleton.getInstance().mFileName+"_"+pFileType+".txt";

        try
        {
            File root = new File(AutoBeaconSDKApplication.getRootFile(),"PhoneAppR/input_data");

            if (!root.exists()) {
                root.mkdirs();
            }
            File file = new File(root, fileName);

            try (FileWriter writer = new FileWriter(file, true)) {

                writer.append(pTxtData);

                writer.flush();
            }

        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void writeAlertData(String fileName, String pFilterName, String pTxtData) {
        String fileNameExtn = fileName + ".txt";

        try
        {
            File root = new File(AutoBeaconSDKApplication.getRootFile(),pFilterName);

            if (!root.exists()) {
                root.mkdirs();
            }
            File file = new File(root, fileNameExtn);

            // If append throws, the writer is still closed. Only the exception is printed.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.append(pTxtData).append("\n");

                writer.flush();
            }
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void writeToTxtFile(String sBody)
    {
        if(LOG_ENABLE)
        {
            try
            {
                File root = new File(AutoBeaconSDKApplication.getRootFile(), Singleton.getInstance().mMainFolder+"/Logs/"+Singleton.getInstance().mSubFolder);

                if (!root.exists())
                    root.mkdirs();

                File file = new File(root, "Activity Logs.txt");

                try (FileWriter writer = new FileWriter(file, true)) {
                    // A new formatter is built on each call, so no SimpleDateFormat instance is
                    // shared. Every entry gets a millisecond timestamp and is followed by a blank
                    // line.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");

                    String mCurrentTime = formatter.format(new Date());

                    String log = mCurrentTime+" : "+sBody;

                    writer.append(log+"\n\n");

                    writer.flush();
                }
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized void writeToLocData(String sBody, String pServiceStartTime)
    {
        if(LOG_ENABLE)
        {
            // One file is kept per service start time, in the same Logs folder as the activity
            // log.
            String fileName = "Location data_"+pServiceStartTime+".txt";
            try
            {
                File root = new File(AutoBeaconSDKApplication.getRootFile(),Singleton.getInstance().mMainFolder+"/Logs/"+Singleton.getInstance().mSubFolder);

                if (!root.exists()) {
                    root.mkdirs();
                }
                File file = new File(root, fileName);

                try (FileWriter writer = new FileWriter(file, true)) {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");

                    String mCurrentTime = formatter.format(new Date());

                    String log = mCurrentTime+" : "+sBody;

                    writer.append(log+"\n\n");

                    writer.flush();
                }

            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
    }
}
