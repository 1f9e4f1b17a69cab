/*
 * Builds Venue and SetcoinTransaction from hand-written JSON and checks which keys each getter
 * reads. It checks what the getters return when a key is missing, empty or of another type. The
 * transaction test shows that parsing stops where the type key is missing, so fields read after
 * that point stay null.
 */
package com.obdanex.setcoins;

import com.obdanex.setcoins.models.SetcoinTransaction;
import com.obdanex.setcoins.models.Venue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The server's JSON as the models read it, with the edge cases that their comments describe. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void venuesTakeTheirKeysInOrderOfPrecedence() throws Exception {
        Venue venue = new Venue(new JSONObject("{\"id\": 3, \"venue\": \"Beachside Bagels\", \"beacon_id\": \"b\", "
                + "\"place_id\": \"p\", \"latitude\": 26.122, \"icon_image\": {\"imageURL\": \"beach.png\"}, "
                + "\"current_discount_image\": {\"imageURL\": \"deal.png\"}, \"offers\": [{\"id\": 9}, {\"id\": 10}]}"));
        // Both keys are present, and beacon_id wins; the next venue has only place_id, which is
        // then used.
        assertEquals("b", venue.getBeaconId());
        // The offer id is the first entry of offers, returned as a string; an empty offers array
        // gives null.
        assertEquals("9", venue.getOfferId());
        assertEquals(26.122, venue.getLocation().getLatitude(), 0);
        // A missing longitude reads as 0.
        assertEquals(0, venue.getLocation().getLongitude(), 0);
        // Image names get a fixed host prefix, and the small image is built from icon_image with
        // "small_" put before the name.
        assertEquals("https://setcoins-images.s3.amazonaws.com/deal.png", venue.getDiscountImageUrl());
        assertEquals("https://setcoins-images.s3.amazonaws.com/small_beach.png", venue.getSmallDiscountImageUrl());
        // getUnlocked is false for this venue and null for the one further down that has no offers
        // key.
        assertFalse(venue.getUnlocked());

        Venue noOffer = new Venue(new JSONObject("{\"place_id\": \"p\", \"offers\": []}"));
        assertEquals("p", noOffer.getBeaconId());
        assertNull(noOffer.getOfferId());

        Venue plainIcon = new Venue(new JSONObject("{\"venue\": \"V\", \"icon_image\": \"v.png\", \"current_offer_message\": \"m\"}"));
        assertEquals("V", plainIcon.getVenueName());
        // When icon_image is a plain string instead of an object, the offer message and the
        // unlocked flag stay null even though current_offer_message is present, while the name is
        // still read.
        assertNull(plainIcon.getOfferMessage());
        assertNull(plainIcon.getUnlocked());
    }

    @Test
    public void transactionsReorderTheirDateAndStopAtAMissingType() throws Exception {
        SetcoinTransaction unlock = new SetcoinTransaction(new JSONObject("{\"amount\": 800, \"btc_amount\": null, "
                + "\"type\": \"unlock\", \"timestamp\": \"Sat Nov 28 2026 15:30:00 GMT+0000\", \"offer\": {\"id\": 4}}"));
        // The day, month and year are reordered and the weekday, time and zone are dropped.
        assertEquals("28 Nov 2026", unlock.getTimestamp());
        assertEquals("800", unlock.getTransactionAmountUsd());
        // A JSON null btc_amount comes back as Java null, not as the text "null".
        assertNull(unlock.getTransactionAmountBtc());
        // offerId comes from the nested offer object; with no venue key, the venue name stays
        // null.
        assertEquals(4, unlock.offerId);
        assertNull(unlock.getVenueName());

        SetcoinTransaction untyped = new SetcoinTransaction(new JSONObject("{\"amount\": 5, "
                + "\"timestamp\": \"Sat Nov 28 2026\", \"withdrawal_address\": \"1Abc\"}"));
        assertEquals("5", untyped.getTransactionAmountUsd());
        // The amount is read before the type, so it is set; withdrawal_address comes after the
        // missing type and stays null even though it is present.
        assertNull(untyped.getActionType());
        assertNull(untyped.getWithdrawalAddress());
    }
}
