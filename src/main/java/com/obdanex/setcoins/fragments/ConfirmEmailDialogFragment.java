/*
 * Shows a dialog with an email icon, a button that asks the server to resend the confirmation and
 * a button that hands dismissal to the host activity. The host must implement
 * OnSetcoinsFragmentInteractionListener, which onAttach enforces. A resend tap shows the loader
 * and sends a GraphQL-style query through ApiGraphRequestTask. Its callback posts either updateUI
 * or apiFailure through the shared handler. onPause passes the handler and any pending call to the
 * listener and removes both runnables, so queued work cannot touch the views afterward.
 */
package com.obdanex.setcoins.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

public class ConfirmEmailDialogFragment extends DialogFragment implements SetcoinsDialog {
    private String TAG = "ConfirmEmailDialogFragment";
    private View rootView;
    private OnSetcoinsFragmentInteractionListener mListener;
    /**
     * Created along with the fragment, so it is bound to the looper of the thread that constructs
     * it. The network callbacks post their view changes here instead of changing views themselves.
     */
    private Handler handler = new Handler();
    /**
     * Holds the request in flight so onPause can hand it to the listener. Both callbacks reset it
     * to null when the request ends, so a finished request is not passed on.
     */
    private ApiGraphRequestTask activeGraphApiCall;

    public ConfirmEmailDialogFragment() { }

    public static ConfirmEmailDialogFragment newInstance() {
        ConfirmEmailDialogFragment frag = new ConfirmEmailDialogFragment();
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
        // The no-title feature has to be requested before the dialog's content is set, and that
        // happens only after this method returns the view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.confirm_email_overlay, container, false);

        applyCustomStyles();
        configureClickListeners();
        return rootView;
    }

    /**
     * hideLoader needs rootView, so this relies on onCreateView having run. The listener receives
     * the handler and the pending call, which is null when no request is running.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideLoader();
        mListener.stopAsyncTasksAndRunnables(handler, activeGraphApiCall, null, null, null);
        stopAllRunnables();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applied again on each resume, when the dialog's window exists, so the dialog keeps the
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
                        .color(getResources().getColor(R.color.accent)));
    }

    private void configureClickListeners() {
        rootView.findViewById(R.id.resend_confirmation_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kickOffResendEmailApiRequest();
            }
        });

        rootView.findViewById(R.id.dismiss_confirm_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "dismiss_confirm_email onclick");
                dismissConfirmEmail();
            }
        });
    }

    private void kickOffResendEmailApiRequest() {
        Log.d(TAG, "kickOffResendEmailApiRequest");
        showLoader();

        // The query asks for id and pending_key, but the response is judged only on whether
        // resendSetcoinsConfirmation is non-null.
        String query = "query{resendSetcoinsConfirmation{id,pending_key}}";
        activeGraphApiCall = new ApiGraphRequestTask(getActivity().getApplicationContext());
        activeGraphApiCall.run(query, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "ApiPostRequestTask: onFailure ");
                activeGraphApiCall = null;
                // Posted rather than run here because this callback is not guaranteed to run on
                // the UI thread.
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
                    // Handle successful resend response
                    if (!jsonResponse.getJSONObject("data").isNull("resendSetcoinsConfirmation")) {
                        // Example: {"data":{"resendSetcoinsConfirmation":{"id":1}}} posts
                        // updateUI. A null or missing field posts apiFailure, which only hides the
                        // loader.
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

    private void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        if (mListener != null) {
            Bundle args = new Bundle();
            mListener.onFragmentInteraction("ConfirmEmailDialogFragment", "DismissConfirmEmail", args);
        }
    }

    /**
     * Leaves the closing to the host. onBackPressed sends the same action string.
     */
    private void dismissConfirmEmail() {
        Log.d(TAG, "dismissConfirmEmail");
        if (mListener != null) {
            Bundle args = new Bundle();
            mListener.onFragmentInteraction("ConfirmEmailDialogFragment", "DismissConfirmEmail", args);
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

            // The button keeps its click listener, so tapping the new text sends another resend
            // request.
            hideLoader();
            ((TextView) rootView.findViewById(R.id.resend_confirmation_email)).setText("Confirmation link resent");
            ((TextView) rootView.findViewById(R.id.resend_confirmation_email)).setTextColor(getResources().getColor(R.color.dark_gray));
        }
    };

    /**
     * Removes only posts already queued on handler. It does not touch activeGraphApiCall.
     */
    private void stopAllRunnables() {
        handler.removeCallbacks(apiFailure);
        handler.removeCallbacks(updateUI);
    }
}
