/*
 * Builds the tab from its layout and wires three buttons to other screens: profile, vehicle
 * details and permissions. The vehicle button opens the same AddCarDetails screen that
 * LoginActivity uses for a new vehicle, but in edit mode. Because the fragment declares an options
 * menu, the host's menu passes through onPrepareOptionsMenu each time it is shown, and there the
 * calendar action is hidden for this tab.
 */
package com.torvera.beaconapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.torvera.beaconapp.R;
import com.torvera.beaconapp.activities.AddCarDetails;
import com.torvera.beaconapp.activities.PermissionsActivity;
import com.torvera.beaconapp.activities.UserProfileActivity;

/**
 * Home's third tab: the user's profile, vehicle and permissions.
 */
public class MoreFragment extends Fragment {

    public MoreFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View rootView = inflater.inflate(R.layout.fragment_more, container, false);
        // Without this call onPrepareOptionsMenu is never invoked for this fragment, and the
        // calendar action would stay visible on this tab.
        setHasOptionsMenu(true);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        Button profile = rootView.findViewById(R.id.btn_more_profile);
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), UserProfileActivity.class));
            }
        });

        Button vehicle = rootView.findViewById(R.id.btn_more_vehicle);
        vehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddCarDetails.class);
                // Edit mode, as opposed to the "screen_mode_add" LoginActivity sends when the user
                // has no vehicle.
                intent.putExtra("screen_mode", "screen_mode_edit");
                startActivity(intent);
            }
        });

        Button permissions = rootView.findViewById(R.id.btn_more_permissions);
        permissions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PermissionsActivity.class));
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The host's menu must contain action_calendar while this tab is shown, since findItem's
        // result is used without a null check.
        menu.findItem(R.id.action_calendar).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }
}
