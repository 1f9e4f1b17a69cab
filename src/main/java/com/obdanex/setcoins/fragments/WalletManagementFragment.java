/*
 * Shows the user's wallet: a balance in the selected currency, its USD value, a newest-first list
 * of transactions, and a help overlay shown until it is dismissed. When the view is created it
 * restores the last saved balances and transactions from SharedPreferences, then sends a graph
 * query for the user's balance and transactions. That answer posts updateUserData, which rebuilds
 * the list and requests the spot Bitcoin price. The price answer posts updateBitcoinPrice, which
 * converts and displays both balances. OkHttp callbacks run off the main thread, so they only
 * write shared fields and leave all view work to runnables posted to the handler.
 */
package com.obdanex.setcoins.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.obdanex.setcoins.R;
import com.obdanex.setcoins.adapters.SetcoinTransactionAdapter;
import com.obdanex.setcoins.interfaces.OnSetcoinsFragmentInteractionListener;
import com.obdanex.setcoins.interfaces.SetcoinsFragmentStateHandler;
import com.obdanex.setcoins.models.SetcoinTransaction;
import com.obdanex.setcoins.network.ApiGetBitcoinPriceTask;
import com.obdanex.setcoins.network.ApiGraphRequestTask;
import com.obdanex.setcoins.util.BalanceUtils;
import com.obdanex.setcoins.util.SharedPreferencesUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletManagementFragment extends Fragment implements SetcoinsFragmentStateHandler {
    /**
     * Also used as the help-overlay key and as the prefix of the preferences file name, so
     * changing it orphans saved data and shows the overlay again.
     */
    private String TAG = "WalletManagementFragment";
    private OnSetcoinsFragmentInteractionListener mListener;

    private View rootView;
    /**
     * Holds the server's balance field as received and is passed unconverted to the withdrawal
     * screen; after a restore it holds the saved converted figure until the server answers.
     */
    private double btcBalance = 0;
    /**
     * Holds the balance in the selected currency; this value, not btcBalance, is what
     * saveFragmentData stores under the "btcBalance" key.
     */
    private double formattedBtcBalance = 0;
    private double usdBalance = 0;
    /**
     * Both task references are handed to the listener in onPause so it can stop them, and they are
     * cleared once an answer or failure arrives.
     */
    private ApiGraphRequestTask activeGraphApiCall;
    private ApiGetBitcoinPriceTask activeApiGetCall;
    private double currentBitcoinPrice;
    /**
     * Handler() binds to the looper of the thread that builds the fragment; the posted runnables
     * touch views, so that must be the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Each restore or server answer replaces this list with a new one rather than changing it in
     * place.
     */
    private ArrayList<SetcoinTransaction> userTransactions;
    private SetcoinTransactionAdapter setcoinTransactionAdapter;


    public WalletManagementFragment() {
        // Required empty public constructor
    }

    /**
     * Every lifecycle step relies on mListener, so a host that does not implement the interface
     * fails here instead of later.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSetcoinsFragmentInteractionListener) {
            mListener = (OnSetcoinsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * An empty list lets configureListView and saveFragmentData work even when nothing is restored
     * and no answer ever arrives.
     */
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        userTransactions = new ArrayList<SetcoinTransaction>();
    }

    /**
     * Styles and listeners are set before restoreFragmentData writes saved values into the views,
     * and the server request starts whether or not a restore succeeded.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        rootView = inflater.inflate(R.layout.wallet_management_fragment, container, false);

        applyCustomStyles();
        assignClickListeners();

        restoreFragmentData();
        kickOffTransactionsApiRequest();

        mListener.trackMixpanelEvent("Wallet Management Opened", null);

        checkHelpOverlay();

        return rootView;
    }

    /**
     * When the stored flag for this TAG says overlays should show, the overlay fades in over 900
     * ms; it becomes visible and clickable at the start, and the wallet view stops taking clicks.
     */
    private void checkHelpOverlay() {
        if (SharedPreferencesUtils.displayHelpOverlays(getActivity().getApplicationContext(), this.TAG)) {
            Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setFillAfter(false);
            fadeInAnimation.setDuration(900);
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    rootView.findViewById(R.id.wallet_view).setClickable(false);
                    rootView.findViewById(R.id.wallet_help_overlay).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.wallet_help_overlay).setClickable(true);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            rootView.findViewById(R.id.wallet_help_overlay).startAnimation(fadeInAnimation);
        }
    }

    /**
     * Stops both network tasks and any pending posts, so no update lands on a paused screen, then
     * hides any loader still showing.
     */
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        mListener.stopAsyncTasksAndRunnables(handler, activeGraphApiCall, activeApiGetCall, null, null);
        stopAllRunnables();
        if (mListener != null) {
            mListener.hideLoader();
        }
    }

    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    /**
     * Saves before super.onStop so that the next onCreateView can restore the current balances and
     * list.
     */
    public void onStop() {
        Log.d(TAG, "onStop");
        saveFragmentData();
        stopAllRunnables();
        super.onStop();
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    public void onDetach() {
        super.onDetach();
        // The posted runnables check mListener for null, so clearing it here makes late posts
        // return early.
        mListener = null;
    }

    /**
     * Removes the balance and transaction entries; with no transaction set saved, the next
     * restoreFragmentData returns false and shows the loader.
     */
    public void destroyFragmentData(SharedPreferences sp) {
        SharedPreferences.Editor edit = sp.edit();
        edit.remove("btcBalance");
        edit.remove("userTransactions");
        edit.apply();
    }

    /**
     * Returns true only when a saved transaction set exists and every entry parses as JSON; the
     * saved balances are read only in that case.
     */
    public boolean restoreFragmentData() {
        Log.d(TAG, "restoreFragmentData");
        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences(TAG + "Data", Context.MODE_PRIVATE);

        // The null default separates never saved from an empty saved set; an empty set still
        // counts as restored and leads configureListView to show the no-transactions view.
        Set<String> transactionsJson = sp.getStringSet("userTransactions", null);
        if(transactionsJson != null){
            try {
                userTransactions = new ArrayList<SetcoinTransaction>();
                for (String jsonString : transactionsJson) {
                    JSONObject jsonModel = new JSONObject(jsonString);
                    userTransactions.add(new SetcoinTransaction(jsonModel));
                }

                //sort transactions by time desc
                final SimpleDateFormat timestampFormat = new SimpleDateFormat("d MMM yyyy", Locale.US);
                Collections.sort(userTransactions, new Comparator<SetcoinTransaction>() {
                    @Override
                    public int compare(SetcoinTransaction setcoinTransaction, SetcoinTransaction t1) {
                        // The arguments are swapped (t1 before the first one) to sort newest
                        // first. A sort is needed because the saved string set keeps no order.
                        // The timestamps are texts such as "28 Nov 2026", so their dates are
                        // compared.
                        try {
                            return timestampFormat.parse(t1.getTimestamp()).compareTo(timestampFormat.parse(setcoinTransaction.getTimestamp()));
                        } catch (ParseException e) {
                            // Text that does not fit the pattern is compared as raw strings,
                            // reversed the same way to keep newest first.
                            return t1.getTimestamp().compareTo(setcoinTransaction.getTimestamp());
                        }
                    }
                });

                // "#0.00" always prints two decimals, so 1234.5 shows as "1234.50"; "#0.0####"
                // prints one to five, so 0.5 shows as "0.5" and 0.123456 as "0.12346".
                DecimalFormat dfUsd = new DecimalFormat("#0.00");
                DecimalFormat dfBtc = new DecimalFormat("#0.0####");

                // A value of -1 means the key is missing, so the field keeps whatever the layout
                // shows. The saved figure is already in the selected currency, and it is saved
                // again as is if the screen is left before the price arrives.
                btcBalance = sp.getFloat("btcBalance", -1);
                formattedBtcBalance = btcBalance;
                // getFloat returns -1.0f for a missing key, and it widens exactly to -1.0, so this
                // equality test holds.
                if(btcBalance != -1){
                    ((TextView) rootView.findViewById(R.id.btc_balance)).setText(dfBtc.format(btcBalance));
                }
                Log.d(TAG, "restoreFragmentData: formattedBtcBalance: " + btcBalance);

                usdBalance = sp.getFloat("usdBalance", -1);
                Log.d(TAG, "restoreFragmentData: usdBalance: " + usdBalance);
                if(usdBalance != -1){
                    ((TextView) rootView.findViewById(R.id.usd_balance)).setText(dfUsd.format(usdBalance));
                }

                configureListView();

                return true;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The loader stays up until updateUserData, updateBitcoinPrice or apiFailure hides it.
        mListener.showLoader();
        return false;
    }

    /**
     * Writes the balances as floats, which keep about seven significant digits, so 0.123456789
     * comes back as roughly 0.12345679. The transactions go into a HashSet of JSON strings, which
     * loses order and merges identical strings into one entry.
     */
    public void saveFragmentData() {
        Log.d(TAG, "saveFragmentData");

        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences(TAG + "Data", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        Log.d(TAG, "saveFragmentData: formattedBtcBalance: " + (float) formattedBtcBalance);
        Log.d(TAG, "saveFragmentData: usdBalance: " + (float) usdBalance);

        edit.putFloat("btcBalance", (float) formattedBtcBalance);
        edit.putFloat("usdBalance", (float) usdBalance);
        Set<String> transactionsJson = new HashSet<String>();
        for (int i = 0; i < userTransactions.size(); i++) {
            Log.d(TAG, "saveFragmentData: userTransaction = " + userTransactions.get(i).getVenueName());
            transactionsJson.add(userTransactions.get(i).jsonModelString);
        }
        edit.putStringSet("userTransactions", transactionsJson);
        edit.apply();
    }


    /**
     * Only removes posts that are still queued; a runnable that is already running finishes, and
     * the network tasks are stopped separately in onPause.
     */
    private void stopAllRunnables() {
        handler.removeCallbacks(apiFailure);
        handler.removeCallbacks(updateBitcoinPrice);
        handler.removeCallbacks(updateUserData);
    }

    private void applyCustomStyles() {
        ((FloatingActionButton) rootView.findViewById(R.id.withdrawal_button)).
                setImageDrawable(new IconicsDrawable(getActivity().getApplicationContext())
                        .icon(GoogleMaterial.Icon.gmd_send)
                        .color(Color.WHITE));
        ((TextView) rootView.findViewById(R.id.btc_label)).
                setText(BalanceUtils.getDefaultCurrency(getActivity().getApplicationContext()));
    }

    private void assignClickListeners() {
        rootView.findViewById(R.id.withdrawal_button).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToWithdrawal();
                    }
                });

        rootView.findViewById(R.id.refer_friends_button).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToReferFriends();
                    }
                });

        rootView.findViewById(R.id.close_wallet_help_overlay_button)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Disabling the button keeps repeat taps from starting the fade again;
                        // nothing in this code turns it back on.
                        rootView.findViewById(R.id.close_wallet_help_overlay_button).setClickable(false);
                        hideHelpOverlay();
                    }
                });
    }

    private void goToReferFriends() {
        if (mListener != null) {
            mListener.onFragmentInteraction("WalletManagementFragment", "ShareSetcoinsFragment", null);
        }
    }

    /**
     * The dismissal is stored before the fade starts, so the overlay stays hidden next time even
     * if the screen is left mid-animation.
     */
    private void hideHelpOverlay() {
        SharedPreferencesUtils.hideHelpOverlays(
                getActivity().getApplicationContext(), TAG);

        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setFillAfter(false);
        fadeOutAnimation.setDuration(300);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                rootView.findViewById(R.id.wallet_help_overlay).setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // With setFillAfter(false), the view would return to full opacity after the 300 ms
                // fade, so it is set to GONE here.
                rootView.findViewById(R.id.wallet_help_overlay).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rootView.findViewById(R.id.wallet_help_overlay).startAnimation(fadeOutAnimation);
    }

    /**
     * Builds a new adapter on every call because each answer supplies a new list. An empty list
     * hides the ListView and shows the no-transactions view instead.
     */
    private void configureListView() {
        ListView listView = (ListView) rootView.findViewById(R.id.wallet_management_list_view);
        if (userTransactions.size() == 0) {
            listView.setVisibility(View.GONE);
            rootView.findViewById(R.id.no_transactions).setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "populateCustomerActionsList");
            rootView.findViewById(R.id.no_transactions).setVisibility(View.GONE);
            setcoinTransactionAdapter =
                    new SetcoinTransactionAdapter(
                            getActivity().
                                    getApplicationContext(),
                            userTransactions);
            listView.setAdapter(setcoinTransactionAdapter);
            listView.setVisibility(View.VISIBLE);
            setcoinTransactionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears both task references so onPause has nothing stale to stop, and hides the loader; the
     * displayed values stay as restored.
     */
    final Runnable apiFailure = new Runnable() {
        public void run() {
            Log.d(TAG, "apiFailure");
            activeGraphApiCall = null;
            activeApiGetCall = null;
            if (mListener != null) {
                mListener.hideLoader();
            }
        }
    };

    /**
     * The order matters: the USD value is computed from the converted balance and the latest
     * price, not from the raw btcBalance.
     */
    final Runnable updateBitcoinPrice = new Runnable() {
        public void run() {
            Log.d(TAG, "updateBitcoinPrice");
            // A post can still arrive after onDetach, when there is nothing left to update.
            if (mListener == null) {
                return;
            }
            mListener.hideLoader();

            formattedBtcBalance = BalanceUtils.calculateSelectedCurrencyBitcoinBalance(getActivity().getApplicationContext(), btcBalance);
            usdBalance = BalanceUtils.calculateUsdBalance(getActivity().getApplicationContext(), formattedBtcBalance, currentBitcoinPrice);
            DecimalFormat dfUsd = new DecimalFormat("#0.00");
            DecimalFormat dfBtc = new DecimalFormat("#0.0####");
            Log.d(TAG, "usdBalance  = " + usdBalance);
            Log.d(TAG, "formattedBtcBalance  = " + formattedBtcBalance);

            ((TextView) rootView.findViewById(R.id.usd_balance)).setText(dfUsd.format(usdBalance));
            ((TextView) rootView.findViewById(R.id.btc_balance)).setText(dfBtc.format(formattedBtcBalance));
        }
    };

    /**
     * The price request is chained here so it starts only after the server balance has been stored
     * in btcBalance.
     */
    final Runnable updateUserData = new Runnable() {
        public void run() {
            // A post can still arrive after onDetach, when there is nothing left to update.
            if (mListener == null) {
                return;
            }
            mListener.hideLoader();

            Log.d(TAG, "updateUserData");
            kickOffBitcoinPriceApiRequest();

            configureListView();
        }
    };

    private int getUserId() {
        // Integer.valueOf throws NumberFormatException when the stored id is missing or not a
        // number, so a signed-in user is a precondition.
        return Integer.valueOf(getActivity().getApplicationContext().getSharedPreferences("auth", Context.MODE_PRIVATE).getString("userId", null));
    }

    private void kickOffTransactionsApiRequest() {
        int userId = getUserId();
        // The numeric id is joined straight into the query text. Each transaction brings its
        // amounts, type, offer venue, withdrawal address, timestamp and referral.
        String query =
                "query{" +
                        "setmineUser(id: " + userId + ")" +
                        "{email,balance,transactions{id,amount,btc_amount,type,offer{id,venue{venue}}," +
                        "withdrawal_address,timestamp,referral{id,user{email}}}}" +
                        "}";
        activeGraphApiCall = new ApiGraphRequestTask(getActivity().getApplicationContext());
        activeGraphApiCall.run(query, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "ApiGraphGetRequestTask: onFailure ");
                // Posted because this callback runs on an OkHttp thread, while apiFailure touches
                // the loader.
                handler.post(apiFailure);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "ApiGraphGetRequestTask: onResponse ");
                activeGraphApiCall = null;
                try {
                    // The body can be read only once, so it is turned into a String a single time
                    // before parsing.
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    Log.d(TAG, jsonResponse.toString());

                    // A missing "data" object throws JSONException and reaches the catch below;
                    // isNull is true when "setmineUser" is absent or JSON null.
                    if (jsonResponse.getJSONObject("data").isNull("setmineUser")) {
                        handler.post(apiFailure);
                    } else {
                        JSONObject userJson = jsonResponse.getJSONObject("data").getJSONObject("setmineUser");
                        // A new list is built each time, which is why configureListView creates a
                        // new adapter instead of reusing the old one. It replaces userTransactions
                        // only once full, since onStop may save the list meanwhile.
                        ArrayList<SetcoinTransaction> newTransactions = new ArrayList<SetcoinTransaction>();

                        if (!userJson.isNull("transactions")) {
                            JSONArray transactions = userJson.getJSONArray("transactions");
                            for (int i = 0; i < transactions.length(); i++) {
                                SetcoinTransaction transaction = new SetcoinTransaction(transactions.getJSONObject(i));
                                // Inserting at index 0 reverses the server's order, so an answer
                                // of A, B, C becomes C, B, A.
                                newTransactions.add(0, transaction);
                            }
                        }
                        userTransactions = newTransactions;

                        // A null or missing balance counts as 0 rather than keeping the restored
                        // figure.
                        if(!userJson.isNull("balance")){
                            btcBalance = userJson.getDouble("balance");
                        } else{
                            btcBalance = 0;
                        }
                        handler.post(updateUserData);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "invalid JSON");
                    handler.post(apiFailure);
                    e.printStackTrace();
                }
            }
        });
    }


    private void kickOffBitcoinPriceApiRequest() {
        Log.d(TAG, "kickOffBitcoinPriceApiRequest");
        activeApiGetCall = new ApiGetBitcoinPriceTask(getActivity().getApplicationContext());
        // activeApiGetCall is left set on failure, but apiFailure clears it once the post runs on
        // the main thread.
        activeApiGetCall.run("https://api.coinbase.com/v2/prices/spot", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(apiFailure);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "ApiGetRequestTask: onResponse ");
                activeApiGetCall = null;
                try {
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    Log.d(TAG, jsonResponse.toString());
                    // getDouble also accepts a numeric string, so an amount sent as "1234.56"
                    // reads as 1234.56; a missing field goes to apiFailure.
                    currentBitcoinPrice = jsonResponse.getJSONObject("data").getDouble("amount");
                    handler.post(updateBitcoinPrice);
                } catch (JSONException e) {
                    handler.post(apiFailure);
                    e.printStackTrace();
                }
            }
        });
    }

    private void goToWithdrawal() {
        if (mListener != null) {
            Bundle args = new Bundle();
            // Passes btcBalance, not the converted formattedBtcBalance, under the "btcBalance"
            // key.
            args.putDouble("btcBalance", btcBalance);
            mListener.onFragmentInteraction("WalletManagementFragment", "WithdrawalFragment", args);
        }
    }
}
