/*
 * Checks the map screen's offers for the default fix. It checks that the list rows match the
 * markers and that a marker click selects its row and fills its info window. It checks that
 * pausing cancels an offers request still in flight after the price arrived first. It checks that
 * a recycled row for a venue without an image keeps the logo, and that the empty-state view
 * appears when no venue is in reach. Listener and marker fields of the map are read by name
 * through ReflectionHelpers.
 */
package com.obdanex.setcoins;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.obdanex.setcoins.adapters.BitcoinOfferListAdapter;
import com.obdanex.setcoins.models.Venue;
import com.obdanex.setcoins.network.ApiGraphRequestTask;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class OffersTest extends SetcoinsTestCase {

    @Test
    public void venuesNearTheFixAreListedWithTheirPayoutAndAMarkerEach() {
        start();
        ListView list = find(R.id.listView);
        // Three seeded venues are in reach of the default fix.
        assertEquals(3, list.getCount());
        // row builds a fresh view from the adapter, not the view the list shows.
        View row = row(list, 1);
        assertEquals("Himmarshee Tavern", ((TextView) row.findViewById(R.id.venue_name)).getText().toString());
        // 0.0015 BTC is this venue's payout at the 10000 spot price.
        assertEquals("0.0015 BTC", ((TextView) row.findViewById(R.id.offer_bounty)).getText().toString());
        waitFor(() -> ((ImageView) row.findViewById(R.id.venue_image)).getDrawable() != null);

        GoogleMap map = map(screen());
        List<Marker> markers = markers(map);
        assertEquals(3, markers.size());
        // Marker order matches list order, so marker 1 is row 1's venue.
        assertEquals(26.1193, markers.get(1).getPosition().latitude, 1e-9);

        GoogleMap.OnMarkerClickListener markerClick = ReflectionHelpers.getField(map, "onMarkerClickListener");
        // Calling the listener directly stands in for a tap; the screen then checks the same
        // position in the list.
        markerClick.onMarkerClick(markers.get(1));
        waitFor(() -> list.getCheckedItemPosition() == 1);

        GoogleMap.InfoWindowAdapter infoWindow = ReflectionHelpers.getField(map, "infoWindowAdapter");
        // The info window shows the same payout label as the row.
        assertEquals("0.0015 BTC", ((TextView) infoWindow.getInfoWindow(markers.get(1)).findViewById(R.id.usd)).getText().toString());
    }

    @Test
    public void leavingTheMapStopsTheOffersStillOnTheirWayWhenThePriceCameFirst() {
        start();
        final boolean[] cancelled = {false};
        // The subclass only records that cancel() was called.
        ApiGraphRequestTask offersOnTheirWay = new ApiGraphRequestTask(app) {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // Installs the fake as the in-flight offers call, then runs the price update so that the
        // price has already arrived.
        ReflectionHelpers.setField(screen(), "activeGraphApiCall", offersOnTheirWay);
        ReflectionHelpers.<Runnable>getField(screen(), "updateBitcoinPrice").run();
        // Pausing must still cancel the stored call even though the price update ran first.
        controller.pause();
        assertTrue(cancelled[0]);
    }

    @Test
    public void aRecycledRowOfAVenueWithoutImageKeepsTheLogo() throws Exception {
        start();
        ListView list = find(R.id.listView);
        Venue pictured = new Venue(new JSONObject("{\"id\":1,\"venue\":\"Las Olas Coffee\",\"budget\":1000,\"commission\":20,"
                + "\"current_discount_image\":{\"imageURL\":\"lasolas.png\"}}"));
        Venue plain = new Venue(new JSONObject("{\"id\":9,\"venue\":\"Plain Cafe\",\"budget\":1000,\"commission\":20}"));
        // The adapter is built directly with two venues, and only the first has an image.
        BitcoinOfferListAdapter adapter = new BitcoinOfferListAdapter(app, Arrays.asList(pictured, plain));
        View recycled = adapter.getView(0, null, list);
        // Row 0's view is reused for the imageless venue while the image load started for row 0
        // may still be pending.
        adapter.getView(1, recycled, list);
        ImageView image = recycled.findViewById(R.id.venue_image);
        // The drawable set for the imageless venue, kept to compare by identity.
        Drawable logo = image.getDrawable();

        // Another row loads the same image after the first load; once it shows, so could the first.
        ImageView witness = adapter.getView(0, null, list).findViewById(R.id.venue_image);
        waitFor(() -> witness.getDrawable() != null);
        // An extra 500 ms gives a late load from the first bind time to land.
        idleFor(500);
        // The same object means the late image was not applied to the recycled view.
        assertSame(logo, image.getDrawable());
    }

    @Test
    public void noVenueInReachShowsTheNoOffersView() {
        // This fix is far from every seeded venue.
        moveTo(61.2181, -149.9003);
        start();
        assertEquals(View.VISIBLE, find(R.id.no_offers).getVisibility());
        assertEquals(View.GONE, find(R.id.listView).getVisibility());
        // The map has no markers when no venue is in reach.
        assertTrue(markers(map(screen())).isEmpty());
    }
}
