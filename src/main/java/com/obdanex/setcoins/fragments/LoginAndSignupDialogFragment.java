/*
 * Collects an email and password and posts them to the login or signup route. The answer arrives
 * on OkHttp's thread, so the callback only records its outcome: it writes the "auth" preferences,
 * or sets errorMessage. It then posts one of two Runnables to the main-thread handler, and those
 * touch the views and the host. onPause cancels the request in flight and clears that handler, so
 * no answer reaches a paused dialog. On success the host receives "SuccessfulLogin", which closes
 * this dialog by its tag.
 */
package com.obdanex.setcoins.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.obdanex.setcoins.R;
import com.obdanex.setcoins.interfaces.OnSetcoinsFragmentInteractionListener;
import com.obdanex.setcoins.interfaces.SetcoinsDialog;
import com.obdanex.setcoins.network.ApiPostRequestTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that logs the user in or signs them up, and keeps the answer in the "auth" preferences.
 * Its host activity must implement OnSetcoinsFragmentInteractionListener.
 */
public class LoginAndSignupDialogFragment extends DialogFragment implements SetcoinsDialog {
    /**
     * Used both as the log tag and as the source name sent to the host.
     */
    private String TAG = "LoginAndSignupDialogFragment";
    private View rootView;
    private OnSetcoinsFragmentInteractionListener mListener;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, which is
     * the main thread when MainActivity creates it. The runnables posted from the network
     * callbacks therefore run there.
     */
    private Handler handler = new Handler();
    /**
     * Non-null only while a request is in flight; both callbacks clear it, so onPause passes null
     * once the answer has arrived.
     */
    private ApiPostRequestTask activePostApiCall;
    /**
     * Written on the network thread just before apiFailure is posted, and read by apiFailure on
     * the main thread.
     */
    private String errorMessage;

    public LoginAndSignupDialogFragment() { }

    @Override
    public void hideLoader() {
        // rootView is set in onCreateView, so this method and showLoader throw if they are called
        // before the view exists.
        rootView.findViewById(R.id.dialog_loader).setVisibility(View.GONE);
    }

    @Override
    public void showLoader() {
        rootView.findViewById(R.id.dialog_loader).setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every later step reports to the host, so attaching to anything else fails at once.
        if (context instanceof OnSetcoinsFragmentInteractionListener) {
            mListener = (OnSetcoinsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Tapping outside the dialog cancels it, just as Back does.
        getDialog().setCanceledOnTouchOutside(true);
        // requestFeature has to happen before the window gets its content, so it comes before the
        // view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.login_and_signup_overlay, container, false);

        configureClickListeners();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        mListener.stopAsyncTasksAndRunnables(handler, null, null, activePostApiCall, null);
        stopAllRunnables();
        // Leaves no spinner showing when the dialog resumes without a request in flight.
        hideLoader();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The window is sized from dimension resources on every resume rather than from the
        // layout's own size.
        int width = getResources().getDimensionPixelSize(R.dimen.login_width);
        int height = getResources().getDimensionPixelSize(R.dimen.login_height);
        getDialog().getWindow().setLayout(width, height);
    }

    private void configureClickListeners() {
        rootView.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login and signup differ only in the route appended to the API base.
                kickOffAuthApiRequest("setcoinsuser/login");
            }
        });

        rootView.findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kickOffAuthApiRequest("setcoinsuser/signup");
            }
        });

        rootView.findViewById(R.id.forgot_password_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host's showDialog dismisses this dialog before showing the forgot-password
                // one.
                mListener.onFragmentInteraction(TAG, "ForgotPasswordDialogFragment", new Bundle());
            }
        });
    }

    /**
     * Login and signup take the same fields and answer alike: the user's id, email and pending
     * confirmation key, or an error message.
     */
    private void kickOffAuthApiRequest(String route) {
        Log.d(TAG, "kickOffAuthApiRequest " + route);
        // The loader stays visible until one of the result runnables, or onPause, hides it.
        showLoader();
        Map<String, String> fields = new HashMap<>();
        fields.put("email", ((TextView) rootView.findViewById(R.id.login_email)).getText().toString());
        fields.put("password", ((TextView) rootView.findViewById(R.id.login_password)).getText().toString());

        // Each click builds a new task, and only the newest one is kept for onPause to cancel.
        activePostApiCall = new ApiPostRequestTask(getActivity().getApplicationContext());
        activePostApiCall.run(route, fields, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on OkHttp's thread, so only the message is set here and the UI work is
                // posted.
                activePostApiCall = null;
                errorMessage = "Network error: Check your internet connection or try again later";
                handler.post(apiFailure);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                activePostApiCall = null;
                try {
                    // The body can be read only once. A body that is not JSON throws JSONException
                    // and gets the generic message; an IOException while reading it leaves this
                    // method.
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    Log.d(TAG, "ApiPostRequestTask: onResponse: " + jsonResponse.toString());
                    // Any 2xx status counts as success; every other status is expected to carry an
                    // "error" field.
                    if (response.isSuccessful()) {
                        SharedPreferences.Editor edit = getActivity().getApplicationContext()
                                .getSharedPreferences("auth", Context.MODE_PRIVATE).edit();
                        edit.putString("userId", jsonResponse.getString("id"));
                        edit.putString("userEmail", jsonResponse.getString("email"));
                        // getString throws if any of the three keys is missing, and then apply is
                        // never reached, so a partial answer stores nothing. An empty pending_key
                        // marks a confirmed account for isUserConfirmed.
                        edit.putString("userPendingKey", jsonResponse.getString("pending_key"));
                        // apply writes to disk later, but the in-memory values change at once, so
                        // isUserLoggedIn already sees them when loginSuccess runs.
                        edit.apply();
                        handler.post(loginSuccess);
                    } else {
                        // The server's own text is shown, for example "Incorrect email or
                        // password"; if the field is missing, the catch below falls back to the
                        // generic message.
                        errorMessage = jsonResponse.getString("error");
                        handler.post(apiFailure);
                    }
                } catch (JSONException e) {
                    errorMessage = "Network error: Check your internet connection or try again later";
                    handler.post(apiFailure);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the main thread through the handler, so it may touch the views and show a toast.
     */
    final Runnable apiFailure = new Runnable() {
        public void run() {
            hideLoader();
            Toast.makeText(getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    };

    final Runnable loginSuccess = new Runnable() {
        public void run() {
            hideLoader();
            // The host dismisses this dialog by its tag and redraws SettingsFragment if it is the
            // screen shown.
            mListener.onFragmentInteraction(TAG, "SuccessfulLogin", new Bundle());
        }
    };

    private void stopAllRunnables() {
        handler.removeCallbacks(apiFailure);
        handler.removeCallbacks(loginSuccess);
    }
}
