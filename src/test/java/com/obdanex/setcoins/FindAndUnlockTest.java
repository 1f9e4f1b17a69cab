/*
 * Exercises the map's find button. It checks the gates passed before a scan (login, email
 * confirmation, Bluetooth, location permission). It checks how the location fix picks a venue. It
 * checks how a beacon scan ends: with an unlock, a server refusal, a ten-second timeout, or the
 * activity being destroyed. Beacons are injected with BeaconsInRange.add before the click, and
 * moveTo sets the fix before start, since the base setup clears beacons and places the device near
 * the seeded venue.
 */
package com.obdanex.setcoins;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.CameraPosition;
import com.kontakt.sdk.android.ble.device.BeaconsInRange;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class FindAndUnlockTest extends SetcoinsTestCase {
    /**
     * KONTAKT is the region of the seeded venue's beacon; OTHER_REGION is one the server refuses
     * with its own message.
     */
    static final UUID KONTAKT = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
    static final UUID OTHER_REGION = UUID.fromString("246f7ee6-6f0a-490a-b16e-bfea35d1b5fd");

    @Test
    public void findAsksForLoginThenConfirmationThenBluetooth() {
        start();
        click(R.id.find_bitcoin_button);
        assertEquals("LoginAndSignupDialogFragment", dialog().getTag());

        // This seeded account has not confirmed its email, so a logged-in user still gets the
        // confirmation dialog.
        logIn("hal@setcoins.example", "finney42");
        click(R.id.find_bitcoin_button);
        assertEquals("ConfirmEmailDialogFragment", dialog().getTag());

        logIn("satoshi@setcoins.example", "hodl1234");
        // Once the user is logged in and confirmed, a disabled adapter sends them to the system
        // Bluetooth settings instead of starting a scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.find_bitcoin_button);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void findWithoutLocationPermissionAsksForIt() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is denied before the activity is built, so the warning toast appears at
        // startup, before any click.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(R.id.exchange_rate).startsWith("1 BTC"));
        assertEquals("You must grant Setcoins location permissions to unlock Bitcoin!", ShadowToast.getTextOfLatestToast());
        logIn("satoshi@setcoins.example", "hodl1234");
        click(R.id.find_bitcoin_button);
        assertEquals(9999, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aClosestVenueOver100MetresAwayRecentresTheMap() {
        // The fix is about 0.004 degrees of latitude, roughly 440 m, north of the seeded venue, so
        // the closest venue is over the 100 m limit.
        moveTo(26.1230, -80.1400);
        start();
        logIn("satoshi@setcoins.example", "hodl1234");
        click(R.id.find_bitcoin_button);
        assertEquals("No offers nearby.  Centering map on closest venue.", ShadowToast.getTextOfLatestToast());
        CameraPosition camera = map(screen()).getCameraPosition();
        // The camera is centred on the venue's latitude of 26.1190 at zoom 16.
        assertEquals(26.1190, camera.target.latitude, 1e-9);
        assertEquals(16, camera.zoom, 0);
    }

    @Test
    public void afterAPauseTheMapFollowsTheFixAgain() {
        moveTo(26.1230, -80.1400);
        start();
        logIn("satoshi@setcoins.example", "hodl1234");
        ListView list = find(R.id.listView);
        // The adapter's identity marks this offers list; a different adapter after the move means
        // the offers were loaded again.
        Object offersBefore = list.getAdapter();
        // Location updates must still reach the map after a pause and resume; the move brings the
        // device back within range of the venue.
        controller.pause().resume();
        moveTo(LATITUDE, LONGITUDE);
        waitFor(() -> list.getAdapter() != offersBefore);
        click(R.id.find_bitcoin_button);
        // The visible loader shows that the click started a beacon scan, so the nearby venue from
        // the new fix was used.
        assertEquals(View.VISIBLE, find(R.id.loader).getVisibility());
    }

    @Test
    public void theVenuesBeaconUnlocksItsOffer() {
        start();
        logIn("satoshi@setcoins.example", "hodl1234");
        BeaconsInRange.add(KONTAKT, 101, 1);
        click(R.id.find_bitcoin_button);
        waitFor(() -> text(R.id.venue).equals("Las Olas Coffee"));
        assertEquals("0.0008 BTC", text(R.id.btc_nearby));
        // The notification becomes visible only after 3 s of looper time.
        idleFor(3000);
        assertEquals(View.VISIBLE, find(R.id.notification_container).getVisibility());
    }

    @Test
    public void aBeaconOfAnotherRegionIsRefusedWithTheServersMessage() {
        start();
        logIn("satoshi@setcoins.example", "hodl1234");
        BeaconsInRange.add(OTHER_REGION, 101, 1);
        click(R.id.find_bitcoin_button);
        // The server's refusal is shown as a toast with its text unchanged.
        waitFor(() -> "This beacon does not belong to the offer's venue".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void findBeforeTheFirstFixWithTheSavedVenuesFindsNoOffer() {
        start();
        logIn("satoshi@setcoins.example", "hodl1234");
        click(R.id.account_settings_button);
        controller.pause().stop().destroy();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Clears the last known location of every provider, so the new activity has no fix when
        // find is clicked.
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setLastKnownLocation(provider, null);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> text(R.id.exchange_rate).startsWith("1 BTC"));
        click(R.id.find_bitcoin_button);
        // With no fix, the saved venues yield no offer in reach.
        assertEquals("No BTC offers found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingTheAppDuringTheSearchEndsTheScanAndItsTimer() {
        start();
        logIn("satoshi@setcoins.example", "hodl1234");
        click(R.id.find_bitcoin_button);
        assertEquals(View.VISIBLE, find(R.id.loader).getVisibility());
        // Destroying the activity mid-scan must end both the scan and its timer; the beacon added
        // afterwards must not be acted on.
        controller.pause().stop().destroy();
        BeaconsInRange.add(KONTAKT, 101, 1);
        idleFor(11000);
        // 11 s is past the 10 s limit, so a timer still running would have shown this toast.
        assertFalse(ShadowToast.showedToast("No Beacons found. Move closer and try again."));
    }

    @Test
    public void noBeaconInTenSecondsEndsTheSearch() {
        start();
        logIn("satoshi@setcoins.example", "hodl1234");
        click(R.id.find_bitcoin_button);
        assertEquals(View.VISIBLE, find(R.id.loader).getVisibility());
        // 11 s is just past the 10 s scan limit; the timeout both toasts and hides the loader.
        idleFor(11000);
        assertEquals("No Beacons found. Move closer and try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, find(R.id.loader).getVisibility());
    }
}
