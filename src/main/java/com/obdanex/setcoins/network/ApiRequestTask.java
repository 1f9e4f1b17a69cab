package com.obdanex.setcoins.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdanex.setcoins.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Base of the request tasks. All of them share one client; each task's cookie jar keeps the
 * backend's session cookie in the "auth" preferences beside the login, so calls that name no user
 * act for the user who logged in, also after the app restarts.
 */
public abstract class ApiRequestTask {
    private static final OkHttpClient client = new OkHttpClient();

    private final String apiBaseUrl;
    private final String apiKey;
    private final CookieJar cookieJar;
    private Call call;

    protected ApiRequestTask(Context context) {
        apiBaseUrl = context.getString(R.string.api_base_url);
        apiKey = context.getString(R.string.api_key);
        cookieJar = new AuthCookieJar(context.getSharedPreferences("auth", Context.MODE_PRIVATE));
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
        call = client.newBuilder().cookieJar(cookieJar).build().newCall(request);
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

    /**
     * Keeps each cookie under "cookie <domain> <name>" in the given preferences, and drops it once
     * an answer expires it, as the logout does.
     */
    private static class AuthCookieJar implements CookieJar {
        private static final String PREFIX = "cookie ";
        private final SharedPreferences auth;

        AuthCookieJar(SharedPreferences auth) {
            this.auth = auth;
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            SharedPreferences.Editor edit = auth.edit();
            for (Cookie cookie : cookies) {
                String key = PREFIX + cookie.domain() + " " + cookie.name();
                if (cookie.expiresAt() < System.currentTimeMillis()) {
                    edit.remove(key);
                } else {
                    edit.putString(key, cookie.toString());
                }
            }
            edit.apply();
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> cookies = new ArrayList<>();
            for (Map.Entry<String, ?> entry : auth.getAll().entrySet()) {
                if (entry.getKey().startsWith(PREFIX)) {
                    String domain = entry.getKey().split(" ")[1];
                    Cookie cookie = Cookie.parse(HttpUrl.get("http://" + domain + "/"), (String) entry.getValue());
                    if (cookie != null && cookie.matches(url) && cookie.expiresAt() >= System.currentTimeMillis()) {
                        cookies.add(cookie);
                    }
                }
            }
            return cookies;
        }
    }
}
