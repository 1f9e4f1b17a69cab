/*
 * Checks the money and date helpers against preferences in the "settings" file. Robolectric
 * supplies a real Context for them. setUp stores a spot price of 10000 as the raw bits of a
 * double. choose stores a unit factor and its label the same way, and each test calls it just
 * before the assertions that depend on that unit. With no unit chosen, the helpers fall back to a
 * factor of 1.0 and "BTC".
 */
package com.obdanex.setcoins;

import android.content.Context;

import com.obdanex.setcoins.models.Venue;
import com.obdanex.setcoins.util.BalanceUtils;
import com.obdanex.setcoins.util.DateUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BalanceUtilsTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The price is written with doubleToLongBits, so whatever reads "btcValue" has to decode a
        // long back into a double; 10000 is the dollar price per bitcoin that every assertion
        // below assumes.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putLong("btcValue", Double.doubleToLongBits(10000)).apply();
    }

    private void choose(double factor, String unit) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putLong("currency", Double.doubleToLongBits(factor)).putString("currencyUnit", unit).apply();
    }

    @Test
    public void aPayoutInCentsIsShownInTheChosenUnitAtTheSpotPrice() throws Exception {
        double payout = BalanceUtils.calculatePayoutFromVenueCommissionAndBudget(
                new Venue(new JSONObject("{\"budget\": 1000, \"commission\": \"20\"}")));
        // A budget of 1000 with commission "20" gives 1000 - 20% of 1000 = 800; the commission
        // arrives as a string and is still read as a number.
        assertEquals(800, payout, 1e-9);
        // 800 cents is 8 dollars, and 8 / 10000 = 0.0008 BTC; with factor 0.001 that becomes 0.8
        // mBTC, and with 0.000001 it becomes 800 Bits.
        assertEquals("0.0008 BTC", BalanceUtils.calculateAndFormatSelectedCurrencyFromUsd(context, payout));
        choose(0.001, "mBTC");
        assertEquals("0.8 mBTC", BalanceUtils.calculateAndFormatSelectedCurrencyFromUsd(context, payout));
        choose(0.000001, "Bits");
        assertEquals("800 Bits", BalanceUtils.calculateAndFormatSelectedCurrencyFromUsd(context, payout));
    }

    @Test
    public void balancesConvertBetweenBitcoinTheChosenUnitAndDollars() {
        assertEquals(1.0, BalanceUtils.getCurrencyFactor(context), 0);
        assertEquals("BTC", BalanceUtils.getDefaultCurrency(context));
        choose(0.001, "mBTC");
        // 0.0125 BTC / 0.001 = 12.5 mBTC, and the formatter appends the unit label chosen just
        // before.
        assertEquals(12.5, BalanceUtils.calculateSelectedCurrencyBitcoinBalance(context, 0.0125), 1e-9);
        assertEquals("12.5 mBTC", BalanceUtils.formatSelectedCurrency(context, 0.0125));
        // Back to dollars: 12.5 mBTC × 0.001 × 10000 = 125.
        assertEquals(125, BalanceUtils.calculateUsdBalance(context, 12.5, 10000), 1e-9);
    }

    @Test
    public void priceDatesBecomeShortLabels() {
        assertEquals("Jan 31", DateUtils.getReadableFormattedDateFromString("2016-01-31"));
        // A string that does not parse as a date is returned unchanged rather than failing.
        assertEquals("tomorrow", DateUtils.getReadableFormattedDateFromString("tomorrow"));
    }
}
