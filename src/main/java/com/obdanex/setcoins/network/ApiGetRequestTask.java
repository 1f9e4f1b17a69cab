package com.obdanex.setcoins.network;

import android.content.Context;

import okhttp3.Callback;
import okhttp3.Request;

/**
 * GETs a route under the API base, such as "setcoinsuser/logout".
 */
public class ApiGetRequestTask extends ApiRequestTask {
    public ApiGetRequestTask(Context context) {
        super(context);
    }

    public void run(String route, Callback callback) {
        enqueue(new Request.Builder().url(apiUrl(route).build()).build(), callback);
    }
}
