/*
 * Shows an explanation screen for one permission kind, chosen by a string key, and reports the key
 * back when the user asks to grant it. newInstance stores the key under "permType", onCreateView
 * reads it back, and initView picks the heading, message, icon and button text for "location",
 * "phy_activity" or "battery". The button click passes the same key to the listener from
 * getActivityInstance. onStart sizes the window to full width and 80% of the screen height.
 */
package com.torvera.beaconapp.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvera.beaconapp.R;

public class PermissionInfoDialogFragment extends BaseDialogFragment<PermissionInfoDialogFragment.OnDialogFragmentClickListener> {

    /**
     * Holds the key read in onCreateView. initView receives it as a final parameter so the click
     * listener can capture it.
     */
    private String permType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_permission_info, container, false);
        // Null when the fragment was not created through newInstance, in which case the equals
        // calls in initView throw.
        permType = getArguments().getString("permType");

        initView(rootView, permType);

        return rootView;
    }

    private void initView(View view, final String permType) {
        TextView permHeadingTv = view.findViewById(R.id.tv_perm_header);
        TextView permMsgTv = view.findViewById(R.id.tv_perm_msg);
        TextView permMsgTv2 = view.findViewById(R.id.tv_perm_msg_2);
        // The second message is hidden first, so only the location branch ever shows it.
        permMsgTv2.setVisibility(View.GONE);
        ImageView permIcon = view.findViewById(R.id.iv_perm_icon);
        Button askPermBtn = view.findViewById(R.id.btn_ask_permission);
        // A key outside the three known values matches no branch, leaving the layout's default
        // texts and icon, but the button still reports that key.
        if (permType.equals("location")) {
            permHeadingTv.setText(R.string.perm_dialog_location_header);
            permMsgTv.setText(R.string.perm_dialog_location_desc);
            permIcon.setBackgroundResource(R.drawable.ic_location_perm_new);
            askPermBtn.setText(R.string.perm_dialog_location_button_txt);
            permMsgTv2.setVisibility(View.VISIBLE);
            permMsgTv2.setText(R.string.perm_dialog_location_desc_2);
        } else if (permType.equals("phy_activity")) {
            permHeadingTv.setText(R.string.perm_dialog_phy_act_header);
            permMsgTv.setText(R.string.perm_dialog_phy_act_desc);
            permIcon.setBackgroundResource(R.drawable.ic_physical_act_perm_new);
            askPermBtn.setText(R.string.perm_dialog_phy_act_button_txt);
        } else if (permType.equals("battery")) {
            permHeadingTv.setText(R.string.perm_dialog_battery_perm_header);
            permMsgTv.setText(R.string.perm_dialog_battery_perm_desc);
            permIcon.setBackgroundResource(R.drawable.ic_battery_opt_new);
            askPermBtn.setText(R.string.perm_dialog_battery_perm_button_txt);
        }

        askPermBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends back the unchanged key, so one listener method can serve all three
                // permission kinds.
                getActivityInstance().onAskPermissionClicked(PermissionInfoDialogFragment.this, permType);
            }
        });
    }

    public static PermissionInfoDialogFragment newInstance(String permType) {
        PermissionInfoDialogFragment fragment = new PermissionInfoDialogFragment();
        Bundle args = new Bundle();
        args.putString("permType", permType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The height is 80% of the display, truncated by the cast: on a 2000 px tall screen
            // this gives 1600 px, and on 1999 px it gives 1599 px.
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.80);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
    }

    /**
     * Implemented by the object getActivityInstance returns, the type argument of
     * BaseDialogFragment.
     */
    public interface OnDialogFragmentClickListener {
        public void onAskPermissionClicked(PermissionInfoDialogFragment dialog, String permType);
    }
}
