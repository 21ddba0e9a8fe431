/*
 * Binds a list of trips to RecyclerView rows, one trip per row, and lets the user open a trip or
 * edit its role and vehicle choice. Each row shows the score as a number and a coloured ring, plus
 * distance, duration, end time and role and vehicle icons. An optional date header shows the day's
 * total distance. Tapping the icon area stores the row position and its current values in fields,
 * then opens UserRoleDialogFragment with this adapter as listener. onConfirm later reads those
 * stored fields to detect changes, sends the update over the network, and writes it to the local
 * database.
 */
package com.torvera.beaconapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.torvera.beaconapp.R;
import com.torvera.beaconapp.activities.TripDetailsActivity;
import com.torvera.beaconapp.dialogs.UserRoleDialogFragment;
import com.torvera.beaconapp.sdk.model.TripItemModel;
import com.torvera.beaconapp.sdk.network.VolleyResult;
import com.torvera.beaconapp.sdk.network.VolleyService;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.Constants;
import com.torvera.beaconapp.sdk.utils.DBMethods;
import com.torvera.beaconapp.sdk.utils.VolleyNetworkCalls;
import com.torvera.beaconapp.utils.DrivingScoreBorderColour;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AllTripsAdapter extends RecyclerView.Adapter<AllTripsAdapter.AllTripsViewHolder> implements UserRoleDialogFragment.Listener {

    /**
     * The list is used as given, not copied, so the caller must notify the adapter after changing
     * it.
     */
    private ArrayList<TripItemModel> mDataSet;
    private Context mContext;
    private SharedPreferences mSharedPrefs;
    /**
     * Must be set through setInterface before any row is tapped, because both click paths call it
     * without a null check.
     */
    private AllTripsInterface mAllTripsInterface;
    /**
     * Position of the row last tapped, set before the dialog opens; onConfirm reports this
     * position back, so it always refers to the most recent tap.
     */
    private int mPosition;
    /**
     * Replaced each time onCreateViewHolder runs, so onConfirm sends through the instance built
     * for the newest holder.
     */
    private VolleyService mVolleyService;

    /**
     * Values of the tapped row at tap time, with "0" when the model returns null; onConfirm
     * compares the dialog result with them to decide whether anything changed.
     */
    String mUserConfirm;
    String mUserRole;
    String mUserVehicle;

    public AllTripsAdapter(ArrayList<TripItemModel> data, Context context) {
        this.mDataSet = data;
        this.mContext = context;
    }

    public void setInterface(AllTripsInterface allTripsInterface) {
        this.mAllTripsInterface = allTripsInterface;
    }

    /**
     * Builds the result callback for network updates. On success it shows the "response" text, or
     * else "responseMessage", and shows nothing when neither key exists. On error it shows a fixed
     * failure toast.
     */
    public void initVolley() {
        VolleyResult volleyResult = new VolleyResult() {
            @Override
            public void onSuccess(JSONObject request, JSONObject response, String tag) {
                if (response.has("response")) {
                    try {
                        Toast.makeText(mContext,response.getString("response"),Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (response.has("responseMessage")) {
                    try {
                        Toast.makeText(mContext,response.getString("responseMessage"),Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(JSONObject request, VolleyError error, String tag) {
                Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.tt_data_update_fail), Toast.LENGTH_SHORT).show();
            }
        };
        mVolleyService = new VolleyService(volleyResult, mContext.getApplicationContext());
    }

    @Override
    public AllTripsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing false to inflate lets the RecyclerView attach the row itself, as its layout
        // manager requires.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_all_trips, viewGroup, false);
        final AllTripsViewHolder allTripsViewHolder = new AllTripsViewHolder(view);
        // Preferences are loaded here rather than in the constructor, so onConfirm depends on at
        // least one holder having been created; a tap guarantees that.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        initVolley();
        allTripsViewHolder.mAllTrips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION is returned when the holder has been removed or the data change is
                // not yet laid out; acting on it would index the list with -1.
                int pos = allTripsViewHolder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return;
                mPosition = pos;
                // The listener is told first; only then does the adapter start TripDetailsActivity
                // with the tapped model under the "trip_data" extra.
                mAllTripsInterface.onTripDetailsClicked(mPosition);
                TripItemModel singleTripData = mDataSet.get(pos);
                Context context = view.getContext();
                Intent intent = new Intent(context, TripDetailsActivity.class);
                intent.putExtra("trip_data", singleTripData);
                context.startActivity(intent);
            }
        });

        allTripsViewHolder.mUserRoleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = allTripsViewHolder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return;
                mPosition = pos;
                TripItemModel tripData = mDataSet.get(pos);
                // Reset to "0" so values from a previous tap never carry over when this row's
                // model returns null.
                mUserConfirm = "0";
                mUserRole = "0";
                mUserVehicle = "0";
                // get tripId
                int tripId = tripData.getTripId();
                long tripStartTime = tripData.getStartTime();
                // get User Confirm
                if (tripData.getUC() != null) {
                    mUserConfirm = tripData.getUC();
                }

                // get User Role
                if (tripData.getUR() != null) {
                    mUserRole = tripData.getUR();
                }

                // get Vehicle Type
                if (tripData.getVT() != null) {
                    mUserVehicle = tripData.getVT();
                }
                showUserRoleDialog(mUserRole, mUserVehicle, mUserConfirm, tripId, tripStartTime);
            }
        });
        return allTripsViewHolder;
    }

    private void showUserRoleDialog(String userRole, String vehicleType, String userConfirm, int tripId, long tripStartTime) {
        // The context is handed to the dialog as well; the result comes back through onConfirm or
        // onCancel on this adapter.
        UserRoleDialogFragment newFragment = new UserRoleDialogFragment().newInstance(userRole, vehicleType, userConfirm, tripId, tripStartTime, mContext);
        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_User_Role_Dialog);
        // The cast requires the adapter to be built with a FragmentActivity context; any other
        // context throws ClassCastException here.
        FragmentManager fragmentManager = ((FragmentActivity) mContext).getSupportFragmentManager();
        newFragment.setCancelable(true);
        newFragment.setListener(this);
        newFragment.show(fragmentManager, "userRoleDialog");
    }

    @Override
    public void onBindViewHolder(AllTripsViewHolder holder, int position) {
        TripItemModel singleTripItem = mDataSet.get(position);
        View view = holder.itemView;
        // getTripDate must not be null. An empty string marks a row that is not the first of its
        // day, so only non-empty rows show the header.
        if (singleTripItem.getTripDate().isEmpty()) {
            holder.mHeaderView.setVisibility(View.GONE);
        } else {
            holder.mHeaderView.setVisibility(View.VISIBLE);
            holder.mHeaderDate.setText(singleTripItem.getTripDate());
            holder.mHeaderDistance.setText("Total Distance : " + singleTripItem.getDayDistance() + " kms");
        }
        // The score is truncated to an int, and that one value drives the number, its colour and
        // the ring's arc.
        int drivingScore = singleTripItem.getDrivingScore().intValue();
        int sDsColor = getSDsColor(drivingScore);
        int degree = getDegree(drivingScore);
        holder.mDrivingScore.setText(String.valueOf(drivingScore));
        holder.mDrivingScore.setTextColor(sDsColor);
        updateProgressBar(view, sDsColor, degree, Constants.SD_SIZE_MEDIUM, R.id.rl_sd_score_all);

        Double distance = Double.valueOf(singleTripItem.getTripDistance());
        // The trip time is divided by 60 and truncated, so 1530 gives 25.5, shown as 25 mins.
        int travelTime = (int) (Double.valueOf(singleTripItem.getTripTime()) / 60);
        String distanceAndTime = CommonMethods.roundOff(distance, 2) + " kms, " + travelTime + " mins";
        holder.mDistance.setText(distanceAndTime);

        holder.mDateTime.setText(CommonMethods.getDateInFormat(singleTripItem.getEndTime(),
                "hh:mm aa, dd MMM yyyy"));

        String userConfirm;
        String userRole;
        String vehicleType;
        // get User Confirm
        if (singleTripItem.getUC() != null) {
            userConfirm = singleTripItem.getUC();
        } else {
            userConfirm = "0";
        }

        // get User Role
        if (singleTripItem.getUR() != null) {
            userRole = singleTripItem.getUR();
        } else {
            userRole = "0";
        }

        // get Vehicle Type
        if (singleTripItem.getVT() != null) {
            vehicleType = singleTripItem.getVT();
        } else {
            vehicleType = "0";
        }

        // set default User Data
        if (userConfirm.equals("0") || userConfirm.equals("1")) {

            switch (userRole) {
                case "0":
                    holder.mUserRole.setImageResource(R.drawable.ic_driver_default);
                    break;
                case "1":
                    holder.mUserRole.setImageResource(R.drawable.ic_passenger_default);
                    break;
            }

            switch (vehicleType) {
                case "0":
                    holder.mVehicleType.setImageResource(R.drawable.ic_my_car_default);
                    break;
                case "1":
                    holder.mVehicleType.setImageResource(R.drawable.ic_taxi_default);
                    break;
                case "2":
                    holder.mVehicleType.setImageResource(R.drawable.ic_bike_default);
                    break;
                case "3":
                    holder.mVehicleType.setImageResource(R.drawable.ic_bus_default);
                    break;
                case "4":
                    holder.mVehicleType.setImageResource(R.drawable.ic_train_default);
                    break;
                case "5":
                    holder.mVehicleType.setImageResource(R.drawable.ic_other_default);
                    break;
            }
        } else if (userConfirm.equals("2")) {
            // set confirmed  User Data
            // UC =2 -> true
            switch (userRole) {
                case "0":
                    holder.mUserRole.setImageResource(R.drawable.ic_driver_confirmed);
                    break;
                case "1":
                    holder.mUserRole.setImageResource(R.drawable.ic_passenger_confirmed);
                    break;
            }

            switch (vehicleType) {
                case "0":
                    holder.mVehicleType.setImageResource(R.drawable.ic_my_car_confirmed);
                    break;
                case "1":
                    holder.mVehicleType.setImageResource(R.drawable.ic_taxi_confirmed);
                    break;
                case "2":
                    holder.mVehicleType.setImageResource(R.drawable.ic_bike_confirmed);
                    break;
                case "3":
                    holder.mVehicleType.setImageResource(R.drawable.ic_bus_confirmed);
                    break;
                case "4":
                    holder.mVehicleType.setImageResource(R.drawable.ic_train_confirmed);
                    break;
                case "5":
                    holder.mVehicleType.setImageResource(R.drawable.ic_other_confirmed);
                    break;
            }
        }
    }

    /**
     * Checks the good threshold first, then the average one; any score below average gets the bad
     * colour. A score at or above the good threshold never reaches the average check.
     */
    private int getSDsColor(int drivingScore) {
        if (drivingScore >= Constants.SD_SCORE_GOOD) {
            return ResourcesCompat.getColor(mContext.getResources(), R.color.sds_good, null);
        } else if (drivingScore >= Constants.SD_SCORE_AVG) {
            return ResourcesCompat.getColor(mContext.getResources(), R.color.sds_average, null);
        } else if (drivingScore < Constants.SD_SCORE_AVG) {
            return ResourcesCompat.getColor(mContext.getResources(), R.color.sds_bad, null);
        }
        return ResourcesCompat.getColor(mContext.getResources(), R.color.sds_bad, null);
    }

    /**
     * Draws the ring as two arcs on the given layout: the score colour from SD_MIN_DEGREE to
     * degree, then the neutral colour from degree to SD_MAX_DEGREE. Together they cover the full
     * span for any score.
     */
    private void updateProgressBar(View view, int color, int degree, int width, int layoutId) {
        RelativeLayout rlSdScore = view.findViewById(layoutId);
        DrivingScoreBorderColour drivingScoreBorderColour = new DrivingScoreBorderColour(rlSdScore);
        drivingScoreBorderColour.addBorderPortion(mContext.getApplicationContext(), color, Constants.SD_MIN_DEGREE, degree, width);
        drivingScoreBorderColour.addBorderPortion(mContext.getApplicationContext(),
                ResourcesCompat.getColor(mContext.getResources(), R.color.sds_neutral, null),
                degree, Constants.SD_MAX_DEGREE, width);
    }

    /**
     * Scales the score by 3.6 and rounds, so 75 gives 270.0 and then 270, and 100 gives 360.
     */
    private int getDegree(int drivingScore) {
        return (int) Math.round(drivingScore * 3.6);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public void onConfirm(String userRole, String vehicleType, String userConfirm, int tripId, long tripStartTime) {
        // An unchanged selection on all three values only shows a toast, and no network or
        // database call is made.
        if (userRole.equals(mUserRole) && vehicleType.equals(mUserVehicle) &&
                userConfirm.equals(mUserConfirm)){
            Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.tt_no_changes), Toast.LENGTH_SHORT).show();
        } else {
            if (mContext != null) {
                // Sends the stored email, or "" if none is stored, and vehicle_id, or 0 if none is
                // stored. The result arrives later through the callback built in initVolley.
                VolleyNetworkCalls.updateUserRole(mSharedPrefs.getString(
                        "email", ""), mSharedPrefs.getInt("vehicle_id", 0), userRole, vehicleType,
                        userConfirm, tripId, tripStartTime, mVolleyService);

                // The local write runs right after the request is queued, whatever the network
                // outcome. Only a successful local write tells the listener which row, at
                // mPosition, changed.
                if (DBMethods.updateUserRoleToDb(tripId, tripStartTime, mContext, userRole, vehicleType, userConfirm)){
                    mAllTripsInterface.onDataChanged(mPosition);
                } else {
                    Toast.makeText(mContext.getApplicationContext(),
                            mContext.getString(R.string.tt_data_update_fail), Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    /**
     * Cancelling leaves the stored fields and the list untouched.
     */
    @Override
    public void onCancel() {

    }

    /**
     * Implemented by the screen that owns the list; onDataChanged lets it refresh the row after a
     * saved role change.
     */
    public interface AllTripsInterface {
        public void onTripDetailsClicked(int position);
        public void onDataChanged(int position);
    }

    /**
     * Inner, not static, so each holder keeps a reference to its adapter. All views are looked up
     * once here and reused on every bind.
     */
    public class AllTripsViewHolder extends RecyclerView.ViewHolder {

        TextView mDrivingScore;
        TextView mDistance;
        TextView mAddress;
        TextView mDateTime;
        LinearLayout mAllTrips;

        ImageView mUserRole;
        ImageView mVehicleType;

        RelativeLayout mHeaderView;
        TextView mHeaderDate;
        TextView mHeaderDistance;

        /**
         * This is the tap target for the role dialog, separate from mAllTrips, which opens trip
         * details.
         */
        LinearLayout mUserRoleView;


        public AllTripsViewHolder(View itemView) {
            super(itemView);
            mDrivingScore = itemView.findViewById(R.id.tv_sds);
            mDistance = itemView.findViewById(R.id.tv_distance);
            mAddress = itemView.findViewById(R.id.tv_address);
            mDateTime = itemView.findViewById(R.id.tv_date_time);
            mAllTrips = itemView.findViewById(R.id.ll_all_trips);
            mHeaderView = itemView.findViewById(R.id.rl_date_distance_header);
            mHeaderDate = itemView.findViewById(R.id.tv_header_date);
            mHeaderDistance = itemView.findViewById(R.id.tv_header_distance);
            mUserRole = itemView.findViewById(R.id.iv_user_role);
            mVehicleType = itemView.findViewById(R.id.iv_vehicle_type);
            mUserRoleView = itemView.findViewById(R.id.ll_user_role_view);
        }
    }
}
