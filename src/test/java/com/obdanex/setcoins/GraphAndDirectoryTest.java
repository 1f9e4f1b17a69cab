/*
 * Tests the price-history screen opened from the bottom navbar. It checks the chart of thirty
 * daily prices and the price and percentage shown for a tapped point, including with a comma
 * locale and with a current price of "0.0". It checks that a history answer arriving after the
 * screen was left builds no chart, and that the directory rows open browser intents. tap sends a
 * single ACTION_UP at the chart's vertical middle and a chosen x.
 */
package com.obdanex.setcoins;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.obdanex.setcoins.fragments.GraphAndDirectoryFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class GraphAndDirectoryTest extends SetcoinsTestCase {

    @Test
    public void theNavbarOpensThePriceHistoryWhoseTappedPointShowsItsChange() {
        start();
        click(R.id.bottom_navbar);
        waitFor(() -> screen() instanceof GraphAndDirectoryFragment && ((LineChart) find(R.id.chart)).getData() != null);
        // Before any tap, the label shows the current price handed over from the map.
        assertEquals("$10000.0", text(R.id.bitcoin_price));
        LineChart chart = find(R.id.chart);
        // The chart has one x value per day, 30 in all.
        assertEquals(30, chart.getData().getXVals().size());

        // The rightmost point is the latest price, 10214; against 10000 that is (10214 - 10000) /
        // 10000 = +2.14%.
        tap(chart, chart.getWidth() - 1);
        assertEquals("$10214.0", text(R.id.bitcoin_price));
        assertEquals("+2.14%", text(R.id.bitcoin_price_percentage));
        // A tap left of the chart selects no point, so the label goes back to the current price
        // and the change reads N/A.
        tap(chart, -50);
        assertEquals("$10000.0", text(R.id.bitcoin_price));
        assertEquals("N/A", text(R.id.bitcoin_price_percentage));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aTappedPointShowsItsChangeInACommaLocaleAndNoneWithoutACurrentPrice() {
        start();
        click(R.id.bottom_navbar);
        waitFor(() -> screen() instanceof GraphAndDirectoryFragment && ((LineChart) find(R.id.chart)).getData() != null);
        tap(find(R.id.chart), ((LineChart) find(R.id.chart)).getWidth() - 1);
        assertEquals("+2.14%", text(R.id.bitcoin_price_percentage));

        // Opened before the map had its price, the screen gets "0.0".
        activity.onBackPressed();
        Bundle args = new Bundle();
        args.putString("currentBitcoinPrice", "0.0");
        activity.onFragmentInteraction("BitcoinMapFragment", "GraphAndDirectoryFragment", args);
        waitFor(() -> screen() instanceof GraphAndDirectoryFragment && ((LineChart) find(R.id.chart)).getData() != null);
        tap(find(R.id.chart), ((LineChart) find(R.id.chart)).getWidth() - 1);
        assertEquals("$10214.0", text(R.id.bitcoin_price));
        // A current price of zero gives no base for a change, so the point's price is shown but
        // its change is N/A.
        assertEquals("N/A", text(R.id.bitcoin_price_percentage));
    }

    @Test
    public void leavingBeforeThePriceHistoryArrivesBuildsNoChart() {
        start();
        // The history request is held until the screen is left, so the answer can't come first.
        List<Runnable> held = new ArrayList<>();
        // The executor queues each AsyncTask's work in held; setting it back to null before
        // running them restores normal execution for later tasks.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        click(R.id.bottom_navbar);
        Fragment graph = screen();
        activity.onBackPressed();
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        // The field is set once the held task's answer has reached the fragment that was left.
        waitFor(() -> ReflectionHelpers.getField(graph, "bitcoinPriceValues") != null);
        // idleFor(0) runs whatever that answer posted, so a chart update would have happened by
        // now.
        idleFor(0);
        // The chart is read through the fragment's own root view, because the fragment is no
        // longer in the activity.
        assertNull(((LineChart) ReflectionHelpers.<View>getField(graph, "rootView").findViewById(R.id.chart)).getData());
    }

    @Test
    public void theDirectoryLinksOpenTheBrowser() {
        start();
        click(R.id.bottom_navbar);
        int[] links = {R.id.spend_bitcoin_1, R.id.spend_bitcoin_2, R.id.spend_bitcoin_3,
                R.id.spend_bitcoin_4, R.id.spend_bitcoin_5, R.id.spend_bitcoin_6};
        String[] urls = {"http://www.overstock.com/", "http://www.tigerdirect.com/", "https://www.egifter.com/",
                "https://www.gyft.com/", "https://wikimediafoundation.org/wiki/Ways_to_Give#bitcoin", "http://www.newegg.com/"};
        // The two arrays are paired by index: each row must start a browser intent carrying the
        // URL at the same position.
        for (int i = 0; i < links.length; i++) {
            click(links[i]);
            assertEquals(urls[i], shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    private static void tap(LineChart chart, float x) {
        long now = SystemClock.uptimeMillis();
        // The chart selects a point on ACTION_UP, so no DOWN event is needed; a y of half the
        // height keeps the touch inside the chart vertically.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, chart.getHeight() / 2f, 0));
    }
}
