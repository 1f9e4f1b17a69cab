/*
 * Covers collecting an unlocked payout. The first test unlocks an offer with a simulated beacon,
 * tears the activity down and starts it again, then collects the restored amount into the wallet.
 * The second test seeds the "interruptedCollection" preferences before start with a hash the stub
 * server refuses, and expects to stay on the map with the server's toast.
 */
package com.obdanex.setcoins;

import android.content.Context;

import com.kontakt.sdk.android.ble.device.BeaconsInRange;
import com.obdanex.setcoins.fragments.BitcoinMapFragment;
import com.obdanex.setcoins.fragments.WalletManagementFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

public class CollectTest extends SetcoinsTestCase {

    @Test
    public void anInterruptedCollectionComesBackAndCollectingCreditsTheWallet() {
        start();
        logIn("nakamoto@setcoins.example", "collect21");
        // The beacon is in range before the click, so the scan can unlock the nearby offer.
        BeaconsInRange.add(FindAndUnlockTest.KONTAKT, 101, 1);
        click(R.id.find_bitcoin_button);
        waitFor(() -> text(R.id.btc_nearby).equals("0.0008 BTC"));

        // A full teardown, so the venue and amount that follow have to come back from saved state.
        controller.pause().stop().destroy();
        start();
        assertEquals("Las Olas Coffee", text(R.id.venue));
        assertEquals("0.0008 BTC", text(R.id.btc_nearby));
        // The price request on resume fails; the restored hash stays for the collect button.
        ReflectionHelpers.<Runnable>getField(screen(), "apiFailure").run();

        // As in the unlock test, 3 s of looper time passes before the notification holding the
        // collect button is used.
        idleFor(3000);
        click(R.id.collect_button);
        waitFor(() -> screen() instanceof WalletManagementFragment && text(R.id.btc_balance).equals("0.0008"));
        // 0.0008 BTC at 10000 dollars per bitcoin is 8.00.
        assertEquals("8.00", text(R.id.usd_balance));
    }

    @Test
    public void aRefusedCollectionStaysOnTheMapWithTheServersMessage() {
        // These are the keys the map restores on resume; the amount 800 matches the payout of the
        // seeded venue.
        app.getSharedPreferences("interruptedCollection", Context.MODE_PRIVATE).edit().putString("securityHash", "0badc0ffee")
                .putString("closestVenueName", "Las Olas Coffee").putFloat("collectionBtcAmount", 800).apply();
        start();
        logIn("nakamoto@setcoins.example", "collect21");
        // The pause and resume take the map through the restore path with the seeded collection.
        controller.pause().resume();
        idleFor(3000);
        click(R.id.collect_button);
        waitFor(() -> "This Bitcoin was already collected or never unlocked".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(BitcoinMapFragment.class, screen().getClass());
    }
}
