/*
 * Runs the withdrawal screen. It shows the user's balance in the selected crypto unit and in USD.
 * The user enters a destination address, typed or read from a scanned QR code, and an amount in
 * either unit, and the screen sends a GraphQL withdrawal mutation. On view creation it shows
 * cached balances from a preferences file, then chains network calls: first a balance query, then
 * a price request. Each callback sets shared fields and posts a Runnable to a Handler, and the
 * Runnable updates the views. onStop removes pending posts, hands the active tasks to the host
 * listener to stop, and saves the balances for the next restore.
 */
package com.obdanex.setcoins.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.obdanex.setcoins.R;
import com.obdanex.setcoins.interfaces.OnSetcoinsFragmentInteractionListener;
import com.obdanex.setcoins.interfaces.SetcoinsFragmentStateHandler;
import com.obdanex.setcoins.network.ApiGetBitcoinPriceTask;
import com.obdanex.setcoins.network.ApiGraphRequestTask;
import com.obdanex.setcoins.util.BalanceUtils;
import com.obdanex.setcoins.util.SharedPreferencesUtils;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.IOException;
import java.text.DecimalFormat;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing ZXingScannerView.ResultHandler lets the scanner deliver decoded codes to
 * handleResult. SetcoinsFragmentStateHandler supplies the save, restore and destroy hooks that the
 * host can call.
 */
public class WithdrawalFragment extends Fragment implements ZXingScannerView.ResultHandler, SetcoinsFragmentStateHandler {
    /**
     * TAG is also used as a storage key. The balances file is named TAG + "Data", and the help
     * overlay flag is keyed by TAG, so renaming it loses both saved states.
     */
    private String TAG = "WithdrawalFragment";

    /**
     * Set in onAttach and set to null in onDetach. The posted runnables test it for null to tell
     * whether the fragment is still attached.
     */
    private OnSetcoinsFragmentInteractionListener mListener;
    private View rootView;

    // Data that will be loaded from server
    private double btcBalance = 0.0;
    /**
     * USD value of formattedBtcBalance. After restoreFragmentData, -1 means nothing was stored.
     */
    private double usdBalance = 0.0;
    /**
     * The balance converted into the selected currency unit by BalanceUtils. This value, not the
     * raw btcBalance, is saved under the "btcBalance" key, so a restored btcBalance already holds
     * the converted figure.
     */
    private double formattedBtcBalance = 0.0;
    /**
     * Stays 0 until the first price response arrives. The send button refuses to act while it is
     * 0, because both amount conversions need the price.
     */
    private double currentBtcPrice = 0.0;

    /**
     * Stays null until the camera is first started. onPause checks for null before
     * stopAndHideCamera, which dereferences it.
     */
    private ZXingScannerView scannerView = null;

    /**
     * Built with no Looper argument, so it runs posts on the thread that created the fragment. The
     * network callbacks post their Runnables here rather than touching views directly.
     */
    private Handler handler = new Handler();
    /**
     * The in-flight price request. onStop passes it to the listener so it can be stopped, and it
     * is reset to null when the request completes.
     */
    private ApiGetBitcoinPriceTask activeBitcoinApiCall;
    /**
     * Shared by the balance query and the withdrawal mutation. Starting a new request replaces the
     * reference, so only the latest one is handed over in onStop.
     */
    private ApiGraphRequestTask activeGraphApiCall;

    public WithdrawalFragment() {
        // Required empty public constructor
    }

    public void setUIArguments(Double pBtcBalance) {
        btcBalance = pBtcBalance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host does not implement the listener, instead of failing
        // at the first mListener call.
        if (context instanceof OnSetcoinsFragmentInteractionListener) {
            mListener = (OnSetcoinsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    /**
     * Call order matters. The layout must be inflated before listeners and styles are attached.
     * Cached values are restored, and the loader is shown if the cache is incomplete, before the
     * balance request starts. getArguments() must be non-null here. A missing "btcBalance" key
     * reads as 0.0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        rootView = inflater.inflate(R.layout.withdrawal_fragment, container, false);

        // Get balance from arguments
        setUIArguments(getArguments().getDouble("btcBalance"));

        assignClickListeners();
        applyCustomStyles();

        restoreFragmentData();
        kickOffUserBalanceApiRequest();

        mListener.trackMixpanelEvent("Withdrawal Page Opened", null);
        checkHelpOverlay();

        return rootView;
    }

    /**
     * Fades the help overlay in over 900 ms, but only while SharedPreferencesUtils reports it
     * should still show for TAG. Visibility and clickability are set in onAnimationStart, so the
     * overlay catches taps from the first frame. The main withdrawal view is made unclickable
     * underneath it.
     */
    private void checkHelpOverlay() {
        if(SharedPreferencesUtils.displayHelpOverlays(getActivity().getApplicationContext(), TAG)){
            Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setFillAfter(false);
            fadeInAnimation.setDuration(900);
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    (rootView.findViewById(R.id.withdrawal_view)).setClickable(false);
                    (rootView.findViewById(R.id.withdrawal_help_overlay)).setVisibility(View.VISIBLE);
                    (rootView.findViewById(R.id.withdrawal_help_overlay)).setClickable(true);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            rootView.findViewById(R.id.withdrawal_help_overlay).startAnimation(fadeInAnimation);
        }
    }

    /**
     * Releases the camera whenever the screen is left while scanning. The scannerView null check
     * skips this if the scanner was never opened.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if (scannerView != null) {
            stopAndHideCamera();
        }
        mListener.hideLoader();
    }

    /**
     * Queued runnables are removed before the balances are saved, so no late post can change the
     * fields or views during or after the save.
     */
    @Override
    public void onStop() {
        Log.d(TAG,"onStop");
        stopAllRunnables();
        mListener.stopAsyncTasksAndRunnables(handler, activeGraphApiCall, activeBitcoinApiCall, null, null);
        saveFragmentData();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG,"onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Removes only the "btcBalance" key from the preferences the caller passes in. Without that
     * key, restoreFragmentData reads -1 and reports the data as invalid.
     */
    @Override
    public void destroyFragmentData(SharedPreferences sp) {
        SharedPreferences.Editor edit = sp.edit();
        edit.remove("btcBalance");
        edit.apply();
    }

    /**
     * Only logs the arguments, including a "cameraOn" flag. Nothing here restarts the scanner.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if(getArguments() != null) {
            Log.d(TAG, "ARGUMENTS EXIST");
            Log.d(TAG,"ARGUMENTS IN WITHDRAWAL = " + getArguments().toString());
            Log.d(TAG,""+getArguments().getBoolean("cameraOn"));
        } else {
            Log.d(TAG,"ARGUMENTS ARE NULL");
        }
    }

    /**
     * Returns true only when both keys are present, using -1 as the sentinel. A stored -1.0f
     * widens to exactly -1.0, so the comparisons hold. The "#0.0####" format shows one to five
     * decimals, so 0.1234567 displays as "0.12346". "#0.00" shows 3.5 as "3.50". When data is
     * invalid the loader stays up until updateBtcPrice or apiFailure hides it.
     */
    @Override
    public boolean restoreFragmentData() {
        Log.d(TAG, "restoreFragmentData");
        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences(TAG + "Data", Activity.MODE_PRIVATE);

        DecimalFormat dfUsd = new DecimalFormat("#0.00");
        DecimalFormat dfBtc = new DecimalFormat("#0.0####");

        btcBalance = sp.getFloat("btcBalance", -1.0f);
        // Saved again as is, or as "nothing stored", if the screen is left before the price
        // arrives.
        formattedBtcBalance = btcBalance;
        if (btcBalance != -1.0) {
            ((TextView) rootView.findViewById(R.id.withdraw_btc_balance)).setText(dfBtc.format(btcBalance));
        }
        Log.d(TAG, "restoreFragmentData: btcBalance: " + btcBalance);

        usdBalance = sp.getFloat("usdBalance", -1.0f);
        Log.d(TAG, "restoreFragmentData: usdBalance: " + usdBalance);
        if(usdBalance != -1.0) {
            ((TextView) rootView.findViewById(R.id.withdraw_usd_balance)).setText(dfUsd.format(usdBalance));
        }
        boolean dataIsValid = false;

        if(btcBalance != -1.0 && usdBalance != -1.0) {
            dataIsValid = true;
        } else {
            mListener.showLoader();
        }

        return dataIsValid;
    }

    /**
     * Both doubles are narrowed to float, which keeps about seven significant digits. apply()
     * writes to disk in the background, so the call returns at once.
     */
    @Override
    public void saveFragmentData() {
        Log.d(TAG, "saveFragmentData");

        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences(TAG + "Data", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        Log.d(TAG, "saveFragmentData: formattedBtcBalance: " + formattedBtcBalance);
        Log.d(TAG, "saveFragmentData: usdBalance: " + usdBalance);

        edit.putFloat("btcBalance", (float)formattedBtcBalance);
        edit.putFloat("usdBalance", (float)usdBalance);

        edit.apply();
    }

    /**
     * Starts with the USD button checked and the dollar icon shown, which matches the default
     * amount hint. The crypto button and label show BalanceUtils' default currency name.
     */
    private void applyCustomStyles() {
        // set default currency label in TextView
        ((TextView)rootView.findViewById(R.id.btc_label)).setText(BalanceUtils.getDefaultCurrency(getActivity().getApplicationContext()));

        // set custom icon for destination address
        ImageView destinationIcon = (ImageView) rootView.findViewById(R.id.destination_icon);
        IconicsDrawable destIcon = new IconicsDrawable(getActivity().getApplicationContext())
                .icon(GoogleMaterial.Icon.gmd_person)
                .color(getResources().getColor(R.color.medium_gray));
        destinationIcon.setImageDrawable(destIcon);

        // set tint color of the currency toggle
        ((SegmentedGroup)rootView.findViewById(R.id.segmented2)).setTintColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.primary));

        // set default icon for amount selection
        ImageView amountIcon = (ImageView) rootView.findViewById(R.id.amount_icon);
        IconicsDrawable dolIcon = new IconicsDrawable(getActivity().getApplicationContext())
                .icon(GoogleMaterial.Icon.gmd_attach_money)
                .color(getResources().getColor(R.color.medium_gray));
        amountIcon.setImageDrawable(dolIcon);

        ((SegmentedGroup) rootView.findViewById(R.id.segmented2)).check(R.id.usd_button);

        ((RadioButton)rootView.findViewById(R.id.crypto_button)).setText(BalanceUtils.getDefaultCurrency(getActivity().getApplicationContext()));

    }


    /**
     * Hides the soft keyboard using the destination field's window token. It is called before the
     * camera takes over the screen.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.findViewById(R.id.destination).getWindowToken(), 0);
    }

    /**
     * Each listener looks its views up at click time, so it always reads the current text and
     * toggle state.
     */
    private void assignClickListeners() {
        rootView.findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String destination = ((EditText)rootView.findViewById(R.id.destination)).getText().toString();
                String amount = ((EditText)rootView.findViewById(R.id.transaction_amount_btc)).getText().toString();
                SegmentedGroup amountType = (SegmentedGroup) rootView.findViewById(R.id.segmented2);

                // An empty or non-numeric amount is refused, and so is any amount before the first
                // price response, since both conversions below need the price.
                double amountValue;
                try {
                    amountValue = Double.parseDouble(amount);
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity().getApplicationContext(), "Enter a valid amount", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (currentBtcPrice == 0) {
                    Toast.makeText(getActivity().getApplicationContext(), "The Bitcoin price is still loading, try again in a moment", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The branch depends on the checked toggle. In the USD branch, 50 dollars at a
                // price of 25000 gives 0.002 BTC and 5000 cents.
                int amountTypeId = amountType.getCheckedRadioButtonId();
                if (amountTypeId == R.id.crypto_button) {
                    // The USD value is times 100 and cast, which truncates to whole cents, e.g.
                    // 12.349 dollars gives 1234.
                    double btc = amountValue * BalanceUtils.getCurrencyFactor(getActivity().getApplicationContext());
                    double usd = (BalanceUtils.calculateUsdBalance(getActivity().getApplicationContext(), amountValue, currentBtcPrice)*100);
                    int usdFormatted = (int) usd;
                    Log.d(TAG, "btc value when btc = " + btc);
                    Log.d(TAG, "cents value when btc = " + usdFormatted);
                    kickOffGraphWithdrawApiRequest(destination, String.valueOf(btc), usdFormatted);
                } else {
                    double btc = (amountValue / currentBtcPrice);
                    // Rounded to whole cents: 0.29 dollars is 28.999999999999996 times 100.
                    int cents = (int) Math.round(amountValue * 100);
                    Log.d(TAG, "btc value when usd = " + btc);
                    Log.d(TAG, "cents value when usd = " + cents);
                    kickOffGraphWithdrawApiRequest(destination, String.valueOf(btc), cents);
                }
            }
        });
        // The toggle buttons only swap the icon and hint. The send handler reads the checked id on
        // its own.
        rootView.findViewById(R.id.crypto_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView amountIcon = (ImageView) rootView.findViewById(R.id.amount_icon);
                IconicsDrawable btcIcon = new IconicsDrawable(getActivity().getApplicationContext())
                        .icon(FontAwesome.Icon.faw_btc)
                        .color(getResources().getColor(R.color.medium_gray));
                amountIcon.setImageDrawable(btcIcon);
                ((EditText)rootView.findViewById(R.id.transaction_amount_btc)).setHint("Enter amount in " + BalanceUtils.getDefaultCurrency(getActivity().getApplicationContext()));
            }
        });
        rootView.findViewById(R.id.usd_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView amountIcon = (ImageView) rootView.findViewById(R.id.amount_icon);
                IconicsDrawable dolIcon = new IconicsDrawable(getActivity().getApplicationContext())
                        .icon(GoogleMaterial.Icon.gmd_attach_money)
                        .color(getResources().getColor(R.color.medium_gray));
                amountIcon.setImageDrawable(dolIcon);
                ((EditText)rootView.findViewById(R.id.transaction_amount_btc)).setHint("Enter amount in USD");
            }
        });
        // Opens the scanner, or asks for camera permission first.
        rootView.findViewById(R.id.qrcode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCameraPermissions();
            }
        });

        // Leaves the scanner and shows the form again.
        rootView.findViewById(R.id.cancel_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAndHideCamera();
            }
        });

        // The button disables itself first, so repeated taps during the 300 ms fade do not start
        // the animation again.
        rootView.findViewById(R.id.close_withdraw_help_overlay_button).setOnClickListener(new View.OnClickListener(){
                                                                                              @Override
                                                                                              public void onClick(View view){
                                                                                                  rootView.findViewById(R.id.close_withdraw_help_overlay_button).setClickable(false);
                                                                                                  hideHelpOverlay();
                                                                                              }
                                                                                          }

        );
    }

    /**
     * Records the dismissal so checkHelpOverlay skips this screen from now on. The view is set to
     * GONE when the animation ends; with setFillAfter(false) it would otherwise return to full
     * opacity.
     */
    private void hideHelpOverlay(){
        SharedPreferencesUtils.hideHelpOverlays(getActivity().getApplicationContext(), TAG);
        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setFillAfter(false);
        fadeOutAnimation.setDuration(300);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                (rootView.findViewById(R.id.withdrawal_help_overlay)).setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                (rootView.findViewById(R.id.withdrawal_help_overlay)).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rootView.findViewById(R.id.withdrawal_help_overlay).startAnimation(fadeOutAnimation);
    }

    /**
     * When the permission is already granted, the keyboard is hidden and the scanner starts at
     * once. When it is not, this method only makes the request, and nothing here starts the camera
     * after the user grants it.
     */
    private void checkCameraPermissions() {
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "CAMERA PERMISSIONS ARE NOT GRANTED");
            // When a rationale is due, after one refusal, it is shown before the camera is asked
            // for again. The result goes to the activity, because the request is made through it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)){
                Toast.makeText(getActivity().getApplicationContext(), "You must grant Setcoins camera permissions to scan QR codes", Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 9996);
        } else {
            hideKeyboard();
            startCameraAndHideUiElements();
        }
    }

    /**
     * The result handler is registered before startCamera, so the first decode reaches
     * handleResult. The scanner container and the cancel icon are brought to the front in that
     * order, so the icon ends up above the scanner.
     */
    public void startCameraAndHideUiElements() {
        scannerView = (ZXingScannerView) rootView.findViewById(R.id.scanner_view);
        scannerView.setResultHandler(this);// Register ourselves as a handler for scan results.
        rootView.findViewById(R.id.main_container).setClickable(false);
        rootView.findViewById(R.id.main_container).setVisibility(View.GONE);

        rootView.findViewById(R.id.cancel_icon).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.scanner_container).bringToFront();
        rootView.findViewById(R.id.cancel_icon).bringToFront();

        rootView.findViewById(R.id.scanner_container).setVisibility(View.VISIBLE);
        scannerView.startCamera();
    }

    /**
     * Shows the loader, which continueWithdrawalApiRequest or apiFailure hides later. The BTC
     * amount goes into the query as a quoted string and the cents as an unquoted integer. Escaping
     * turns an address such as a"b into a\"b. The callbacks change fields but not views, and post
     * their follow-up work to handler.
     */
    private void kickOffGraphWithdrawApiRequest(String destination, String amountInBtc, int amount) {
        // post graph api request
        mListener.showLoader();

        activeGraphApiCall = new ApiGraphRequestTask(getActivity().getApplicationContext());
        // escape the user-entered address so it stays inside the quoted argument
        String safeDestination = destination.replace("\\", "\\\\").replace("\"", "\\\"");
        String query = "mutation{" +
                "withdrawBtc(btc_amount: \"" + amountInBtc + "\", amount: " + amount + ", to_address: \"" + safeDestination + "\"){" +
                "balance" +
                "}}";
        activeGraphApiCall.run(query, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "ApiGraphRequestTask: onFailure ");
                activeGraphApiCall = null;

                handler.post(apiFailure);

                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                activeGraphApiCall = null;

                try {
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    Log.d(TAG, "ApiGraphRequestTask: onResponse: " + jsonResponse.toString());
                    // Expects a response shaped data.withdrawBtc.balance. Any missing level throws
                    // JSONException, which leads to apiFailure. The balance stored here is the raw
                    // value, which updateBtcPrice converts later.
                    btcBalance = jsonResponse.getJSONObject("data").getJSONObject("withdrawBtc").getDouble("balance");
                    Log.d(TAG, "updating BTC after withdrawal = " + btcBalance);
                    handler.post(continueWithdrawalApiRequest);
                } catch (JSONException e) {
                    Log.d(TAG, "invalid JSON");
                    handler.post(apiFailure);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shared by every request path. It clears both task references and hides the loader without
     * showing the user a message.
     */
    final Runnable apiFailure = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "apiFailure");
            activeBitcoinApiCall = null;
            activeGraphApiCall = null;

            // Stop loader, unless the screen was left and detached before this post arrived
            if (mListener != null) {
                mListener.hideLoader();
            }
        }
    };

    /**
     * Runs after a successful withdrawal. It saves the fields, then fetches the price again so
     * that updateBtcPrice recomputes and shows the new balance. Finally it empties both input
     * fields.
     */
    final Runnable continueWithdrawalApiRequest = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "continueWithdrawalApiRequest");
            // A post can still arrive after onDetach, when there is nothing left to update.
            if (mListener == null) {
                return;
            }
            mListener.hideLoader();
            saveFragmentData();
            kickOffBitcoinPriceApiRequest();
            ((EditText)rootView.findViewById(R.id.destination)).setText("");
            ((EditText)rootView.findViewById(R.id.transaction_amount_btc)).setText("");
        }
    };

    /**
     * Reads the price from data.amount of the JSON response, then posts updateBtcPrice. Parse
     * errors post apiFailure, which also clears this reference when the request fails.
     */
    private void kickOffBitcoinPriceApiRequest() {
        Log.d(TAG, "kickOffBitcoinPriceApiRequest");
        // post bitcoin api request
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
                    jsonResponse = new JSONObject(response.body().string());
                    Log.d(TAG, jsonResponse.toString());
                    currentBtcPrice = jsonResponse.getJSONObject("data").getDouble("amount");
                    handler.post(updateBtcPrice);
                } catch (JSONException e) {
                    handler.post(apiFailure);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the id stored as a string under "userId" in the "auth" preferences and parses it as a
     * decimal int.
     */
    private int getUserId() {
        String userId = getActivity().getApplicationContext().getSharedPreferences("auth", Activity.MODE_PRIVATE).getString("userId", null);
        return Integer.valueOf(userId);
    }

    /**
     * For user id 7 the query is query{setmineUser(id: 7){balance}}. On success the chain
     * continues through updateBalance, then the price request, then updateBtcPrice.
     */
    private void kickOffUserBalanceApiRequest() {
        Log.d(TAG, "kickOffUserBalanceApiRequest");
        int userId = getUserId();

        String query = "query{" +
                "setmineUser(id: " + userId + "){" +
                "balance" +
                "}" +
                "}";

        activeGraphApiCall = new ApiGraphRequestTask(getActivity().getApplicationContext());
        activeGraphApiCall.run(query, new Callback() {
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
                activeGraphApiCall = null;

                try {
                    jsonResponse = new JSONObject(response.body().string());
                    Log.d(TAG, jsonResponse.toString());
                    // A JSON null balance is treated as 0.0, so a user with no balance still gets
                    // prices and a display. A missing data or setmineUser object throws, which
                    // leads to apiFailure.
                    if(!jsonResponse.getJSONObject("data").getJSONObject("setmineUser").isNull("balance")){
                        btcBalance = jsonResponse.getJSONObject("data").getJSONObject("setmineUser").getDouble("balance");
                    } else {
                        btcBalance = 0.0;
                    }
                    handler.post(updateBalance);
                } catch (JSONException e) {
                    handler.post(apiFailure);
                    Log.d(TAG, "invalid JSON");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows nothing itself. The display waits for the price, because the USD figure and the unit
     * conversion both need it.
     */
    final Runnable updateBalance = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "updateBalance");
            // A post can still arrive after onDetach, when no price is needed any more.
            if (mListener != null) {
                kickOffBitcoinPriceApiRequest();
            }
        }
    };

    /**
     * Converts the raw btcBalance into the selected unit, then computes its USD value at
     * currentBtcPrice. Both values go into fields that saveFragmentData later stores. With the
     * patterns below, a USD value of 1234.5 displays as "1234.50".
     */
    final Runnable updateBtcPrice = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "updateBtcPrice");

            // mListener is null after onDetach, and a post can still arrive then, when there is
            // nothing left to update.
            if(mListener == null) {
                return;
            }
            mListener.hideLoader();
            formattedBtcBalance = BalanceUtils.calculateSelectedCurrencyBitcoinBalance(getActivity().getApplicationContext(), btcBalance);
            usdBalance = BalanceUtils.calculateUsdBalance(getActivity().getApplicationContext(), formattedBtcBalance, currentBtcPrice);

            DecimalFormat dfUsd = new DecimalFormat("#0.00");
            DecimalFormat dfBtc = new DecimalFormat("#0.0####");
            Log.d(TAG, "usdBalance  = " + usdBalance);
            Log.d(TAG, "btcBalance  = " + btcBalance);

            ((TextView)rootView.findViewById(R.id.withdraw_usd_balance)).setText(dfUsd.format(usdBalance));
            ((TextView)rootView.findViewById(R.id.withdraw_btc_balance)).setText(dfBtc.format(formattedBtcBalance));
        }
    };

    /**
     * Removes only posts still waiting in the queue. A Runnable that is already running finishes,
     * and a network callback that completes later can post again.
     */
    private void stopAllRunnables() {
        handler.removeCallbacks(apiFailure);
        handler.removeCallbacks(continueWithdrawalApiRequest);
        handler.removeCallbacks(updateBalance);
        handler.removeCallbacks(updateBtcPrice);
    }

    /**
     * Reverses startCameraAndHideUiElements. It needs scannerView to be set, which happens only
     * once the scanner has been opened.
     */
    private void stopAndHideCamera() {
        scannerView.stopCamera();
        scannerView.stopCameraPreview();
        rootView.findViewById(R.id.scanner_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.scanner_container).setClickable(false);
        rootView.findViewById(R.id.main_container).setClickable(true);
        rootView.findViewById(R.id.main_container).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the decoded barcode format as the dialog title. Text with no colon splits into one
     * part and is rejected. "bitcoin:abc:def" fills in "abc". The camera stays on until OK is
     * pressed, which then hides the scanner.
     */
    @Override
    public void handleResult(Result result) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(result.getBarcodeFormat().toString());
        // Only a "bitcoin" scheme is accepted. The text after the first colon, up to any further
        // colon or a "?" of payment parameters, becomes the address, so "bitcoin:abc" and
        // "bitcoin:abc?amount=1" fill in "abc".
        String[] parts = result.getText().split(":");
        if(parts.length > 1 && parts[0].equals("bitcoin")) {
            String address = parts[1].split("\\?")[0];
            alert.setMessage("Destination Address: " + address);
            ((EditText)rootView.findViewById(R.id.destination)).setText(address);
        } else {
            alert.setMessage("QR code does no contain a valid bitcoin address");
        }
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopAndHideCamera();
                Log.d(TAG, "clicked.  alert should be gone");
            }
        });
        alert.show();
    }
}
