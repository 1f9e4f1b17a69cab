package com.obdanex.setcoins;

import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.obdanex.setcoins.fragments.VenueDetailFragment;

import org.junit.Test;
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
        GoogleMap.OnInfoWindowClickListener infoWindowClick = ReflectionHelpers.getField(map, "onInfoWindowClickListener");
        infoWindowClick.onInfoWindowClick(marker);
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", directions.getPackage());
        assertTrue(directions.getDataString().endsWith("&daddr=401 E Las Olas Blvd, Fort Lauderdale, FL 33301"));
    }
}
