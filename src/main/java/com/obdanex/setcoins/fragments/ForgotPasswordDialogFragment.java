/*
 * Shows a dialog where the user enters an email address and asks the server to start password
 * recovery. The host must implement OnSetcoinsFragmentInteractionListener, which onAttach
 * enforces. Submitting hides the keyboard, shows the loader and sends a mutation through
 * ApiGraphRequestTask. Its callback posts one of two runnables through the shared handler:
 * updateUI swaps the form for a sent notice, and apiFailure only hides the loader. onPause hands
 * the handler and any pending call to the listener and removes both runnables. Cancelling and
 * tapping dismiss report different action strings to the listener.
 */
package com.obdanex.setcoins.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.obdanex.setcoins.R;
import com.obdanex.setcoins.interfaces.OnSetcoinsFragmentInteractionListener;
import com.obdanex.setcoins.interfaces.SetcoinsDialog;
import com.obdanex.setcoins.network.ApiGraphRequestTask;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordDialogFragment extends DialogFragment implements SetcoinsDialog {
    private String TAG = "ForgotPasswordDialogFragment";
    private View rootView;
    private OnSetcoinsFragmentInteractionListener mListener;
    /**
     * Bound to the looper of the thread that constructs the fragment. Network callbacks post their
     * view work here instead of touching views themselves.
     */
    private Handler handler = new Handler();
    /**
     * Set for each submit and reset to null by both callbacks, so onPause passes on only a request
     * that is still running.
     */
    private ApiGraphRequestTask activeGraphApiCall;

    public ForgotPasswordDialogFragment() { }

    public static ForgotPasswordDialogFragment newInstance() {
        ForgotPasswordDialogFragment frag = new ForgotPasswordDialogFragment();
        return frag;
    }

    @Override
    public void hideLoader() {
        rootView.findViewById(R.id.dialog_loader).setVisibility(View.GONE);
    }

    @Override
    public void showLoader() {
        rootView.findViewById(R.id.dialog_loader).setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here guarantees mListener is set before onPause, which calls it without a null
        // check.
        if (context instanceof OnSetcoinsFragmentInteractionListener) {
            mListener = (OnSetcoinsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getDialog().setCanceledOnTouchOutside(true);
        // The no-title feature must be requested before the dialog sets its content, and that
        // happens after this method returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.forgot_password_overlay, container, false);

        // Each new view starts on the submit form with the sent notice hidden. Only updateUI
        // reverses this, so a recreated view returns to the form.
        rootView.findViewById(R.id.recovery_email_sent_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.submit_recovery_email_container).setVisibility(View.VISIBLE);

        applyCustomStyles();
        configureClickListeners();
        return rootView;
    }

    /**
     * Queued runnables are removed so a late result cannot swap the views after the pause.
     * hideLoader needs rootView from onCreateView.
     */
    @Override
    public void onPause() {
        super.onPause();
        mListener.stopAsyncTasksAndRunnables(handler, activeGraphApiCall, null, null, null);
        stopAllRunnables();
        hideLoader();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applied again on each resume, when the dialog window exists, so the dialog keeps the
        // fixed login dimensions.
        int width = getResources().getDimensionPixelSize(R.dimen.login_width);
        int height = getResources().getDimensionPixelSize(R.dimen.login_height);
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    private void applyCustomStyles() {
        ((ImageView) rootView.findViewById(R.id.email_sent_icon))
                .setImageDrawable(new IconicsDrawable(getActivity().getApplicationContext())
                        .icon(GoogleMaterial.Icon.gmd_email)
                        .color(getResources().getColor(R.color.setcoins_red)));
    }

    private void configureClickListeners() {
        rootView.findViewById(R.id.forgot_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "forgot_button onclick");

                // Closing the keyboard needs a window token from a focused view. When nothing in
                // the activity has focus, this step is skipped and the request still goes out.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                kickOffRecoveryApiRequest();
            }
        });

        // The dismiss button in the recovery layout reuses the dismiss_confirm_email id.
        rootView.findViewById(R.id.dismiss_confirm_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "dismiss_forgot_password onclick");
                dismissForgotPassword();
            }
        });
    }

    private void kickOffRecoveryApiRequest() {
        showLoader();
        // The text is read at submit time with no format check. An empty field is still sent as
        // "", and text such as a"b is sent as "a\"b" after the quoting below.
        String emailEntered = ((TextView) rootView.findViewById(R.id.email_field)).getText().toString();
        Log.d(TAG, "kickOffRecoveryApiRequest");

        // quote and escape the entered text so it stays a single string literal in the query
        String query = "mutation{recoverSetcoinsPassword(email: " + JSONObject.quote(emailEntered) + ")}";
        activeGraphApiCall = new ApiGraphRequestTask(getActivity().getApplicationContext());
        activeGraphApiCall.run(query, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "ApiPostRequestTask: onFailure ");
                activeGraphApiCall = null;
                // Posted because this callback is not guaranteed to run on the UI thread.
                handler.post(apiFailure);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                activeGraphApiCall = null;
                try {
                    // A body that is not JSON, or one without a data object, throws JSONException
                    // and ends in apiFailure.
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    Log.d(TAG, "ApiGraphGetRequestTask: onResponse: " + jsonResponse.toString());
                    // Handle successful recovery response
                    if (!jsonResponse.getJSONObject("data").isNull("recoverSetcoinsPassword")) {
                        // Example: {"data":{"recoverSetcoinsPassword":true}} posts updateUI. A
                        // null or missing field posts apiFailure, which leaves the form visible
                        // for another try.
                        handler.post(updateUI);
                    } else {
                        handler.post(apiFailure);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "invalid JSON");
                    e.printStackTrace();
                    handler.post(apiFailure);
                }
            }
        });
    }

    /**
     * Back (or a tap outside) cancels the dialog and returns to login.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Sends the LoginAndSignupDialogFragment action, which is distinct from the
        // SuccessfulPasswordRecovery action sent by the dismiss button, so the host can tell the
        // two exits apart.
        onBackPressed();
    }

    private void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        if (mListener != null) {
            Bundle args = new Bundle();
            mListener.onFragmentInteraction("ForgotPasswordDialogFragment", "LoginAndSignupDialogFragment", args);
        }
    }

    private void dismissForgotPassword() {
        Log.d(TAG, "dismissForgotPassword");
        if (mListener != null) {
            Bundle args = new Bundle();
            mListener.onFragmentInteraction("ForgotPasswordDialogFragment", "SuccessfulPasswordRecovery", args);
        }
    }

    final Runnable apiFailure = new Runnable() {
        public void run() {
            Log.d(TAG, "apiFailure");

            hideLoader();
        }
    };

    final Runnable updateUI = new Runnable() {
        public void run() {
            Log.d(TAG, "updateUI");

            // show recovery confirmation, hide submit form
            hideLoader();
            // The views swap only when recoverSetcoinsPassword is non-null, so a failed request
            // keeps the form and the entered text.
            rootView.findViewById(R.id.recovery_email_sent_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.submit_recovery_email_container).setVisibility(View.GONE);
        }
    };

    /**
     * Removes only posts already queued on handler. It does not touch activeGraphApiCall, which
     * onPause hands to the listener separately.
     */
    private void stopAllRunnables() {
        handler.removeCallbacks(apiFailure);
        handler.removeCallbacks(updateUI);
    }
}
