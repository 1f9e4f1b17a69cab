/*
 * Shows one venue's details and location on a map, using the venue id and an optional starting
 * position from the fragment's arguments. onCreateView starts the venue query and loads the map at
 * the same time; the query callback posts apiFailure or updateVenueUI to handler, so loader, view
 * and map work happen on that handler's thread. Whichever of the venue and the map arrives second
 * draws the venue marker. The location client is built only once the map is ready, and its updates
 * replace userLocation and refresh the distance text. onPause stops the client and pending
 * results, and onResume restarts them.
 */
package com.obdanex.setcoins.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdanex.setcoins.R;
import com.obdanex.setcoins.adapters.BitInfoVenueWindowAdapter;
import com.obdanex.setcoins.interfaces.OnSetcoinsFragmentInteractionListener;
import com.obdanex.setcoins.models.Venue;
import com.obdanex.setcoins.network.ApiGraphRequestTask;
import com.obdanex.setcoins.util.BalanceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class VenueDetailFragment extends Fragment implements OnMapReadyCallback,GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Set in onAttach and cleared in onDetach; both runnables check it, so a result that arrives
     * after detach touches no views.
     */
    private OnSetcoinsFragmentInteractionListener mListener;

    private View rootView;
    public SupportMapFragment mFragment;
    private GoogleMap googleMap;

    /**
     * Holds the running venue request; both callbacks clear it, and onPause and onDetach use it to
     * stop the call.
     */
    private ApiGraphRequestTask activeApiCall;
    /**
     * Set only by onPause, so the first onResume after onCreateView, whose request is already
     * running, does not start a second one.
     */
    private boolean paused;

    private final double DEFAULT_LATITUDE = 26.1185653;
    private final double DEFAULT_LONGITUDE = -80.1548947;
    private final float DEFAULT_ZOOM = 18;

    /**
     * Hue in degrees on the 0–360 colour wheel that defaultMarker expects.
     */
    private final float HUE_SET_GREEN = 150.5f;

    private String TAG = "VenueDetailFragment";

    /**
     * Rebuilt on every draw and holds at most the one venue marker.
     */
    private List<Marker> markers;

    private int venueId;
    private Venue venue;
    private Location userLocation;
    /**
     * Null until onMapReady builds it, which is why onPause and onResume check for null.
     */
    public GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * every network result is posted here.
     */
    final Handler handler = new Handler();
    /**
     * getActivity is reached only while mListener is set, that is, while the fragment is attached.
     */
    final Runnable apiFailure = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "apiFailure");
            if (mListener != null) {
                Toast.makeText(getActivity().getApplicationContext(), "Network error: Check your internet connection or try again later", Toast.LENGTH_SHORT).show();
                mListener.hideLoader();
            }
        }
    };
    /**
     * populateVenueDetails must run before drawMapMarkers, and both read the venue field that
     * onResponse sets before posting this.
     */
    final Runnable updateVenueUI = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.hideLoader();
                populateVenueDetails();
                drawMapMarkers();
            }
        }
    };

    /**
     * Sets no arguments. The caller must attach a Bundle with "venueId" before the view is
     * created, since setUIArguments reads from getArguments() directly.
     */
    public static VenueDetailFragment newInstance() {
        VenueDetailFragment fragment = new VenueDetailFragment();
        return fragment;
    }
    /**
     * Bundle.getInt gives 0 when "venueId" is missing. userLocation is never left null here,
     * because a missing "latLng" falls back to the default coordinates.
     */
    private void setUIArguments(Bundle bundle){
        venueId = bundle.getInt("venueId");
        LatLng latLng = bundle.getParcelable("latLng");

        if(latLng != null){
            userLocation = new Location("currentLocation");
            userLocation.setLatitude(latLng.latitude);
            userLocation.setLongitude(latLng.longitude);

        }else{
            userLocation = new Location("currentLocation");
            userLocation.setLatitude(DEFAULT_LATITUDE);
            userLocation.setLongitude(DEFAULT_LONGITUDE);
        }
    }
    public VenueDetailFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        setUIArguments(getArguments());

        // The map fragment is recreated in the child manager on each onCreateView, and getMapAsync
        // later calls onMapReady on this fragment.
        FragmentManager fm = getChildFragmentManager();
        mFragment = SupportMapFragment.newInstance();
        fm.beginTransaction().replace(R.id.venue_map_container, mFragment).commit();
        mFragment.getMapAsync(this);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.venue_detail_fragment, container, false);

        // The request starts only after rootView is inflated, because populateVenueDetails and
        // updateDistanceToVenueText write into it.
        assignClickListeners();
        applyCustomStyles();
        kickOffVenueApiRequest();

        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // onPause disconnected the location client and stopped the venue request or dropped its
        // posted result, so both start again here while the venue is not shown yet.
        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
        // populateVenueDetails tags venue_image with the venue id, so a null tag means no venue
        // has been shown in this view.
        if (paused && rootView.findViewById(R.id.venue_image).getTag() == null) {
            kickOffVenueApiRequest();
        }
        paused = false;
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        // Fails fast on a host activity without the listener, because the loader calls and onPause
        // depend on it.
        if (context instanceof OnSetcoinsFragmentInteractionListener) {
            mListener = (OnSetcoinsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // The client is only built from onMapReady, so this disconnect has nothing to undo if the
        // map never became ready. onResume connects it again.
        if(googleApiClient != null && googleApiClient.isConnected()){
            googleApiClient.disconnect();
        }
        // Stopping the call and removing both runnables ensures that no result posted before the
        // pause is applied afterwards. onResume asks again for a venue not shown yet.
        mListener.stopAsyncTasksAndRunnables(handler,activeApiCall,null,null,null);
        paused = true;
        handler.removeCallbacks(apiFailure);
        handler.removeCallbacks(updateVenueUI);
        mListener.hideLoader();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
        if(activeApiCall != null){
            activeApiCall.cancel();
        }
        // Hides the loader before the listener is dropped. After this, posted runnables see null
        // and do nothing.
        mListener.hideLoader();
        mListener = null;
    }




    private void applyCustomStyles(){

    }
    private void assignClickListeners() {

    }
    /**
     * Both fields are parsed as numbers and throw NumberFormatException on non-numeric text. For
     * example, a budget of "1000" and a commission of "10" give 0.1, then 1000 × 0.9 = 900, which
     * is converted from USD and formatted.
     */
    private String calculateBtcPayout() {
        float budgetInCents = Float.parseFloat(venue.getBudget());
        float commissionPercentage = Float.parseFloat(venue.getCommission()) / 100f;

        Log.d(TAG, "budgetInCents = " + budgetInCents);
        Log.d(TAG, "commissionPercentage = " + commissionPercentage);

        float btcPayoutInCents = budgetInCents * (1f - commissionPercentage);

        Log.d(TAG, "btcPayoutInCents = " + btcPayoutInCents);

        return BalanceUtils.calculateAndFormatSelectedCurrencyFromUsd(getActivity().getApplicationContext(), btcPayoutInCents);
    }
    private void updateDistanceToVenueText() {
        if (venue != null && userLocation != null) {

            // distanceTo returns meters along the earth's surface between the two points.
            float distanceInMeters = userLocation.distanceTo(venue.getLocation());
            // The cast applies to the meters before the integer division, so the result is
            // truncated. For example, 5000 m gives 5000 / 1609 = 3, and anything under 1609 m
            // shows "About 0 miles".
            int miles = (int) distanceInMeters / 1609;
            ((TextView) rootView.findViewById(R.id.distance_to_venue)).setText("About " + miles + " miles");
        }
    }

    private void populateVenueDetails() {
        Log.d(TAG, "populateVenueDetails");
        //load venue image
        rootView.findViewById(R.id.venue_image).setTag(Integer.valueOf(venue.getId()));

        ((TextView) rootView.findViewById(R.id.venue_name)).setText(venue.getVenueName());
        ((TextView) rootView.findViewById(R.id.venue_offer_amount)).setText(calculateBtcPayout());
        ((TextView) rootView.findViewById(R.id.venue_discount_text)).setText(venue.getOfferMessage());
        updateDistanceToVenueText();

        // With memory and disk caching off, each display downloads the image again.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .build();
        // Treats the literal text "null" the same as a missing URL, falling back to the bundled
        // bitcoin image.
        if(venue.getDiscountImageUrl() != null && !venue.getDiscountImageUrl().equals("null")){
            Log.d(TAG,"VENUE URL = " + venue.getLargeDiscountImageUrl());
            String imageUrl = venue.getDiscountImageUrl();
            ImageLoader.getInstance().displayImage(imageUrl, (ImageView)rootView.findViewById(R.id.venue_image),options);
        }
        else{
            Log.d(TAG,"VENUE IMAGE URL IS NULL");
            RoundedImageView roundedImageView = ((RoundedImageView)rootView.findViewById(R.id.venue_image));
            roundedImageView.setImageResource(R.mipmap.bitcoin);
        }

    }
    private void kickOffVenueApiRequest() {
        Log.d(TAG, "kickOffVenueApiRequest");
        // The loader is hidden again by apiFailure, by updateVenueUI, or by onPause and onDetach.
        mListener.showLoader();

        // The venue id is an int concatenated into the query, and the field list matches what the
        // Venue constructor and the map code read.
        final String query = "query{venue(id: " + venueId + "){id,venue,budget,commission,current_discount_image{imageURL,imageURL_large},current_offer_message, address, latitude, longitude}}";


        activeApiCall = new ApiGraphRequestTask(getActivity().getApplicationContext());
        activeApiCall.run(query, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "ApiGraphGetRequestTask: onFailure ");
                activeApiCall = null;
                handler.post(apiFailure);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "ApiGraphGetRequestTask: onResponse ");
                activeApiCall = null;

                try {
                    // The response body can be read only once, so it is parsed a single time here.
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    Log.d(TAG, jsonResponse.toString());
                    // getJSONObject throws JSONException when "data" is absent. A null "venue" or
                    // invalid JSON takes the apiFailure path, which hides the loader.
                    if (!jsonResponse.getJSONObject("data").isNull("venue")) {
                        JSONObject venueJson = jsonResponse.getJSONObject("data").getJSONObject("venue");
                        venue = new Venue(venueJson);
                        Log.d(TAG,venue.toString());
                        // The venue field is assigned before posting, so updateVenueUI and a later
                        // onMapReady both see it.
                        handler.post(updateVenueUI);
                    } else {
                        handler.post(apiFailure);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "invalid JSON");
                    handler.post(apiFailure);
                    e.printStackTrace();
                }

            }

        });
    }

    private void drawMapMarkers() {
        Log.d(TAG, "drawMapMarkers");

        // This can run before onMapReady has stored the map. In that case no marker is drawn here,
        // and onMapReady draws it.
        if (googleMap == null) {
            Log.d(TAG, "map is null");
        } else {
            // Builds a new list each time without removing markers from an earlier draw.
            markers = new ArrayList<>();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            ArrayList<Venue> list = new ArrayList<>();
            list.add(venue);
            // The info window adapter is given a one-element list containing only this venue.
            googleMap.setInfoWindowAdapter(new BitInfoVenueWindowAdapter(getActivity().getApplicationContext(), list));

            double lat = venue.getLocation().getLatitude();
            double lon = venue.getLocation().getLongitude();
            LatLng ll = new LatLng(lat, lon);

            MarkerOptions venueMarker =
                    new MarkerOptions()
                            .position(ll)
                            .icon(BitmapDescriptorFactory.defaultMarker(HUE_SET_GREEN))
                            .snippet(venue.getAddress())
                            .title(venue.getVenueName());

            markers.add(googleMap.addMarker(venueMarker));
            builder.include(ll);
            // When userLocation is known, the bounds hold both points; otherwise they shrink to
            // the venue alone.
            if(userLocation != null)
                builder.include(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
            LatLngBounds cameraBounds = builder.build();
            // 180 is the padding in pixels between the fitted bounds and the map edges.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(cameraBounds, 180));
        }
    }
    /**
     * Uses googleMap with no null check, so callers, including the public goToCurrentLocation,
     * must run after onMapReady.
     */
    private void moveMapCamera(double latitude, double longitude, float zoom) {
        LatLng latLng = new LatLng(latitude, longitude);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng).zoom(zoom).build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
    public void goToCurrentLocation(){
        if (userLocation != null) {
            moveMapCamera(userLocation.getLatitude(),userLocation.getLongitude(),DEFAULT_ZOOM);
        } else {
            Log.d(TAG, "Can't access location");
            moveMapCamera(DEFAULT_LATITUDE,DEFAULT_LONGITUDE,DEFAULT_ZOOM);
        }

    }
    public void setupGoogleMap(){
        Log.d(TAG, "setupGoogleMaps");

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);

        // The marker's snippet is the venue address, set in drawMapMarkers. A known user position
        // becomes the start, giving for example saddr=26.1,-80.1&daddr=<encoded address>;
        // otherwise only the destination is sent.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            public void onInfoWindowClick(Marker marker) {
                String addressSnippet = marker.getSnippet();
                String uri = "";
                if (userLocation != null){
                    uri = "http://maps.google.com/maps?saddr=" + userLocation.getLatitude() + "," + userLocation.getLongitude() + "&daddr=" + Uri.encode(addressSnippet);
                }
                else{
                    uri = "http://maps.google.com/maps?daddr=" + Uri.encode(addressSnippet);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(uri));
                // Limits the intent to that maps app package instead of letting any browser handle
                // the URL.
                intent.setPackage("com.google.android.apps.maps");
                startActivity(intent);
            }
        });
        googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                goToCurrentLocation();
                // Returning true consumes the click, so the camera moves only through
                // goToCurrentLocation and its default-position fallback.
                return true;
            }
        });


        // setMyLocationEnabled needs the fine location permission, so the blue dot is shown only
        // when it is granted.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
    }


    private void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }


    @Override
    public void onMapReady(GoogleMap gMap) {
        googleMap = gMap;
        setupGoogleMap();
        buildGoogleApiClient();
        googleApiClient.connect();
        // userLocation is always non-null at this point because setUIArguments sets it. The bounds
        // fit in drawMapMarkers replaces this view once a venue exists.
        moveMapCamera(userLocation.getLatitude(),userLocation.getLongitude(),DEFAULT_ZOOM);
        // A venue that arrived before the map gets its marker and camera fit now.
        if (venue != null) {
            drawMapMarkers();
        }
    }
    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged");
        // Only the distance text follows the new position. The camera and map bounds stay where
        // they are.
        userLocation = location;
        updateDistanceToVenueText();
    }
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Location services connected");

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            Log.d(TAG, "location permissions granted");

            // Asks for updates every 10 s, accepting them as often as every 5 s, at balanced power
            // accuracy.
            locationRequest = new LocationRequest();
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

            // getLastLocation can return null when no fix is known, which the null checks in the
            // distance, marker and camera code handle.
            userLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }


    }
    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG,"Location services suspended");
        if(googleApiClient != null){
            // Asks for a new connection at once, and onConnected registers for updates again on
            // success.
            googleApiClient.connect();
        }
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG,"Location services connection failed");
        // Only reports the failure. userLocation keeps the argument or default position.
        Toast.makeText(getActivity().getApplicationContext(), "Error updating your location", Toast.LENGTH_SHORT).show();
    }
}
