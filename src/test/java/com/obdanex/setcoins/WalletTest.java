/*
 * Checks the wallet screen in two setups. In the first, a logged-in user's balance and three
 * transactions come from the server, and the referral and withdrawal buttons are followed. In the
 * second, there is only a copy saved in shared preferences and a user id the server has no answer
 * for. That test also leaves before any price arrives and expects the saved balance again on the
 * next visit.
 */
package com.obdanex.setcoins;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdanex.setcoins.fragments.ShareSetcoinsFragment;
import com.obdanex.setcoins.fragments.WalletManagementFragment;
import com.obdanex.setcoins.fragments.WithdrawalFragment;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class WalletTest extends SetcoinsTestCase {

    @Test
    public void theWalletShowsTheBalanceAndTheTimelineAndLeadsToReferralAndWithdrawal() {
        start();
        logIn("satoshi@setcoins.example", "hodl1234");
        click(R.id.wallet_management_button);
        // Waiting on the dollar balance waits for the server's answer. A balance of 125.00 against
        // 0.0125 BTC puts the price at $10000 per BTC, which the first two rows also follow.
        waitFor(() -> screen() instanceof WalletManagementFragment && text(R.id.usd_balance).equals("125.00"));
        assertEquals("0.0125", text(R.id.btc_balance));
        ListView list = find(R.id.wallet_management_list_view);
        assertEquals(3, list.getCount());
        assertRow(row(list, 0), "Withdrawal", "- 0.002 BTC", "- $20.00", "1BoatSLRHtKNngkdXEeobR76b53LETtpyT");
        assertRow(row(list, 1), "Referral", "+ 0.0005 BTC", "+ $5.00", "hal@setcoins.example");
        assertRow(row(list, 2), "Unlock", "+ 0.0008421 BTC", "+ $8.00", "Las Olas Coffee");
        assertEquals("28 Nov 2026", ((TextView) row(list, 2).findViewById(R.id.transaction_timestamp)).getText().toString());

        click(R.id.refer_friends_button);
        assertEquals(ShareSetcoinsFragment.class, screen().getClass());
        // Waits for the referral screen's loader to hide before going back.
        waitFor(() -> find(R.id.loader).getVisibility() == View.GONE);
        activity.onBackPressed();
        idleFor(0);
        click(R.id.withdrawal_button);
        assertEquals(WithdrawalFragment.class, screen().getClass());
        // The BTC balance reaches the withdrawal screen as a fragment argument and must match
        // exactly, with zero tolerance.
        assertEquals(0.0125, screen().getArguments().getDouble("btcBalance"), 0);
    }

    @Test
    public void theSavedCopyIsShownNewestFirstWhenTheServerHasNoAnswer() {
        // Stores a user id in the auth preferences instead of logging in. The server is expected
        // to have no answer for this user, so the screen must fall back to the saved copy below.
        app.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putString("userId", "999").apply();
        // The saved transactions go into a HashSet, which keeps no order. The row order asserted
        // below can therefore only come from sorting by timestamp: newest at row 0, oldest at row
        // 2.
        app.getSharedPreferences("WalletManagementFragmentData", Context.MODE_PRIVATE).edit()
                .putFloat("btcBalance", 0.5f).putFloat("usdBalance", 5000f)
                .putStringSet("userTransactions", new HashSet<>(Arrays.asList(savedReferral("Sat Nov 28 2026", "bob@x.example"),
                        savedReferral("Tue Dec 01 2026", "ann@x.example"), savedReferral("Thu Dec 17 2026", "cy@x.example"))))
                .apply();
        start();
        click(R.id.wallet_management_button);
        waitFor(() -> find(R.id.loader).getVisibility() == View.GONE);
        assertEquals("0.5", text(R.id.btc_balance));
        assertEquals("5000.00", text(R.id.usd_balance));
        ListView list = find(R.id.wallet_management_list_view);
        // Each saved referral has amount 1200 and btc_amount 0.0012, and its row shows them as +
        // 0.0012 BTC and + $12.00.
        assertRow(row(list, 1), "Referral", "+ 0.0012 BTC", "+ $12.00", "ann@x.example");
        assertEquals("17 Dec 2026", ((TextView) row(list, 0).findViewById(R.id.transaction_timestamp)).getText().toString());
        assertEquals("28 Nov 2026", ((TextView) row(list, 2).findViewById(R.id.transaction_timestamp)).getText().toString());

        // Left before any price came, the wallet keeps its saved balance for the next visit.
        Fragment wallet = screen();
        activity.onBackPressed();
        // Nothing checks these callbacks directly. The next visit must still show the saved 0.5
        // BTC, so whatever they do on the detached fragment must not overwrite it.
        runLatePosts(wallet, "updateBitcoinPrice", "updateUserData");
        click(R.id.wallet_management_button);
        waitFor(() -> find(R.id.loader).getVisibility() == View.GONE);
        assertEquals("0.5", text(R.id.btc_balance));
    }

    /**
     * Builds one saved transaction as JSON. Only the day and the referred email vary; the time of
     * day and the zone are fixed.
     */
    private static String savedReferral(String date, String email) {
        return "{\"id\":7,\"amount\":1200,\"btc_amount\":\"0.0012\",\"type\":\"referral\",\"timestamp\":\"" + date
                + " 09:00:00 GMT+0000\",\"referral\":{\"user\":{\"email\":\"" + email + "\"}}}";
    }

    /**
     * Compares a transaction row's four text views with the expected strings.
     */
    private static void assertRow(View row, String type, String btc, String usd, String info) {
        assertEquals(type, ((TextView) row.findViewById(R.id.transaction_type)).getText().toString());
        assertEquals(btc, ((TextView) row.findViewById(R.id.transaction_amount_btc)).getText().toString());
        assertEquals(usd, ((TextView) row.findViewById(R.id.transaction_amount_usd)).getText().toString());
        assertEquals(info, ((TextView) row.findViewById(R.id.transaction_info)).getText().toString());
    }
}
