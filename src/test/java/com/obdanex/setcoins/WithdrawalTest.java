/*
 * Checks the withdrawal screen, reached from the wallet of a user whose balance comes from the
 * server. Amounts typed in dollars or in the chosen unit are sent to an address, and the shown
 * balance must fall. An empty or too large amount is refused, and so is a send made before the
 * price has loaded. A scanned code fills the address only when it is a bitcoin URI.
 */
package com.obdanex.setcoins;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obdanex.setcoins.fragments.WalletManagementFragment;
import com.obdanex.setcoins.fragments.WithdrawalFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class WithdrawalTest extends SetcoinsTestCase {

    private void openWithdrawal() {
        start();
        logIn("finney@setcoins.example", "withdraw21");
        click(R.id.wallet_management_button);
        // Waits until both the wallet and the withdrawal screen have hidden their loaders, so
        // later sends do not meet the loading state that the second test checks.
        waitFor(() -> !text(R.id.usd_balance).isEmpty() && find(R.id.loader).getVisibility() == View.GONE);
        click(R.id.withdrawal_button);
        waitFor(() -> screen() instanceof WithdrawalFragment && find(R.id.loader).getVisibility() == View.GONE);
    }

    private void send(String address, String amount) {
        type(R.id.destination, address);
        type(R.id.transaction_amount_btc, amount);
        click(R.id.send_button);
    }

    @Test
    public void anAmountInDollarsOrInTheChosenUnitIsSentAndTheBalanceRefreshed() {
        // The unit's size in BTC is stored as a double's raw long bits, since SharedPreferences
        // has no double type.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putLong("currency", Double.doubleToLongBits(0.001)).putString("currencyUnit", "mBTC").apply();
        openWithdrawal();
        // The shown balances imply $10 per displayed unit. At that rate, $100 takes 50.0 to 40.0,
        // 5 units take it to 35.0 and $350.00, and $0.29 takes 35.0 to 34.971.
        assertEquals("50.0", text(R.id.withdraw_btc_balance));
        assertEquals("500.00", text(R.id.withdraw_usd_balance));

        send("1FinneyUsdAddress", "");
        assertEquals("Enter a valid amount", ShadowToast.getTextOfLatestToast());
        send("1FinneyUsdAddress", "100");
        waitFor(() -> text(R.id.withdraw_btc_balance).equals("40.0"));
        // A successful send clears both fields, while the refused amount below leaves the address
        // in place.
        assertEquals("", text(R.id.destination));
        assertEquals("", text(R.id.transaction_amount_btc));

        click(R.id.crypto_button);
        send("1FinneyBtcAddress", "5");
        waitFor(() -> text(R.id.withdraw_btc_balance).equals("35.0"));
        assertEquals("350.00", text(R.id.withdraw_usd_balance));

        // An amount above the 35.0 balance is refused: the loader hides again, and the address and
        // the balance stay unchanged.
        send("1FinneyBtcAddress", "1000000");
        waitFor(() -> find(R.id.loader).getVisibility() == View.GONE);
        assertEquals("1FinneyBtcAddress", text(R.id.destination));
        assertEquals("35.0", text(R.id.withdraw_btc_balance));

        click(R.id.usd_button);
        send("1FinneyUsdAddress", "0.29");
        waitFor(() -> text(R.id.withdraw_btc_balance).equals("34.971"));
        Fragment withdrawal = screen();
        activity.onBackPressed();
        // Runs the callbacks named here on the detached fragment. The wallet must then list three
        // rows, with the $0.29 withdrawal first.
        runLatePosts(withdrawal, "apiFailure", "continueWithdrawalApiRequest", "updateBalance", "updateBtcPrice");
        waitFor(() -> screen() instanceof WalletManagementFragment && ((ListView) find(R.id.wallet_management_list_view)).getCount() == 3);
        assertEquals("- $0.29", ((TextView) row(find(R.id.wallet_management_list_view), 0)
                .findViewById(R.id.transaction_amount_usd)).getText().toString());
    }

    @Test
    public void nothingIsSentBeforeThePriceArrives() {
        start();
        logIn("finney@setcoins.example", "withdraw21");
        click(R.id.wallet_management_button);
        waitFor(() -> !text(R.id.usd_balance).isEmpty() && find(R.id.loader).getVisibility() == View.GONE);
        // These calls open the screen without waiting for its loader, so the send runs while the
        // price is still loading.
        find(R.id.withdrawal_button).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        send("1FinneyUsdAddress", "100");
        assertEquals("The Bitcoin price is still loading, try again in a moment", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScannedBitcoinCodeFillsTheAddressAndAnyOtherIsRefused() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        openWithdrawal();
        click(R.id.qrcode_button);
        assertEquals(View.GONE, find(R.id.scanner_container).getVisibility());
        assertEquals(9996, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // After granting the permission in Robolectric, the result is delivered by hand with the
        // same request code, and the scanner opens.
        activity.onRequestPermissionsResult(9996, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, find(R.id.scanner_container).getVisibility());

        WithdrawalFragment withdrawal = (WithdrawalFragment) screen();
        // The URI's query (amount and label) is dropped, and only the address is filled in.
        withdrawal.handleResult(new Result("bitcoin:1QrAmountAddress?amount=0.001&label=Coffee", null, null, BarcodeFormat.QR_CODE));
        assertEquals("1QrAmountAddress", text(R.id.destination));
        withdrawal.handleResult(new Result("bitcoin:1QrCodeAddress", null, null, BarcodeFormat.QR_CODE));
        assertEquals("1QrCodeAddress", text(R.id.destination));
        // A code that is not a bitcoin URI leaves the previous address in place and shows an
        // alert.
        withdrawal.handleResult(new Result("https://example.com/pay", null, null, BarcodeFormat.QR_CODE));
        assertEquals("1QrCodeAddress", text(R.id.destination));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("QR code does no contain a valid bitcoin address",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertEquals(View.GONE, find(R.id.scanner_container).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.main_container).getVisibility());
    }
}
