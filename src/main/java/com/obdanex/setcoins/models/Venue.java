/*
 * Builds a venue from one server JSON object, keeping the raw JSON text and copying optional keys
 * into fields that the getters return unchanged. Image names are turned into full URLs through
 * ImageUtils, latitude and longitude are gathered into an Android Location, and the id of the
 * first listed offer is kept as a string. Keys are read in a fixed order inside one try block, so
 * the first JSONException stops parsing and leaves every later field at its default.
 */
package com.obdanex.setcoins.models;

import android.location.Location;
import android.util.Log;

import com.obdanex.setcoins.util.ImageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Venue extends JSONModel {
    private int venueId, pivotId;
    private String name, facebookLink, twitterLink, webLink, instagramLink, beaconId, beaconMajor, beaconMinor, iconImageUrl, bannerImageUrl, address, offerId, discountImageUrl, smallDiscountImageUrl, largeDiscountImageUrl, offerImageUrl, offerLink, offerMessage, commission, budget;
    private Location location;
    private Boolean unlocked;

    public Venue(JSONObject jsonObject) {
        this.jsonModelString = jsonObject.toString();
        try {
            if (jsonObject.has("id")) {
                this.venueId = jsonObject.getInt("id");
            }

            if (jsonObject.has("venue")) {
                this.name = jsonObject.getString("venue");
            }

            if (jsonObject.has("address")) {
                this.address = jsonObject.getString("address");
            }

            // Either key fills beaconId; beacon_id is used when both are present.
            if (jsonObject.has("beacon_id")) {
                this.beaconId = jsonObject.getString("beacon_id");
            } else if (jsonObject.has("place_id")) {
                this.beaconId = jsonObject.getString("place_id");
            }

            if (jsonObject.has("budget")) {
                this.budget = jsonObject.getString("budget");
            }

            if (jsonObject.has("commission")) {
                this.commission = jsonObject.getString("commission");
            }

            // The Location is created before the coordinate checks, so it is non-null once parsing
            // reaches this point; a missing coordinate keeps Location's default of 0.0.
            this.location = new Location("Venue");
            if (jsonObject.has("latitude")) {
                this.location.setLatitude(jsonObject.getDouble("latitude"));
            }

            if (jsonObject.has("longitude")) {
                this.location.setLongitude(jsonObject.getDouble("longitude"));
            }

            if (jsonObject.has("ig_link") && !jsonObject.isNull("ig_link")) {
                this.instagramLink = jsonObject.getString("ig_link");
            }

            // One stored name yields three URLs: for an imageURL of "a.png", createS3URL receives
            // "a.png", "small_a.png" and "large_a.png".
            if (jsonObject.has("icon_image")) {
                this.iconImageUrl = ImageUtils.createS3URL(jsonObject.getJSONObject("icon_image").getString("imageURL"));
                this.smallDiscountImageUrl = ImageUtils.createS3URL("small_" + jsonObject.getJSONObject("icon_image").getString("imageURL"));
                this.largeDiscountImageUrl = ImageUtils.createS3URL("large_" + jsonObject.getJSONObject("icon_image").getString("imageURL"));
            }

            if (jsonObject.has("banner_image")) {
                this.bannerImageUrl = ImageUtils.createS3URL(jsonObject.getJSONObject("banner_image").getString("imageURL"));
            }

            if (jsonObject.has("current_discount_image")) {
                this.discountImageUrl = ImageUtils.createS3URL(jsonObject.getJSONObject("current_discount_image").getString("imageURL"));
            }

            // This key holds the image name itself, not an object with an imageURL field as the
            // other image keys do.
            if (jsonObject.has("current_offer_imageURL")) {
                this.offerImageUrl = ImageUtils.createS3URL(jsonObject.getString("current_offer_imageURL"));
            }

            if (jsonObject.has("current_offer_message")) {
                this.offerMessage = jsonObject.getString("current_offer_message");
            }

            // The isNull checks on the link keys leave a JSON null as a Java null rather than
            // text.
            if (jsonObject.has("current_offer_link") && !jsonObject.isNull("current_offer_link")) {
                this.offerLink = jsonObject.getString("current_offer_link");
            }

            if (jsonObject.has("fb_link") && !jsonObject.isNull("fb_link")) {
                this.facebookLink = jsonObject.getString("fb_link");
            }

            if (jsonObject.has("twitter_link") && !jsonObject.isNull("twitter_link")) {
                this.twitterLink = jsonObject.getString("twitter_link");
            }

            if (jsonObject.has("web_link") && !jsonObject.isNull("web_link")) {
                this.webLink = jsonObject.getString("web_link");
            }

            if (jsonObject.has("ig_link") && !jsonObject.isNull("ig_link")) {
                this.instagramLink = jsonObject.getString("ig_link");
            }

            // unlocked is a boxed Boolean but is set to false when the key is absent, so it is
            // null only when an earlier key threw.
            if (jsonObject.has("unlocked")) {
                this.unlocked = jsonObject.getBoolean("unlocked");
            } else {
                this.unlocked = false;
            }

            // Beacon major and minor are kept as strings whatever JSON type they arrive as.
            if (jsonObject.has("beacon_major")) {
                this.beaconMajor = jsonObject.getString("beacon_major");
            }

            if (jsonObject.has("beacon_minor")) {
                this.beaconMinor = jsonObject.getString("beacon_minor");
            }

            // pivotId stays 0 when the key is absent.
            if (jsonObject.has("_pivot_id")) {
                this.pivotId = jsonObject.getInt("_pivot_id");
            }

            // Only the first offer's id is kept. An empty offers array makes getJSONObject(0)
            // throw inside the log call, before the assignment; the catch absorbs it and offerId
            // stays null.
            if (jsonObject.has("offers")) {
                Log.d("Venue", "name = " + name);
                Log.d("Venue", "id = " + this.venueId);
                Log.d("Venue", "offerId = " + jsonObject.getJSONArray("offers").getJSONObject(0).getString("id"));
                this.offerId = jsonObject.getJSONArray("offers").getJSONObject(0).getString("id");
            } else {
                this.offerId = null;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return venueId;
    }

    public String getVenueName() {
        return name;
    }

    public String getFacebookLink() {
        return facebookLink;
    }

    public String getTwitterLink() {
        return twitterLink;
    }

    public String getWebLink() {
        return webLink;
    }

    public String getInstagramLink() {
        return instagramLink;
    }

    public String getBeaconMajor() {
        return beaconMajor;
    }

    public String getBeaconMinor() {
        return beaconMinor;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    public String getBannerImageUrl() {
        return bannerImageUrl;
    }

    public String getAddress() {
        return address;
    }

    public String getOfferId() {
        return offerId;
    }

    public String getDiscountImageUrl() {
        return discountImageUrl;
    }

    public String getSmallDiscountImageUrl() {
        return smallDiscountImageUrl;
    }

    public String getLargeDiscountImageUrl() {
        return largeDiscountImageUrl;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public String getOfferMessage() {
        return offerMessage;
    }

    public String getOfferImageUrl() {
        return offerImageUrl;
    }

    public String getOfferLink() {
        return offerLink;
    }

    public Location getLocation() {
        return location;
    }

    public Boolean getUnlocked() {
        return unlocked;
    }

    public int getPivotId() {
        return pivotId;
    }

    public String getBudget() {
        return budget;
    }

    public String getCommission() {
        return commission;
    }
}
