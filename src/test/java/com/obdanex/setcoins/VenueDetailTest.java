/*
 * Opens a venue's detail screen in three ways. From the nearby list after a location fix, the
 * name, offer, distance and a titled map marker fill in, and the marker's info window starts
 * directions. A pause while the venue's answer is pending must not lose it, and an id the server
 * lacks hides the loader with a toast.
 */
package com.obdanex.setcoins;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.obdanex.setcoins.fragments.VenueDetailFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VenueDetailTest extends SetcoinsTestCase {

    @Test
    public void aRowOpensItsVenueWithPayoutOfferDistanceAndDirections() {
        start();
        moveTo(26.1490, -80.1400);
        idleFor(0);
        ListView list = find(R.id.listView);
        list.performItemClick(row(list, 0), 0, 0);
        waitFor(() -> screen() instanceof VenueDetailFragment && text(R.id.venue_name).equals("Las Olas Coffee"));
        assertEquals("0.0008 BTC", text(R.id.venue_offer_amount));
        assertEquals("Free Bitcoin with any latte today", text(R.id.venue_discount_text));
        assertEquals("About 2 miles", text(R.id.distance_to_venue));

        GoogleMap map = map(screen());
        Marker marker = markers(map).get(0);
        assertEquals("Las Olas Coffee", marker.getTitle());
        // The listener is read from the map's field by reflection and called directly, in place of
        // a tap on the info window.
        GoogleMap.OnInfoWindowClickListener infoWindowClick = ReflectionHelpers.getField(map, "onInfoWindowClickListener");
        infoWindowClick.onInfoWindowClick(marker);
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", directions.getPackage());
        // The destination is the venue's street address, URL-encoded, as the last parameter of the
        // data URI.
        assertTrue(directions.getDataString().endsWith("&daddr=401%20E%20Las%20Olas%20Blvd%2C%20Fort%20Lauderdale%2C%20FL%2033301"));

        // A map that becomes ready only after the venue arrived gets its marker too.
        GoogleMap lateMap = new GoogleMap();
        ((VenueDetailFragment) screen()).onMapReady(lateMap);
        assertEquals("Las Olas Coffee", markers(lateMap).get(0).getTitle());
    }

    @Test
    public void aPauseBeforeTheVenueShowsAsksAgainAndFollowsTheFixAgain() throws InterruptedException {
        start();
        ListView list = find(R.id.listView);
        list.performItemClick(row(list, 0), 0, 0);
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment detail = screen();
        // The venue's answer arrives while the main looper waits, and the pause drops it.
        for (int i = 0; i < 500 && ReflectionHelpers.getField(detail, "venue") == null; i++) {
            Thread.sleep(20);
        }
        controller.pause().resume();
        idleFor(0);
        // The distance can only come from a fix given after resuming, so the screen must ask for
        // the location again after the pause.
        moveTo(26.1490, -80.1400);
        waitFor(() -> text(R.id.venue_name).equals("Las Olas Coffee") && text(R.id.distance_to_venue).equals("About 2 miles"));
    }

    @Test
    public void aVenueTheServerDoesNotKnowEndsTheLoaderWithAMessage() {
        start();
        Bundle args = new Bundle();
        // The server is expected not to know id 99, and the fragment is opened directly with it
        // rather than from the list.
        args.putInt("venueId", 99);
        activity.onFragmentInteraction("BitcoinMapFragment", "VenueDetailFragment", args);
        waitFor(() -> screen() instanceof VenueDetailFragment && find(R.id.loader).getVisibility() == View.GONE);
        assertEquals("Network error: Check your internet connection or try again later", ShadowToast.getTextOfLatestToast());
    }
}
