/*
 * Shows a dialog, pinned to the bottom of the screen, in which the user reviews or corrects the
 * traveller role and vehicle type recorded for one trip. The caller builds it with newInstance,
 * which packs the role, vehicle and confirmation codes, the trip id and the start time into the
 * argument bundle. onCreateView unpacks them, and initView finds the views, paints the starting
 * state through updateViews and installs the click handlers. Taps record the latest choices in
 * one-element arrays and restyle the buttons directly. Confirm hands those values, with the trip
 * id and start time unchanged, to the registered Listener. Cancel only closes the dialog and
 * notifies.
 */
package com.torvera.beaconapp.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.torvera.beaconapp.R;

/**
 * The callback type is given to BaseDialogFragment as its type argument, but this class also keeps
 * its own reference in mListener, and that field is the one both action handlers read when a
 * button is tapped.
 */
public class UserRoleDialogFragment extends BaseDialogFragment<UserRoleDialogFragment.Listener> {
    /**
     * Receives confirm and cancel events. It stays null until setListener is called, and both
     * action handlers check it, so a dialog with no listener still closes but reports nothing.
     */
    private Listener mListener;

    /**
     * Two role options and six vehicle options. Each is a TextView whose left compound drawable,
     * background and text colour together show whether that option is unselected, predicted or
     * confirmed. All are assigned in initView and are null before onCreateView runs, so
     * updateViews and the click handlers can only work after that point.
     */
    private TextView mUserRoleDriver;
    private TextView mUserRolePassenger;
    private TextView mVehTypeMyCar;
    private TextView mVehTypeTaxi;
    private TextView mVehTypeBike;
    private TextView mVehTypeBus;
    private TextView mVehTypeTrain;
    private TextView mVehTypeOther;
    /**
     * Plain TextViews used as the dialog's cancel and confirm actions; their handlers are
     * installed at the end of initView.
     */
    private TextView mBtnCancel;
    private TextView mBtnConfirm;
    /**
     * Written by newInstance on the instance that method is called on, not on the fragment it
     * returns. The styling code in this class takes its context from getContext() instead.
     */
    public Context mContext;
    /**
     * The 0 default holds until onCreateView copies the trip id from the arguments; Bundle.getInt
     * also returns 0 when the key is missing. The confirm handler reads this field when it is
     * tapped and passes the value back through onConfirm.
     */
    public int mTripId = 0;

    /**
     * Call this before the user can tap confirm or cancel for those taps to reach a listener. The
     * handlers read the field at tap time, so a listener set or replaced while the dialog is open
     * takes effect on the next tap.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }


    /**
     * Inflates dialog_user_role without attaching it to the container, because the fragment
     * framework adds the returned view itself. It then reads the five values that newInstance
     * stored under the same keys and passes them to initView. The argument bundle must exist, so
     * the fragment has to be built through newInstance. The three strings must be non-null,
     * because updateViews calls equals on userConfirm and userRole and switches on vehicleType.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is both the search scope for every findViewById in initView and the
        // view returned to the framework.
        View view = inflater.inflate(R.layout.dialog_user_role, container, false);

        // Expected codes are "0" for driver and "1" for passenger; any other string leaves the
        // role row as the layout draws it.
        String userRole = getArguments().getString("userRole");
        // Expected codes run from "0" to "5"; each matches one case in every switch of updateViews
        // and one vehicle click handler.
        String vehicleType = getArguments().getString("vehicleType");
        // Selects which of the three styling levels updateViews applies. It is also the starting
        // value reported on confirm if the user taps nothing.
        String userConfirm = getArguments().getString("userConfirm");
        // Not displayed anywhere. It is captured by the confirm handler and returned through
        // onConfirm, and getLong gives 0 when the key is absent.
        long startTime = getArguments().getLong("startTime");
        // Kept in a field rather than passed to initView like the other values. The confirm
        // handler reads mTripId when it is tapped.
        mTripId = getArguments().getInt("tripId");

        // Has to run after inflation, because it looks up every option view inside the returned
        // layout.
        initView(view, userRole, vehicleType, userConfirm, startTime);

        // Returning the view lets the framework place it in the dialog. onResume later sizes and
        // positions that dialog's window.
        return view;
    }

    // userConfirm: "2" = confirmed by user, "1" = predicted, "0" = not selected
    // userRole: "0" = driver, "1" = passenger
    // vehicleType: "0" = my car, "1" = taxi, "2" = bike, "3" = bus, "4" = train, "5" = other
    private void updateViews(String userRole, String vehicleType, String userConfirm){
        // Paints the starting state of all eight option views from the three codes, with one
        // branch per confirmation level. Within a branch, the role block and the vehicle switch
        // each reset every view in their row, so the result does not depend on what the layout
        // drew first. A userConfirm other than "2", "1" or "0" changes nothing. An unknown role
        // leaves only the role row untouched, and a vehicle code outside "0" to "5" leaves only
        // the vehicle row untouched.
        if(userConfirm.equals("2")){
            //訂選樣式
            if(userRole.equals("0")) {
                // Confirmed driver: the driver gets the confirmed icon, background and text
                // colour, and the passenger gets all three defaults. Because every property is
                // set, the two options can never both look selected.
                mUserRoleDriver.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_driver_confirmed,0,0,0);
                mUserRolePassenger.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_passenger_default,0,0,0);
                // getContext() is only non-null while the fragment is attached. That holds here
                // because updateViews runs from onCreateView.
                mUserRoleDriver.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_confirmed));
                mUserRolePassenger.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                // getResources() also needs an attached fragment. The text colour is the third of
                // the three properties that together mark an option's state.
                mUserRoleDriver.setTextColor(getResources().getColor(R.color.user_role_text_color_confirmed));
                mUserRolePassenger.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
            }
            else if(userRole.equals("1")){
                // Mirror of the driver case. The statements come in a different order but set the
                // same six properties, with confirmed and default swapped between the two views.
                mUserRolePassenger.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_passenger_confirmed,0,0,0);
                mUserRoleDriver.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_driver_default,0,0,0);
                mUserRoleDriver.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mUserRolePassenger.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_confirmed));
                mUserRoleDriver.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mUserRolePassenger.setTextColor(getResources().getColor(R.color.user_role_text_color_confirmed));
            }
            // The switch compares String codes with equals, so "03" or " 3" matches no case and
            // the vehicle row keeps the layout's own styling. Switching on a null string throws
            // NullPointerException.
            switch (vehicleType){
                case "0":
                    // Case "0" confirms my car. Each case sets all six icons, all six backgrounds
                    // and all six text colours, so no option keeps a confirmed look from earlier.
                    mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_confirmed,0,0,0);
                    mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                    mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                    mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                    mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                    mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                    mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_confirmed));
                    mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_confirmed));
                    mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    break;
                case "1":
                    // Case "1": the same 18 calls as the other cases, with only the confirmed
                    // icon, background and colour moved to the taxi row.
                    mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                    mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_confirmed,0,0,0);
                    mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                    mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                    mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                    mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                    mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_confirmed));
                    mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_confirmed));
                    mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    break;
                case "2":
                    // Case "2" confirms the bike. Together with the role block above, level "2",
                    // role "1" and vehicle "2" leave exactly two confirmed options on screen:
                    // passenger and bike.
                    mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                    mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                    mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_confirmed,0,0,0);
                    mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                    mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                    mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                    mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_confirmed));
                    mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_confirmed));
                    mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    break;
                case "3":
                    // Case "3" confirms the bus, with the other five vehicle options reset to
                    // default.
                    mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                    mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                    mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                    mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_confirmed,0,0,0);
                    mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                    mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                    mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_confirmed));
                    mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_confirmed));
                    mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    break;
                case "4":
                    // Case "4" confirms the train. The resource triple ic_train_confirmed,
                    // bg_user_role_confirmed and user_role_text_color_confirmed is the same one
                    // the train click handler applies.
                    mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                    mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                    mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                    mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                    mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_confirmed,0,0,0);
                    mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                    mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_confirmed));
                    mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_confirmed));
                    mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    break;
                case "5":
                    // Case "5", other, is the highest code handled. Codes above it fall through
                    // the switch with no effect.
                    mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                    mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                    mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                    mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                    mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                    mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_confirmed,0,0,0);
                    mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_confirmed));
                    mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_confirmed));
                    break;
            }
        }
        else if(userConfirm.equals("1")){
            //訂選樣式
            if(userRole.equals("0")) {
                // At the predicted level, the suggested role is marked only by the predicted
                // background. Its icon and text colour stay default, unlike the confirmed level.
                // Example: role "0" at level "1" gives the driver bg_user_role_predicted and the
                // passenger bg_user_role_default, both with default icons and default text colour.
                mUserRoleDriver.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_driver_default,0,0,0);
                mUserRolePassenger.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_passenger_default,0,0,0);
                mUserRoleDriver.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_predicted));
                mUserRolePassenger.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mUserRoleDriver.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mUserRolePassenger.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
            }
            else if(userRole.equals("1")){
                // Passenger version of the predicted case. Both icons are set to default here as
                // well, which clears any confirmed icon.
                mUserRolePassenger.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_passenger_default,0,0,0);
                mUserRoleDriver.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_driver_default,0,0,0);
                mUserRoleDriver.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mUserRolePassenger.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_predicted));
                mUserRoleDriver.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mUserRolePassenger.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
            }
            // A predicted vehicle is also shown only by its background. All six icons and all six
            // text colours are reset to default, so at this level no option uses a confirmed
            // resource.
            switch (vehicleType){
                case "0":
                    // Case "0": my car gets bg_user_role_predicted and the other five get the
                    // default background.
                    mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                    mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                    mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                    mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                    mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                    mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                    mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_predicted));
                    mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    break;
                case "1":
                    // Case "1": only the taxi background differs from the all-default row; icons
                    // and colours match every other case in this branch.
                    mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                    mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                    mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                    mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                    mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                    mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                    mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_predicted));
                    mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    break;
                case "2":
                    // Case "2": the bike background is set to predicted.
                    mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                    mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                    mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                    mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                    mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                    mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                    mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_predicted));
                    mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    break;
                case "3":
                    // Case "3": the bus background is set to predicted.
                    mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                    mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                    mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                    mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                    mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                    mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                    mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_predicted));
                    mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    break;
                case "4":
                    // Case "4": the train background is set to predicted.
                    mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                    mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                    mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                    mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                    mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                    mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                    mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_predicted));
                    mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    break;
                case "5":
                    // Case "5": the other background is set to predicted. As in the confirmed
                    // branch, unknown codes match no case.
                    mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                    mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                    mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                    mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                    mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                    mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                    mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_predicted));
                    mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    break;
            }
        }
        else if(userConfirm.equals("0")){
            //訂選樣式
            if(userRole.equals("0")) {
                // Level "0" still highlights the role with the predicted background, exactly as
                // level "1" does, so the role row alone does not tell the two levels apart. Only
                // the vehicle row below differs between them.
                mUserRoleDriver.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_driver_default,0,0,0);
                mUserRolePassenger.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_passenger_default,0,0,0);
                mUserRoleDriver.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_predicted));
                mUserRolePassenger.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mUserRoleDriver.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mUserRolePassenger.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
            }
            else if(userRole.equals("1")){
                // Same as the passenger case at the predicted level: a predicted background with a
                // default icon and default text.
                mUserRolePassenger.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_passenger_default,0,0,0);
                mUserRoleDriver.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_driver_default,0,0,0);
                mUserRoleDriver.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mUserRolePassenger.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_predicted));
                mUserRoleDriver.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mUserRolePassenger.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
            }
            // At level "0" every case draws the same all-default vehicle row, so any valid code
            // gives an identical screen. An unknown code skips the switch and leaves the layout's
            // styling in place instead.
            switch (vehicleType){
                case "0":
                    // Case "0": all six vehicle options are reset to default, whichever one the
                    // code names.
                    mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                    mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                    mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                    mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                    mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                    mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                    mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    break;
                case "1":
                    // Case "1" is identical to case "0" at this level; the taxi code only matters
                    // for what confirm later reports.
                    mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                    mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                    mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                    mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                    mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                    mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                    mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    break;
                case "2":
                    // Case "2": all defaults again. The vehicle code still travels unchanged to
                    // onConfirm unless the user taps a vehicle.
                    mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                    mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                    mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                    mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                    mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                    mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                    mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    break;
                case "3":
                    // Case "3": an all-default vehicle row.
                    mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                    mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                    mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                    mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                    mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                    mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                    mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    break;
                case "4":
                    // Case "4": an all-default vehicle row.
                    mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                    mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                    mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                    mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                    mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                    mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                    mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    break;
                case "5":
                    // Case "5": an all-default vehicle row, the last of six identical cases in
                    // this branch.
                    mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                    mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                    mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                    mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                    mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                    mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                    mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                    mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                    break;
            }
        }
    }


    /**
     * Binds the ten views, draws the starting state, then installs eight selection handlers and
     * two action handlers. The selection handlers write into three single-element arrays and
     * restyle their own row directly instead of calling updateViews, repeating the confirmed-level
     * styling. A change to the confirmed look must therefore be made both there and here.
     * startTime is captured as is for the confirm handler.
     */
    private void initView(View view, String userRole, String vehicleType, String userConfirm, long startTime){
        // Anonymous listener classes can only capture effectively final locals, so each changing
        // choice lives in slot 0 of a one-element array. The array reference stays fixed while its
        // content changes with each tap. All three start as the passed-in codes, so a row the user
        // never touches is reported exactly as received.
        String userRoleUpdated[] = {userRole};
        String vehicleTypeUpdated[] = {vehicleType};
        // Set to "2" by any selection tap, role or vehicle, and never set back. Example: opened
        // with role "0", vehicle "3", level "1", then the user taps passenger and confirms. The
        // report is role "1", vehicle "3", level "2", so the predicted bus is returned under the
        // confirmed level.
        String userConfirmUpdated[] = {userConfirm};

        // All ten lookups must come before the updateViews call below, because that call
        // dereferences every one of these fields. An id missing from dialog_user_role would leave
        // its field null.
        mUserRoleDriver = view.findViewById(R.id.tv_user_role_driver);
        mUserRolePassenger = view.findViewById(R.id.tv_user_role_passenger);
        mVehTypeMyCar = view.findViewById(R.id.tv_veh_role_my_car);
        mVehTypeTaxi = view.findViewById(R.id.tv_veh_role_taxi);
        mVehTypeBike = view.findViewById(R.id.tv_veh_role_bike);
        mVehTypeBus = view.findViewById(R.id.tv_veh_role_bus);
        mVehTypeTrain = view.findViewById(R.id.tv_veh_role_train);
        mVehTypeOther = view.findViewById(R.id.tv_veh_role_other);
        mBtnCancel = view.findViewById(R.id.tv_cancel);
        // The action buttons are looked up with the options. The updateViews call that follows
        // then paints the incoming state before any handler can fire.
        mBtnConfirm = view.findViewById(R.id.tv_confirm);


        //訂選樣式
        updateViews(userRole, vehicleType, userConfirm);


        //選擇角色
        mUserRoleDriver.setOnClickListener(new View.OnClickListener() {
            // Driver handler: records role "0" and raises the level to "2". Nothing leaves the
            // dialog until confirm is pressed.
            @Override
            public void onClick(View view) {
                userRoleUpdated[0] = "0";
                userConfirmUpdated[0] = "2";
                // These six calls match the driver case of updateViews at level "2", so tapping
                // gives the same look as opening the dialog with a confirmed driver.
                mUserRoleDriver.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_driver_confirmed,0,0,0);
                mUserRolePassenger.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_passenger_default,0,0,0);
                mUserRoleDriver.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_confirmed));
                mUserRolePassenger.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mUserRoleDriver.setTextColor(getResources().getColor(R.color.user_role_text_color_confirmed));
                mUserRolePassenger.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
            }
        });
        mUserRolePassenger.setOnClickListener(new View.OnClickListener() {
            // Passenger handler: records role "1" and raises the level to "2". Tapping driver and
            // then passenger leaves "1", because each tap overwrites the same slot.
            @Override
            public void onClick(View view) {
                userRoleUpdated[0] = "1";
                userConfirmUpdated[0] = "2";
                // Only the role row is restyled. The vehicle row keeps whatever it showed, even a
                // predicted background, although the level reported on confirm becomes "2" for
                // both rows.
                mUserRolePassenger.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_passenger_confirmed,0,0,0);
                mUserRoleDriver.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_driver_default,0,0,0);
                mUserRoleDriver.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mUserRolePassenger.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_confirmed));
                mUserRoleDriver.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mUserRolePassenger.setTextColor(getResources().getColor(R.color.user_role_text_color_confirmed));
            }
        });

        //選擇交通工具
        mVehTypeMyCar.setOnClickListener(new View.OnClickListener() {
            // My-car handler: records vehicle code "0". Repeated taps on the same option write the
            // same values again and leave the look unchanged.
            @Override
            public void onClick(View view) {
                vehicleTypeUpdated[0] = "0";
                userConfirmUpdated[0] = "2";
                // All six vehicle views are set, so the option shown before, whether confirmed or
                // predicted, goes back to default.
                mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_confirmed,0,0,0);
                mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_confirmed));
                mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_confirmed));
                mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
            }
        });
        mVehTypeTaxi.setOnClickListener(new View.OnClickListener() {
            // Taxi handler: records vehicle code "1" and the confirmed level, then shows taxi as
            // the single confirmed vehicle.
            @Override
            public void onClick(View view) {
                vehicleTypeUpdated[0] = "1";
                userConfirmUpdated[0] = "2";
                mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_confirmed,0,0,0);
                mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_confirmed));
                mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_confirmed));
                mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
            }
        });
        mVehTypeBike.setOnClickListener(new View.OnClickListener() {
            // Bike handler: records vehicle code "2". Its styling is the same as the "2" case of
            // updateViews at the confirmed level.
            @Override
            public void onClick(View view) {
                vehicleTypeUpdated[0] = "2";
                userConfirmUpdated[0] = "2";
                mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_confirmed,0,0,0);
                mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_confirmed));
                mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_confirmed));
                mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
            }
        });
        mVehTypeBus.setOnClickListener(new View.OnClickListener() {
            // Bus handler: records vehicle code "3". Example: a predicted bus, tapped here, moves
            // from the predicted background to the full confirmed look.
            @Override
            public void onClick(View view) {
                vehicleTypeUpdated[0] = "3";
                userConfirmUpdated[0] = "2";
                mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_confirmed,0,0,0);
                mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_confirmed));
                mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_confirmed));
                mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
            }
        });
        mVehTypeTrain.setOnClickListener(new View.OnClickListener() {
            // Train handler: records vehicle code "4" and confirms the train in the row.
            @Override
            public void onClick(View view) {
                vehicleTypeUpdated[0] = "4";
                userConfirmUpdated[0] = "2";
                mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_confirmed,0,0,0);
                mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_default,0,0,0);
                mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_confirmed));
                mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_confirmed));
                mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
            }
        });
        mVehTypeOther.setOnClickListener(new View.OnClickListener() {
            // Other handler: records vehicle code "5", the highest code, and confirms that option.
            @Override
            public void onClick(View view) {
                vehicleTypeUpdated[0] = "5";
                userConfirmUpdated[0] = "2";
                mVehTypeMyCar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_car_default,0,0,0);
                mVehTypeTaxi.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_taxi_default,0,0,0);
                mVehTypeBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bike_default,0,0,0);
                mVehTypeBus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bus_default,0,0,0);
                mVehTypeTrain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_train_default,0,0,0);
                mVehTypeOther.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_other_confirmed,0,0,0);
                mVehTypeMyCar.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeTaxi.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeBike.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeTrain.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_default));
                mVehTypeOther.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_user_role_confirmed));
                mVehTypeMyCar.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeTaxi.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeBike.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeBus.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeTrain.setTextColor(getResources().getColor(R.color.user_role_text_color_default));
                mVehTypeOther.setTextColor(getResources().getColor(R.color.user_role_text_color_confirmed));
            }
        });

        // Cancel discards every tap made in the dialog. The arrays are local to this initView
        // call, so nothing chosen survives.
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first and notifies afterwards, so onCancel runs after the dialog has
                // been asked to close; getDialog() must still return the shown dialog here.
                getDialog().dismiss();

                // With no listener set, cancel only closes the dialog.
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        });

        // Confirm reports the current array values, the trip id field and the captured start time,
        // then closes the dialog.
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping the callback when no listener is set still lets the tap close the
                // dialog below.
                if (mListener != null) {
                    // Example: opened with "1", "5", "2", trip 7 and start time 1000, then bike is
                    // tapped. The call receives "1", "2", "2", 7 and 1000.
                    mListener.onConfirm(userRoleUpdated[0], vehicleTypeUpdated[0], userConfirmUpdated[0], mTripId, startTime);
                }
                // Dismissal comes after the callback here, the reverse of the order in the cancel
                // handler.
                getDialog().dismiss();
            }
        });
    }

    /**
     * Creates a fresh fragment and stores the five values under the keys onCreateView reads back.
     * Keys on both sides must match exactly, since a mismatched key comes back as null or 0. As an
     * instance method, it needs an existing UserRoleDialogFragment to be called on. The context
     * goes to that instance's mContext, not to the returned fragment.
     */
    public UserRoleDialogFragment newInstance(String userRole, String vehicleType, String userConfirm, int tripId, long startTime, Context context) {
        UserRoleDialogFragment fragment = new UserRoleDialogFragment();
        // The assignment targets this, the instance running newInstance, not fragment.
        mContext = context;

        // The values travel in a Bundle passed to setArguments, which the framework keeps with the
        // fragment. This lets onCreateView read them even after the fragment is recreated.
        Bundle bundle = new Bundle();
        bundle.putString("userRole", userRole);
        bundle.putString("vehicleType", vehicleType);
        bundle.putString("userConfirm", userConfirm);
        // The start time and trip id are stored with typed puts, which must match the getLong and
        // getInt calls in onCreateView.
        bundle.putLong("startTime", startTime);
        bundle.putInt("tripId", tripId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Runs each time the fragment resumes and lays out the dialog window: full screen width,
     * height fitted to the content, pinned to the bottom edge, with the DialogAnimation style for
     * window animations. It needs the dialog and its window to exist, which they do once the
     * dialog fragment has been shown.
     */
    @Override
    public void onResume() {
        // params is the window's attribute object. Width and height are edited on it and applied
        // through setAttributes below.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Bottom gravity combined with full width makes the dialog span the bottom edge of the
        // screen.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        // The animation style is written straight into the window's attributes; the setAttributes
        // call on the next line pushes all of these changes to the window.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;    //動畫
        getDialog().getWindow().setAttributes(params);

        // The superclass call comes after the window setup.
        super.onResume();
    }

    /**
     * Callbacks for the code that shows the dialog. onConfirm receives the codes in the same
     * string forms newInstance accepted: role "0" or "1", vehicle "0" to "5", and the level as
     * received, or "2" after any selection tap. The trip id and start time come back unchanged.
     */
    public interface Listener {
        void onConfirm(String userRole, String vehicleType, String userConfirm , int tripId, long startTime);

        /**
         * Called with no values after the dialog has been dismissed by the cancel button.
         */
        void onCancel();
    }
}
