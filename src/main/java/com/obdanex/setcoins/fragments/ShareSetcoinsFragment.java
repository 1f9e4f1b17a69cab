/*
 * Shows a referral screen that builds a per-user referral URL, asks a URL shortener for a short
 * form of it, and lets the user share the link through several apps or the clipboard. When the
 * view is created, icons and click handlers are set up and the shortener request starts while the
 * host's loader is shown. The OkHttp callback stores the result in shortenedUrl and posts a
 * runnable to the main-thread handler that hides the loader. Each share action reads shortenedUrl
 * at click time, so a click before the response arrives shares the long URL. The host activity
 * must implement OnSetcoinsFragmentInteractionListener, which supplies the loader and event
 * tracking.
 */
package com.obdanex.setcoins.fragments;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.obdanex.setcoins.R;
import com.obdanex.setcoins.interfaces.OnSetcoinsFragmentInteractionListener;
import com.obdanex.setcoins.network.ExternalApiPostRequestTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareSetcoinsFragment extends Fragment {

    private String TAG = "ShareSetcoinsFragment";

    private OnSetcoinsFragmentInteractionListener mListener;
    private View rootView;

    /**
     * Non-null only while a shortener request is outstanding, because both callbacks reset it;
     * onPause therefore cancels only a pending call.
     */
    private ExternalApiPostRequestTask extApiCall;
    /**
     * Holds the long referral URL until the shortener's response is parsed, and keeps it if the
     * shortener fails. Written on the OkHttp callback thread and read on the main thread by the
     * share actions.
     */
    private String shortenedUrl;
    /**
     * Recreated on each Facebook click and bound to this fragment.
     */
    private ShareDialog shareDialog;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * fragment; posting to it is how results from the network thread reach the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflated without attaching (false), since the fragment manager adds the returned view to
        // the container itself.
        rootView = inflater.inflate(R.layout.share_setcoins_fragment, container, false);


        // rootView must be assigned before these helpers run, as both look up views in it; each
        // view creation also starts a fresh shortener request.
        applyCustomStyles();

        assignClickListeners();

        generateReferralLink();

        // mListener is already set here because onAttach runs before onCreateView in the fragment
        // lifecycle.
        mListener.trackMixpanelEvent("Referal Page Opened", null);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels a request still in flight and drops any runnable already queued, so nothing from
        // this request runs after the screen is paused; the loader is then hidden directly.
        if (extApiCall != null) {
            extApiCall.cancel();
        }
        handler.removeCallbacks(apiFailure);
        handler.removeCallbacks(updateUi);

        mListener.hideLoader();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any context that does not implement the listener fails at attach time, so later code can
        // use mListener without a type check.
        if (context instanceof OnSetcoinsFragmentInteractionListener) {
            mListener = (OnSetcoinsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so late callbacks find null and skip the loader call; the runnables check for
        // this.
        mListener = null;
    }

    /**
     * Only four icons are set here, each as a white font icon; the messenger and clipboard buttons
     * get no drawable from this code.
     */
    private void applyCustomStyles() {
        ImageView facebookIcon = (ImageView) rootView.findViewById(R.id.refer_facebook_icon);
        facebookIcon.setImageDrawable(new IconicsDrawable(getActivity().getApplicationContext())
            .icon(FontAwesome.Icon.faw_facebook)
            .color(Color.WHITE));

        ImageView twitterIcon = (ImageView) rootView.findViewById(R.id.refer_twitter_icon);
        twitterIcon.setImageDrawable(new IconicsDrawable(getActivity().getApplicationContext())
                .icon(FontAwesome.Icon.faw_twitter)
                .color(Color.WHITE));

        ImageView smsIcon = (ImageView) rootView.findViewById(R.id.refer_sms_icon);
        smsIcon.setImageDrawable(new IconicsDrawable(getActivity().getApplicationContext())
                .icon(GoogleMaterial.Icon.gmd_sms)
                .color(Color.WHITE));

        ImageView emailIcon = (ImageView) rootView.findViewById(R.id.refer_email_icon);
        emailIcon.setImageDrawable(new IconicsDrawable(getActivity().getApplicationContext())
                .icon(GoogleMaterial.Icon.gmd_email)
                .color(Color.WHITE));
    }

    /**
     * Each button maps to exactly one referBy method; the handlers only log and delegate.
     */
    private void assignClickListeners() {

        rootView.findViewById(R.id.refer_facebook_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "refer_facebook_button onClick");
                referByFacebook();
            }
        });

        rootView.findViewById(R.id.refer_messenger_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "refer_messenger_button onClick");
                referByMessenger();
            }
        });

        rootView.findViewById(R.id.refer_twitter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "refer_twitter_button onClick");
                referByTwitter();
            }
        });

        rootView.findViewById(R.id.refer_sms_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "refer_sms_button onClick");
                referBySms();
            }
        });

        rootView.findViewById(R.id.refer_email_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "refer_email_button onClick");
                referByEmail();
            }
        });

        rootView.findViewById(R.id.refer_copy_clipboard_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "refer_copy_clipboard_button onClick");
                referByCopyToClipboard();
            }
        });

    }

    /**
     * Get User id from shared preferences.
     *
     * @return user id.
     */
    private int getUserId() {
        SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences(
                "auth", Context.MODE_PRIVATE);
        // A missing userId yields null, which makes Integer.valueOf throw NumberFormatException; a
        // non-numeric stored value does the same.
        return Integer.valueOf(prefs.getString("userId", null));
    }

    /**
     * Both runnables only hide the loader. They are posted through the handler because OkHttp
     * delivers callbacks off the main thread, and can still arrive once the screen was left and
     * detached.
     */
    final Runnable apiFailure = new Runnable() {
        public void run() {
            Log.d(TAG, "apiFailure");
            if (mListener != null) {
                mListener.hideLoader();
            }
        }
    };

    final Runnable updateUi = new Runnable() {
        public void run() {
            Log.d(TAG, "updateUi");
            if (mListener != null) {
                mListener.hideLoader();
            }
        }
    };

    /**
     * Builds the referral query, wraps its URL as the longUrl of a JSON body and posts it to the
     * shortener. shortenedUrl holds the long URL until the short link arrives. The return value
     * is the long URL, and the caller ignores it.
     */
    private String generateReferralLink() {

        mListener.showLoader();
        // Example: with userId 42 the query is query{createReferral(referrer_id: 42)}, and
        // Uri.encode turns it into query%7BcreateReferral(referrer_id%3A%2042)%7D, escaping
        // braces, colon and space while the parentheses stay.
        String userId = Integer.toString(getUserId());
        String query = "query{createReferral(referrer_id: " + userId + ")}";
        String setmineUrl = "https://api.referral-graph.example/v/11/graph?setmine_api_key=YOUR_API_KEY&query=" + Uri.encode(query);

        // The JSON is assembled by concatenation; it stays valid because Uri.encode has already
        // percent-escaped any double quote or backslash in the query, and the fixed prefix
        // contains neither.
        String postData = "{\"longUrl\": \"" + setmineUrl + "\"}";

        Log.d(TAG, "generateReferralLink: " + query);
        Log.d(TAG, "generateReferralLink: " + setmineUrl);
        Log.d(TAG, "generateReferralLink: " + postData);

        final String API_KEY = "YOUR_GOOGLE_API_KEY";

        // Seeded before the request so every share action has a usable link even if the call fails
        // or has not returned yet.
        shortenedUrl = setmineUrl;

        // Ask the URL shortener for a short link to the referral URL.
        extApiCall = new ExternalApiPostRequestTask(getContext());
        extApiCall.run("https://www.googleapis.com/urlshortener/v1/url?key=" + API_KEY, postData, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "ExternalApiPostRequestTask: onFailure ");
                // Cleared first so onPause will not cancel a finished call; the loader is hidden
                // through the handler because this callback runs off the main thread.
                extApiCall = null;
                handler.post(apiFailure);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                extApiCall = null;
                JSONObject res;
                try {
                    // body().string() reads the whole body; an IOException from it leaves this
                    // method before either runnable is posted, so the loader stays until onPause
                    // hides it.
                    res = new JSONObject(response.body().string());
                    Log.d(TAG, "ExternalApiPostRequestTask: onResponse: " + res.toString());

                    // getString throws JSONException when the id field is absent, so shortenedUrl
                    // is replaced only when an id is present.
                    shortenedUrl = res.getString("id");
                    handler.post(updateUi);
                } catch (JSONException e) {
                    // An error answer or one without an id keeps the long URL.
                    handler.post(apiFailure);
                    e.printStackTrace();
                }
            }
        });

        // Rebuilds the same long URL already held in setmineUrl.
        return "https://api.referral-graph.example/v/11/graph?setmine_api_key=YOUR_API_KEY&query=" + Uri.encode(query);
    }

    private void referByFacebook() {
        shareDialog = new ShareDialog(this);
        Log.d(TAG, shortenedUrl);
        // If the dialog cannot show link content, the click does nothing and no message appears.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle("Setcoins")
                    .setContentDescription(
                            "Download Setcoins to discover geo-cached Bitcoin!")
                    .setContentUrl(Uri.parse(shortenedUrl))
                    .build();

            shareDialog.show(linkContent);
        }
    }

    private void referByMessenger() {
        // Like the other share messages, this appends shortenedUrl as it stands at click time.
        String msg = "Download Setcoins to discover geo-cached Bitcoin!  " + shortenedUrl;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        sendIntent.setType("text/plain");
        // Pinning the package makes the intent go only to that one app; if it is absent,
        // startActivity throws ActivityNotFoundException, which becomes a toast.
        sendIntent.setPackage("com.facebook.orca");
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity().getApplicationContext(), "You don't have Facebook Messenger installed", Toast.LENGTH_LONG).show();
        }
    }

    private void referByTwitter() {
        String msg = "Download Setcoins to discover geo-cached Bitcoin! " + shortenedUrl;

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        sendIntent.setType("text/plain");

        boolean hasInstalledTwitter = false;
        PackageManager packManager = getActivity().getApplicationContext().getPackageManager();

        // Lists activities that accept a plain-text ACTION_SEND; the first whose package name
        // starts with the prefix is targeted by explicit class name, so no chooser appears.
        List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resolvedInfoList) {
            if (resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")) {
                sendIntent.setClassName(
                        resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name);
                hasInstalledTwitter = true;
                break;
            }
        }

        if (hasInstalledTwitter) {
            startActivity(sendIntent);
        } else {
            // The fallback opens the web tweet page in a browser, carrying the message URL-encoded
            // in the text parameter.
            Intent browserIntent = new Intent();
            browserIntent.putExtra(Intent.EXTRA_TEXT, msg);
            browserIntent.setAction(Intent.ACTION_VIEW);

            // Example: the message's spaces become +, ! becomes %21, and : and / in the link
            // become %3A and %2F, so the whole message fits in one query value.
            browserIntent.setData(Uri.parse("https://twitter.com/intent/tweet?text=" +
                    urlEncode(msg)));
            startActivity(browserIntent);

            Toast.makeText(getActivity().getApplicationContext(), "Twitter app isn't found", Toast.LENGTH_LONG).show();
        }
    }

    private String urlEncode(String s) {
        try {
            // Java requires every platform to support UTF-8, so the catch branch is not expected
            // to run; if it did, the tweet text would be empty.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.wtf(TAG, "UTF-8 should always be supported", e);
            return "";
        }
    }

    private void referBySms() {
        String msg = "Download Setcoins to discover geo-cached Bitcoin! " + shortenedUrl;

        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // A bare sms: URI opens a messaging app with no recipient; the text travels in the
        // sms_body extra.
        sendIntent.setData(Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", msg);
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity().getApplicationContext(), "You don't have an SMS app installed", Toast.LENGTH_LONG).show();
        }
    }

    private void referByEmail() {
        String message = "Download Setcoins to discover geo-cached Bitcoin! " + shortenedUrl;

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        // The message/rfc822 type narrows the chooser toward mail handlers.
        emailIntent.setType("message/rfc822");

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out Setcoins..");
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        try {
            // Wrapped in a chooser so the user picks a mail app each time; when no app matches,
            // the exception becomes a short toast.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void referByCopyToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies whichever URL shortenedUrl holds at that moment, long or short, under the label
        // Referral Link.
        ClipData clip = ClipData.newPlainText("Referral Link", shortenedUrl);
        clipboard.setPrimaryClip(clip);

        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Copied to Clipboard", Toast.LENGTH_SHORT);
        toast.show();
    }

}
