package com.obdanex.setcoins.network;

import android.content.Context;

import okhttp3.Callback;
import okhttp3.Request;

/**
 * Sends a GraphQL query or mutation to the backend's graph URL.
 */
public class ApiGraphRequestTask extends ApiRequestTask {
    public ApiGraphRequestTask(Context context) {
        super(context);
    }

    public void run(String query, Callback callback) {
        enqueue(new Request.Builder().url(apiUrl("graph").addQueryParameter("query", query).build()).build(), callback);
    }
}
