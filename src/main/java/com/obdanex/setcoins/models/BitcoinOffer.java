/*
 * Turns one offer JSON object from the server into a model whose getters return the parsed values
 * unchanged, keeping the raw JSON text in the inherited jsonModelString. Every key is optional: an
 * absent key leaves the field at its Java default (0, false or null). All keys are read inside one
 * try block, so a value of the wrong type stops parsing at that key and leaves every later field
 * unset. A venue list can be attached afterwards from a separate array through constructVenues.
 */
package com.obdanex.setcoins.models;

import android.util.Log;

import com.obdanex.setcoins.util.DateUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BitcoinOffer extends JSONModel {
    private String TAG = "BitcoinOffer";
    private int offerId, artistId, setId, venueId, price;
    private boolean isUnlocked;
    private Venue venue;
    private ArrayList<Venue> venues;
    private String dateReleased, dateExpired, message, link, imageUrl, status, modelType;
    private int totalUnlocks;

    public BitcoinOffer() {
    }

    /**
     * The raw text is stored before parsing, so it is kept even when parsing fails part-way.
     */
    public BitcoinOffer(JSONObject jsonObject) {
        this.jsonModelString = jsonObject.toString();
        try {
            if (jsonObject.has("id")) {
                this.offerId = jsonObject.getInt("id");
            }
            if (jsonObject.has("artist_id")) {
                this.artistId = jsonObject.getInt("artist_id");
            }

            if (jsonObject.has("set_id")) {
                this.setId = jsonObject.getInt("set_id");
            }

            if (jsonObject.has("venue_id")) {
                this.venueId = jsonObject.getInt("venue_id");
            }

            if (jsonObject.has("date_released")) {
                this.dateReleased = jsonObject.getString("date_released");
            }

            if (jsonObject.has("date_expired")) {
                this.dateExpired = jsonObject.getString("date_expired");
            }

            if (jsonObject.has("image_url")) {
                this.imageUrl = jsonObject.getString("image_url");
            }

            if (jsonObject.has("status")) {
                this.status = jsonObject.getString("status");
            }

            if (jsonObject.has("price")) {
                this.price = jsonObject.getInt("price");
            }

            if (jsonObject.has("venue")) {
                this.venue = new Venue(jsonObject.getJSONObject("venue"));
            }

            // The list is reset to empty here, so it is null only if an earlier key threw.
            this.venues = new ArrayList<>();

            if (jsonObject.has("message")) {
                this.message = jsonObject.getString("message");
            }

            // The isNull check leaves a JSON null link as a Java null instead of reading it as
            // text.
            if (jsonObject.has("link") && !jsonObject.isNull("link")) {
                this.link = jsonObject.getString("link");
            }

            // total_converged_superfans is read only when total_unlocks is absent; if neither is
            // present the count stays 0.
            if (jsonObject.has("total_unlocks")) {
                this.totalUnlocks = jsonObject.getInt("total_unlocks");
            } else if (jsonObject.has("total_converged_superfans")) {
                this.totalUnlocks = jsonObject.getInt("total_converged_superfans");
            }

            if (jsonObject.has("unlocked")) {
                this.isUnlocked = jsonObject.getBoolean("unlocked");
            } else {
                this.isUnlocked = false;
            }

            if (jsonObject.has("model_type")) {
                this.modelType = jsonObject.getString("model_type");
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any earlier list; a bad element stops the loop and keeps the venues built before
     * it.
     */
    public void constructVenues(JSONArray jsonArray) {
        Log.d(TAG, "constructSetstoryRetailers");
        venues = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                Venue venue = new Venue(jsonArray.getJSONObject(i));
                venues.add(venue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return offerId;
    }

    public int getArtistId() {
        return artistId;
    }

    public int getSetId() {
        return setId;
    }

    public int getVenueId() {
        return venueId;
    }

    public Venue getVenue() {
        return venue;
    }

    public ArrayList<Venue> getVenues() {
        return venues;
    }

    public String getDateReleased() {
        return dateReleased;
    }

    public String getDateExpired() {
        return dateExpired;
    }

    public String getMessage() {
        return message;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLink() {
        return link;
    }

    public int getTotalUnlocks() {
        return totalUnlocks;
    }

    public boolean isUnlocked() {
        return isUnlocked;
    }

    /**
     * Both formatted getters hand the raw date text to DateUtils on each call.
     */
    public String getDateReleasedFormatted() {
        return DateUtils.getReadableFormattedDateFromString(dateReleased);
    }

    public String getDateExpiredFormatted() {
        return DateUtils.getReadableFormattedDateFromString(dateExpired);
    }

    public int getPrice() {
        return price;
    }
}
