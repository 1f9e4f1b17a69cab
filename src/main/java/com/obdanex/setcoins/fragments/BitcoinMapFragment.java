/*
 * Shows nearby venues that offer bitcoin on a map and in a list, shows the spot price, and runs
 * the flow that finds, unlocks and collects an offer. A location fix from the Google API client
 * starts a query for venues near that point; the answer fills venues and, through the handler, the
 * list and the map markers. The find button picks the venue nearest the fix and, within 100 m,
 * scans for that venue's iBeacon for ten seconds. A match sends an unlock mutation whose security
 * hash is saved to preferences and shown in an animated overlay, and the collect button redeems
 * it. The network callbacks only set shared fields such as venues, securityHash and errorMessage,
 * and post runnables to the handler for all view work. The host activity, checked in onAttach,
 * supplies navigation, the loader and login state.
 */
package com.obdanex.setcoins.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.configuration.scan.ScanMode;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.device.BeaconRegion;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleIBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.obdanex.setcoins.R;
import com.obdanex.setcoins.adapters.BitInfoOfferWindowAdapter;
import com.obdanex.setcoins.adapters.BitcoinOfferListAdapter;
import com.obdanex.setcoins.interfaces.OnSetcoinsFragmentInteractionListener;
import com.obdanex.setcoins.interfaces.SetcoinsFragmentStateHandler;
import com.obdanex.setcoins.models.Venue;
import com.obdanex.setcoins.network.ApiGetBitcoinPriceTask;
import com.obdanex.setcoins.network.ApiGraphRequestTask;
import com.obdanex.setcoins.util.BalanceUtils;
import com.obdanex.setcoins.util.SharedPreferencesUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map, location, marker and info-window listener, so every callback works on the
 * same fields. The host activity must implement OnSetcoinsFragmentInteractionListener, and
 * onAttach enforces this.
 */
public class BitcoinMapFragment extends Fragment
        implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        SetcoinsFragmentStateHandler,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowCloseListener {

    private static final String TAG = "BitcoinMapFragment";
    /**
     * Hue in degrees passed to BitmapDescriptorFactory.defaultMarker for each venue marker; that
     * method takes values from 0 up to 360.
     */
    private final float HUE_SET_PURPLE = 210;

    /**
     * Child map fragment, created anew in each onCreateView; its getMapAsync reports back through
     * onMapReady.
     */
    public SupportMapFragment mFragment;

    /**
     * Venue nearest to lastLocation. getClosestVenueAndOffer sets it on a find-button click, and
     * the beacon listener and bitcoinFound read it later, so it must be set before a scan starts.
     */
    private Venue closestVenue = null;
    private GoogleMap googleMap;
    private LocationRequest locationRequest;
    private GoogleApiClient googleApiClient;
    private LatLng latLng;
    /**
     * True from onCreate until the first offer request. While it is true, onLocationChanged sends
     * that request.
     */
    private boolean initialize;
    private FloatingActionButton findBitcoinButton;
    private ListView bitcoinLocationListView;
    private ImageView bitcoinImage;
    private View rootView;
    private View notificationOverlayContainer;
    private View circle;
    private OnSetcoinsFragmentInteractionListener mListener;
    private ApiGetBitcoinPriceTask activeBitcoinApiCall;
    private ApiGraphRequestTask activeGraphApiCall;
    /**
     * Four "Searching" toasts with zero to three dots, which the beacon timer shows in turn. They
     * are created in onCreateView and indexed 0 to 3.
     */
    private final Toast[] beaconSearchToasts = new Toast[4];
    /**
     * Maps each drawn marker to the index of its venue in venues at drawing time, so a marker
     * click can check the matching list row.
     */
    private HashMap<Marker, Integer> venueMarkers = new HashMap<Marker, Integer>();
    /**
     * Set when the scanning service is ready. A match, the timer's failure runnable or a
     * find-button click clears it. While it is set, the find button cannot start a second search.
     */
    private boolean beaconSearch = false;
    private BitcoinOfferListAdapter bitcoinOfferListAdapter;
    /**
     * Latest fix, from getLastLocation in onConnected or from onLocationChanged. The find button
     * and the offer query need it to be non-null.
     */
    private Location lastLocation;
    private ProximityManager proximityManager;
    /**
     * Refreshed only by updatePermissionState in onResume. It gates location updates, the
     * my-location layer and the find flow.
     */
    private boolean permissionsGranted = false;
    /**
     * Server error text, set in a network callback and shown by errorUnlockingBitcoin.
     */
    private String errorMessage = null;
    /**
     * Spot price, written by the price callback and shown by updateBitcoinPrice. It stays 0.0
     * until the first answer arrives.
     */
    private double currentBitcoinPrice;
    /**
     * Hash from the unlock mutation, or restored from the interruptedCollection preferences. The
     * collect button sends it as hashed_offer_id.
     */
    private String securityHash = null;
    /**
     * Ten-second limit of the current beacon search. It is cancelled on a match or in onDestroy.
     */
    private CountDownTimer countDownTimer;
    private ArrayList<Venue> venues = new ArrayList<>();
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the fragment. The network callbacks use it to move their results onto that thread.
     */
    private Handler handler = new Handler();

    public BitcoinMapFragment() {
        // Required empty public constructor
    }

    /**
     * Binds the host listener first, since onCreateView and the runnables call it. A host without
     * the interface fails at once with a RuntimeException. The proximity manager is built and
     * configured here on each attach, so its beacon listener and regions are in place before any
     * scan.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnSetcoinsFragmentInteractionListener) {
            mListener = (OnSetcoinsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        mListener.configureBeaconListener();
        proximityManager = new ProximityManager(context);
        configureProximityManager();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds a first API client and arms initialize, so the first location fix triggers the
        // offer request. onResume connects the client later.
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        buildGoogleApiClient();
        initialize = true;
    }

    /**
     * Fades the help overlay in over 900 ms, but only while the preferences still mark it for this
     * screen. At the start of the fade the overlay becomes visible and clickable and the map
     * container becomes unclickable, so taps land on the overlay until hideHelpOverlay removes it.
     */
    private void checkHelpOverlay() {
        if(SharedPreferencesUtils.displayHelpOverlays(getActivity().getApplicationContext(),"BitcoinMapFragment")){
            Animation fadeInAnimation = new AlphaAnimation(0.0F, 1.0F);
            fadeInAnimation.setFillAfter(false);
            fadeInAnimation.setDuration(900L);
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    rootView.findViewById(R.id.bitcoin_map_fragment).setClickable(false);
                    rootView.findViewById(R.id.bitcoin_map_help_overlay).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.bitcoin_map_help_overlay).setClickable(true);
                }
                public void onAnimationEnd(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}
            });
            rootView.findViewById(R.id.bitcoin_map_help_overlay).startAnimation(fadeInAnimation);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // commit() schedules the child transaction, so map_view_container is looked up only after
        // rootView exists. The order matters: linkElements fills the view fields that
        // applyCustomStyles and assignClickListeners use, and the toasts exist before any search
        // can start. When restoreFragmentData brings back venues and a position, the list and
        // markers are rebuilt by a posted processBitcoinLocations.
        Log.d(TAG, "onCreateView");
        mListener.hideSplashScreen();

        final FragmentManager fm = getChildFragmentManager();
        mFragment = SupportMapFragment.newInstance();

        fm.beginTransaction().replace(R.id.map_view_container, mFragment).commit();
        mFragment.getMapAsync(this);

        rootView = inflater.inflate(R.layout.bitcoin_map_fragment, container, false);
        linkElements();

        applyCustomStyles();

        assignClickListeners();

        createBeaconSearchToasts();

        if(restoreFragmentData()){
            handler.post(processBitcoinLocations);
        }

        checkHelpOverlay();

        return rootView;
    }

    @Override
    public void onPause() {
        // Disconnecting the client means onConnected runs again on the next resume. The listener
        // gets the handler and both active calls to stop, and then the posted result runnables are
        // removed so that none of them touch the views while the fragment is paused.
        Log.d(TAG, "onPause");
        super.onPause();
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        mListener.stopAsyncTasksAndRunnables(handler,activeGraphApiCall,activeBitcoinApiCall,null,null);
        stopAllRunnables();
    }

    /**
     * Reads the fine-location grant into permissionsGranted and shows a long toast when the grant
     * is missing. It never asks for the permission; requestLocationPermissions does that on a
     * find-button click.
     */
    private void updatePermissionState(){
        permissionsGranted = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if(!permissionsGranted){
            Toast.makeText(getActivity().getApplicationContext(), "You must grant Setcoins location permissions to unlock Bitcoin!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        // Each resume fetches the price again and checks for an offer that was unlocked but never
        // collected. updatePermissionState runs before connect, and connect reports back later
        // through onConnected, so onConnected sees the current grant.
        Log.d(TAG, "onResume");
        super.onResume();

        kickOffBitcoinPriceApiRequest();
        checkForInterruptedCollectBtc();
        updatePermissionState();

        // Built only if the client is missing, and connected again after onPause disconnected it.
        // onMapReady builds and connects its own client as well.
        if (googleApiClient == null) {
            Log.d(TAG, "GOOGLE API CLIENT IS NULL");
            buildGoogleApiClient();
        }
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A beacon search still running ends here, so neither its timer nor the scan calls back
        // into a detached fragment, and the scanning service is released.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        proximityManager.disconnect();
    }

    @Override
    public void destroyFragmentData(SharedPreferences sp) {
        SharedPreferences.Editor edit = sp.edit();
        edit.remove("latitude");
        edit.remove("longitude");
        edit.remove("venues");
        edit.apply();
    }

    @Override
    public boolean restoreFragmentData() {
        // Returns true only when the venues and both coordinates are restored. In that case it
        // sets latLng and clears the stored data, so the same data is not restored twice. A JSON
        // error leaves venues partly filled and returns false.
        Log.d(TAG, "restoreFragmentData");
        boolean runHandler = false;
        // This file is shared with saveFragmentData and destroyFragmentData.
        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("BitcoinMapFragmentData", Context.MODE_PRIVATE);
        Float latitude = null;
        Float longitude = null;

        // Stored coordinates are read only while latLng already holds a value. Otherwise both stay
        // null, and the method returns false even after it rebuilds venues.
        if(latLng != null){
            latitude = sp.getFloat("latitude", 1000);
            longitude = sp.getFloat("longitude", 1000);
        }

        // getStringSet gives no order, so the rebuilt venues may come back in a different order
        // from the one saved.
        Set<String> venuesJson = sp.getStringSet("venues", null);

        if (venuesJson != null) {
            try {
                venues = new ArrayList<>();
                for (String jsonString : venuesJson) {
                    JSONObject jsonModel = new JSONObject(jsonString);
                    Venue v = new Venue(jsonModel);
                    venues.add(v);
                }

                // 1000 marks a coordinate that was never saved
                if(latitude != null && longitude != null && latitude != 1000 && longitude != 1000){
                    latLng = new LatLng(latitude,longitude);
                    destroyFragmentData(sp);
                    runHandler = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return runHandler;
    }

    @Override
    public void saveFragmentData() {
        // Stores latLng as two floats, which keep about seven significant digits, so 37.774929
        // comes back as about 37.77493. Each venue's JSON string goes into a set, where identical
        // strings collapse into one entry. The position is skipped while latLng is null, but the
        // venue set is written even when empty.
        Log.d(TAG, "saveFragmentData");
        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("BitcoinMapFragmentData", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        if (latLng != null) {
            edit.putFloat("latitude",(float) latLng.latitude);
            edit.putFloat("longitude",(float) latLng.longitude);
        }

        Set<String> venuesJson = new HashSet<String>();
        for(int i = 0; i < venues.size(); i++){
            venuesJson.add(venues.get(i).jsonModelString);
        }

        edit.putStringSet("venues", venuesJson);
        edit.apply();
    }

    /**
     * Cancels all four search toasts. createBeaconSearchToasts must have filled the array first.
     */
    private void hideBeaconSearchToasts() {
        for (int i = 0; i < 4; i++) {
            beaconSearchToasts[i].cancel();
        }
    }

    /**
     * Built once per view from the application context and reused for every tick of the beacon
     * timer.
     */
    private void createBeaconSearchToasts() {

        beaconSearchToasts[0] = Toast.makeText(getActivity().getApplicationContext(), "Searching", Toast.LENGTH_SHORT);

        beaconSearchToasts[1] = Toast.makeText(getActivity().getApplicationContext(), "Searching.", Toast.LENGTH_SHORT);

        beaconSearchToasts[2] = Toast.makeText(getActivity().getApplicationContext(), "Searching..", Toast.LENGTH_SHORT);

        beaconSearchToasts[3] = Toast.makeText(getActivity().getApplicationContext(), "Searching...", Toast.LENGTH_SHORT);
    }

    /**
     * Shared failure path for every request. It hides the loader and drops the pending calls; an
     * unlock hash stays for the collect button.
     */
    final Runnable apiFailure = new Runnable() {
        public void run() {
            mListener.hideLoader();
            activeGraphApiCall = null;
            activeBitcoinApiCall = null;
            Log.d(TAG, "apiFailure");
        }
    };

    /**
     * Posted when the ten-second timer ends without a matching beacon. It stops the scan and
     * clears beaconSearch, so the find button can start another search.
     */
    final Runnable bitcoinSearchFailure = new Runnable() {
        public void run() {
            Log.d(TAG, "bitcoinSearchFailure");
            Log.d(TAG, "STOPPING SCAN");
            mListener.hideLoader();
            proximityManager.stopScanning();
            beaconSearch = false;
            Toast.makeText(getActivity().getApplicationContext(), "No Beacons found. Move closer and try again.", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Runs through the handler after the price callback stores currentBitcoinPrice. The pattern
     * "##.00" prints exactly two decimals and no grouping, so in a locale with a point 1234.5
     * shows as "1 BTC = $1234.50" and 0.5 as "$.50". The settings preferences store the raw bits
     * of the double, which Double.longBitsToDouble turns back into the exact value.
     */
    final Runnable updateBitcoinPrice = new Runnable() {
        public void run() {
            Log.d(TAG, "updateBitcoinPrice");
            activeBitcoinApiCall = null;
            mListener.hideLoader();
            DecimalFormat df = new DecimalFormat("##.00");
            ((TextView) rootView.findViewById(R.id.exchange_rate)).setText("1 BTC = $" + df.format(currentBitcoinPrice));

            SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putLong("btcValue", Double.doubleToLongBits(currentBitcoinPrice));
            edit.apply();
        }
    };

    /**
     * The timer starts before the service connects, so the ten seconds include the connection
     * time. Scanning starts, and beaconSearch is set, only in onServiceReady.
     */
    final Runnable startBitcoinSearch = new Runnable() {
        public void run() {
            Log.d(TAG, "startBitcoinSearch");
            mListener.showLoader();
            startBeaconTimer();
            proximityManager.connect(new OnServiceReadyListener() {
                @Override
                public void onServiceReady() {
                    Log.d(TAG, "Service is ready, starting scan for beacons");
                    proximityManager.startScanning();
                    beaconSearch = true;
                }
            });
        }
    };
    /**
     * Success path of the collect mutation. It clears the three interruptedCollection keys that
     * bitcoinFound wrote, so checkForInterruptedCollectBtc stops showing the overlay, and then it
     * opens the wallet screen.
     */
    final Runnable bitcoinCollected = new Runnable() {
        public void run() {
            Log.d(TAG, "bitcoinCollected");
            mListener.hideLoader();
            mListener.trackMixpanelEvent("Bitcoin Collected",null);

            SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("interruptedCollection", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("securityHash");
            editor.remove("closestVenueName");
            editor.remove("collectionBtcAmount");
            editor.apply();

            goToWalletManagementFragment();
        }
    };

    /**
     * Used by both the unlock and the collect mutations when the server returns a null result. It
     * shows errorMessage, which the callback sets just before posting this runnable.
     */
    final Runnable errorUnlockingBitcoin = new Runnable() {
        public void run() {
            Log.d(TAG, "errorUnlockingBitcoin");
            activeGraphApiCall = null;
            mListener.hideLoader();
            Toast.makeText(getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Runs after the unlock callback has stored securityHash. The payout comes from closestVenue
     * and is shown in the selected currency. The hash, amount and venue name are saved under
     * interruptedCollection, so checkForInterruptedCollectBtc can show the same overlay on a later
     * resume until collection succeeds.
     */
    final Runnable bitcoinFound = new Runnable() {
        public void run() {
            activeGraphApiCall = null;
            Log.d(TAG, "bitcoinFound");
            mListener.hideLoader();
            mListener.trackMixpanelEvent("Bitcoin Discovered",null);

            Log.d(TAG, "bitcoinFound");
            ((TextView) rootView.findViewById(R.id.btc_nearby)).setText(BalanceUtils.calculateAndFormatSelectedCurrencyFromUsd(getActivity().getApplicationContext(),
                    BalanceUtils.calculatePayoutFromVenueCommissionAndBudget(closestVenue)));

            ((TextView) rootView.findViewById(R.id.venue)).setText(closestVenue.getVenueName());

            SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("interruptedCollection", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("securityHash",securityHash);
            // The payout is saved as a float, and checkForInterruptedCollectBtc reads it back and
            // widens it to a double.
            editor.putFloat("collectionBtcAmount", (float) BalanceUtils.calculatePayoutFromVenueCommissionAndBudget(closestVenue));
            editor.putString("closestVenueName", closestVenue.getVenueName());
            editor.apply();

            animateOverlay();
        }
    };

    /**
     * Shared end point of a fresh offer answer and of a restore. It rebuilds the list and draws
     * markers from the current venues.
     */
    final Runnable processBitcoinLocations = new Runnable() {
        public void run() {
            mListener.hideLoader();
            Log.d(TAG, "PROCESSING LOCATIONS");
            Log.d(TAG, "NUMBER OF OFFERS = " + venues.size());
            configureListView();
        }
    };

    /**
     * A 10000 ms timer with 1000 ms ticks animates the dots, with about one tick a second. Each
     * tick cancels the previous toast and shows the next. count goes 0, 1, 2, 3 and wraps to 0;
     * when count is 0, the previous toast is index 3. For example, a tick with count 2 cancels
     * toast 1, shows "Searching..", and sets count to 3. When time runs out, the toasts are hidden
     * and the failure runnable is posted.
     */
    private void startBeaconTimer() {
        countDownTimer = new CountDownTimer(10000, 1000) {
            int count = 0;

            public void onTick(long millisUntilFinished) {
                if (count == 0) {
                    beaconSearchToasts[3].cancel();
                } else {
                    beaconSearchToasts[count - 1].cancel();
                }

                beaconSearchToasts[count].show();
                count++;

                if (count >= 4) {
                    count = 0;
                }
            }

            public void onFinish() {
                hideBeaconSearchToasts();
                handler.post(bitcoinSearchFailure);
            }
        }.start();
    }

    @Override
    public void onInfoWindowClose(Marker marker) {
        // Unchecks the list row of the venue whose info window closed. The change is posted to the
        // list view so it runs after the current event.
        Log.d(TAG, "onInfoWindowClose");
        final int position = venueMarkers.get(marker);
        rootView.findViewById(R.id.listView).post(new Runnable() {
            public void run() {
                ((ListView) rootView.findViewById(R.id.listView)).setItemChecked(position,false);
                bitcoinOfferListAdapter.notifyDataSetChanged();
            }
        });
    }

    private void kickOffCollectBitcoinApiRequest(String hashedOfferId) {
        // Shows the loader and sends the collect mutation, with the hash placed inside the query
        // text; for a hash h the query reads collectBtc(hashed_offer_id: "h"){timestamp}. A
        // non-null collectBtc object counts as success. The callbacks only set errorMessage and
        // post a runnable.
        mListener.showLoader();
        Log.d(TAG, "kickOffCollectBitcoinApiRequest");
        String query = "mutation{collectBtc(hashed_offer_id: \"" + hashedOfferId + "\"){timestamp}}";
        activeGraphApiCall = new ApiGraphRequestTask(getActivity().getApplicationContext());
        activeGraphApiCall.run( query, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "ApiGraphGetRequestTask: onFailure ");
                handler.post(apiFailure);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "ApiGraphGetRequestTask: onResponse ");
                JSONObject jsonResponse;
                try {
                    String resp = response.body().string();
                    jsonResponse = new JSONObject(resp);
                    Log.d(TAG, jsonResponse.toString());
                    if (!jsonResponse.getJSONObject("data").isNull("collectBtc")) {
                        handler.post(bitcoinCollected);
                    } else {
                        // A null collectBtc means the server refused the collection. Its first
                        // error message is shown, and the saved collection is kept.
                        errorMessage = jsonResponse.getJSONArray("errors").getJSONObject(0).getString("message");
                        handler.post(errorUnlockingBitcoin);
                    }
                } catch (JSONException e) {
                    handler.post(apiFailure);
                    Log.d(TAG, "invalid JSON");
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean checkForBluetooth(){
        // Returns true only when a Bluetooth adapter exists and is switched on. A missing adapter
        // returns false with no message. A disabled one opens the system Bluetooth settings and
        // returns false, so the user must tap the button again after turning Bluetooth on.
        Log.d(TAG, "checkForBluetooth");
        boolean blueToothActive = false;
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.d(TAG, "No Bluetooth adapter found");
        } else {
            if (bluetoothAdapter.isEnabled()) {
                blueToothActive = true;
            } else {
                Intent intentOpenBluetoothSettings = new Intent();
                intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intentOpenBluetoothSettings);
                Log.d(TAG, "THIS IS FALSE");
            }
        }

        return blueToothActive;
    }

    private void requestLocationPermissions() {
        // Asks for fine location only when it is not yet granted, using 9999 as the request code.
        // When the platform says a rationale should be shown, a dialog explains first and its OK
        // button makes the request. This fragment sees the new grant only when
        // updatePermissionState runs in the next onResume.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "LOCATION PERMISSIONS ARE NOT GRANTED");
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("You must enable location permissions to unlock Bitcoin!");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                9999);
                    }
                });
                AlertDialog permissionRequestDialog = builder.create();
                permissionRequestDialog.show();
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        9999);
            }
        }
    }

    private void assignClickListeners() {

        rootView.findViewById(R.id.bottom_navbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToGraphAndDirectory();
            }
        });

        // Sends securityHash as it stands. The button becomes clickable only when the popup
        // animation in animateOverlay ends.
        rootView.findViewById(R.id.collect_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "collectButton onClick");
                kickOffCollectBitcoinApiRequest(securityHash);
            }
        });

        // The checks run in order, and the first one that fails ends the click: login, email
        // confirmation, Bluetooth, location permission, and then venues present, no search running
        // and a known location. The final else branch also runs while a search is running, so a
        // click during a search stops the scan.
        findBitcoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "findBitcoinButton clicked");
                mListener.trackMixpanelEvent("Discover Button Clicked",null);

                if(!mListener.isUserLoggedIn()){
                    goToLogin();
                } else if(!mListener.isUserConfirmed()){
                    goToConfirmEmail();
                } else if(checkForBluetooth()) {
                    if(!permissionsGranted) {
                        requestLocationPermissions();
                    } else if (venues.size() != 0 && !beaconSearch && lastLocation != null) {
                        getClosestVenueAndOffer();
                        // distanceTo returns metres, so only a venue within 100 m starts a beacon
                        // scan. Otherwise the map recentres on the venue at zoom 16. Venues
                        // restored before the first location fix find no offer until that fix.
                        if (lastLocation.distanceTo(closestVenue.getLocation()) <= 100) {
                            Log.d(TAG, "Find bitcoin clicked. jumping to api request");
                            startScanning();
                        } else {
                            Location location = closestVenue.getLocation();
                            LatLng venueLatlng = new LatLng(location.getLatitude(), location.getLongitude());
                            Toast.makeText(getActivity().getApplicationContext(), "No offers nearby.  Centering map on closest venue.", Toast.LENGTH_SHORT).show();
                            animateMapToLocation(venueLatlng, 16);
                        }
                    } else {

                        Log.d(TAG, "Stopping Bluetooth Scan");
                        proximityManager.stopScanning();
                        beaconSearch = false;
                        Toast.makeText(getActivity().getApplicationContext(), "No BTC offers found", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        rootView.findViewById(R.id.account_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "SETTINGS BUTTON CLICKED");
                goToSettingsFragment();
            }
        });

        // Applies the same login and confirmation gate as the find button before the wallet screen
        // opens.
        rootView.findViewById(R.id.wallet_management_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Wallet management button clicked");
                if(!mListener.isUserLoggedIn()){
                    goToLogin();
                } else if(!mListener.isUserConfirmed()){
                    goToConfirmEmail();
                } else {
                    goToWalletManagementFragment();
                }
            }
        });

        // The close button is made unclickable before the fade, so a second tap cannot start
        // hideHelpOverlay again.
        rootView.findViewById(R.id.close_bitcoin_map_help_overlay_button).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                rootView.findViewById(R.id.close_bitcoin_map_help_overlay_button).setClickable(false);
                hideHelpOverlay();
            }
        });
    }

    /**
     * Tells SharedPreferencesUtils to hide the overlay for this screen before fading, so the
     * preference is updated whether or not the animation finishes. The overlay stops catching taps
     * as the 300 ms fade starts and leaves the layout only when the fade ends.
     */
    private void hideHelpOverlay(){
        SharedPreferencesUtils.hideHelpOverlays(getActivity().getApplicationContext(),"BitcoinMapFragment");
        Animation fadeOutAnimation = new AlphaAnimation(1.0F, 0.0F);
        fadeOutAnimation.setFillAfter(false);
        fadeOutAnimation.setDuration(300L);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                rootView.findViewById(R.id.bitcoin_map_help_overlay).setClickable(false);
            }
            public void onAnimationEnd(Animation animation) {
                rootView.findViewById(R.id.bitcoin_map_help_overlay).setVisibility(View.GONE);
            }
            public void onAnimationRepeat(Animation animation) {}
        });
        rootView.findViewById(R.id.bitcoin_map_help_overlay).startAnimation(fadeOutAnimation);
    }

    private void goToWalletManagementFragment() {
        mListener.onFragmentInteraction("BitcoinMapFragment", "WalletManagementFragment", null);
    }

    private void goToSettingsFragment() {
        mListener.onFragmentInteraction("BitcoinMapFragment", "SettingsFragment", null);
    }

    /**
     * Linear scan for the smallest distanceTo from lastLocation, in metres; lastLocation must be
     * non-null. The start value of 100,000,000 m is beyond any distance on Earth, so a non-empty
     * list always yields a venue, while an empty list leaves closestVenue null. Because the test
     * is <=, ties go to the later venue: distances 300, 80 and 80 pick the third venue.
     */
    private void getClosestVenueAndOffer() {
        float venueDistance = 100000000;
        Venue tempVenue = null;
        for(int i = 0; i < venues.size(); i++){
            Venue venue = venues.get(i);
            float tempDistance = lastLocation.distanceTo(venue.getLocation());
            if(tempDistance <= venueDistance){
                venueDistance = tempDistance;
                tempVenue = venue;
            }
        }

        closestVenue = tempVenue;
    }

    /**
     * Draws the button icons from icon fonts through IconicsDrawable and then lets Picasso load
     * the unlocked image into the bitcoin image view. It needs linkElements to have run first.
     */
    private void applyCustomStyles() {
        findBitcoinButton.setImageDrawable(new IconicsDrawable(getActivity().getApplicationContext())
                .icon(FontAwesome.Icon.faw_btc).color(getResources().getColor(R.color.white)));

        bitcoinImage.setImageDrawable(new IconicsDrawable(getActivity().getApplicationContext())
                .icon(FontAwesome.Icon.faw_btc).color(getResources().getColor(R.color.accent)));

        ((ImageView) rootView.findViewById(R.id.account_settings_button)).setImageDrawable(
                new IconicsDrawable(getActivity().getApplicationContext())
                        .icon(GoogleMaterial.Icon.gmd_settings).color(android.graphics.Color.WHITE)
        );

        ((ImageView) rootView.findViewById(R.id.wallet_management_button)).setImageDrawable(
                new IconicsDrawable(getActivity().getApplicationContext())
                        .icon(GoogleMaterial.Icon.gmd_account_balance_wallet).color(android.graphics.Color.WHITE)
        );

        Picasso.with(getActivity().getApplicationContext())
                .load(R.drawable.bitcoin_unlocked)
                .into((ImageView) rootView.findViewById(R.id.bitcoin_image));
    }

    /**
     * Caches the views that the animations and styles use. Other views are looked up by id each
     * time they are needed.
     */
    private void linkElements() {
        bitcoinImage = (ImageView)rootView.findViewById(R.id.bitcoin_image);
        findBitcoinButton = (FloatingActionButton)rootView.findViewById(R.id.find_bitcoin_button);
        notificationOverlayContainer = rootView.findViewById(R.id.notification_container);
        circle = rootView.findViewById(R.id.circle);
    }

    /**
     * Restores an offer that was unlocked but never collected. securityHash is overwritten from
     * preferences on each resume and becomes empty when nothing is saved. The overlay appears only
     * when the hash is non-empty and the user is logged in and confirmed. The saved amount
     * defaults to 0 and the venue name to an empty string.
     */
    private void checkForInterruptedCollectBtc() {
        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("interruptedCollection", Context.MODE_PRIVATE);
        securityHash = sp.getString("securityHash", "");
        Double collectionBtcAmount = (double) sp.getFloat("collectionBtcAmount", 0);
        String closestVenueName = sp.getString("closestVenueName", "");

        Log.d(TAG, "checkForInterruptedCollectBtc");
        Log.d(TAG, "checkForInterruptedCollectBtc: securityHash present: " + (securityHash.length() > 0));
        Log.d(TAG, "checkForInterruptedCollectBtc: collectionBtcAmount: " + collectionBtcAmount);
        Log.d(TAG, "checkForInterruptedCollectBtc: closestVenue: " + closestVenue);

        if(mListener.isUserLoggedIn() && mListener.isUserConfirmed() && securityHash.length() > 0){
            ((TextView) rootView.findViewById(R.id.btc_nearby)).setText(BalanceUtils.calculateAndFormatSelectedCurrencyFromUsd(getActivity().getApplicationContext(),collectionBtcAmount));
            ((TextView) rootView.findViewById(R.id.venue)).setText(closestVenueName);
            animateOverlay();
        }
    }

    /**
     * Shows a placeholder instead of the list when there are no venues; otherwise it builds a new
     * adapter over venues. Markers are drawn in both cases. A row click opens the venue detail
     * screen with the venue's id and latLng.
     */
    private void configureListView() {
        bitcoinLocationListView = (ListView) rootView.findViewById(R.id.listView);

        if (venues.size() == 0) {
            bitcoinLocationListView.setVisibility(View.GONE);
            rootView.findViewById(R.id.no_offers).setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "populateCustomerActionsList");
            bitcoinLocationListView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.no_offers).setVisibility(View.GONE);
            bitcoinOfferListAdapter = new BitcoinOfferListAdapter(getActivity().getApplicationContext(), venues);
            bitcoinLocationListView.setAdapter(bitcoinOfferListAdapter);
            bitcoinLocationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    Bundle args = new Bundle();
                    args.putInt("venueId", venues.get(position).getId());
                    args.putParcelable("latLng", latLng);
                    mListener.onFragmentInteraction("BitcoinMapFragment", "VenueDetailFragment", args);
                }
            });
            bitcoinOfferListAdapter.notifyDataSetChanged();
        }

        drawEventMarkers();
    }


    /**
     * Removes the listed runnables from the handler queue. A runnable that is already running is
     * not affected.
     */
    private void stopAllRunnables() {
        handler.removeCallbacks(apiFailure);
        handler.removeCallbacks(bitcoinSearchFailure);
        handler.removeCallbacks(updateBitcoinPrice);
        handler.removeCallbacks(bitcoinCollected);
        handler.removeCallbacks(errorUnlockingBitcoin);
        handler.removeCallbacks(bitcoinFound);
        handler.removeCallbacks(processBitcoinLocations);
    }

    /**
     * Scales the circle from 0 to 50 times its size around its centre over 2000 ms, speeding up as
     * it goes. fillAfter keeps the final scale once the animation ends.
     */
    private ScaleAnimation createGrowAnimation() {
        ScaleAnimation grow = new ScaleAnimation(0.0f, 50.0f, 0.0f, 50.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        grow.setInterpolator(new AccelerateInterpolator());
        grow.setFillAfter(true);
        grow.setDuration(2000);
        return grow;
    }

    /**
     * Fades the find button out over 1200 ms and then removes it from the layout, so it cannot be
     * tapped while the overlay is up.
     */
    private Animation createFadeOutButtonAnimation() {
        Animation fadeOutButton = new AlphaAnimation(1.0F, 0F);
        fadeOutButton.setFillAfter(false);
        fadeOutButton.setDuration(1200L);
        fadeOutButton.setInterpolator(new AccelerateInterpolator());
        fadeOutButton.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                findBitcoinButton.setVisibility(View.GONE);
            }
            public void onAnimationRepeat(Animation animation) {}
        });

        return fadeOutButton;
    }

    /**
     * Slides the container up from one container height below its place, with a bounce. The 1200
     * ms start offset matches the button fade, so the slide begins as the button disappears. The
     * container becomes visible only when the slide starts, and collect becomes clickable when it
     * ends, 1900 ms after the start.
     */
    private TranslateAnimation createPopupAnimation() {
        TranslateAnimation popup = new TranslateAnimation( 0.0f,0.0f, notificationOverlayContainer.getHeight(),0.0f);
        popup.setInterpolator(new BounceInterpolator());
        popup.setStartOffset(1200L);
        popup.setDuration(700L);
        popup.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                notificationOverlayContainer.setVisibility(View.VISIBLE);
            }
            public void onAnimationEnd(Animation animation) {
               rootView.findViewById(R.id.collect_button).setClickable(true);
            }
            public void onAnimationRepeat(Animation animation) {}
        });

        return popup;
    }

    /**
     * Starts all three animations together; their offsets and durations set the order in which
     * they play out. bringToFront lifts the circle above its sibling views before it grows.
     */
    public void animateOverlay() {
        Log.d(TAG, "animateOverlay");
        TranslateAnimation popup = createPopupAnimation();
        ScaleAnimation grow = createGrowAnimation();
        Animation fadeOutButton = createFadeOutButtonAnimation();
        notificationOverlayContainer.startAnimation(popup);
        findBitcoinButton.startAnimation(fadeOutButton);
        circle.bringToFront();
        circle.startAnimation(grow);
    }

    /**
     * Each call replaces googleApiClient with a new, unconnected client for location services, and
     * the caller is the one that connects it.
     */
    private void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Returning true consumes the click, so the map's default behaviour does not run and the
     * camera animates to latLng at zoom 18 instead.
     */
    private void configureGoogleMapClickListeners() {

        googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            public boolean onMyLocationButtonClick() {
                animateMapToLocation(latLng, 18f);

                return true;
            }
        });
    }

    /**
     * The my-location layer is enabled only when the permission is granted, because the map throws
     * a SecurityException without it. The my-location button setting is applied in either case.
     */
    private void configureGoogleMap() {
        Log.d(TAG, "configureGoogleMap");

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        if(permissionsGranted ) {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);

        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowCloseListener(this);
        configureGoogleMapClickListeners();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        final int position = venueMarkers.get(marker);

        rootView.findViewById(R.id.listView).post(new Runnable() {
            public void run() {
                ((ListView) rootView.findViewById(R.id.listView)).smoothScrollToPosition(position);
                ((ListView) rootView.findViewById(R.id.listView)).setItemChecked(position,true);
                bitcoinOfferListAdapter.notifyDataSetChanged();
            }
        });

        return false;
    }

    /**
     * Adds one marker per venue, titled with the formatted payout, and records marker to index in
     * venueMarkers. The info window adapter is given the same venues list. googleMap must already
     * be set by onMapReady.
     */
    private void drawEventMarkers() {
        Log.d(TAG, "drawEventMarkers");
        Log.d(TAG, "DRAWING MARKERS");
        googleMap.setInfoWindowAdapter(new BitInfoOfferWindowAdapter(getActivity().getApplicationContext(),venues));

        for (int i = 0; i < venues.size(); i++) {
            Venue venue = venues.get(i);
            Location location = venue.getLocation();
            LatLng venueLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            Marker marker = googleMap.addMarker(new MarkerOptions().position(venueLatLng)
                    .icon(BitmapDescriptorFactory.defaultMarker(HUE_SET_PURPLE))
                    .title(String.valueOf(BalanceUtils.calculateAndFormatSelectedCurrencyFromUsd(getActivity().getApplicationContext(), BalanceUtils.calculatePayoutFromVenueCommissionAndBudget(venue))))
                    .alpha(0.9f)
                    .flat(true));

            venueMarkers.put(marker, i);
        }
    }

    private void focusMapOnLocation(LatLng location, float zoom) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(location).zoom(zoom).build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Moves the camera smoothly instead of jumping. Zoom 9 is used for the first fix, 16 for a
     * venue that is too far, and 18 for the my-location button.
     */
    public void animateMapToLocation(LatLng location, float zoom) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(location).zoom(zoom).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public void onMapReady(GoogleMap gMap) {
        Log.d(TAG, "onMapReady");
        googleMap = gMap;
        configureGoogleMap();
        buildGoogleApiClient();
        googleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");
        if (googleApiClient == null) {
            Log.d(TAG, "GOOGLE API CLIENT IS NULL");
        }

        if(permissionsGranted) {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(5000);
            locationRequest.setFastestInterval(3000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(
                    googleApiClient);
        }
        if (lastLocation != null) {
            Log.d(TAG, "LATITUDE = " + lastLocation.getLatitude());
            Log.d(TAG, "LONGITUDE = " + lastLocation.getLongitude());
            latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            animateMapToLocation(latLng, 9);
            kickOffBitcoinOfferApiRequest();
            initialize = false;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "location changed");
        latLng = new LatLng(location.getLatitude(), location.getLongitude());
        lastLocation = location;

        if(initialize){
            animateMapToLocation(latLng, 9);
            kickOffBitcoinOfferApiRequest();
            initialize = false;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "Google API Client connection failed");
    }

    private void createAndDisplayAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        errorMessage = null;
    }

    /**
     * Sets balanced scan mode and the ranging scan period. The listener and the regions are set
     * before any connect, so scans report only iBeacons in the configured regions.
     */
    private void configureProximityManager() {
        proximityManager.setIBeaconListener(createIBeaconListener());
        proximityManager.configuration()
                .scanMode(ScanMode.BALANCED)
                .scanPeriod(ScanPeriod.RANGING);
        configureBeaconRegions();
    }

    /**
     * Builds two regions, each from one proximity UUID only. The venue's major and minor numbers
     * are checked later, in the listener.
     */
    private void configureBeaconRegions() {
        Collection<IBeaconRegion> beaconRegions = new ArrayList<>();

        IBeaconRegion region1 = new BeaconRegion.Builder().setProximity(
                UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e")).build();

        IBeaconRegion region2 = new BeaconRegion.Builder().setProximity(
                 UUID.fromString("246f7ee6-6f0a-490a-b16e-bfea35d1b5fd")).build();

        beaconRegions.add(region1);
        beaconRegions.add(region2);

        proximityManager.spaces().iBeaconRegions(beaconRegions);
    }

    /**
     * Posts the search start instead of running it inline, so the loader and the timer start from
     * the handler's queue.
     */
    private void startScanning(){
        Log.d(TAG, "startScanning");
        handler.post(startBitcoinSearch);
    }

    /**
     * A discovered beacon counts only when its major and minor equal closestVenue's, parsed from
     * the venue's strings with Integer.valueOf. On a match the scan stops, beaconSearch is cleared
     * and the timer is cancelled before the unlock request, so no failure toast follows a found
     * beacon. The request sends the detected UUID together with the venue's own major and minor
     * strings.
     */
    private IBeaconListener createIBeaconListener() {
        return new SimpleIBeaconListener() {
            @Override
            public void onIBeaconDiscovered(IBeaconDevice ibeacon, IBeaconRegion region) {
                if((ibeacon.getMajor() == Integer.valueOf(closestVenue.getBeaconMajor())) && (ibeacon.getMinor() == Integer.valueOf(closestVenue.getBeaconMinor()))){
                    Log.d(TAG, "BEACON FOUND: " + ibeacon.toString());
                    Log.d(TAG, "STOPPING SCAN");
                    proximityManager.stopScanning();
                    beaconSearch = false;
                    countDownTimer.cancel();
                    kickOffUnlockBtcApiRequest(Integer.valueOf(closestVenue.getOfferId()), ibeacon.getProximityUUID().toString(), closestVenue.getBeaconMajor(), closestVenue.getBeaconMinor());
                }
            }
        };
    }

    /**
     * Needs googleMap and lastLocation to be set. The GraphQL query puts the camera zoom and the
     * coordinates straight into its text; for example zoom 9.0 at 51.5, -0.12 gives
     * discoverBtc(zoom: 9.0,latitude: 51.5,longitude: -0.12). It asks for each venue's fields and
     * its daily offers. A null discoverBtc leaves venues and the view as they were.
     */
    private void kickOffBitcoinOfferApiRequest(){
        Log.d(TAG, " ");
        Log.d(TAG, "kickOffBitcoinOfferApiRequest");
        Log.d(TAG, "CURRENT CAMERA ZOOM = " + googleMap.getCameraPosition().zoom);
        String query = "query{discoverBtc(zoom: " + googleMap.getCameraPosition().zoom + ",latitude: " + lastLocation.getLatitude() + ",longitude: " + lastLocation.getLongitude() +"){id,venue,current_discount_image{imageURL},icon_image{imageURL},latitude,longitude,address,budget,commission,beacon_uuid,beacon_major,beacon_minor,offers(type: \"daily\"){id}}}";
        Log.d(TAG, "query = " + query);
        activeGraphApiCall = new ApiGraphRequestTask(getActivity().getApplicationContext());
        activeGraphApiCall.run( query, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "ApiGraphGetRequestTask: onFailure ");
                handler.post(apiFailure);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "ApiGraphGetRequestTask: onResponse ");
                activeGraphApiCall = null;
                JSONObject jsonResponse;
                try {
                    String resp = response.body().string();
                    jsonResponse = new JSONObject(resp);
                    Log.d(TAG, jsonResponse.toString());
                    JSONObject data = jsonResponse.getJSONObject("data");
                    if(!data.isNull("discoverBtc")) {
                        // The list is built off the main thread and replaces venues only once full.
                        // The list view and markers are refreshed only through
                        // processBitcoinLocations on the handler.
                        ArrayList<Venue> newVenues = new ArrayList<>();
                        JSONArray btcVenues = jsonResponse.getJSONObject("data").getJSONArray("discoverBtc");
                        for (int i = 0; i < btcVenues.length(); i++) {
                            Venue v = new Venue(btcVenues.getJSONObject(i));
                            newVenues.add(v);
                        }
                        venues = newVenues;
                        handler.post(processBitcoinLocations);
                    }
                } catch (JSONException e) {
                    handler.post(apiFailure);
                    Log.d(TAG, "invalid JSON");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the spot price and reads data.amount with JSONObject.getDouble, which accepts either
     * a number or a numeric string. The value is stored before updateBitcoinPrice is posted, so
     * the runnable shows the new price.
     */
    private void kickOffBitcoinPriceApiRequest() {
        Log.d(TAG, "kickOffBitcoinPriceApiRequest");
        activeBitcoinApiCall = new ApiGetBitcoinPriceTask(getActivity().getApplicationContext());
        activeBitcoinApiCall.run("https://api.coinbase.com/v2/prices/spot", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(apiFailure);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "ApiGetRequestTask: onResponse ");
                activeBitcoinApiCall = null;
                JSONObject jsonResponse;
                try {
                    String resp = response.body().string();
                    jsonResponse = new JSONObject(resp);
                    Log.d(TAG, jsonResponse.toString());
                    currentBitcoinPrice = jsonResponse.getJSONObject("data").getDouble("amount");
                    handler.post(updateBitcoinPrice);
                } catch (JSONException e) {
                    handler.post(apiFailure);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the offer id as a number and the beacon UUID, major and minor as quoted strings. A
     * non-null unlockBtc yields security_hash; otherwise the first server error is shown through
     * errorUnlockingBitcoin. Unlike the offer and price callbacks, this one leaves
     * activeGraphApiCall for the posted runnables to clear.
     */
    private void kickOffUnlockBtcApiRequest(final int offerId, final String uuid, final String major, final String minor) {
        Log.d(TAG, "kickOffUnlockBtcApiRequest");
        String query = "mutation{unlockBtc(offer_id: " + offerId + ", beacon_uuid: \"" + uuid + "\", beacon_major: \"" + major + "\", beacon_minor: \"" + minor + "\"){security_hash}}";
        activeGraphApiCall = new ApiGraphRequestTask(getActivity().getApplicationContext());
        activeGraphApiCall.run( query, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "ApiGraphGetRequestTask: onFailure ");
                handler.post(apiFailure);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "ApiGraphGetRequestTask: onResponse ");
                JSONObject jsonResponse;
                try {
                    String resp = response.body().string();
                    jsonResponse = new JSONObject(resp);
                    JSONObject data = jsonResponse.getJSONObject("data");
                    if(!data.isNull("unlockBtc")){
                        securityHash = jsonResponse.getJSONObject("data").getJSONObject("unlockBtc").getString("security_hash");
                        handler.post(bitcoinFound);
                    } else {
                        errorMessage = jsonResponse.getJSONArray("errors").getJSONObject(0).getString("message");
                        handler.post(errorUnlockingBitcoin);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "invalid JSON");
                    handler.post(apiFailure);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Navigation goes through the host by target name. Each goTo method skips it while mListener
     * is null, and the empty bundle carries no arguments.
     */
    private void goToConfirmEmail(){
        if (mListener != null) {
            Bundle args = new Bundle();
            mListener.onFragmentInteraction("BitcoinMapFragment", "ConfirmEmailDialogFragment", args);
        }
    }

    private void goToLogin(){
        if (mListener != null) {
            Bundle args = new Bundle();
            mListener.onFragmentInteraction("BitcoinMapFragment", "LoginAndSignupDialogFragment", args);
        }
    }

    /**
     * Passes currentBitcoinPrice as text, which is "0.0" until the first price answer arrives.
     */
    private void goToGraphAndDirectory(){
        if (mListener != null) {
            Bundle args = new Bundle();
            args.putString("currentBitcoinPrice",String.valueOf(currentBitcoinPrice));
            mListener.onFragmentInteraction("BitcoinMapFragment", "GraphAndDirectoryFragment", args);
        }
    }
}
