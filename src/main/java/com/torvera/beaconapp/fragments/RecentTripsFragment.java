/*
 * Shows the driver's recent trips. On creation, and on each "script_called" data_update broadcast,
 * it reads trips from the database, keeps at most five for the list, and computes a
 * distance-weighted average driving score over all fetched trips. initData runs readDataFromDB
 * before updateTripViews because the views read the list, count, distance and score fields that
 * the read fills. The score drives a ring drawn as two arcs, a colour band and a percentile text.
 * The adapter calls back through onDataChanged to reload and scroll, and the broadcast receiver is
 * registered only between onResume and onPause.
 */
package com.torvera.beaconapp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvera.beaconapp.R;
import com.torvera.beaconapp.activities.DrivingScoreActivity;
import com.torvera.beaconapp.adapters.RecentTripsAdapter;
import com.torvera.beaconapp.sdk.model.TripDataModel;
import com.torvera.beaconapp.sdk.model.TripItemModel;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.Constants;
import com.torvera.beaconapp.sdk.utils.DBMethods;
import com.torvera.beaconapp.sdk.utils.LogUtil;
import com.torvera.beaconapp.utils.AutoBeaconAnalytics;
import com.torvera.beaconapp.utils.DrivingScoreBorderColour;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RecentTripsFragment extends Fragment implements RecentTripsAdapter.RecentTripsInterface {
    //Local Variables
    private ArrayList<TripItemModel> mTripList = new ArrayList<>();
    /**
     * Source records for updateTripList; each one whose times parse is turned into a TripItemModel
     * and appended to mTripList.
     */
    private ArrayList<TripDataModel> mTripData = new ArrayList<>();
    /**
     * Distance-weighted average of trip driving scores, truncated to int; it is 0 when no distance
     * was fetched, because 0.0/0.0 is NaN and casting NaN to int yields 0.
     */
    private int mAvgScore = 0;
    private TextView mAvgDrivingScore, mSummary1, mSummary2;
    private RecentTripsAdapter mRecentTripsAdapter;
    private View mFragmentView = null;
    private ImageView mIvDrivingScore;
    private LinearLayout mLlNoDataView;
    private RecyclerView mRecentTripsView;
    private SharedPreferences mSharedPrefs;
    /**
     * Summed over every fetched trip, not only the ones shown in the list, then rounded to two
     * decimals.
     */
    private double mTotalDistance = 0;
    /**
     * Counts all fetched trips, so it can exceed the five rows the list shows.
     */
    private int mNoOfTrips = 0;
    /**
     * readDataFromDB notifies the existing adapter only when this is non-zero.
     */
    private long mFileLastModified = 0L;
    /**
     * Rebuilt on every onDataChanged call so each scroll gets a fresh target position.
     */
    RecyclerView.SmoothScroller mSmoothScroller;
    private FirebaseAnalytics mFirebaseAnalytics = null;

    public RecentTripsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View rootView = inflater.inflate(R.layout.fragment_recent_trips, container, false);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // Kept so updateProgressBar can find the score ring layout by id after onCreateView
        // returns.
        mFragmentView = rootView;
        setHasOptionsMenu(true);
        // initViews must run before initData, since updateTripViews writes into the views it looks
        // up.
        initViews(rootView);
        initData();
        AutoBeaconAnalytics.updateFirebaseEvent(mFirebaseAnalytics, "recent_trips_fragment", "action");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so reloads only happen while the fragment is
        // resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFileUpdateReceiver, new
                IntentFilter("data_update"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFileUpdateReceiver);
    }

    private void initViews(View rootView) {
        mAvgDrivingScore = rootView.findViewById(R.id.tv_sds);
        mSummary1 = rootView.findViewById(R.id.tv_summary_1);
        mSummary2 = rootView.findViewById(R.id.tv_summary_2);
        mRecentTripsView = rootView.findViewById(R.id.rv_recent_trips);
        mIvDrivingScore = rootView.findViewById(R.id.iv_more_details);
        mLlNoDataView = rootView.findViewById(R.id.ll_no_data_view);

        //Click check
        mIvDrivingScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen opens only when at least one trip was loaded; otherwise a
                // short toast is shown instead.
                if (mTripList.size() > 0) {
                    Intent i = new Intent(getActivity(), DrivingScoreActivity.class);
                    startActivity(i);
                } else {
                    Toast.makeText(getContext(), "No data to display", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Converts mTripData into list items, appending to mTripList without clearing it, and
     * recomputes count, rounded distance and weighted average the same way readDataFromDB does;
     * the adapter it builds gets no callback interface.
     */
    private void updateTripList() {
        Double totalDistance = 0.0, analytical = 0.0, weighted = 0.0;
        for (TripDataModel t : mTripData) {
            TripItemModel item = new TripItemModel();
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            // Both timestamps are parsed before anything is copied or summed, so a ParseException
            // drops the whole trip: it is not listed and adds nothing to the distance or score
            // totals.
            try {
                item.setStartTime(formatter.parse(t.getStartTime()).getTime());
                item.setEndTime(formatter.parse(t.getEndTime()).getTime());
                item.setStartLat(t.getStartLat());
                item.setStartLng(t.getStartLng());
                item.setEndLat(t.getEndLat());
                item.setEndLng(t.getEndLng());
                item.setAvgSpeed(String.valueOf(t.getAvgSpeed()));
                item.setTripTime(String.valueOf(t.getTripTime()));
                item.setTripDistance(String.valueOf(t.getTripDistance()));
                item.setAlertsCount(String.valueOf(t.getAlertsCount()));
                item.setDrivingScore(Double.valueOf(t.getScoresList().getSD()));
                item.setOsScore(Double.valueOf(t.getScoresList().getOS()));
                item.setSaScore(Double.valueOf(t.getScoresList().getHA()));
                item.setSbScore(Double.valueOf(t.getScoresList().getSB()));
                item.setFcScore(Double.valueOf(t.getScoresList().getFC()));
                item.setDdScore(Double.valueOf(t.getScoresList().getDD()));
                item.setInsight(t.getInsight());
                item.setGpsFlag(0);

                Double distance = t.getTripDistance();
                totalDistance = totalDistance + distance;
                Double sdscore = item.getDrivingScore();
                analytical = analytical + sdscore;

                // Each score counts in proportion to its distance; for example 10 km at 80 and 30
                // km at 90 give 800 + 2700 = 3500.
                weighted = weighted + (sdscore * distance);

                //add values to list
                mTripList.add(item);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        //if there are trips to display on the screen
        mNoOfTrips = mTripList.size();
        mTotalDistance = CommonMethods.roundOff(totalDistance, 2);
        // Continuing the example, 3500 / 40 = 87.5, truncated to 87; with no parsed trips this is
        // NaN and becomes 0.
        mAvgScore = (int) (weighted / totalDistance);
        if (mTripList.size() > 0) {
            // update views
            updateProgressBar(getSDsColor(mAvgScore), R.id.rl_sd_score_rt_avg, getDegree(mAvgScore), Constants.SD_SIZE_LARGE);
            mAvgDrivingScore.setText(String.valueOf(mAvgScore));
            mAvgDrivingScore.setTextColor(getSDsColor(mAvgScore));
            updateSummary();
            //update the list
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            mRecentTripsView.setLayoutManager(layoutManager);
            mRecentTripsAdapter = new RecentTripsAdapter(mTripList, getContext());
            mRecentTripsView.setAdapter(mRecentTripsAdapter);
        }
    }

    private void initData() {
        // load the old trips
        readDataFromDB();
        // The views are only drawn when the list has at least one trip, which updateTripViews
        // checks.
        updateTripViews();
    }

    private void updateTripViews() {
        // Each refresh builds a new layout manager and adapter around the current mTripList, so a
        // list that readDataFromDB replaced with a new object still reaches the view.
        if (mTripList.size() > 0) {
            mLlNoDataView.setVisibility(View.GONE);

            // update views
            updateProgressBar(getSDsColor(mAvgScore), R.id.rl_sd_score_rt_avg,
                    getDegree(mAvgScore), Constants.SD_SIZE_LARGE);
            mAvgDrivingScore.setText(String.valueOf(mAvgScore));
            mAvgDrivingScore.setTextColor(getSDsColor(mAvgScore));
            updateSummary();

            //update the list
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            mRecentTripsView.setLayoutManager(layoutManager);

            mRecentTripsAdapter = new RecentTripsAdapter(mTripList, getContext());
            // Only this adapter gets the callback, which routes item changes to onDataChanged.
            mRecentTripsAdapter.setInterface(this);
            mRecentTripsView.setAdapter(mRecentTripsAdapter);
        } else {
            mLlNoDataView.setVisibility(View.VISIBLE);
            mAvgDrivingScore.setText("0");
            mAvgDrivingScore.setTextColor(getSDsColor(0));
            // With an empty list mNoOfTrips is 0, so this always ends in "over 0 trips".
            mSummary1.setText(mTotalDistance + " kms recorded over " + mNoOfTrips + " trips");
        }
    }

    /**
     * Because mAvgScore is an int, the bands are 99 and up, 95 to 98, 91 to 94, and 90 or below.
     */
    private void updateSummary() {
        if (mAvgScore > 98) {
            mSummary2.setText("You are in the top 5%");
        } else if (mAvgScore <= 98 && mAvgScore >= 95) {
            mSummary2.setText("You are in the top 25%");
        } else if (mAvgScore > 90 && mAvgScore < 95) {
            mSummary2.setText("You are in the top 50%");
        } else {
            mSummary2.setText("You are below the median score");
        }
        mSummary1.setText(mTotalDistance + " kms recorded over " + mNoOfTrips + " trips");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The calendar action is hidden while this fragment's menu is shown.
        menu.findItem(R.id.action_calendar).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads the newest trips and fills the list, count, total distance and average score that
     * updateTripViews reads.
     */
    private void readDataFromDB() {
        if (mTripList != null) {
            mTripList.clear();
        }
        Double totalDistance = 0.0, weighted = 0.0;
        // Totals below cover every returned trip, while the list keeps only the first five.
        ArrayList<TripItemModel> items = DBMethods.getNTrips(requireContext(), 10);
        for (TripItemModel obj : items) {
            // Trip distance is stored as text and parsed here; a non-numeric value throws
            // NumberFormatException out of this method.
            double tripDistance = Double.parseDouble(obj.getTripDistance());
            totalDistance = totalDistance + tripDistance;
            Double sdscore = obj.getDrivingScore();
            weighted = weighted + (sdscore * tripDistance);
            try {
                LogUtil.writeToTxtFile("Recent Trips : Trip id : " + obj.getTripId());
            } catch (Exception e) {
                LogUtil.writeToTxtFile("Recent trips : Error fetching user details or user details not available");
                e.printStackTrace();
            }
        }
        //if there are trips to display on the screen
        //Create new list with only small number of trips for the recycler view
        int size = items.size();
        // Five or fewer trips are copied whole into a new list; with six or more, the first five
        // go into the cleared existing list.
        if (size < 6) {
            mTripList = new ArrayList<>(items);
        } else {
            mTripList.add(items.get(0));
            mTripList.add(items.get(1));
            mTripList.add(items.get(2));
            mTripList.add(items.get(3));
            mTripList.add(items.get(4));
        }
        mNoOfTrips = size;
        mTotalDistance = CommonMethods.roundOff(totalDistance, 2);
        // For example, trips of 10 km at 80 and 30 km at 90 give (800 + 2700) / 40 = 87.5, stored
        // as 87.
        mAvgScore = (int) (weighted / totalDistance);
        if (mFileLastModified != 0L) {
            mRecentTripsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Scores at or above SD_SCORE_GOOD get the good colour, scores at or above SD_SCORE_AVG get
     * the average colour, and everything lower gets the bad colour.
     */
    private int getSDsColor(int progress) {
        if (progress >= Constants.SD_SCORE_GOOD)
            return ResourcesCompat.getColor(getResources(), R.color.sds_good, null);
        else if (progress >= Constants.SD_SCORE_AVG)
            return ResourcesCompat.getColor(getResources(), R.color.sds_average, null);
        else if (progress < Constants.SD_SCORE_AVG)
            return ResourcesCompat.getColor(getResources(), R.color.sds_bad, null);
        else
            return ResourcesCompat.getColor(getResources(), R.color.sds_bad, null);
    }

    /**
     * Draws the ring in two arcs: the score colour from SD_MIN_DEGREE up to degree, then the
     * neutral colour from degree to SD_MAX_DEGREE, so the coloured share grows with the score.
     */
    private void updateProgressBar(int color, int id, int degree, int widthType) {
        RelativeLayout layout = mFragmentView.findViewById(id);
        DrivingScoreBorderColour drivingScoreBorderColour = new DrivingScoreBorderColour(layout);
        drivingScoreBorderColour.addBorderPortion(getActivity().getApplicationContext(), color, Constants.SD_MIN_DEGREE, degree, widthType);
        drivingScoreBorderColour.addBorderPortion(getActivity().getApplicationContext(),
                ResourcesCompat.getColor(getResources(), R.color.sds_neutral, null),
                degree, Constants.SD_MAX_DEGREE, widthType);
    }

    private int getDegree(int progress) {
        // Maps a 0–100 score onto 0–360 degrees; for example, 87 × 3.6 = 313.2, which rounds to
        // 313.
        return (int) Math.round(progress * 3.6);
    }

    /**
     * Called by the adapter; reloads everything, then scrolls so the item at position sits at the
     * top.
     */
    @Override
    public void onDataChanged(int position) {
        initData();
        mSmoothScroller = new LinearSmoothScroller(getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
        mSmoothScroller.setTargetPosition(position);
        // initData has just installed a new layout manager, so the scroll runs on that one.
        mRecentTripsView.getLayoutManager().startSmoothScroll(mSmoothScroller);
    }

    private BroadcastReceiver mFileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The reload redraws the views, so it runs on the UI thread.
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hidden fragments skip the reload; only a "message" extra equal to
                    // "script_called" triggers it.
                    if (RecentTripsFragment.this != null && RecentTripsFragment.this.isVisible()) {
                        String sourceCall = intent.getStringExtra("message");
                        if (sourceCall.equals("script_called"))
                            initData();
                    }
                }
            });
        }
    };
}
