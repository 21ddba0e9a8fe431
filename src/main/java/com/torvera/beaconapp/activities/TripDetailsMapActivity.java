/*
 * Shows one recorded trip on a map screen, found by an ignition timestamp passed in the intent.
 * onCreate loads the trip, its alert records and its GPS track from DBMethods into fields, then
 * fills the time and score views, starts two background threads that reverse-geocode the start and
 * end coordinates, and asks the map fragment for its map. Once onMapReady supplies the GoogleMap,
 * the track is drawn (or a curved dashed arc between start and end when there are no GPS points)
 * and the alert markers are placed. The five score tiles then filter the markers by alert type,
 * and a custom info window describes a tapped alert. The trip data, alert lists and marker maps
 * are shared by these steps, so loading must finish before the views or the map read them.
 */
package com.torvera.beaconapp.activities;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.SphericalUtil;
import com.torvera.beaconapp.R;
import com.torvera.beaconapp.sdk.model.AlertDetailsModel;
import com.torvera.beaconapp.sdk.model.TripItemModel;
import com.torvera.beaconapp.sdk.utils.CommonMethods;
import com.torvera.beaconapp.sdk.utils.Constants;
import com.torvera.beaconapp.sdk.utils.DBMethods;
import com.torvera.beaconapp.utils.AutoBeaconAnalytics;
import com.torvera.beaconapp.utils.DrivingScoreBorderColour;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Map screen for a single trip; it is the map's ready callback itself, so the map is only usable
 * after onMapReady has run.
 */
public class TripDetailsMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Replaced by readDataFromDB with the database result, which may be null; the initial empty
     * model is never displayed.
     */
    private TripItemModel mTripData = new TripItemModel();
    /**
     * GPS track of the trip in recorded order; replaced wholesale by readGPSPointsFromDB.
     */
    private ArrayList<LatLng> mLatLngPoints = new ArrayList<>();
    /**
     * Rebuilt on each drawPolyline call and holds exactly the trip's start and end coordinates, or
     * nothing when mTripData is null.
     */
    private ArrayList<LatLng> mStartEndPoints = new ArrayList<>();
    /**
     * Kept in the same order as mTripAlerts; used only to frame the camera when neither GPS points
     * nor start and end points exist.
     */
    private ArrayList<LatLng> mAlertLatLngPoints = new ArrayList<>();
    private ArrayList<AlertDetailsModel> mTripAlerts = new ArrayList<>();
    /**
     * Null until onMapReady runs; the drawing and marker code checks it in most places before
     * adding anything.
     */
    private GoogleMap mGoogleMap = null;

    private TextView mTripStartTime, mTripStartAddress;
    private TextView mTripEndTime, mTripEndAddress;
    private TextView mOsScore, mSbScore, mSaScore, mFcScore, mDdScore;
    private LinearLayout mOsLayout, mSbLayout, mSaLayout, mFcLayout, mDdLayout;

    /**
     * Both threads start as empty Thread objects so onDestroy can interrupt them even when
     * onCreate returned before initViews replaced them.
     */
    private Thread mStartAddressFetchThread = new Thread();
    private Thread mEndAddressFetchThread = new Thread();

    private FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * Key for every DBMethods lookup; 0 when the intent carries no "igni_ts" extra.
     */
    private long mIgnitionTS = 0;
    private SupportMapFragment mSupportMapFragment;
    private DisplayMetrics mMetrics;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting only matters if a thread has not yet reached its isInterrupted check; once
        // geocoding has begun, the UI-thread guard on isFinishing and isDestroyed keeps the result
        // from touching a closed screen.
        mStartAddressFetchThread.interrupt();
        mEndAddressFetchThread.interrupt();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Paired with setDisplayHomeAsUpEnabled in onCreate, so the action bar's up arrow simply
        // closes this screen and returns to whatever opened it.
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_details_map);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra gives 0, which is still passed to DBMethods; a null trip result then
        // closes the screen.
        mIgnitionTS = getIntent().getLongExtra("igni_ts", 0);

        // Get the DisplayMetrics
        mMetrics = getResources().getDisplayMetrics();

        // Must run before initViews, because the score views and address threads read mTripData.
        // If mTripData is null, readDataFromDB has told the user and closed the screen.
        readDataFromDB();
        if (mTripData == null)
            return;
        // initViews must run before initMap because the score tiles' listeners and views need to
        // exist by the time onMapReady calls showAlerts.
        initViews();
        initMap();

        // Analytics is set up last, so a screen that closed for lack of trip data logs no screen
        // view.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        String className = AutoBeaconAnalytics.getClassName(this);
        AutoBeaconAnalytics.logScreenName(mFirebaseAnalytics, this, className, className);
    }

    private void initMap(){
        // Get a handle to the fragment and register the callback.
        mSupportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_trip_details);
        // The map arrives asynchronously; nothing in initViews depends on it, and all drawing
        // waits for onMapReady.
        mSupportMapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // Hides the map toolbar and zoom buttons; the screen's own score tiles are the only map
        // controls.
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);

        //draw polylines here
        drawPolyline();

        // Draws every alert type at first, matching no tile being selected yet.
        showAlerts("all");

        // Set after the markers exist; the adapter looks markers up in mMarkerData, which
        // showAlerts just filled.
        mGoogleMap.setInfoWindowAdapter(mInfoWindowAdapter);
    }

    private void initViews() {
        // to get trip start and end addresses and times
        mTripStartTime = findViewById(R.id.tv_trip_start_time);
        // Start and end times are formatted synchronously from mTripData, while the addresses show
        // a placeholder until the geocoding threads finish.
        mTripStartTime.setText("Trip Starts " + CommonMethods.getDateInFormat(mTripData.getStartTime(), "hh:mm aa, dd MMM , yyyy"));

        mTripStartAddress = findViewById(R.id.tv_trip_start_address);
        mTripStartAddress.setText("Fetching address...");

        mTripEndTime = findViewById(R.id.tv_trip_end_time);
        mTripEndTime.setText("Trip Ends " + CommonMethods.getDateInFormat(mTripData.getEndTime(), "hh:mm aa, dd MMM , yyyy"));

        mTripEndAddress = findViewById(R.id.tv_trip_end_address);
        mTripEndAddress.setText("Fetching address...");

        //start the threads
        mStartAddressFetchThread = new Thread(mStartAddressRunnable);
        // The two lookups run on separate threads so a slow geocoder response for one end does not
        // hold up the other.
        mStartAddressFetchThread.start();

        mEndAddressFetchThread = new Thread(mEndAddressRunnable);
        mEndAddressFetchThread.start();


        //driving scores
        mOsScore = findViewById(R.id.tv_os);
        mSbScore = findViewById(R.id.tv_sd);
        mSaScore = findViewById(R.id.tv_sa);
        mFcScore = findViewById(R.id.tv_fc);
        mDdScore = findViewById(R.id.tv_dd);

        //Overspeeding
        int osPCT = mTripData.getOsScore().intValue();
        // Each score is shown as its number, coloured by getSDsColor, and as a ring whose coloured
        // sweep is getDegree of the score; for example 75 gives 270 degrees coloured and the rest
        // neutral.
        mOsScore.setText(String.valueOf(osPCT));
        mOsScore.setTextColor(getSDsColor(osPCT));
        updateProgressBar(getSDsColor(osPCT), R.id.rl_os_score_map, getDegree(osPCT), Constants.SD_SIZE_SMALL);


        //Sudden Brake
        int sbPCT = mTripData.getSbScore().intValue();
        mSbScore.setText(String.valueOf(sbPCT));
        mSbScore.setTextColor(getSDsColor(sbPCT));
        updateProgressBar(getSDsColor(sbPCT), R.id.rl_sb_score_map, getDegree(sbPCT), Constants.SD_SIZE_SMALL);

        //Sudden Acceleration
        int saPCT = mTripData.getSaScore().intValue();
        mSaScore.setText(String.valueOf(saPCT));
        mSaScore.setTextColor(getSDsColor(saPCT));
        updateProgressBar(getSDsColor(saPCT), R.id.rl_ha_score_map, getDegree(saPCT), Constants.SD_SIZE_SMALL);

        //Fast Corners
        int fcPCT = mTripData.getFcScore().intValue();
        mFcScore.setText(String.valueOf(fcPCT));
        mFcScore.setTextColor(getSDsColor(fcPCT));
        updateProgressBar(getSDsColor(fcPCT), R.id.rl_fc_score_map, getDegree(fcPCT), Constants.SD_SIZE_SMALL);

        //Distracted Driving
        int ddPCT = mTripData.getDdScore().intValue();
        mDdScore.setText(String.valueOf(ddPCT));
        mDdScore.setTextColor(getSDsColor(ddPCT));
        updateProgressBar(getSDsColor(ddPCT), R.id.rl_dd_score_map, getDegree(ddPCT), Constants.SD_SIZE_SMALL);

        // alert buttons for alerts and events
        //Overspeeding -> OS
        mOsLayout = findViewById(R.id.ll_map_overspeed);
        // Each tile's listener highlights its own tile, resets the other four to the normal
        // background and shows only its alert type; the listeners refer to layouts assigned
        // further down, which works because clicks can only arrive after initViews has finished.
        mOsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //change background drawable
                mOsLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_selected));
                mSbLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));
                mSaLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));
                mFcLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));
                mDdLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));

                //show OS alerts in the map
                showAlerts("OS");
            }
        });

        //Sudden Brakes -> SB
        mSbLayout = findViewById(R.id.ll_map_sudden_brake);
        // Sudden braking alerts use the type code "SB"; unlike the overspeed tile, this listener
        // swaps the markers before changing backgrounds, which has the same visible result.
        mSbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show SB alerts on map
                showAlerts("SB");
                //change background drawable
                mOsLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));
                mSbLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_selected));
                mSaLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));
                mFcLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));
                mDdLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));
            }
        });

        //Sudden Accel -> HA
        mSaLayout = findViewById(R.id.ll_map_sudden_accel);
        // The sudden acceleration tile filters on the code "HA", matching the type stored on the
        // alert records, not "SA".
        mSaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show alerts in map
                showAlerts("HA");
                //change background color
                mOsLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));
                mSbLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));
                mSaLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_selected));
                mFcLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));
                mDdLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));
            }
        });

        //Fast Cornering -> FC
        mFcLayout = findViewById(R.id.ll_map_fast_corner);
        // Fast cornering alerts use the type code "FC".
        mFcLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show FC alerts in map
                showAlerts("FC");
                //change background color
                mOsLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));
                mSbLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));
                mSaLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));
                mFcLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_selected));
                mDdLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));
            }
        });

        //Distracted driving -> DD
        mDdLayout = findViewById(R.id.ll_map_distract_driving);
        // Distracted driving alerts use the type code "DD".
        mDdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show DD alerts in map
                showAlerts("DD");
                //change background color
                mOsLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));
                mSbLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));
                mSaLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));
                mFcLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_normal_map));
                mDdLayout.setBackground(ContextCompat.getDrawable(TripDetailsMapActivity.this, R.drawable.bg_score_selected));
            }
        });

    }

    //Threads to find adress from lat lng
    private Runnable mStartAddressRunnable = new Runnable() {
        @Override
        public void run() {
            // The interrupt check happens only once, before the blocking geocoder call, so it
            // skips work only when onDestroy ran before the thread got this far.
            if(mStartAddressFetchThread.isInterrupted()) return;
            // The start coordinates pass through CommonMethods.roundOff with 3 before reverse
            // geocoding.
            final String startAddress = getLocation(CommonMethods.roundOff(mTripData.getStartLat(), 3), CommonMethods.roundOff(mTripData.getStartLng(), 3));
            //update the textview
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view update is posted to the UI thread and dropped if the activity is
                    // closing or gone, since the geocoder may answer after the user has left.
                    if(!isFinishing() && !isDestroyed()){
                        mTripStartAddress.setText(startAddress);
                    }

                }
            });
        }
    };

    private Runnable mEndAddressRunnable = new Runnable() {
        @Override
        public void run() {
            // Mirrors the start-address runnable for the trip's end coordinates and the end
            // address view.
            if(mEndAddressFetchThread.isInterrupted()) return;
            final String endAddress = getLocation(CommonMethods.roundOff(mTripData.getEndLat(), 3), CommonMethods.roundOff(mTripData.getEndLng(), 3));
            //update the textview
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!isFinishing() && !isDestroyed()){
                        mTripEndAddress.setText(endAddress);
                    }

                }
            });
        }
    };

    /**
     * Returns the address lines of the first reverse-geocoding match, each followed by a tab, or
     * an empty string when anything fails.
     */
    private String getLocation(Double latitude, Double longitude) {

        StringBuilder result = new StringBuilder();
        // Locale.ENGLISH makes the returned address text English regardless of the device
        // language.
        Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
        try {
            // Asks for at most one result; network or service errors throw and are caught below.
            List<Address> addressList =
                    geocoder.getFromLocation(latitude, longitude, 1);
            // An empty result list throws here, and the catch below turns that into an empty
            // address string.
            Address returnedAddress = addressList.get(0);
            // getMaxAddressLineIndex is inclusive, hence the <= bound; a two-line address appends
            // index 0 and index 1, giving "line0\tline1\t".
            for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex();
                 i++) {
                result.append(returnedAddress.getAddressLine(i)).append("\t");
            }
        }  catch (Exception e) {
            // Failures are only logged; the caller still gets whatever text was appended before
            // the exception.
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Links each alert marker on the map to its alert record so the info window adapter can
     * describe the tapped marker; cleared at the start of every showAlerts call.
     */
    private HashMap<Marker, AlertDetailsModel> mMarkerData = new HashMap<>();
    /**
     * Collects the alert markers added by showAlerts so the next call can remove them from the
     * map; start and end markers are never added here, so they stay visible.
     */
    private ArrayList<Marker> mAlertMarkers = new ArrayList<>();

    /**
     * Builds the whole info window for alert markers; other markers get null, and with
     * getInfoContents also returning null the map falls back to its default window.
     */
    GoogleMap.InfoWindowAdapter mInfoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            // Getting view from the layout file map_alert_marker_details
            View popupview = null;

            // Start and end markers are not in mMarkerData, so model is null for them.
            AlertDetailsModel model = mMarkerData.get(marker);

            // A fresh view is inflated for each tap; the map renders it as a snapshot, so it is
            // not kept.
            if(model != null){
                popupview = LayoutInflater.from(TripDetailsMapActivity.this).inflate(R.layout.map_alert_marker_details, null);

                ImageView img = popupview.findViewById(R.id.iv_alert_image);
                TextView tv_alert = popupview.findViewById(R.id.tv_alert_title);
                TextView tv_alert_value = popupview.findViewById(R.id.tv_alert_value);
                TextView tv_time = popupview.findViewById(R.id.tv_date_time);
                tv_time.setText(CommonMethods.getDateInFormat(model.getTimestamp(), "hh:mm aa, dd MMM yyyy"));

                // Chooses title, unit and icon by type code; an unknown code leaves the layout's
                // default title, value and image.
                switch (model.getType()){
                    case "OS":
                        // For overspeeding the flag tells which point of the episode the record
                        // marks: 1 start, 2 maximum, 0 stop; any other flag leaves the default
                        // title but still sets the speed.
                        if(model.getFlag() == 1) tv_alert.setText("Overspeeding - Start");
                        else if(model.getFlag() == 2) tv_alert.setText("Overspeeding - Max");
                        else if(model.getFlag() == 0) tv_alert.setText("Overspeeding - Stop");
                        tv_alert_value.setText(model.getValue() + " km/hr");
                        img.setBackgroundResource(R.drawable.ic_overspeeding);
                        break;
                    case "HA":
                        tv_alert.setText("Hard Acceleration");
                        tv_alert_value.setText(model.getValue() + " g");
                        img.setBackgroundResource(R.drawable.ic_sudden_accel);
                        break;
                    case "SB":
                        tv_alert.setText("Sudden Braking");
                        tv_alert_value.setText(model.getValue() + " g");
                        img.setBackgroundResource(R.drawable.ic_sudden_brake);
                        break;
                    case "FC":
                        tv_alert.setText("Fast Cornering");
                        tv_alert_value.setText(model.getValue() + " g");
                        img.setBackgroundResource(R.drawable.ic_fast_cornering);
                        break;
                    case "DD":
                        tv_alert.setText("Distracted Driving");
                        tv_alert_value.setText(model.getValue() + " secs");
                        img.setBackgroundResource(R.drawable.ic_distracted_driving);
                        break;
                }


            }

            // Returning the view containing InfoWindow contents
            return popupview;
        }

        // Returning null here is only reached for markers without alert data, where the default
        // window is then used.
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };

    /**
     * Loads everything the screen needs synchronously on the UI thread; alerts and GPS points are
     * read only when the trip itself exists.
     */
    private void readDataFromDB() {

        // The same ignition timestamp keys the trip, its alerts and its GPS points, so all three
        // lookups describe one trip.
        mTripData = DBMethods.getTripDetails(this, mIgnitionTS);
        if(mTripData != null){
            readAlertsFromDB();
            readGPSPointsFromDB();
        }
        else{
            Toast.makeText(this, "No data available for the trip!", Toast.LENGTH_SHORT).show();
            // finish does not stop onCreate, which is why onCreate checks mTripData for null right
            // after this call.
            finish();
        }

    }

    /**
     * Appends to the existing lists, so calling it twice would duplicate every alert and marker
     * position.
     */
    private void readAlertsFromDB() {

        List<AlertDetailsModel> tempList = DBMethods.getTripAlertDetails(this, mIgnitionTS);

        // Each alert adds one record and one coordinate at the same index, keeping mTripAlerts and
        // mAlertLatLngPoints aligned.
        for (AlertDetailsModel model : tempList) {
            mTripAlerts.add(model);
            double lat = model.getLatitude();
            double lng = model.getLongitude();
            LatLng point = new LatLng(lat, lng);
            mAlertLatLngPoints.add(point);
        }
    }

    private void readGPSPointsFromDB() {
        // The list returned by DBMethods replaces the field outright; drawPolyline treats it as
        // ordered from trip start to trip end.
        mLatLngPoints = DBMethods.getTripGPSDetails(this, mIgnitionTS);
    }

    // Map drawing section
    private void drawPolyline()
    {
        //add the trip start and end points to array as well
        mStartEndPoints.clear();

        // Start and end points come from the trip summary, so they exist even when no GPS track
        // was recorded.
        if(mTripData != null)
        {
            mStartEndPoints.add(new LatLng(mTripData.getStartLat(), mTripData.getStartLng()));
            mStartEndPoints.add(new LatLng(mTripData.getEndLat(), mTripData.getEndLng()));
        }

        CameraUpdate cu;
        // Three cases, in order of preference: a real GPS track, a curved arc between the
        // summary's start and end, or just framing the alert positions; with none of these the
        // camera keeps its default view.
        if(mLatLngPoints.size() > 0)
        {
            // Only this branch checks for a missing map; the other two branches assume onMapReady
            // already set it, which holds because drawPolyline is only called from there.
            if(mGoogleMap != null){
                //If GPS points are present
                mGoogleMap.addMarker(new MarkerOptions()
                        .position(mLatLngPoints.get(0))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_trip_end_map)));

                // Add a marker for the last point
                mGoogleMap.addMarker(new MarkerOptions()
                        .position(mLatLngPoints.get(mLatLngPoints.size()-1))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_trip_start_map)));

                // Converts 4 dp into pixels for the current screen, so the track looks equally
                // thick on every density; at density 2.0 this is 8 px.
                int stroke_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        4, mMetrics);

                PolylineOptions polylineOptions = new PolylineOptions().width(stroke_width);
                // Geodesic segments follow great-circle paths, which matters only when consecutive
                // GPS points are far apart.
                polylineOptions.geodesic(true)
                        .color(getResources().getColor(R.color.color_polyline));

                polylineOptions.addAll(mLatLngPoints);
                mGoogleMap.addPolyline(polylineOptions);

                //update zoom value
                cu = cameraPositionBounds(mLatLngPoints);
                // The camera is framed from the same point list that was drawn, so the whole track
                // is in view.
                mGoogleMap.animateCamera(cu);
            }
            else{
                Toast.makeText(this, "Map not yet initialized", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            // Two points exist only when mTripData was non-null above; in that case start and end
            // markers, a toast and a dashed arc replace the missing track.
            if(mStartEndPoints.size() > 1){
                mGoogleMap.addMarker(new MarkerOptions()
                        .position(mStartEndPoints.get(0))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_trip_start_map)));

                // Add a marker for the end point
                mGoogleMap.addMarker(new MarkerOptions()
                        .position(mStartEndPoints.get(1))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_trip_end_map)));

                Toast.makeText(this, "GPS data not available for trip", Toast.LENGTH_SHORT).show();

                // The camera update is built before the arc is drawn, so it frames only the two
                // end points; with k 0.25 the arc bulges out one eighth of the distance, which can
                // fall slightly outside the frame besides the padding.
                cu = cameraPositionBounds(mStartEndPoints);

                //show curved line as polyline
                showCurvedPolyline(mStartEndPoints.get(0), mStartEndPoints.get(1), 0.25);

                mGoogleMap.animateCamera(cu);
            }
            else{
                // With no trip summary and no GPS points, the alert positions are the only
                // coordinates left to frame.
                if(mAlertLatLngPoints.size() > 0){
                    Toast.makeText(this, "GPS data not available for trip", Toast.LENGTH_SHORT).show();
                    cu = cameraPositionBounds(mAlertLatLngPoints);
                    mGoogleMap.animateCamera(cu);
                }
            }
        }


    }

    /**
     * Draws a dashed circular arc through p1 and p2 whose bulge is set by k: the centre sits on
     * the perpendicular through the midpoint, and for distance d the bulge height is k times d
     * divided by 2, so k 0.25 over 1000 m bulges 125 m.
     */
    private void showCurvedPolyline (LatLng p1, LatLng p2, double k) {
        //Calculate distance and heading between two points
        double d = SphericalUtil.computeDistanceBetween(p1,p2);
        // Heading from p1 to p2 in degrees, used both to find the midpoint and to step sideways
        // from it.
        double h = SphericalUtil.computeHeading(p1, p2);

        //Midpoint position
        LatLng p = SphericalUtil.computeOffset(p1, d*0.5, h);

        //Apply some mathematics to calculate position of the circle center
        double x = (1-k*k)*d*0.5/(2*k);
        // x is the centre's distance from the midpoint and r the radius; they satisfy r squared
        // equals x squared plus (d/2) squared, so the circle passes through both ends. For k 0.25
        // and d 1000 m, x is 937.5 m and r 1062.5 m.
        double r = (1+k*k)*d*0.5/(2*k);

        // The centre is placed 90 degrees to one side of the p1-to-p2 heading, choosing the side
        // by whether the heading exceeds 40 degrees; that choice decides which way the arc bends.
        LatLng c = SphericalUtil.computeOffset(p, x, h > 40.0 ? h + 90.0 : h - 90.0);

        //Polyline options
        PolylineOptions options = new PolylineOptions();
        // Dash and gap lengths are in pixels, giving the arc a dashed look that tells it apart
        // from the solid GPS track.
        List<PatternItem> pattern = Arrays.asList(
                new Dash(30), new Gap(20));

        //Calculate heading between circle center and two points
        double h1 = SphericalUtil.computeHeading(c, p1);
        double h2 = SphericalUtil.computeHeading(c, p2);

        //Calculate positions of points on circle border and add them to polyline options
        int numpoints = 100;
        // The arc is built from 100 samples of headings seen from the centre, each one step apart,
        // starting at the heading towards p1.
        double step = (h2 -h1) / numpoints;

        // Samples run from i 0 to 99, so the last point lies one step before the heading towards
        // p2.
        for (int i=0; i < numpoints; i++) {
            LatLng pi = SphericalUtil.computeOffset(c, r, h1 + i * step);
            options.add(pi);
        }

        //Draw polyline
        mGoogleMap.addPolyline(options.width(10).color(getResources().getColor(R.color.color_polyline)).geodesic(false).pattern(pattern));
    }

    /**
     *
     * show alerts - overspeeding, hard braking, hard acceleration ,...etc
     * @param type : type of alert
     */
    private void showAlerts(String type)
    {
        //remove old markers
        if(mAlertMarkers.size() > 0){
            // Removes markers from the previous call from the map; start and end markers are not
            // in this list and stay put.
            for(Marker m : mAlertMarkers){
                m.remove();
            }
        }
        // Cleared before markers are added, so the info window only finds alerts for the currently
        // shown type.
        mMarkerData.clear();

        // add new markers
        if(mTripAlerts.size() > 0)
        {
            for(AlertDetailsModel model : mTripAlerts)
            {
                // "all" adds a marker for every alert; any other value keeps only alerts whose
                // type code matches it exactly, such as "OS".
                if(type.equals("all")){
                    MarkerOptions options = new MarkerOptions().position(new LatLng(model.getLatitude(), model.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromResource(getAlertMarkerIcon(model.getType())));

                    if(mGoogleMap != null){
                        Marker m = mGoogleMap.addMarker(options);
                        mMarkerData.put(m, model);
                        mAlertMarkers.add(m);
                    }
                }
                else
                {
                    // The type given is compared with the record's type code, so calling with an
                    // unknown code shows no markers and no toast.
                    if(type.equals(model.getType())){
                        MarkerOptions options = new MarkerOptions().position(new LatLng(model.getLatitude(), model.getLongitude()))
                                .icon(BitmapDescriptorFactory.fromResource(getAlertMarkerIcon(model.getType())));

                        if(mGoogleMap != null){
                            Marker m = mGoogleMap.addMarker(options);
                            mMarkerData.put(m, model);
                            mAlertMarkers.add(m);
                        }
                    }
                }
            }
        }
        else{
            Toast.makeText(this, "No alerts to show", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     *
     * Get the corresponding icon
     * @param alerttype : OS, SB, HA, FC, DD
     * @return drawable resource id of the marker icon
     */
    private int getAlertMarkerIcon(String alerttype){
        // Maps each alert type code to its map marker icon; unknown codes fall through to the
        // overspeeding icon.
        switch (alerttype){
            case "OS" :
                return R.drawable.ic_map_overspeeding;

            case "HA" :
                return R.drawable.ic_map_sudden_accel;

            case "SB" :
                return R.drawable.ic_map_sudden_brake;

            case "FC" :
                return R.drawable.ic_map_fast_cornering;

            case "DD" :
                return R.drawable.ic_map_distracted_driving;

        }

        // Default for any code other than the five listed, so every alert still gets a marker.
        return R.drawable.ic_map_overspeeding;
    }

    /**
     * Updates zoom value based on points to show
     * @param mPoints points to fit in view
     * @return camera update covering the points
     */
    private CameraUpdate cameraPositionBounds(List<LatLng> mPoints) {
        //Handle camera position
        // Construct bounds around start, end and some intermediate points
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // Distance in metres by which the bounds are widened around the first and last points, so
        // a short trip is not zoomed in too far.
        int val = 709;

        // The list must be non-empty, because index 0 and size - 1 are read without checks.
        builder.include(mPoints.get(0));
        builder.include(move(mPoints.get(0), val, val));
        builder.include(move(mPoints.get(0), -val, -val));
        // Besides both ends, only the points at one half, one quarter and one eighth of the list
        // are sampled; for a 100-point list that is indices 50, 25 and 12, so a track that strays
        // elsewhere can end up partly outside the frame.
        builder.include(mPoints.get(mPoints.size() / 2));
        builder.include(mPoints.get(mPoints.size() / 4));
        builder.include(mPoints.get(mPoints.size() / 8));
        builder.include(mPoints.get(mPoints.size() - 1));
        builder.include(move(mPoints.get(mPoints.size() - 1), -val, -val));
        builder.include(move(mPoints.get(mPoints.size() - 1), val, val));

        LatLngBounds bounds = builder.build();
        //check whether map is loaded or not
        //if not then use metric values
        int w = mSupportMapFragment.getView().getWidth();
        // Reads the map fragment's view size to tell whether the map has been laid out yet.
        int h = mSupportMapFragment.getView().getHeight();
        CameraUpdate cu;
        // The padding-only form of newLatLngBounds needs a laid-out map, so before layout the
        // screen's full pixel size is passed instead; 30 px of padding is used in both forms.
        if (w > 0 && h > 0) cu = CameraUpdateFactory.newLatLngBounds(bounds, 30);
        else  cu = CameraUpdateFactory.newLatLngBounds(bounds, mMetrics.widthPixels, mMetrics.heightPixels, 30);

        return cu;
    }

    /**
     * Shifts a coordinate by metres north and east; positive 709 moves it north-east and negative
     * 709 south-west.
     */
    private LatLng move(LatLng startLL, double toNorth, double toEast) {
        double lonDiff = meterToLongitude(toEast, startLL.latitude);
        double latDiff = meterToLatitude(toNorth);
        return new LatLng(startLL.latitude + latDiff, startLL.longitude
                + lonDiff);
    }

    //conversion methods
    private final double EARTHRADIUS = 6366198;
    /**
     * East-west metres per degree shrink with the cosine of the latitude; at latitude 60 the
     * circle radius halves to 3183099 m, so 709 m becomes about 0.0128 degrees of longitude.
     */
    private double meterToLongitude(double meterToEast, double latitude) {
        double latArc = Math.toRadians(latitude);
        // Near the poles the cosine approaches zero, making the longitude offset very large.
        double radius = Math.cos(latArc) * EARTHRADIUS;
        double rad = meterToEast / radius;
        return Math.toDegrees(rad);
    }

    /**
     * North-south metres map to a fixed arc on the sphere; 709 m divided by EARTHRADIUS is about
     * 0.000111 radians, or about 0.0064 degrees of latitude.
     */
    private double meterToLatitude(double meterToNorth) {
        double rad = meterToNorth / EARTHRADIUS;
        return Math.toDegrees(rad);
    }

    //Driving score colour
    private int getSDsColor(int value)
    {
        // Scores at or above Constants.SD_SCORE_GOOD are good, those at or above SD_SCORE_AVG
        // average, and everything below is bad, so checks go from highest threshold down.
        if(value >= Constants.SD_SCORE_GOOD) return ResourcesCompat.getColor(getResources(), R.color.sds_good, null);
        else if(value >= Constants.SD_SCORE_AVG) return ResourcesCompat.getColor(getResources(), R.color.sds_average, null);
        else if(value < Constants.SD_SCORE_AVG) return ResourcesCompat.getColor(getResources(), R.color.sds_bad, null);
        else return ResourcesCompat.getColor(getResources(), R.color.sds_bad, null);
    }

    //Animated Driving Scores
    private void updateProgressBar(int color, int viewID, int angle, int size)
    {
        // Draws a two-part ring on the given layout: the score colour from SD_MIN_DEGREE up to
        // angle, then the neutral colour from angle to SD_MAX_DEGREE.
        RelativeLayout layout = findViewById(viewID);

        DrivingScoreBorderColour colour = new DrivingScoreBorderColour(layout);
        // Both portions share the size argument, and every caller in initViews passes
        // Constants.SD_SIZE_SMALL.
        colour.addBorderPortion(getApplicationContext(), color, Constants.SD_MIN_DEGREE, angle, size);
        // The neutral portion starts where the coloured one ends, so the two together cover the
        // whole range with no overlap.
        colour.addBorderPortion(getApplicationContext(), ResourcesCompat.getColor(getResources(), R.color.sds_neutral, null), angle, Constants.SD_MAX_DEGREE, size);
    }

    private int getDegree(int value)
    {
        // Turns a 0 to 100 percentage into degrees of a full circle, 3.6 degrees per point; 33
        // gives 118.8, which rounds to 119.
        double degree = value * 3.6;
        return (int) Math.round(degree);
    }

}
