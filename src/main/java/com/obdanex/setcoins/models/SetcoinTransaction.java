package com.obdanex.setcoins.models;

import android.util.Log;

import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one wallet transaction from a server JSON object, keeping the raw JSON text and logging
 * it. Fields are public as well as reachable through getters. The timestamp is reordered into a
 * shorter day-month-year string by parseTimestamp.
 */
public class SetcoinTransaction extends JSONModel {
    private String TAG = "SetcoinTransaction";
    public int transactionId, offerId;
    public String actionType, timestamp, transactionAmountUsd, transactionAmountBtc, venueName, referralEmail, withdrawalAddress;

    public SetcoinTransaction(JSONObject jsonObject) {
        this.jsonModelString = jsonObject.toString();
        Log.d(TAG, jsonModelString);
        try {
            if (jsonObject.has("id")) {
                this.transactionId = jsonObject.getInt("id");
            }

            if (jsonObject.has("amount")) {
                this.transactionAmountUsd = jsonObject.getString("amount");
            }

            if (jsonObject.has("btc_amount") && !jsonObject.isNull("btc_amount")) {
                this.transactionAmountBtc = jsonObject.getString("btc_amount");
            }

            // Unlike the other keys, type and timestamp are read without a has check; if either is
            // missing the JSONException is caught and every later field stays null or 0.
            this.actionType = jsonObject.getString("type");
            this.timestamp = parseTimestamp(jsonObject.getString("timestamp"));

            // A non-null offer must hold an id and a venue object with a venue name; otherwise the
            // exception ends parsing here.
            if (jsonObject.has("offer") && !jsonObject.isNull("offer")) {
                this.offerId = jsonObject.getJSONObject("offer").getInt("id");
                this.venueName = jsonObject.getJSONObject("offer").getJSONObject("venue").getString("venue");
            }

            if (jsonObject.has("withdrawal_address")) {
                withdrawalAddress = jsonObject.getString("withdrawal_address");
            }

            if (jsonObject.has("referral") && !jsonObject.isNull("referral")) {
                referralEmail = jsonObject.getJSONObject("referral").getJSONObject("user").getString("email");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits on whitespace, drops the first token and swaps the next two: "Mon Jan 15 2018 10:00"
     * becomes "15 Jan 2018". Fewer than four tokens makes Scanner throw NoSuchElementException,
     * which the constructor's JSONException catch does not handle.
     */
    private String parseTimestamp(String timestamp) {
        Scanner scanner = new Scanner(timestamp);

        scanner.next();
        String month = scanner.next();
        String day = scanner.next();
        String year = scanner.next();
        String formattedDate = day + " " + month + " " + year;

        Log.d(TAG, "FORMATTED STRING = " + formattedDate);

        return formattedDate;
    }

    public String getActionType() {
        return actionType;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTransactionAmountUsd() {
        return transactionAmountUsd;
    }

    public String getTransactionAmountBtc() {
        return transactionAmountBtc;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public String getVenueName() {
        return venueName;
    }

    public String getWithdrawalAddress() {
        return withdrawalAddress;
    }

    public String getReferralEmail() {
        return referralEmail;
    }
}
