/*
 * Shows the bitcoin price passed in the fragment's arguments, downloads daily closing prices from
 * the CoinDesk history endpoint on a background task and plots them on a line chart, and opens one
 * of six external sites in a browser from six buttons. onCreateView reads the price, wires the
 * click listeners, starts the download and fades in a help overlay when SharedPreferencesUtils
 * says to show it. The task's onPostExecute fills bitcoinPriceValues and posts
 * handleBitcoinPriceValues, which builds the chart and registers this fragment as its selection
 * listener. Selecting a point shows that price and its percentage against the current price, and
 * clearing the selection restores the current price. onPause and onStop remove a chart build that
 * is still pending.
 */
package com.obdanex.setcoins.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.obdanex.setcoins.R;
import com.obdanex.setcoins.models.BitcoinPrice;
import com.obdanex.setcoins.util.SharedPreferencesUtils;
import com.obdanex.setcoins.views.BitcoinPriceGraphView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the chart's selection listener itself, so onValueSelected and onNothingSelected can
 * rewrite the price labels in rootView.
 */
public class GraphAndDirectoryFragment extends Fragment implements OnChartValueSelectedListener {
    /**
     * Kept as the string from the arguments: it is shown after a "$" prefix and parsed as a double
     * on every chart selection, so it must hold a plain number by then.
     */
    private String currentBitcoinPrice;
    /**
     * Set in onCreateView and used by every later view lookup, so the other methods only work
     * after onCreateView has run.
     */
    private View rootView;
    /**
     * Read by goToSpendBitcoinLink; the six buttons map in order to indexes 0 to 5, so reordering
     * this array changes which site each button opens.
     */
    private final String[] spendBitcoinLinks = new String[]
            {
              "http://www.overstock.com/",
              "http://www.tigerdirect.com/",
              "https://www.egifter.com/",
              "https://www.gyft.com/",
              "https://wikimediafoundation.org/wiki/Ways_to_Give#bitcoin",
              "http://www.newegg.com/"
            };
    /**
     * Besides tagging log lines, it is passed to SharedPreferencesUtils when the help overlay is
     * checked and hidden, so changing it changes what those calls receive.
     */
    private String TAG = "GraphAndDirectoryFragment";
    /**
     * Null until a download parses; each successful parse replaces it with a new list, which
     * createBitcoinPriceChart then reads.
     */
    private ArrayList<BitcoinPrice> bitcoinPriceValues;
    final Handler handler = new Handler();

    /**
     * One shared instance, so removeCallbacks in onPause and onStop matches and drops the exact
     * post made after the download.
     */
    final Runnable handleBitcoinPriceValues = new Runnable() {
        public void run() {
            Log.d(TAG, "handleBitcoinPriceValues");
            createBitcoinPriceChart();
        }
    };

    /**
     * Needs rootView to be set and getActivity() to be non-null, because the graph view is built
     * with the application context.
     */
    private void createBitcoinPriceChart() {
        LineChart chart = (LineChart) rootView.findViewById(R.id.chart);
        chart.setOnChartValueSelectedListener(this);
        BitcoinPriceGraphView totalChartData = new BitcoinPriceGraphView(getActivity().getApplicationContext(), chart);
        totalChartData.formatLinechart();
        totalChartData.buildTotalChart(bitcoinPriceValues);
    }

    /**
     * The overlay becomes visible and takes clicks as the 900 ms fade-in starts, and the main view
     * stops taking clicks. With setFillAfter(false) no transformation remains afterwards, and the
     * fade ends at full opacity anyway.
     */
    private void checkHelpOverlay() {
        if (SharedPreferencesUtils.displayHelpOverlays(getActivity().getApplicationContext(), TAG)) {
            Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setFillAfter(false);
            fadeInAnimation.setDuration(900);
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) {
                    rootView.findViewById(R.id.graph_and_directory_view).setClickable(false);
                    rootView.findViewById(R.id.graph_help_overlay).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.graph_help_overlay).setClickable(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) { }
            });
            rootView.findViewById(R.id.graph_help_overlay).startAnimation(fadeInAnimation);
        }
    }

    /**
     * Reads only the "currentBitcoinPrice" string; if the bundle lacks that key, the field is left
     * null.
     */
    private void setUIArguments(Bundle b) {
        currentBitcoinPrice = b.getString("currentBitcoinPrice");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        rootView = inflater.inflate(R.layout.graph_and_directory_fragment, container, false);
        // The arguments must be read before the next line shows currentBitcoinPrice.
        setUIArguments(getArguments());
        ((TextView)rootView.findViewById(R.id.bitcoin_price)).setText("$" + currentBitcoinPrice);
        applyCustomStyles();
        assignClickListeners();
        // A new download starts each time the view is created, so a recreated view fetches again.
        // getJSON runs off the UI thread, and its result returns to onPostExecute on the UI
        // thread.
        new getMonthlyBitcoinPrice(getActivity().getApplicationContext(), "https://api.coindesk.com/v1/bpi/historical/close.json").execute();
        Log.d(TAG, "ASYNC CALL");
        // Runs after assignClickListeners, so the close button already has its listener when the
        // overlay appears.
        checkHelpOverlay();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        Log.d(TAG, "VALUE = " + e.getVal());
        ((TextView)rootView.findViewById(R.id.bitcoin_price)).setText("$" + e.getVal());
        // Equals (selected - current) / current * 100. With a current price of 10000, a selected
        // 9000 gives -10 and shows "-10.0%", and a selected 11000 gives 10 and shows "+10.0%".
        double bitcoinPercentage = ((Double.parseDouble(currentBitcoinPrice) - e.getVal())/Double.parseDouble(currentBitcoinPrice)) * 100 * -1;
        // A current price of 0 (the map had none yet) gives no change to show, and its infinite
        // result would not parse back below.
        if (Double.isInfinite(bitcoinPercentage)) {
            ((TextView)rootView.findViewById(R.id.bitcoin_price_percentage)).setText("N/A");
            return;
        }
        // US symbols keep the decimal point that parseDouble reads, whatever the device's locale.
        DecimalFormat df = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));
        // Rounds to at most two decimals, so 4.5678 becomes 4.57 before display. Adding 0.0 turns
        // a change that rounds to -0.0 into 0.0.
        bitcoinPercentage = Double.parseDouble(df.format(bitcoinPercentage)) + 0.0;
        // Only negative values carry their own sign, so zero and positive values get an explicit
        // "+"; zero shows as "+0.0%".
        if (bitcoinPercentage < 0) {
            ((TextView)rootView.findViewById(R.id.bitcoin_price_percentage)).setText(bitcoinPercentage + "%");
        }
        else {
            ((TextView)rootView.findViewById(R.id.bitcoin_price_percentage)).setText("+" + bitcoinPercentage + "%");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a chart build that was queued after the download but has not yet run.
        handler.removeCallbacks(handleBitcoinPriceValues);
    }

    /**
     * Called when the chart selection is cleared: it puts back the current price and replaces the
     * percentage with "N/A".
     */
    @Override
    public void onNothingSelected() {
        ((TextView)rootView.findViewById(R.id.bitcoin_price)).setText("$" + currentBitcoinPrice);
        ((TextView)rootView.findViewById(R.id.bitcoin_price_percentage)).setText("N/A");
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(handleBitcoinPriceValues);
        super.onStop();
    }

    /**
     * Called from onCreateView but applies nothing.
     */
    private void applyCustomStyles() {

    }

    /**
     * Binds the six spend buttons to link indexes 0 to 5, plus the overlay's close button.
     */
    private void assignClickListeners() {
        rootView.findViewById(R.id.spend_bitcoin_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSpendBitcoinLink(0);
            }
        });
        rootView.findViewById(R.id.spend_bitcoin_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSpendBitcoinLink(1);
            }
        });
        rootView.findViewById(R.id.spend_bitcoin_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSpendBitcoinLink(2);
            }
        });
        rootView.findViewById(R.id.spend_bitcoin_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSpendBitcoinLink(3);
            }
        });
        rootView.findViewById(R.id.spend_bitcoin_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSpendBitcoinLink(4);
            }
        });
        rootView.findViewById(R.id.spend_bitcoin_6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSpendBitcoinLink(5);
            }
        });
        rootView.findViewById(R.id.close_graph_help_overlay_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button disables itself on the first tap, so repeated taps during the
                // fade-out can't start it again.
                rootView.findViewById(R.id.close_graph_help_overlay_button).setClickable(false);
                hideHelpOverlay();
            }
        });
    }

    /**
     * Calls hideHelpOverlays for this TAG before the 300 ms fade-out. The overlay stops taking
     * clicks as the fade starts and becomes GONE only when it ends, so it stays drawn while it
     * fades.
     */
    private void hideHelpOverlay() {
        SharedPreferencesUtils.hideHelpOverlays(getActivity().getApplicationContext(), TAG);
        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setFillAfter(false);
        fadeOutAnimation.setDuration(300);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {
                rootView.findViewById(R.id.graph_help_overlay).setClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                rootView.findViewById(R.id.graph_help_overlay).setVisibility(View.GONE);
            }
        });
        rootView.findViewById(R.id.graph_help_overlay).startAnimation(fadeOutAnimation);
    }

    /**
     * Opens the chosen URL with ACTION_VIEW, so any app that handles web links can show it;
     * linkIndex must be 0 to 5.
     */
    private void goToSpendBitcoinLink(int linkIndex) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(spendBitcoinLinks[linkIndex]));
        startActivity(browserIntent);
    }

    /**
     * An inner class, so onPostExecute writes the fragment's bitcoinPriceValues and posts to its
     * handler directly.
     */
    private class getMonthlyBitcoinPrice extends AsyncTask<Void, Void, String> {
        private Context mContext;
        private String mUrl;

        public getMonthlyBitcoinPrice(Context context, String url){
            mContext = context;
            mUrl     = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected String doInBackground(Void... params){
            return getJSON(mUrl);
        }
        @Override
        protected void onPostExecute(String result) {
            // getJSON's three outcomes arrive here. Null returns early and a body is parsed.
            // Exception text fails JSON parsing and lands in the catch below, so nothing is
            // charted.
            super.onPostExecute(result);

            // No body was received (non-success HTTP status)
            if (result == null) {
                return;
            }

            try {
                JSONObject json = new JSONObject(result);
                Log.d(TAG, "RECEIVED MONTHLY COINDESK PRICE DATA");
                Log.d(TAG, json.toString());
                // Only the "bpi" object is used: each key is read as a date and its value as that
                // day's price.
                json = json.getJSONObject("bpi");
                bitcoinPriceValues = new ArrayList<>();
                // Each key/value pair becomes one BitcoinPrice, in the order json.names() returns
                // them.
                for (int i = 0; i < json.names().length(); i++) {
                    String currentDate = json.names().getString(i);
                    double currentPrice = json.getDouble(currentDate);
                    Log.d(TAG, "CURRENT DATE = " + currentDate);
                    Log.d(TAG, "CURRENT PRICE = " + currentPrice);
                    BitcoinPrice bitcoinPrice = new BitcoinPrice(currentDate, currentPrice);
                    bitcoinPriceValues.add(bitcoinPrice);
                }
                // Chart building goes through the handler so onPause and onStop can drop it with
                // removeCallbacks if it has not run yet. A screen already left builds no chart.
                if (isAdded()) {
                    handler.post(handleBitcoinPriceValues);
                }
            } catch (JSONException e) {
                // A malformed body, a missing "bpi" object or a non-numeric price ends parsing
                // here. No chart is posted, and bitcoinPriceValues keeps only the entries read
                // before the failure.
                e.printStackTrace();
            }

        }

        // Returns the response body on HTTP 200/201, null on any other status,
        // or the exception text if the request fails.
        private String getJSON(String url)  {
            String result;
            HttpURLConnection urlConnection = null;

            try {
                URL parsedUrl = new URL(url);
                urlConnection = (HttpURLConnection) parsedUrl.openConnection();
                urlConnection.connect();

                int status = urlConnection.getResponseCode();

                // Only 200 and 201 read the body; any other status leaves the switch and reaches
                // the null return after the finally block.
                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                        BufferedReader bufferReader = new BufferedReader(new InputStreamReader(
                                urlConnection.getInputStream()));
                        StringBuilder stringBuilder = new StringBuilder();
                        String line;

                        while ((line = bufferReader.readLine()) != null) {
                            // readLine strips line endings, so each line gets "\n" appended; the
                            // extra trailing newline does not affect JSON parsing.
                            stringBuilder.append(line + "\n");
                        }

                        bufferReader.close();

                        result = stringBuilder.toString();
                        return result;
                }
            }
            catch(Exception ex) {
                result = ex.toString();
                return result;
            }
            finally {
                // The finally block runs on every path, including the returns inside try and
                // catch, so an opened connection is disconnected; errors while disconnecting are
                // ignored.
                if (urlConnection != null) {
                    try{
                        urlConnection.disconnect();
                    }
                    catch(Exception ignored){

                    }
                }
            }
            return null;
        }
    }
}
