package com.obdanex.setcoins.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdanex.setcoins.models.Venue;

import java.text.DecimalFormat;

/**
 * Conversions between BTC, the unit chosen in settings (BTC, mBTC or Bits) and US dollars. The
 * "settings" preferences hold the unit's factor ("currency") and the last spot price ("btcValue"),
 * both as raw double bits.
 */
public class BalanceUtils {

    private static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * BTC per unit of the chosen currency: 1 for BTC, 0.001 for mBTC, 0.000001 for Bits.
     */
    public static double getCurrencyFactor(Context context) {
        return Double.longBitsToDouble(getSettings(context).getLong("currency", Double.doubleToLongBits(1.0)));
    }

    public static String getDefaultCurrency(Context context) {
        return getSettings(context).getString("currencyUnit", "BTC");
    }

    /**
     * The venue's budget in cents less its commission percentage: 1000 with 20 gives 800.
     */
    public static double calculatePayoutFromVenueCommissionAndBudget(Venue venue) {
        double budgetInCents = Double.parseDouble(venue.getBudget());
        double commissionPercentage = Double.parseDouble(venue.getCommission()) / 100;
        return budgetInCents * (1 - commissionPercentage);
    }

    /**
     * Cents to BTC at the last spot price, then to the chosen unit, formatted with the unit.
     */
    public static String calculateAndFormatSelectedCurrencyFromUsd(Context context, double cents) {
        double btcPrice = Double.longBitsToDouble(getSettings(context).getLong("btcValue", 0));
        return formatSelectedCurrency(context, cents / 100 / btcPrice);
    }

    /**
     * BTC to the chosen unit, formatted with the unit, e.g. "0.8 mBTC".
     */
    public static String formatSelectedCurrency(Context context, double btc) {
        DecimalFormat format = new DecimalFormat("#0.########");
        return format.format(calculateSelectedCurrencyBitcoinBalance(context, btc)) + " " + getDefaultCurrency(context);
    }

    public static double calculateSelectedCurrencyBitcoinBalance(Context context, double btc) {
        return btc / getCurrencyFactor(context);
    }

    /**
     * An amount in the chosen unit to US dollars at the given BTC price.
     */
    public static double calculateUsdBalance(Context context, double amount, double btcPrice) {
        return amount * getCurrencyFactor(context) * btcPrice;
    }
}
