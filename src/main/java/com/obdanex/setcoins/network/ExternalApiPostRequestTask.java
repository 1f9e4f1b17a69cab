package com.obdanex.setcoins.network;

import android.content.Context;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * POSTs a JSON body to a full URL outside the backend, such as the URL shortener.
 */
public class ExternalApiPostRequestTask extends ApiRequestTask {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public ExternalApiPostRequestTask(Context context) {
        super(context);
    }

    public void run(String url, String json, Callback callback) {
        enqueue(new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build(), callback);
    }
}
