/*
 * Shows a dialog that reports whether the location and physical-activity permissions are granted,
 * and hands button clicks back to a listener. newInstance turns a PermissionsNeededModel into JSON
 * and stores it in the fragment arguments under "data". onCreateView turns it back into a model,
 * and initView sets a tick or cross icon for each permission and wires the OK and "know more"
 * clicks to the listener returned by getActivityInstance. onStart then stretches the dialog window
 * to full width.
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

import com.google.gson.Gson;
import com.torvera.beaconapp.R;
import com.torvera.beaconapp.sdk.model.PermissionsNeededModel;

public class PermissionDialogFragment extends BaseDialogFragment<PermissionDialogFragment.OnDialogFragmentClickListener> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_permission, container, false);
        // The key must match the one newInstance writes. If the fragment is built through its
        // constructor alone, getArguments returns null and this line throws.
        String json = getArguments().getString("data");
        Gson gson = new Gson();
        // Gson builds a new model object from the string, so the icons reflect the permission
        // state captured when newInstance was called, not the current state.
        PermissionsNeededModel permModel = gson.fromJson(json, PermissionsNeededModel.class);

        initView(rootView, permModel);

        return rootView;
    }

    private void initView(View view,PermissionsNeededModel permModel) {
        Button okBtn = view.findViewById(R.id.btn_dialog_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog passes itself, so a single listener can tell which dialog instance
                // was clicked and act on it.
                getActivityInstance().onOkClicked(PermissionDialogFragment.this);
            }
        });

        TextView knowMoreBtn = view.findViewById(R.id.tv_know_more);
        knowMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivityInstance().onKnowMoreClicked(PermissionDialogFragment.this);
            }
        });

        ImageView locaPerm = view.findViewById(R.id.iv_location_perm_status);
        // A true flag shows the green tick and a false flag shows the red cross. The activity icon
        // below follows the same rule.
        if (permModel.isLocation())
            locaPerm.setBackgroundResource(R.drawable.ic_green_tick);
        else
            locaPerm.setBackgroundResource(R.drawable.ic_red_cross);

        ImageView phyPerm = view.findViewById(R.id.iv_activity_perm_status);
        if (permModel.isPhysical_activity())
            phyPerm.setBackgroundResource(R.drawable.ic_green_tick);
        else
            phyPerm.setBackgroundResource(R.drawable.ic_red_cross);
    }

    /**
     * The model travels as a JSON String because a Bundle holds strings directly, and the
     * arguments are restored when the system recreates the fragment.
     */
    public static PermissionDialogFragment newInstance(PermissionsNeededModel model) {
        PermissionDialogFragment fragment = new PermissionDialogFragment();
        Bundle args = new Bundle();
        Gson gson = new Gson();
        String json = gson.toJson(model);
        args.putString("data",json);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Runs in onStart, once the dialog's window exists: width fills the screen and height
            // wraps the content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Implemented by whatever getActivityInstance returns, which is the type argument given to
     * BaseDialogFragment.
     */
    public interface OnDialogFragmentClickListener {
        public void onOkClicked(PermissionDialogFragment dialog);
        public void onKnowMoreClicked(PermissionDialogFragment dialog);
    }
}
