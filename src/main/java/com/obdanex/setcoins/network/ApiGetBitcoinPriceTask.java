package com.obdanex.setcoins.network;

import android.content.Context;

import okhttp3.Callback;
import okhttp3.Request;

/**
 * GETs a full URL, such as the spot price.
 */
public class ApiGetBitcoinPriceTask extends ApiRequestTask {
    public ApiGetBitcoinPriceTask(Context context) {
        super(context);
    }

    public void run(String url, Callback callback) {
        enqueue(new Request.Builder().url(url).build(), callback);
    }
}
