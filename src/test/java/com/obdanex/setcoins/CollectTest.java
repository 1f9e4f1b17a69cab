package com.obdanex.setcoins;

import com.kontakt.sdk.android.ble.device.BeaconsInRange;
import com.obdanex.setcoins.fragments.WalletManagementFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CollectTest extends SetcoinsTestCase {

    @Test
    public void anInterruptedCollectionComesBackAndCollectingCreditsTheWallet() {
        start();
        logIn("nakamoto@setcoins.example", "collect21");
        BeaconsInRange.add(FindAndUnlockTest.KONTAKT, 101, 1);
        click(R.id.find_bitcoin_button);
        waitFor(() -> text(R.id.btc_nearby).equals("0.0008 BTC"));

        controller.pause().stop().destroy();
        start();
        assertEquals("Las Olas Coffee", text(R.id.venue));
        assertEquals("0.0008 BTC", text(R.id.btc_nearby));

        idleFor(3000);
        click(R.id.collect_button);
        waitFor(() -> screen() instanceof WalletManagementFragment && text(R.id.btc_balance).equals("0.0008"));
        assertEquals("8.00", text(R.id.usd_balance));
    }
}
