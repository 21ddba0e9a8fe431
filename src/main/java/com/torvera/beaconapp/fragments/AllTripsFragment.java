/*
 * Lists the stored trips newest first, showing a trip's date only on the first trip of each date,
 * or an empty-state view when there are none. The list is rebuilt from the database on creation,
 * on a "data_update" local broadcast carrying "script_called" while the fragment is visible, on
 * the adapter's onDataChanged callback, and on resume after a trip was clicked. The last two also
 * smooth-scroll to the given position. A calendar menu item opens a date-range picker and swaps in
 * an adapter holding only the trips in that range. The receiver is registered in onResume and
 * unregistered in onPause.
 */
package com.torvera.beaconapp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvera.beaconapp.R;
import com.torvera.beaconapp.adapters.AllTripsAdapter;
import com.torvera.beaconapp.sdk.model.DBModule;
import com.torvera.beaconapp.sdk.model.TripItemModel;
import com.torvera.beaconapp.sdk.utils.DBMethods;
import com.torvera.beaconapp.utils.AutoBeaconAnalytics;

import java.util.ArrayList;
import java.util.Collections;

public class AllTripsFragment extends Fragment implements AllTripsAdapter.AllTripsInterface {

    private View mFragmentView = null;
    private RecyclerView mAllTripsView;
    private AllTripsAdapter mAllTripsAdapter;
    private ArrayList<TripItemModel> mTripList = new ArrayList<>();
    private LinearLayout mLlNoDataView;
    private long mFileLastModified = 0;
    private String mSDCardFolder = "PhoneAppR";
    private SharedPreferences mSharedPrefs;
    String mAppMode;
    private int mStringCount;
    private FirebaseAnalytics mFirebaseAnalytics = null;
    private DBModule dbModule;

    /**
     * Reloads the list when a trip end reports "script_called", on the UI thread because the
     * reload rebuilds the list's views.
     */
    private BroadcastReceiver mFileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // requireActivity throws IllegalStateException if the fragment is no longer attached
            // when the broadcast arrives.
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // While the fragment is not visible, broadcasts are dropped rather than
                    // queued.
                    if (AllTripsFragment.this != null && AllTripsFragment.this.isVisible()) {
                        if (intent.getStringExtra("message").equals("script_called"))
                            initData();
                    }

                }
            });
        }
    };

    public AllTripsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_all_trips, container, false);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        dbModule  =DBModule.getDatabase(getActivity().getApplicationContext());
        // An empty or unknown mode matches neither branch, so the folder keeps its initial
        // "PhoneAppR".
        mAppMode = mSharedPrefs.getString("app_mode", "");
        if (mAppMode.equals("BEACON")) {
            mSDCardFolder = "AutoBeacon";
        } else if (mAppMode.equals("DEVICE_ACCEL")) {
            mSDCardFolder = "PhoneAppR";
        }

        // Needed so that onOptionsItemSelected receives the calendar menu item.
        setHasOptionsMenu(true);
        mFragmentView = rootView;
        initViews(rootView);
        // Must come after initViews, because updateListView uses the RecyclerView and the
        // empty-state view.
        initData();
        AutoBeaconAnalytics.updateFirebaseEvent(mFirebaseAnalytics, "all_trips_fragment", "action");
        return rootView;
    }
    /**
     * A value of -1 means no pending scroll. onTripDetailsClicked sets it, and onResume consumes
     * it and resets it.
     */
    private int mPosition = -1;
    RecyclerView.SmoothScroller mSmoothScroller;
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_calendar:
                // With an empty list the picker is never opened; only the toast is shown.
                if(mTripList.size()>0) {
                    Toast.makeText(getActivity(),"Select a date range",Toast.LENGTH_SHORT).show();
                    showCalendar();
                }
                else
                {
                    Toast.makeText(getActivity(),"No data to display",Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }

        // Returns true for every item, including unknown ones, so the menu event always counts as
        // handled here.
        return true;
    }
    private void showCalendar() {

        MaterialDatePicker.Builder<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker()
                .setTheme(R.style.Widget_AppTheme_MaterialDatePicker);

        CalendarConstraints.Builder constraintsBuilder =
                new CalendarConstraints.Builder();

        // The constraints are left empty, so any date range can be picked.
        builder.setCalendarConstraints(constraintsBuilder.build());
        final MaterialDatePicker<Pair<Long, Long>> materialDatePicker = builder.build();
        materialDatePicker.show(getActivity().getSupportFragmentManager(), materialDatePicker.toString());
        materialDatePicker.addOnPositiveButtonClickListener(
                new MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>>() {
                    @Override
                    public void onPositiveButtonClick(Pair<Long, Long> selection) {
                        Long start = selection.first;
                        Long endWOTime = selection.second;
                        // include the whole last selected day
                        Long end = endWOTime + (24 * 60 * 60 * 1000L);
                        // If the last picked day starts at T ms, the end passed on is T +
                        // 86,400,000, which is midnight after that day.
                        updateDateRange(start, end);
                    }
                });
    }

    /**
     * The filtered adapter gets this fragment's interface, as the full list's does, so trip
     * clicks and role changes in a filtered list reach the fragment.
     */
    private void updateDateRange(Long start, Long end) {
        ArrayList<TripItemModel> list=DBMethods.getDataByDateRange(requireContext(),start,end);
        // Applies the same newest-first ordering and date blanking as the full list.
        list=reverseTripList(list);
        // An empty range keeps the current adapter and only shows a toast.
        if (list.size() > 0) {
            mAllTripsAdapter = new AllTripsAdapter(list, getContext());
            mAllTripsAdapter.setInterface(this);
            mAllTripsView.setAdapter(mAllTripsAdapter);
        } else {
            Toast.makeText(getActivity(),"No data for the selected range",Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause, so broadcasts arrive only while the fragment is
        // resumed.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(mFileUpdateReceiver, new IntentFilter("data_update"));

        // On return from a trip's details, the list is reloaded and scrolled back to the clicked
        // trip, then the flag is reset so later resumes do not scroll.
        if(mPosition>=0)
        {
            initData();
            updatePosition(mPosition);
            mPosition=-1;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mFileUpdateReceiver);
    }

    private void initViews(View view) {
        mAllTripsView = view.findViewById(R.id.rv_all_trips);
        mLlNoDataView = view.findViewById(R.id.ll_no_data_view);
    }

    private void initData() {
        readDataFromDB();
        updateListView();
    }

    private void updateListView() {
        if (mTripList.size() > 0) {
            mLlNoDataView.setVisibility(View.GONE);
            mAllTripsView.setVisibility(View.VISIBLE);

            // A fresh layout manager and adapter are set on each reload, which resets the scroll
            // to the top; callers that need a position call updatePosition afterwards.
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            mAllTripsView.setLayoutManager(mLayoutManager);
            // reverseTripList reverses mTripList itself and edits its models, so it must run only
            // once per list fresh from readDataFromDB. A second pass would restore the old order
            // with dates already blanked.
            ArrayList<TripItemModel> list = reverseTripList(mTripList);
            mAllTripsAdapter = new AllTripsAdapter(list, getContext());
            mAllTripsAdapter.setInterface(this);
            mAllTripsView.setAdapter(mAllTripsAdapter);

        } else {
            mAllTripsView.setVisibility(View.GONE);
            mLlNoDataView.setVisibility(View.VISIBLE);
        }
    }

    // Reverses the list in place and blanks the date of trips that share the previous trip's date
    private ArrayList<TripItemModel> reverseTripList(ArrayList<TripItemModel> tripList) {
        Collections.reverse(tripList);
        String prevDate = "";
        for (TripItemModel itemModel : tripList) {
            // The first trip always keeps its date. For dates A, A, B in order the result is A,
            // "", B. A trip whose own date is empty resets prevDate, so the next trip is treated
            // as a first one.
            if (prevDate.isEmpty()) {
                prevDate = itemModel.getTripDate();
                itemModel.setTripDate(prevDate);
            } else if (prevDate.equals(itemModel.getTripDate())) {
                itemModel.setTripDate("");
            } else {
                prevDate = itemModel.getTripDate();
                itemModel.setTripDate(prevDate);
            }
        }
        return tripList;
    }

    private void readDataFromDB() {
        mTripList.clear();
        // The field is pointed at the list returned from the database, replacing the list just
        // cleared.
        mTripList= DBMethods.getAllTrips(requireContext());
    }

    /**
     * Called by the adapter. Rebuilds the list, then scrolls to the given position because the
     * rebuild resets the scroll.
     */
    @Override
    public void onDataChanged(int position) {
        initData();
        updatePosition(position);
    }

    private void updatePosition(int position) {

        mSmoothScroller = new LinearSmoothScroller(getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                // SNAP_TO_START brings the target item to the top edge of the list rather than
                // just into view.
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        mSmoothScroller.setTargetPosition(position);
        // Uses the layout manager that updateListView sets when the list is not empty.
        mAllTripsView.getLayoutManager().startSmoothScroll(mSmoothScroller);

    }

    @Override
    public void onTripDetailsClicked(int position) {
        // Only records the position. The reload and scroll happen in onResume when this fragment
        // comes back to the foreground.
        mPosition = position;
    }
}
