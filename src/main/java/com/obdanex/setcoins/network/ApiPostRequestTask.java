/*
 * Encodes the fields as a form body and passes it to the base class's enqueue, which sends a POST
 * to the route with the session cookies and calls back on OkHttp's thread.
 */
package com.obdanex.setcoins.network;

import android.content.Context;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * POSTs form fields to a route under the API base, such as "setcoinsuser/login".
 */
public class ApiPostRequestTask extends ApiRequestTask {
    public ApiPostRequestTask(Context context) {
        super(context);
    }

    public void run(String route, Map<String, String> fields, Callback callback) {
        FormBody.Builder body = new FormBody.Builder();
        // The map's iteration order sets the form field order; an empty map sends an empty body.
        for (Map.Entry<String, String> field : fields.entrySet()) {
            body.add(field.getKey(), field.getValue());
        }
        enqueue(new Request.Builder().url(apiUrl(route).build()).post(body.build()).build(), callback);
    }
}
