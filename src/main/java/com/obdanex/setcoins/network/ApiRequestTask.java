package com.obdanex.setcoins.network;

import android.content.Context;

import com.obdanex.setcoins.R;

import java.io.IOException;
import java.net.CookieManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Base of the request tasks. All of them share one client, whose cookie jar keeps the backend's
 * session cookie, so calls that name no user act for the user who logged in.
 */
public abstract class ApiRequestTask {
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .cookieJar(new JavaNetCookieJar(new CookieManager()))
            .build();

    private final String apiBaseUrl;
    private final String apiKey;
    private Call call;

    protected ApiRequestTask(Context context) {
        apiBaseUrl = context.getString(R.string.api_base_url);
        apiKey = context.getString(R.string.api_key);
    }

    /**
     * A route under the API base, carrying the API key.
     */
    protected HttpUrl.Builder apiUrl(String route) {
        return HttpUrl.get(apiBaseUrl + route).newBuilder().addQueryParameter("setmine_api_key", apiKey);
    }

    /**
     * Sends the request asynchronously; the callback runs on OkHttp's thread. Once the task is
     * cancelled it calls back no more, so a paused screen gets no late answer.
     */
    protected void enqueue(Request request, final Callback callback) {
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (call.isCanceled()) {
                    response.close();
                } else {
                    callback.onResponse(call, response);
                }
            }
        });
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }
}
