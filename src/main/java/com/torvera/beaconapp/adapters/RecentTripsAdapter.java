/*
 * Shows a list of recorded trips as cards, each with an overall score, five sub-scores drawn as
 * coloured ring arcs, distance, duration, end time, an insight line, and the trip's role and
 * vehicle labels. Tapping the map icon opens a route screen keyed by the trip start time. Tapping
 * the role area opens a dialog whose confirm callback comes back to this adapter. The tap stores
 * the trip's current role, vehicle, confirmation code and row position in fields. onConfirm then
 * compares the dialog's choice against that snapshot before sending it to the server, writing it
 * to the local database and telling the registered listener which row changed.
 */
package com.torvera.beaconapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.torvera.beaconapp.activities.TripDetailsMapActivity;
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

/**
 * Acts as its own dialog listener, so one set of snapshot fields serves whichever row was tapped
 * last; opening a second dialog before confirming the first overwrites them.
 */
public class RecentTripsAdapter extends RecyclerView.Adapter<RecentTripsAdapter.RecentTripsViewHolder>
        implements UserRoleDialogFragment.Listener {
    /**
     * Backing list held by reference; the row count and every lookup by position read it directly,
     * so changes made elsewhere appear only after the caller notifies the adapter.
     */
    private ArrayList<TripItemModel> mDataSet;
    /**
     * Used for resources, toasts and the dialog's fragment manager, so it must be a
     * FragmentActivity by the time the role dialog is opened.
     */
    private Context mContext;
    /**
     * Snapshot of the tapped trip's role, vehicle and confirmation codes, each defaulting to "0"
     * when the model value is null; onConfirm compares the dialog's result against these three.
     */
    private String mUserRole;
    private String mUserVehicle;
    private String mUserConfirm;
    /**
     * Root view of the row currently being created or bound; updateProgressBar looks up its ring
     * layouts here, so it must point at the right row before any ring is drawn.
     */
    private View mView;
    /**
     * Adapter position of the row whose role dialog was last opened, passed to onDataChanged after
     * a successful local save.
     */
    private int mPosition;
    /**
     * Assigned in onCreateViewHolder; onConfirm reads the stored email and vehicle id from it.
     */
    private SharedPreferences mSharedPrefs;
    private RecentTripsInterface mRecentTripsInterface;
    /**
     * Rebuilt by initVolley on every onCreateViewHolder call, so it exists once any row has been
     * created, which a role tap requires anyway.
     */
    private VolleyService mVolleyService;

    /**
     * Keeps only the list and context; preferences and the network service are set up later, when
     * rows are created.
     */
    public RecentTripsAdapter(ArrayList<TripItemModel> dataSet, Context context) {
        mDataSet = dataSet;
        mContext = context;
    }

    /**
     * Callback for the host to refresh a row after a role change has been saved locally.
     */
    public interface RecentTripsInterface {
        void onDataChanged(int position);
    }

    /**
     * Must be called before a role change can be confirmed, because onConfirm invokes this
     * listener directly after a successful database write.
     */
    public void setInterface(RecentTripsInterface recentTripsInterface) {
        mRecentTripsInterface = recentTripsInterface;
    }

    // volley
    public void initVolley() {
        // create callback to handle volley response
        VolleyResult volleyResult = new VolleyResult() {
            // Shows the server's message as a toast, preferring the response key over
            // responseMessage; a reply with neither key shows nothing, and if reading the value
            // throws, the stack trace is printed instead.
            @Override
            public void onSuccess(JSONObject request, JSONObject response, String acName) {
                if (response.has("response")) {
                    String responseStr;
                    try {
                        responseStr = response.getString("response");
                        Toast.makeText(mContext, responseStr, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (response.has("responseMessage")) {
                    String responseMessage;
                    try {
                        responseMessage = response.getString("responseMessage");
                        Toast.makeText(mContext, responseMessage, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Any failure, whatever the request or error, shows the same generic update-failed
            // toast.
            @Override
            public void onError(JSONObject request, VolleyError error, String acName) {
                Toast.makeText(mContext.getApplicationContext(),
                        mContext.getString(R.string.tt_data_update_fail),
                        Toast.LENGTH_SHORT).show();
            }
        };

        // initialize volley.
        mVolleyService = new VolleyService(volleyResult, mContext.getApplicationContext());
    }

    /**
     * Caches the card's child views once per inflated row so binding does not search the view tree
     * each time; the ring layouts are not cached here and are found through mView instead.
     */
    public class RecentTripsViewHolder extends RecyclerView.ViewHolder {
        // views of recycler card
        TextView mDrivingScore;
        TextView mDistance;
        TextView mAddress;
        TextView mDateTime;
        TextView mInsight;
        TextView mOsScore;
        TextView mSbScore;
        TextView mSaScore;
        TextView mFcScore;
        TextView mDdScore;
        /**
         * Role label with its icon; mVehicleType does the same for the vehicle, and mUserRoleView
         * is the tappable area that opens the dialog.
         */
        TextView mUserRole;
        TextView mVehicleType;
        ImageView mMapView;
        ImageView mForward;
        RelativeLayout mUserRoleView;

        public RecentTripsViewHolder(View itemView) {
            super(itemView);
            mDrivingScore = itemView.findViewById(R.id.tv_sds);
            mDistance = itemView.findViewById(R.id.tv_distance);
            mAddress = itemView.findViewById(R.id.tv_address);
            mDateTime = itemView.findViewById(R.id.tv_date_time);
            mInsight = itemView.findViewById(R.id.tv_insight);
            mOsScore = itemView.findViewById(R.id.tv_overspeed);
            mSbScore = itemView.findViewById(R.id.tv_sudden_brake);
            mSaScore = itemView.findViewById(R.id.tv_hard_accel);
            mFcScore = itemView.findViewById(R.id.tv_fast_corner);
            mDdScore = itemView.findViewById(R.id.tv_distract_driving);
            mUserRole = itemView.findViewById(R.id.tv_user_role);
            mVehicleType = itemView.findViewById(R.id.tv_vehicle_type);
            mMapView = itemView.findViewById(R.id.iv_map_view);
            mForward = itemView.findViewById(R.id.iv_forward_arrow);
            mUserRoleView = itemView.findViewById(R.id.rl_user_role_view);
        }
    }

    @Override
    public RecentTripsViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Create a new view.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_recent_trip_details, parent, false);
        // Preferences and the network service are set here rather than in the constructor, so they
        // are refreshed each time a new row view is inflated.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        mView = view;

        // initialize volley.
        initVolley();

        // to access all the views for different itemViews
        final RecentTripsAdapter.RecentTripsViewHolder recentTripsViewHolder =
            new RecentTripsAdapter.RecentTripsViewHolder(view);

        // Reads the holder's adapter position at tap time instead of capturing one, so the tap
        // stays correct after the row is recycled or moved; NO_POSITION means the row is being
        // removed or laid out, and the tap is ignored.
        recentTripsViewHolder.mMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                int position = recentTripsViewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;

                // open up map activity to view trip route details.
                TripItemModel tripItemModel = mDataSet.get(position);
                Intent mapViewIntent = new Intent(context, TripDetailsMapActivity.class);
                // The route screen receives only the trip start time, under the igni_ts key.
                mapViewIntent.putExtra("igni_ts", tripItemModel.getStartTime());
                context.startActivity(mapViewIntent);
            }
        });

        recentTripsViewHolder.mUserRoleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = recentTripsViewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                // Stores the row and the current codes before opening the dialog, because
                // onConfirm receives only the new values and needs these to detect no change and
                // to know which row to refresh.
                mPosition = position;
                TripItemModel tripItemModel = mDataSet.get(position);
                mUserConfirm = "0";
                mUserRole = "0";
                mUserVehicle = "0";
                int tripId = tripItemModel.getTripId();
                long startTime = tripItemModel.getStartTime();

                if (tripItemModel.getUC() != null) {
                    mUserConfirm = tripItemModel.getUC();
                }
                if (tripItemModel.getUR() != null) {
                    mUserRole = tripItemModel.getUR();
                }
                if (tripItemModel.getVT() != null) {
                    mUserVehicle = tripItemModel.getVT();
                }

                showUserRoleDialog(mUserRole, mUserVehicle, mUserConfirm, tripId, startTime);
            }
        });

        return recentTripsViewHolder;
    }

    @Override
    public void onBindViewHolder(RecentTripsViewHolder holder, final int listPosition) {
        TripItemModel tripItemModel = mDataSet.get(listPosition);
        // Must be set before the updateProgressBar calls below, since they find each ring layout
        // inside mView; otherwise the rings would be drawn on whichever row was handled last.
        mView = holder.itemView;

        // title / header
        int drivingScore = tripItemModel.getDrivingScore().intValue();
        holder.mDrivingScore.setText(String.valueOf(drivingScore));
        holder.mDrivingScore.setTextColor(getSDsColor(drivingScore));
        updateProgressBar(getSDsColor(drivingScore), R.id.rl_sd_score_list, getDegree(drivingScore), Constants.SD_SIZE_MEDIUM);
        // distance and time (mins)
        Double distance = Double.valueOf(tripItemModel.getTripDistance());
        // Trip time is divided by 60 and truncated to whole minutes, e.g. 754 becomes 12 mins; the
        // distance prefix is added only when the distance is positive, so a zero-distance trip
        // shows the minutes alone.
        int time = (int) (Double.valueOf(tripItemModel.getTripTime()) / 60);
        String distanceAndTime = time + " mins";
        if (distance > 0) {
            distanceAndTime = CommonMethods.roundOff(distance, 2) + " kms, " + distanceAndTime;
        }
        holder.mDistance.setText(distanceAndTime);
        // The card shows when the trip ended, not when it started, as 12-hour time followed by
        // day, month and year.
        String date = CommonMethods.getDateInFormat(tripItemModel.getEndTime(), "hh:mm aa, dd MMM yyyy");
        holder.mDateTime.setText(date);
        holder.mInsight.setText(tripItemModel.getInsight());

        // driver score
        int osScore = tripItemModel.getOsScore().intValue();
        holder.mOsScore.setText(String.valueOf(osScore));
        holder.mOsScore.setTextColor(getSDsColor(osScore));
        updateProgressBar(getSDsColor(osScore), R.id.rl_os_score_list, getDegree(osScore), Constants.SD_SIZE_SMALL);

        int sbScore = tripItemModel.getSbScore().intValue();
        holder.mSbScore.setText(String.valueOf(sbScore));
        holder.mSbScore.setTextColor(getSDsColor(sbScore));
        updateProgressBar(getSDsColor(sbScore), R.id.rl_sb_score_list, getDegree(sbScore), Constants.SD_SIZE_SMALL);

        int saScore = tripItemModel.getSaScore().intValue();
        holder.mSaScore.setText(String.valueOf(saScore));
        holder.mSaScore.setTextColor(getSDsColor(saScore));
        updateProgressBar(getSDsColor(saScore), R.id.rl_ha_score_list, getDegree(saScore), Constants.SD_SIZE_SMALL);

        int fcScore = tripItemModel.getFcScore().intValue();
        holder.mFcScore.setText(String.valueOf(fcScore));
        holder.mFcScore.setTextColor(getSDsColor(fcScore));
        updateProgressBar(getSDsColor(fcScore), R.id.rl_fc_score_list, getDegree(fcScore), Constants.SD_SIZE_SMALL);

        int ddScore = tripItemModel.getDdScore().intValue();
        holder.mDdScore.setText(String.valueOf(ddScore));
        holder.mDdScore.setTextColor(getSDsColor(ddScore));
        updateProgressBar(getSDsColor(ddScore), R.id.rl_dd_score_list, getDegree(ddScore), Constants.SD_SIZE_SMALL);

        double startLat = tripItemModel.getStartLat();
        double endLat = tripItemModel.getEndLat();
        // The map icon is hidden only when both latitudes are exactly zero, which is taken to mean
        // no location was recorded; a recycled row shows it again.
        if (startLat == 0 && endLat == 0) {
            holder.mMapView.setVisibility(View.GONE);
        } else {
            holder.mMapView.setVisibility(View.VISIBLE);
        }

        // setting user role and vehicle type
        String confirm = "0";
        String role = "0";
        String vehicle = "0";

        if (tripItemModel.getUC() != null) {
            confirm = tripItemModel.getUC();
        }
        if (tripItemModel.getUR() != null) {
            role = tripItemModel.getUR();
        }
        if (tripItemModel.getVT() != null) {
            vehicle = tripItemModel.getVT();
        }

        // for not confirmed
        if (confirm.equals("0") || confirm.equals("1")) {
            // when not confirmed but user role is driver or passenger
            if (role.equals("0")) {
                holder.mUserRole.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_driver_default,0,0,0);
                holder.mUserRole.setText(R.string.ur_driver);
            } else if (role.equals("1")) {
                holder.mUserRole.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_passenger_default,0,0,0);
                holder.mUserRole.setText(R.string.ur_passenger);
            }
            // when not confirmed but vehicle type is one of the below
            switch (vehicle) {
                case "0":
                    holder.mVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                    holder.mVehicleType.setText(R.string.vt_my_car);
                    break;
                case "1":
                    holder.mVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                    holder.mVehicleType.setText(R.string.vt_taxi);
                    break;
                case "2":
                    holder.mVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                    holder.mVehicleType.setText(R.string.vt_bike);
                    break;
                case "3":
                    holder.mVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                    holder.mVehicleType.setText(R.string.vt_bus);
                    break;
                case "4":
                    holder.mVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                    holder.mVehicleType.setText(R.string.vt_train);
                    break;
                case "5":
                    holder.mVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                    holder.mVehicleType.setText(R.string.vt_others);
                    break;
            }
        }

        // for confirmed
        else if (confirm.equals("2")) {
            // when confirmed and user role is driver or passenger
            if (role.equals("0")) {
                holder.mUserRole.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_driver_confirmed,0,0,0);
                holder.mUserRole.setText(R.string.ur_driver);
            } else if (role.equals("1")) {
                holder.mUserRole.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_passenger_confirmed,0,0,0);
                holder.mUserRole.setText(R.string.ur_passenger);
            }
            // when confirmed and vehicle type is one of the below
            switch (vehicle) {
                case "0":
                    holder.mVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_confirmed,0,0,0);
                    holder.mVehicleType.setText(R.string.vt_my_car);
                    break;
                case "1":
                    holder.mVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_confirmed,0,0,0);
                    holder.mVehicleType.setText(R.string.vt_taxi);
                    break;
                case "2":
                    holder.mVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_confirmed,0,0,0);
                    holder.mVehicleType.setText(R.string.vt_bike);
                    break;
                case "3":
                    holder.mVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_confirmed,0,0,0);
                    holder.mVehicleType.setText(R.string.vt_bus);
                    break;
                case "4":
                    holder.mVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_confirmed,0,0,0);
                    holder.mVehicleType.setText(R.string.vt_train);
                    break;
                case "5":
                    holder.mVehicleType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_confirmed,0,0,0);
                    holder.mVehicleType.setText(R.string.vt_others);
                    break;
            }
        }

    }

    /**
     * Passes the current codes and trip keys to the dialog and registers this adapter as its
     * listener, so the choice arrives in onConfirm; the cast requires the context to be a
     * FragmentActivity.
     */
    private void showUserRoleDialog(String userRole, String userVehicle, String userConfirm, int tripId, long startTime) {
        UserRoleDialogFragment userRoleDialogFragment = new UserRoleDialogFragment()
                .newInstance(userRole, userVehicle, userConfirm, tripId, startTime, mContext);
        userRoleDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style
                .Theme_User_Role_Dialog);
        FragmentManager fragmentManager = ((FragmentActivity) mContext).getSupportFragmentManager();
        userRoleDialogFragment.setCancelable(true);
        userRoleDialogFragment.setListener(this);
        userRoleDialogFragment.show(fragmentManager, "userRoleDialog");
    }

    /**
     * Picks the colour by threshold: at or above SD_SCORE_GOOD is good, at or above SD_SCORE_AVG
     * is average, and anything lower is bad.
     */
    private int getSDsColor(int drivingScore) {
        int color;
        if (drivingScore >= Constants.SD_SCORE_GOOD) {
            color = ResourcesCompat.getColor(mContext.getResources(), R.color.sds_good, null);
        } else if (drivingScore >= Constants.SD_SCORE_AVG) {
            color = ResourcesCompat.getColor(mContext.getResources(), R.color.sds_average,
                    null);
        } else if (drivingScore < Constants.SD_SCORE_AVG) {
            color = ResourcesCompat.getColor(mContext.getResources(), R.color.sds_bad, null);
        } else {
            color = ResourcesCompat.getColor(mContext.getResources(), R.color.sds_bad, null);
        }
        return color;
    }

    /**
     * Draws the ring in two arcs on a new DrivingScoreBorderColour over the layout found in mView:
     * the score colour from SD_MIN_DEGREE up to degree, then the neutral colour from degree up to
     * SD_MAX_DEGREE.
     */
    private void updateProgressBar(int color, int id, int degree,
                                   int mode) {
        RelativeLayout layout = mView.findViewById(id);
        DrivingScoreBorderColour drivingScoreBorderColour =
                new DrivingScoreBorderColour(layout);
        drivingScoreBorderColour.addBorderPortion(mContext.getApplicationContext(),
                color, Constants.SD_MIN_DEGREE, degree, mode);
        drivingScoreBorderColour.addBorderPortion(mContext.getApplicationContext(),
                ResourcesCompat.getColor(mContext.getResources(), R.color.sds_neutral, null),
                degree, Constants.SD_MAX_DEGREE, mode);
    }

    /**
     * Converts a score to an arc angle by multiplying by 3.6 and rounding, so 50 gives 180 and 100
     * gives 360.
     */
    private int getDegree(int drivingScore) {
        return (int) Math.round(drivingScore * 3.6);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public void onConfirm(String userRole, String userVehicle, String userConfirm, int tripId, long startTime) {
        // Compares strings with the snapshot taken at tap time; when all three match, only a
        // no-changes toast is shown and nothing is sent or stored.
        if (userRole.equals(mUserRole) && userVehicle.equals(mUserVehicle) && userConfirm.equals(mUserConfirm)) {
            Toast.makeText(mContext.getApplicationContext(),
                    mContext.getString(R.string.tt_no_changes),
                    Toast.LENGTH_SHORT).show();
        } else {
            if (mContext != null) {
                // Sends the change with the stored email and vehicle id, falling back to an empty
                // string and 0 when they are absent; the reply is reported only through the toasts
                // set up in initVolley.
                VolleyNetworkCalls.updateUserRole(mSharedPrefs.getString("email", ""),
                        mSharedPrefs.getInt("vehicle_id", 0), userRole, userVehicle, userConfirm,
                        tripId, startTime, mVolleyService);

                // The local write does not depend on the network outcome; only its own result
                // decides whether the listener is told about the row held in mPosition or a
                // failure toast is shown.
                if (DBMethods.updateUserRoleToDb(
                        tripId,
                        startTime,
                        mContext,
                        userRole,
                        userVehicle,
                        userConfirm)) {
                    mRecentTripsInterface.onDataChanged(mPosition);
                } else {
                    Toast.makeText(mContext.getApplicationContext(),
                            mContext.getString(R.string.tt_data_update_fail),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Dismissing the dialog changes nothing; the snapshot fields stay until the next tap
     * overwrites them.
     */
    @Override
    public void onCancel() {

    }
}
