/*
 * Checks the first launch: the splash is gone, the price reads $10000 per BTC, and the map help
 * overlay appears a second later. Once closed, the overlay stays hidden even after the activity is
 * destroyed and started again.
 */
package com.obdanex.setcoins;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends SetcoinsTestCase {

    @Test
    public void startShowsTheSpotPriceAndTheHelpOverlayUntilDismissed() {
        start();
        assertEquals(View.GONE, find(R.id.splash_screen).getVisibility());
        assertEquals("1 BTC = $10000.00", text(R.id.exchange_rate));

        idleFor(1000);
        assertEquals(View.VISIBLE, find(R.id.bitcoin_map_help_overlay).getVisibility());
        click(R.id.close_bitcoin_map_help_overlay_button);
        idleFor(1000);
        assertEquals(View.GONE, find(R.id.bitcoin_map_help_overlay).getVisibility());

        controller.pause().stop().destroy();
        start();
        idleFor(1000);
        assertEquals(View.GONE, find(R.id.bitcoin_map_help_overlay).getVisibility());
    }
}
