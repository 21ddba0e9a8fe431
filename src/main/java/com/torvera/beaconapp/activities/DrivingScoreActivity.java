/*
 * Shows a driver's trip scores for a chosen week and a four-week column chart of one chosen
 * metric. onCreate reads the current mode's trips from the trip_history table and anchors the
 * selected week on the newest trip's week. setWeeksData then derives four back-to-back week
 * boundaries, and setDataSetForWeeks sorts trips into them, averages them by distance into a
 * DrivingScoreModel, fills the score rings and redraws the chart. Prev/Next clicks shift the
 * selected week end by seven days and rerun setWeeksData then setDataSetForWeeks; section taps
 * change mGraphMode and redraw only backgrounds and the chart. initViews must run, and mTripList
 * must be non-empty, before any of these steps, since setCurrentWeek reads the list's first and
 * last entries.
 */
package com.torvera.beaconapp.activities;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvera.beaconapp.R;
import com.torvera.beaconapp.sdk.model.DBModule;
import com.torvera.beaconapp.sdk.model.DrivingScoreModel;
import com.torvera.beaconapp.sdk.model.TripItemModel;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.Constants;
import com.torvera.beaconapp.utils.AutoBeaconAnalytics;
import com.torvera.beaconapp.utils.DrivingScoreBorderColour;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

/**
 * Shared state is the trip list, four week buckets and their boundary times; each recompute clears
 * the buckets and rebuilds mDrivingScore, which the rings and chart then read.
 */
public class DrivingScoreActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each trip of the current mode with positive start and end times, in ascending start-time
     * order; setCurrentWeek and the Prev/Next bounds rely on index 0 being the oldest and the last
     * index the newest.
     */
    private ArrayList<TripItemModel> mTripList = new ArrayList<>();
    /**
     * Trips of the selected week; mWeek3List, mWeek2List and mWeek1List hold the one, two and
     * three weeks before it, so week 1 is the chart's oldest column.
     */
    private ArrayList<TripItemModel> mWeek4List = new ArrayList<>();
    private ArrayList<TripItemModel> mWeek3List = new ArrayList<>();
    private ArrayList<TripItemModel> mWeek2List = new ArrayList<>();
    private ArrayList<TripItemModel> mWeek1List = new ArrayList<>();
    /**
     * Exact seven-day step (604800000 ms) used to move every boundary; unlike mDiffWeekTime it has
     * no two-minute gap.
     */
    private long mTimeDiff1Week = TimeUnit.DAYS.toMillis(7);
    private SharedPreferences mSharedPrefs;
    private TextView mtvSdScore, mtvOsScore, mtvSbScore, mtvSaScore, mtvFcScore, mtvDdScore, mtvDistance, mtvCurrentWeek;
    private DrivingScoreModel mDrivingScore = new DrivingScoreModel();
    /**
     * Exclusive upper bounds of the four week buckets, each seven days apart; mWeek1StartDate is
     * the exclusive lower bound of the oldest bucket.
     */
    private long mWeek4EndDate, mWeek3EndDate, mWeek2EndDate, mWeek1EndDate, mWeek1StartDate;
    /**
     * Start times of the oldest and newest trip, which bound how far Prev and Next may move the
     * window.
     */
    private long mFirstDataDate, mLastDataDate;
    private DBModule dbModule;
    /**
     * Added to a Monday 00:00:01 anchor this gives a week end of Sunday 23:58:01, and subtracted
     * from a week end it gives back that Monday for the displayed range.
     */
    private long mDiffWeekTime = 604680000; //one week minus two minutes
    private LinearLayout mllSdScore, mllOsScore, mllSbScore, mllSaScore, mllFcScore, mllDdScore;
    private ImageView mPrevWeek, mNextWeek;
    private TextView mGraphHeader;
    private LinearLayout mGraphCard;
    private ColumnChartView mPastWeekData;
    private DisplayMetrics mMetrics;
    private String mAppMode;
    /**
     * Folder under external storage that holds output_folder/Trip_Summary.csv for readFromTxtFile;
     * onCreate switches it by app mode.
     */
    private String mSDCardFolder = "PhoneAppR";
    /**
     * Field cursor for the CSV line being parsed; reset to 0 per line and advanced by increReturn.
     */
    private int mStringCount;

    /**
     * Selected metric, one of the *_MODE constants below; updateScoreBg picks the chart data and
     * header from it, and it keeps its value across week navigation.
     */
    private int mGraphMode = 0;

    private final int OVERALL_MODE = 0;
    private final int OVERSPEED_MODE = 1;
    private final int SUDDEN_BRAKE_MODE = 2;
    private final int SUDDEN_ACCEL_MODE = 3;
    private final int FAST_CORNER_MODE = 4;
    private final int DISTRACT_DRIVE_MODE = 5;

    /**
     * WEEK_OF_YEAR of each week's end date, set in setWeeksData and used as the chart's x-axis
     * labels, e.g. "WK 23".
     */
    private int mWeek4 = 0;
    private int mWeek3 = 0;
    private int mWeek2 = 0;
    private int mWeek1 = 0;

    private FirebaseAnalytics mFirebaseAnalytics = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driving_score);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        dbModule = DBModule.getDatabase(getApplicationContext());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        String screenName = AutoBeaconAnalytics.getClassName(this);
        AutoBeaconAnalytics.logScreenName(mFirebaseAnalytics, this, screenName, screenName);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mMetrics = getResources().getDisplayMetrics();

        // Defaults to the empty string when the preference is unset; then the folder stays
        // PhoneAppR and readFromDB matches only rows whose trip_mode is that same string.
        mAppMode = mSharedPrefs.getString("app_mode", "");

        if (mAppMode.equals("BEACON")) {
            //autobeacon
            mSDCardFolder = "AutoBeacon";
        } else if (mAppMode.equals("DEVICE_ACCEL")) {
            //phoneAppR
            mSDCardFolder = "PhoneAppR";
        }

        // Views are bound before loading because setCurrentWeek and setDataSetForWeeks write into
        // them.
        initViews();

        //+++Reading from SQlite DB+++
        readFromDB();
        //+++
        // With no trips in this mode (the screen can also open from a notification) there is no
        // week to show.
        if (mTripList.isEmpty()) {
            // The return after finish() matters: without it onCreate would go on to
            // setCurrentWeek, which calls get(0) on the empty list and throws.
            Toast.makeText(this, "No data to display", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Order matters: setCurrentWeek fixes mWeek4EndDate and the other boundaries,
        // setDataSetForWeeks needs them to fill the buckets and mDrivingScore, and the chart call
        // below reads that model.
        setCurrentWeek();
        setDataSetForWeeks();
        //show overall score data on graph
        updateGraphUI(mDrivingScore.getWeek1Ds(), mDrivingScore.getWeek2Ds(), mDrivingScore.getWeek3Ds(), mDrivingScore.getWeek4Ds());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow just closes this screen and returns to whatever is beneath it on the back
        // stack.
        finish();
        return true;
    }

    /**
     * Every view bound here is used later without null checks, so each id must exist in
     * activity_driving_score.
     */
    private void initViews() {
        mllSdScore = findViewById(R.id.ll_overall_score);
        mllOsScore = findViewById(R.id.ll_over_speed);
        mllSbScore = findViewById(R.id.ll_sudden_brake);
        mllSaScore = findViewById(R.id.ll_sudden_accel);
        mllFcScore = findViewById(R.id.ll_fast_corner);
        mllDdScore = findViewById(R.id.ll_distract_driving);
        mtvSdScore = findViewById(R.id.tv_overall_sds);
        mtvOsScore = findViewById(R.id.tv_os);
        mtvSbScore = findViewById(R.id.tv_sb);
        mtvSaScore = findViewById(R.id.tv_sa);
        mtvFcScore = findViewById(R.id.tv_fc);
        mtvDdScore = findViewById(R.id.tv_dd);
        mtvDistance = findViewById(R.id.tv_distance_covered);
        mPrevWeek = findViewById(R.id.iv_prev_week);
        mNextWeek = findViewById(R.id.iv_next_week);
        mtvCurrentWeek = findViewById(R.id.tv_week_range);

        mllSdScore.setOnClickListener(this);
        mllOsScore.setOnClickListener(this);
        mllSbScore.setOnClickListener(this);
        mllSaScore.setOnClickListener(this);
        mllFcScore.setOnClickListener(this);
        mllDdScore.setOnClickListener(this);
        mPrevWeek.setOnClickListener(this);
        mNextWeek.setOnClickListener(this);

        mGraphHeader = findViewById(R.id.tv_graph_header);
        // Default header matches the default mGraphMode, OVERALL_MODE.
        mGraphHeader.setText("Overall Score Trend");
        mGraphCard = findViewById(R.id.ll_graph_card);
        mPastWeekData = findViewById(R.id.ccv_week_data);
    }


    //reads from SQlite DB
    private void readFromDB() {

        // Filters on the current mode and sorts oldest first; that order is what lets
        // setCurrentWeek take the first and last rows as the data's time range.
        Cursor cursor = dbModule.getReadableDatabase().query("trip_history", null, "trip_mode = ? ", new String[]{String.valueOf(mAppMode)}, null, null, "trip_start_time ASC");
        TripItemModel tripItemModel = null;

        while (cursor.moveToNext()) {

            tripItemModel = new TripItemModel();

            tripItemModel.setDeviceId(cursor.getString(cursor.getColumnIndex("trip_mac_id")));
            tripItemModel.setStartTime(cursor.getLong(cursor.getColumnIndex("trip_start_time")));
            tripItemModel.setEndTime(cursor.getLong(cursor.getColumnIndex("trip_end_time")));
            // Numeric values are stored as text and parsed here; a non-numeric cell throws
            // NumberFormatException, which is not caught in this method.
            tripItemModel.setGpsFlag(Integer.parseInt(cursor.getString(cursor.getColumnIndex("trip_gps_flag"))));
            tripItemModel.setStartLat(Double.valueOf(cursor.getString(cursor.getColumnIndex("trip_start_lat"))));
            tripItemModel.setStartLng(Double.valueOf(cursor.getString(cursor.getColumnIndex("trip_start_lng"))));
            tripItemModel.setEndLat(Double.valueOf(cursor.getString(cursor.getColumnIndex("trip_end_lat"))));
            tripItemModel.setEndLng(Double.valueOf(cursor.getString(cursor.getColumnIndex("trip_end_lng"))));
            tripItemModel.setTripDistance(cursor.getString(cursor.getColumnIndex("trip_total_distance")));
            tripItemModel.setTripTime(cursor.getString(cursor.getColumnIndex("trip_time")));
            tripItemModel.setAvgSpeed(cursor.getString(cursor.getColumnIndex("average_speed")));
            tripItemModel.setAlertsCount(cursor.getString(cursor.getColumnIndex("trip_alerts_count")));
            tripItemModel.setDrivingScore(Double.valueOf(cursor.getString(cursor.getColumnIndex("trip_driving_score"))));
            tripItemModel.setOsScore(Double.valueOf(cursor.getString(cursor.getColumnIndex("trip_overspeed_score"))));
            tripItemModel.setSbScore(Double.valueOf(cursor.getString(cursor.getColumnIndex("trip_sudden_brake_score"))));
            tripItemModel.setSaScore(Double.valueOf(cursor.getString(cursor.getColumnIndex("trip_sudden_accel_score"))));
            tripItemModel.setFcScore(Double.valueOf(cursor.getString(cursor.getColumnIndex("trip_fast_corner_score"))));
            tripItemModel.setDdScore(Double.valueOf(cursor.getString(cursor.getColumnIndex("trip_distract_drive_score"))));
            tripItemModel.setInsight(cursor.getString(cursor.getColumnIndex("trip_insight")));
            tripItemModel.setTripId(cursor.getInt(cursor.getColumnIndex("trip_id")));
            tripItemModel.setAppmode(mAppMode);

            // Rows with a zero or negative start or end time are dropped, so they never reach the
            // week buckets or the first/last date bounds.
            if (tripItemModel.getStartTime() > 0 && tripItemModel.getEndTime() > 0)
                mTripList.add(tripItemModel);
        }
        cursor.close();
    }

    //method to read scores from .csvs in output folder and generates an array of {@Link TripItemModel}
    private void readFromTxtFile() {
        // Builds the same TripItemModel entries as readFromDB, but from <external
        // storage>/<mSDCardFolder>/output_folder/Trip_Summary.csv, appending them to mTripList.
        File extStore = Environment.getExternalStorageDirectory();
        String filePathStr = mSDCardFolder + "/output_folder";
        File outputFolder = new File(extStore, filePathStr);
        File file = new File(outputFolder, "Trip_Summary.csv");

        try {
            // Only IOException, including a missing file, is caught and printed; a malformed line
            // throws an unchecked parse or index exception out of the loop.
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            TripItemModel templateModel;
            while ((line = br.readLine()) != null) {

                // Fields are comma-separated, so no field, the score block included, may contain a
                // comma; fields 0 to 11 are the trip columns in readFromDB's order, 12 is the
                // score block and 13 the insight.
                String[] eachLine = line.split(",");
                // Resetting per line makes field 0 the device id; increReturn pre-increments, so
                // its first call returns 1.
                mStringCount = 0;
                templateModel = new TripItemModel();

                templateModel.setDeviceId(eachLine[mStringCount]);
                templateModel.setStartTime(Long.parseLong(eachLine[increReturn()]));
                templateModel.setEndTime(Long.parseLong(eachLine[increReturn()]));
                templateModel.setGpsFlag(Integer.parseInt(eachLine[increReturn()]));
                templateModel.setStartLat(Double.valueOf(eachLine[increReturn()]));
                templateModel.setStartLng(Double.valueOf(eachLine[increReturn()]));
                templateModel.setEndLat(Double.valueOf(eachLine[increReturn()]));
                templateModel.setEndLng(Double.valueOf(eachLine[increReturn()]));
                templateModel.setTripDistance(eachLine[increReturn()]);
                templateModel.setTripTime(eachLine[increReturn()]);
                templateModel.setAvgSpeed(eachLine[increReturn()]);
                templateModel.setAlertsCount(eachLine[increReturn()]);

                //a temp variable to store the scores column
                String scoreTemp = eachLine[increReturn()];

                //replacing "{" & "}" to make it easy to split
                scoreTemp = scoreTemp.replace("{", "");
                scoreTemp = scoreTemp.replace("}", "");

                //gives an array containing individual scores (overall_ds, overspeed, sudden brake, sudden accel, fast corner & distract driving)
                String[] scoreWords = scoreTemp.split(";");

                // Each score entry is a key:value pair and the piece after the first colon is
                // parsed, e.g. "{a:80;b:92}" becomes "a:80;b:92", whose first entry "a:80" gives
                // 80.0; the six entries must come in the order overall, overspeed, sudden brake,
                // sudden accel, fast corner, distracted driving.
                templateModel.setDrivingScore(Double.valueOf(scoreWords[0].split(":")[1]));
                templateModel.setOsScore(Double.valueOf(scoreWords[1].split(":")[1]));
                templateModel.setSbScore(Double.valueOf(scoreWords[2].split(":")[1]));
                templateModel.setSaScore(Double.valueOf(scoreWords[3].split(":")[1]));
                templateModel.setFcScore(Double.valueOf(scoreWords[4].split(":")[1]));
                templateModel.setDdScore(Double.valueOf(scoreWords[5].split(":")[1]));
                templateModel.setInsight(eachLine[increReturn()]);
                templateModel.setAppmode(mAppMode);

                // Same positive start/end filter as readFromDB.
                if (templateModel.getStartTime() > 0 && templateModel.getEndTime() > 0)
                    mTripList.add(templateModel);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //increment the counter & returns the value
    private int increReturn() {
        // Pre-increment makes successive calls return 1, 2, 3 and so on, in the order the setters
        // run; reordering those setters changes which field each one reads.
        return ++mStringCount;
    }

    private void setCurrentWeek() {

        // mTripList must be non-empty here; onCreate returns before this call when it is empty.
        mFirstDataDate = mTripList.get(0).getStartTime();
        mLastDataDate = mTripList.get(mTripList.size() - 1).getStartTime();

        Calendar calendar = Calendar.getInstance(Locale.GERMAN);

        calendar.setTimeInMillis(mLastDataDate);
        // Moves to the Monday of the newest trip's week as this calendar defines weeks, then to
        // 00:00:01 AM; milliseconds keep the trip time's value. Example: a trip on a Wednesday at
        // 14:20 anchors to that week's Monday at 00:00:01.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 1);
        calendar.set(Calendar.AM_PM, Calendar.AM);
        long mostRecentEntryTime = calendar.getTimeInMillis();

        // Anchor plus seven days minus two minutes, so Monday 00:00:01 gives Sunday 23:58:01 of
        // the same week.
        mWeek4EndDate = mostRecentEntryTime + mDiffWeekTime;

        // Shows the range from the Monday anchor to the week end, both formatted as day and short
        // month.
        String currentWeekRange = CommonMethods.getDateInFormat(mostRecentEntryTime, "dd MMM") + " - " + CommonMethods.getDateInFormat(mWeek4EndDate, "dd MMM");
        mtvCurrentWeek.setText(currentWeekRange);

        setWeeksData();
    }

    //method to set week start & end dates for calculations
    private void setWeeksData() {
        // Each earlier week end is the later one minus exactly seven days of milliseconds, so with
        // mWeek4EndDate on a Sunday at 23:58:01 the other three ends fall on the three preceding
        // Sundays at the same time.
        Calendar calendar = Calendar.getInstance(Locale.GERMAN);

        //++Week 4+++
        calendar.setTimeInMillis(mWeek4EndDate);
        // Week number of the week's end date, using the German-locale calendar's week rules; it
        // becomes that column's axis label.
        mWeek4 = calendar.get(Calendar.WEEK_OF_YEAR);
        //+++

        //+++Week 3+++
        mWeek3EndDate = mWeek4EndDate - mTimeDiff1Week;
        calendar.setTimeInMillis(mWeek3EndDate);
        mWeek3 = calendar.get(Calendar.WEEK_OF_YEAR);
        //+++

        //+++Week 2+++
        mWeek2EndDate = mWeek3EndDate - mTimeDiff1Week;
        calendar.setTimeInMillis(mWeek2EndDate);
        mWeek2 = calendar.get(Calendar.WEEK_OF_YEAR);
        //+++

        //+++Week 1+++
        mWeek1EndDate = mWeek2EndDate - mTimeDiff1Week;
        calendar.setTimeInMillis(mWeek1EndDate);
        mWeek1 = calendar.get(Calendar.WEEK_OF_YEAR);
        //+++

        //start of week 1
        mWeek1StartDate = mWeek1EndDate - mTimeDiff1Week;
    }

    /**
     * The buckets are fields reused across Prev/Next clicks, so they must be emptied before
     * re-sorting or trips from earlier windows would pile up.
     */
    private void clearWeekList() {
        mWeek1List.clear();
        mWeek2List.clear();
        mWeek3List.clear();
        mWeek4List.clear();
    }

    //method which categorises individual weeks scores  into different arrays
    private void setDataSetForWeeks() {
        //clear old data from previous selected week if any
        clearWeekList();
        // Bounds are strict on both sides, so a trip lands in at most one list, and one starting
        // exactly on a boundary millisecond, or outside mWeek1StartDate to mWeek4EndDate, lands in
        // none. Example: with mWeek4EndDate on a Sunday at 23:58:01, a trip on the Tuesday before
        // goes to mWeek4List and one a week earlier to mWeek3List.
        for (TripItemModel trip : mTripList) {

            if (trip.getStartTime() < mWeek4EndDate && trip.getStartTime() > mWeek3EndDate) {
                mWeek4List.add(trip);
            } else if (trip.getStartTime() < mWeek3EndDate && trip.getStartTime() > mWeek2EndDate) {
                mWeek3List.add(trip);
            } else if (trip.getStartTime() < mWeek2EndDate && trip.getStartTime() > mWeek1EndDate) {
                mWeek2List.add(trip);
            } else if (trip.getStartTime() < mWeek1EndDate && trip.getStartTime() > mWeek1StartDate) {
                mWeek1List.add(trip);
            }
        }

        // Must follow the loop because it reads the four lists; setCurrentWeekData and
        // updateScoreBg then read the new mDrivingScore.
        mDrivingScore = getWeeklyAverage();

        setCurrentWeekData();
        // Redraws the chart for the current mGraphMode, so a selected metric stays selected after
        // week navigation.
        updateScoreBg();
    }

    //returns the individual scores of each week, averaged with respect to distance travelled
    private DrivingScoreModel getWeeklyAverage() {

        //a temporary model to store weekly average
        DrivingScoreModel weeklyAvg = new DrivingScoreModel();

        // Each metric is averaged by distance: the sum of score × distance divided by the total
        // distance. Example: trips of 10 km at 80 and 30 km at 60 give (800 + 1800) / 40 = 65.
        double totalScore4 = 0, osScore4 = 0, sbScore4 = 0, saScore4 = 0, fcScore4 = 0, ddScore4 = 0, distance4 = 0;
        for (TripItemModel trip : mWeek4List) {
            // Distance is stored as text; non-numeric text throws NumberFormatException here.
            // Trips with zero or negative distance add nothing to either sum, so they leave the
            // average unchanged.
            Double distanceTemp = Double.valueOf(trip.getTripDistance());

            if (distanceTemp > 0) {
                distance4 += distanceTemp;
                totalScore4 += (trip.getDrivingScore() * distanceTemp);
                osScore4 += (trip.getOsScore() * distanceTemp);
                sbScore4 += (trip.getSbScore() * distanceTemp);
                saScore4 += (trip.getSaScore() * distanceTemp);
                fcScore4 += (trip.getFcScore() * distanceTemp);
                ddScore4 += (trip.getDdScore() * distanceTemp);
            }
        }

        // The int cast truncates (65.9 becomes 65). A week with no positive distance divides 0.0
        // by 0.0, and the cast turns the resulting NaN into 0; if all four weeks come out 0,
        // updateGraphUI hides the chart.
        weeklyAvg.setWeek4Ds((int) (totalScore4 / distance4));
        weeklyAvg.setWeek4os((int) (osScore4 / distance4));
        weeklyAvg.setWeek4sb((int) (sbScore4 / distance4));
        weeklyAvg.setWeek4sa((int) (saScore4 / distance4));
        weeklyAvg.setWeek4fc((int) (fcScore4 / distance4));
        weeklyAvg.setWeek4dd((int) (ddScore4 / distance4));
        // Only the selected week's distance is kept, rounded to two decimals by
        // CommonMethods.roundOff, since that is the only distance the screen shows.
        weeklyAvg.setWeek4Distance(CommonMethods.roundOff(distance4, 2));

        double totalScore3 = 0, osScore3 = 0, sbScore3 = 0, saScore3 = 0, fcScore3 = 0, ddScore3 = 0, distance3 = 0;
        for (TripItemModel trip : mWeek3List) {
            Double distanceTemp = Double.valueOf(trip.getTripDistance());

            if (distanceTemp > 0) {
                distance3 += distanceTemp;
                totalScore3 += (trip.getDrivingScore() * distanceTemp);
                osScore3 += (trip.getOsScore() * distanceTemp);
                sbScore3 += (trip.getSbScore() * distanceTemp);
                saScore3 += (trip.getSaScore() * distanceTemp);
                fcScore3 += (trip.getFcScore() * distanceTemp);
                ddScore3 += (trip.getDdScore() * distanceTemp);
            }
        }

        // Same weighted average and truncation as week 4; no distance is kept for weeks 3, 2 and
        // 1.
        weeklyAvg.setWeek3Ds((int) (totalScore3 / distance3));
        weeklyAvg.setWeek3os((int) (osScore3 / distance3));
        weeklyAvg.setWeek3sb((int) (sbScore3 / distance3));
        weeklyAvg.setWeek3sa((int) (saScore3 / distance3));
        weeklyAvg.setWeek3fc((int) (fcScore3 / distance3));
        weeklyAvg.setWeek3dd((int) (ddScore3 / distance3));

        double totalScore2 = 0, osScore2 = 0, sbScore2 = 0, saScore2 = 0, fcScore2 = 0, ddScore2 = 0, distance2 = 0;
        for (TripItemModel trip : mWeek2List) {
            Double distanceTemp = Double.valueOf(trip.getTripDistance());

            if (distanceTemp > 0) {
                distance2 += distanceTemp;
                totalScore2 += (trip.getDrivingScore() * distanceTemp);
                osScore2 += (trip.getOsScore() * distanceTemp);
                sbScore2 += (trip.getSbScore() * distanceTemp);
                saScore2 += (trip.getSaScore() * distanceTemp);
                fcScore2 += (trip.getFcScore() * distanceTemp);
                ddScore2 += (trip.getDdScore() * distanceTemp);
            }
        }

        weeklyAvg.setWeek2Ds((int) (totalScore2 / distance2));
        weeklyAvg.setWeek2os((int) (osScore2 / distance2));
        weeklyAvg.setWeek2sb((int) (sbScore2 / distance2));
        weeklyAvg.setWeek2sa((int) (saScore2 / distance2));
        weeklyAvg.setWeek2fc((int) (fcScore2 / distance2));
        weeklyAvg.setWeek2dd((int) (ddScore2 / distance2));

        double totalScore1 = 0, osScore1 = 0, sbScore1 = 0, saScore1 = 0, fcScore1 = 0, ddScore1 = 0, distance1 = 0;
        for (TripItemModel trip : mWeek1List) {
            Double distanceTemp = Double.valueOf(trip.getTripDistance());

            if (distanceTemp > 0) {
                distance1 += distanceTemp;
                totalScore1 += (trip.getDrivingScore() * distanceTemp);
                osScore1 += (trip.getOsScore() * distanceTemp);
                sbScore1 += (trip.getSbScore() * distanceTemp);
                saScore1 += (trip.getSaScore() * distanceTemp);
                fcScore1 += (trip.getFcScore() * distanceTemp);
                ddScore1 += (trip.getDdScore() * distanceTemp);
            }
        }

        weeklyAvg.setWeek1Ds((int) (totalScore1 / distance1));
        weeklyAvg.setWeek1os((int) (osScore1 / distance1));
        weeklyAvg.setWeek1sb((int) (sbScore1 / distance1));
        weeklyAvg.setWeek1sa((int) (saScore1 / distance1));
        weeklyAvg.setWeek1fc((int) (fcScore1 / distance1));
        weeklyAvg.setWeek1dd((int) (ddScore1 / distance1));


        return weeklyAvg;
    }

    //method to assign and display individual scores on the score bar
    private void setCurrentWeekData() {

        //+++Overall safe driving score+++
        mtvSdScore.setText(String.valueOf(mDrivingScore.getWeek4Ds()));
        // The score bar shows only the selected week's values; the distance label adds " Kms" to
        // the two-decimal value from getWeeklyAverage.
        mtvDistance.setText(mDrivingScore.getWeek4Distance() + " Kms");
        mtvSdScore.setTextColor(getSDsColor(mDrivingScore.getWeek4Ds()));
        // Text and ring take their colour from the same getSDsColor call, so a number and its ring
        // match; the overall ring uses the medium width and the five metric rings the small width.
        updateProgressBar(getSDsColor(mDrivingScore.getWeek4Ds()), R.id.rl_overall_score_ds, getDegree(mDrivingScore.getWeek4Ds()), Constants.SD_SIZE_MEDIUM);
        //+++

        //+++Overspeed score+++
        mtvOsScore.setText(String.valueOf(mDrivingScore.getWeek4os()));
        mtvOsScore.setTextColor(getSDsColor(mDrivingScore.getWeek4os()));
        updateProgressBar(getSDsColor(mDrivingScore.getWeek4os()), R.id.rl_os_score_ds, getDegree(mDrivingScore.getWeek4os()), Constants.SD_SIZE_SMALL);
        //+++

        //+++Sudden Brake score+++
        mtvSbScore.setText(String.valueOf(mDrivingScore.getWeek4sb()));
        mtvSbScore.setTextColor(getSDsColor(mDrivingScore.getWeek4sb()));
        updateProgressBar(getSDsColor(mDrivingScore.getWeek4sb()), R.id.rl_sd_score_ds, getDegree(mDrivingScore.getWeek4sb()), Constants.SD_SIZE_SMALL);
        //+++

        //+++Sudden Accel score+++
        mtvSaScore.setText(String.valueOf(mDrivingScore.getWeek4sa()));
        mtvSaScore.setTextColor(getSDsColor(mDrivingScore.getWeek4sa()));
        updateProgressBar(getSDsColor(mDrivingScore.getWeek4sa()), R.id.rl_sa_score_ds, getDegree(mDrivingScore.getWeek4sa()), Constants.SD_SIZE_SMALL);
        //+++

        //+++Fast Corner score+++
        mtvFcScore.setText(String.valueOf(mDrivingScore.getWeek4fc()));
        mtvFcScore.setTextColor(getSDsColor(mDrivingScore.getWeek4fc()));
        updateProgressBar(getSDsColor(mDrivingScore.getWeek4fc()), R.id.rl_fc_score_ds, getDegree(mDrivingScore.getWeek4fc()), Constants.SD_SIZE_SMALL);
        //+++

        //+++Distract Driving score+++
        mtvDdScore.setText(String.valueOf(mDrivingScore.getWeek4dd()));
        mtvDdScore.setTextColor(getSDsColor(mDrivingScore.getWeek4dd()));
        updateProgressBar(getSDsColor(mDrivingScore.getWeek4dd()), R.id.rl_dd_score_ds, getDegree(mDrivingScore.getWeek4dd()), Constants.SD_SIZE_SMALL);
        //+++
    }

    //method to return colour of scores depending on their value
    private int getSDsColor(int sdScore) {
        // Thresholds come from Constants: scores at or above SD_SCORE_GOOD are good, at or above
        // SD_SCORE_AVG average, anything lower bad; the same bands colour the chart columns.
        if (sdScore >= Constants.SD_SCORE_GOOD) return ResourcesCompat.getColor(getResources(), R.color.sds_good, null);
        else if (sdScore >= Constants.SD_SCORE_AVG)
            return ResourcesCompat.getColor(getResources(), R.color.sds_average, null);
        else if (sdScore < Constants.SD_SCORE_AVG)
            return ResourcesCompat.getColor(getResources(), R.color.sds_bad, null);

        return ResourcesCompat.getColor(getResources(), R.color.sds_bad, null);
    }

    private void updateProgressBar(int color, int viewPos, int degree, int width) {
        // Draws two arcs on the ring container: SD_MIN_DEGREE to degree in the score colour, then
        // degree to SD_MAX_DEGREE in the neutral colour, so together they span the ring between
        // those two constants.
        RelativeLayout view = findViewById(viewPos);
        DrivingScoreBorderColour drawBorder = new DrivingScoreBorderColour(view);
        //score portion of the ring
        drawBorder.addBorderPortion(getApplicationContext(), color, Constants.SD_MIN_DEGREE, degree, width);
        //remaining portion in neutral colour
        drawBorder.addBorderPortion(getApplicationContext(),
                ResourcesCompat.getColor(getResources(), R.color.sds_neutral, null), degree, Constants.SD_MAX_DEGREE, width);
    }

    //method to return angle / degree for progress bar
    private int getDegree(int value) {
        // Maps a 0–100 score onto 0–360 degrees with rounding: 75 gives 270, 33 gives 118.8 and so
        // 119. Math.round on a double returns a long, hence the cast.
        return (int) Math.round(value * 3.6);
    }

    //updates colour of background of the clicked score section
    private void updateScoreBg() {

        // Each case marks the tapped metric's background as selected and the other four as normal,
        // then redraws the chart with that metric's four weekly averages, oldest week first; the
        // overall section's own background is not changed here.
        switch (mGraphMode) {

            case OVERSPEED_MODE:
                mllOsScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_selected));
                mllSbScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllSaScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllFcScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllDdScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));

                updateGraphUI(mDrivingScore.getWeek1os(), mDrivingScore.getWeek2os(), mDrivingScore.getWeek3os(), mDrivingScore.getWeek4os());
                mGraphHeader.setText("OverSpeed Trend");

                break;
            case SUDDEN_BRAKE_MODE:
                mllOsScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllSbScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_selected));
                mllSaScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllFcScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllDdScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));

                mGraphHeader.setText("Sudden Brake Trend");
                updateGraphUI(mDrivingScore.getWeek1sb(), mDrivingScore.getWeek2sb(), mDrivingScore.getWeek3sb(), mDrivingScore.getWeek4sb());

                break;
            case SUDDEN_ACCEL_MODE:
                mllOsScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllSbScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllSaScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_selected));
                mllFcScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllDdScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));

                mGraphHeader.setText("Sudden Acceleration Trend");
                updateGraphUI(mDrivingScore.getWeek1sa(), mDrivingScore.getWeek2sa(), mDrivingScore.getWeek3sa(), mDrivingScore.getWeek4sa());

                break;
            case FAST_CORNER_MODE:
                mllOsScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllSbScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllSaScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllFcScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_selected));
                mllDdScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));

                mGraphHeader.setText("Fast Cornering Trend");
                updateGraphUI(mDrivingScore.getWeek1fc(), mDrivingScore.getWeek2fc(), mDrivingScore.getWeek3fc(), mDrivingScore.getWeek4fc());

                break;
            case DISTRACT_DRIVE_MODE:
                mllOsScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllSbScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllSaScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllFcScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllDdScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_selected));

                mGraphHeader.setText("Distracted Driving Trend");
                updateGraphUI(mDrivingScore.getWeek1dd(), mDrivingScore.getWeek2dd(), mDrivingScore.getWeek3dd(), mDrivingScore.getWeek4dd());

                break;
            case OVERALL_MODE:
                mllOsScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllSbScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllSaScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllFcScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));
                mllDdScore.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_score_normal));

                mGraphHeader.setText("Overall Score Trend");
                updateGraphUI(mDrivingScore.getWeek1Ds(), mDrivingScore.getWeek2Ds(), mDrivingScore.getWeek3Ds(), mDrivingScore.getWeek4Ds());
                break;
        }
    }

    //method to generate graph (column) with scores {from week 1 to week 4} of selected section
    private void updateGraphUI(int week1, int week2, int week3, int week4) {

        //+++Hide graph if no values are present+++
        if (week1 == 0 && week2 == 0 && week3 == 0 && week4 == 0) {
            // With every week at 0 there is nothing to plot, so the card is hidden; this includes
            // weeks whose average became 0 for lack of distance. Any nonzero week makes it visible
            // again.
            mGraphCard.setVisibility(View.GONE);
            return;
        }

        mGraphCard.setVisibility(View.VISIBLE);

        //+++Set height to view dynamically as per screen density+++
        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) mPastWeekData.getLayoutParams();
        // Fixes the chart height at 200 dp in pixels for this screen's density, e.g. 400 px at a
        // density of 2.0; the float result is truncated to int.
        layoutParams1.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, mMetrics);
        mPastWeekData.setLayoutParams(layoutParams1);

        //+++Graph creation code+++
        // One subcolumn in each of the 4 week columns.
        List<Column> columns = new ArrayList<>();

        List<SubcolumnValue> values;

        //Week 1 data
        values = new ArrayList<>();
        // Each column is coloured by the same bands as the score rings, and its value label shows
        // without the column being selected.
        values.add(new SubcolumnValue(week1, getSDsColor(week1)));
        Column column1 = new Column(values);
        column1.setHasLabels(true);
        column1.setHasLabelsOnlyForSelected(false);
        columns.add(column1);

        //Week 2 data
        values = new ArrayList<>();
        values.add(new SubcolumnValue(week2, getSDsColor(week2)));
        Column column2 = new Column(values);
        column2.setHasLabels(true);
        column2.setHasLabelsOnlyForSelected(false);
        columns.add(column2);

        //Week 3 data
        values = new ArrayList<>();
        values.add(new SubcolumnValue(week3, getSDsColor(week3)));
        Column column3 = new Column(values);
        column3.setHasLabels(true);
        column3.setHasLabelsOnlyForSelected(false);
        columns.add(column3);

        //Week 4 data
        values = new ArrayList<>();
        values.add(new SubcolumnValue(week4, getSDsColor(week4)));
        Column column4 = new Column(values);
        column4.setHasLabels(true);
        column4.setHasLabelsOnlyForSelected(false);
        columns.add(column4);

        // Column index i lines up with axis value i below, so columns are added oldest to newest
        // to match the WK labels.
        ColumnChartData data = new ColumnChartData(columns);

        //+++setting x-axis+++
        List<AxisValue> axisValues = new ArrayList<>();

        // Labels use the week numbers from setWeeksData: index 0 is mWeek1, the oldest, and index
        // 3 is mWeek4, the selected week.
        for (int i = 0; i < 4; i++) {
            AxisValue xAxisOne = new AxisValue(i); //X-Axis values
            //Setting Labels
            if (i == 0) {
                xAxisOne.setLabel("WK " + mWeek1);
            } else if (i == 1) {
                xAxisOne.setLabel("WK " + mWeek2);
            } else if (i == 2) {
                xAxisOne.setLabel("WK " + mWeek3);
            } else if (i == 3) {
                xAxisOne.setLabel("WK " + mWeek4);
            }
            axisValues.add(xAxisOne);
        }

        Axis xAxis = new Axis(axisValues);
        xAxis.setTextColor(Color.BLACK);
        data.setAxisXBottom(xAxis);
        //+++

        mPastWeekData.setColumnChartData(data);


        // With zoom off, the four columns stay fixed in view.
        mPastWeekData.setZoomEnabled(false);
    }


    @Override
    public void onClick(View v) {

        // Week arrows move the four-week window and recompute everything; section taps only change
        // the chart's metric.
        switch (v.getId()) {

            case R.id.iv_prev_week:
                // Moves back only if the new week end would still be at or after the oldest trip's
                // start, so the selected week's end never falls before the oldest trip.
                if (mWeek4EndDate - mTimeDiff1Week >= mFirstDataDate) {

                    //+++Switch to prev week
                    mWeek4EndDate -= mTimeDiff1Week;
                    //+++

                    long startTime = mWeek4EndDate - mDiffWeekTime;
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(startTime);
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    calendar.set(Calendar.HOUR, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 1);
                    calendar.set(Calendar.AM_PM, Calendar.AM);

                    // The shown start is the week end minus seven days plus two minutes, i.e. the
                    // Monday 00:00:01 the window was built from, matching the range setCurrentWeek
                    // shows.
                    String currentWeekRange = CommonMethods.getDateInFormat(startTime, "dd MMM") + " - " + CommonMethods.getDateInFormat(mWeek4EndDate, "dd MMM");
                    mtvCurrentWeek.setText(currentWeekRange);

                    // Boundaries must be recomputed before re-sorting, as setDataSetForWeeks reads
                    // all four end dates and mWeek1StartDate.
                    setWeeksData();

                    setDataSetForWeeks();
                } else {
                    Toast.makeText(this, "No data in that range", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.iv_next_week:
                // Moves forward only while the current week end is at or before the newest trip's
                // start, which keeps the window from advancing past the week that holds the newest
                // trip.
                if (mWeek4EndDate <= mLastDataDate) {

                    //+++Switch to next week
                    mWeek4EndDate += mTimeDiff1Week;
                    //+++

                    long startTime = mWeek4EndDate - mDiffWeekTime;
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(startTime);
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    calendar.set(Calendar.HOUR, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 1);
                    calendar.set(Calendar.AM_PM, Calendar.AM);

                    String currentWeekRange = CommonMethods.getDateInFormat(startTime, "dd MMM") + " - " + CommonMethods.getDateInFormat(mWeek4EndDate, "dd MMM");
                    mtvCurrentWeek.setText(currentWeekRange);

                    setWeeksData();

                    setDataSetForWeeks();
                } else {
                    Toast.makeText(this, "No data in that range", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ll_over_speed:
                // Only the metric changes; the buckets and mDrivingScore are reused, so these taps
                // do not recompute any averages.
                mGraphMode = OVERSPEED_MODE;
                updateScoreBg();
                break;
            case R.id.ll_sudden_brake:
                mGraphMode = SUDDEN_BRAKE_MODE;
                updateScoreBg();
                break;
            case R.id.ll_sudden_accel:
                mGraphMode = SUDDEN_ACCEL_MODE;
                updateScoreBg();
                break;
            case R.id.ll_fast_corner:
                mGraphMode = FAST_CORNER_MODE;
                updateScoreBg();
                break;
            case R.id.ll_distract_driving:
                mGraphMode = DISTRACT_DRIVE_MODE;
                updateScoreBg();
                break;
            case R.id.ll_overall_score:
                mGraphMode = OVERALL_MODE;
                updateScoreBg();
                break;
        }
    }
}
