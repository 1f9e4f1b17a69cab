/*
 * Lets a signed-in user set a new password and returns to the settings screen once the server
 * accepts it. The save button checks that both fields are filled and match, then sends a GraphQL
 * mutation through ApiGraphRequestTask. The network callback never touches views directly; it
 * posts one of two Runnables to a Handler, which show a toast or clear the fields and navigate
 * back. Pausing cancels the active request and removes pending Runnables, and the Runnables return
 * early once the fragment has detached and its listener is null.
 */
package com.obdanex.setcoins.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obdanex.setcoins.R;
import com.obdanex.setcoins.interfaces.OnSetcoinsFragmentInteractionListener;
import com.obdanex.setcoins.network.ApiGraphRequestTask;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment
{
    /**
     * Set in onAttach from the host activity and cleared in onDetach; posted Runnables use its
     * null value to detect a detached fragment.
     */
    private OnSetcoinsFragmentInteractionListener mListener;
    private View rootView;
    /**
     * Holds the in-flight request so onPause can stop it; each callback clears it once the request
     * has finished.
     */
    private ApiGraphRequestTask activeGraphApiCall;
    private String TAG = "SettingsFragment";
    /**
     * Created without a Looper argument, so it posts to the thread that built the fragment;
     * results from the network callback are marshalled through it.
     */
    final Handler handler = new Handler();


    /**
     * Navigation back is a request to the host activity to switch to SettingsFragment; this
     * assumes mListener is still attached.
     */
    private void onBackPressed()
    {
        Log.d(TAG, "onBackPressed");

        mListener.onFragmentInteraction("ChangePasswordFragment", "SettingsFragment", null);
    }



    public static ChangePasswordFragment newInstance() {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        return fragment;
    }


    //===========================================================================================
    // Lifecycle
    //===========================================================================================
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity must implement the listener interface, otherwise attaching fails with
        // a RuntimeException.
        if (context instanceof OnSetcoinsFragmentInteractionListener)
        {
            this.mListener = (OnSetcoinsFragmentInteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");

        this.rootView = inflater.inflate(R.layout.change_password_fragment, container, false);

        this.applyCustomStyles();
        this.assignClickListeners();

        return this.rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        this.mListener = null;
    }

    private void applyCustomStyles()
    {
    }

    private void assignClickListeners()
    {


        rootView.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The request is sent only after local validation passes, so invalid input costs
                // no network call.
                if(passwordsAreValid())
                {
                    kickOffSetcoinsChangePasswordApiRequest();
                }

            }
        });


    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Cancels the running request first, then drops Runnables already queued, so a result
        // cannot reach the UI after the screen is paused.
        this.mListener.stopAsyncTasksAndRunnables(this.handler, this.activeGraphApiCall, null, null, null);
        this.stopAllRunnables();
        this.mListener.hideLoader();
    }

    private void stopAllRunnables()
    {
        handler.removeCallbacks(apiFailure);
        handler.removeCallbacks(handleUpdatedPassword);
    }


    /**
     * Sends an empty Bundle and does nothing when the fragment is detached.
     */
    private void goToSettings()
    {
        if (this.mListener != null)
        {
            Bundle args = new Bundle();

            this.mListener.onFragmentInteraction("ChangePasswordFragment", "SettingsFragment", args);
        }
    }

    //===========================================================================================
    // API CALLS
    //===========================================================================================
    private void kickOffSetcoinsChangePasswordApiRequest()
    {
        // Reads the password again from the field at send time, after passwordsAreValid has
        // checked it.
        String password = ((TextView) rootView.findViewById(R.id.new_password)).getText().toString();

        this.activeGraphApiCall = new ApiGraphRequestTask(this.getActivity().getApplicationContext());

        // The password is written as an escaped, quoted string literal
        String query = "mutation{" +
                "updateSetcoinsUserPassword(password: "+ JSONObject.quote(password) +"){" +
                    "id" +
                "}" +
                "}";

        // Query it
        this.activeGraphApiCall .run(query, new Callback() {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.d(TAG, "ApiPostRequestTask: onFailure ");

                // The request has ended, so the reference is dropped before the failure Runnable
                // is queued.
                activeGraphApiCall = null;
                handler.post(apiFailure);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                Log.d(TAG, "ApiGraphGetRequestTask: onResponse ");
                activeGraphApiCall = null;

                JSONObject jsonResponse = null;

                try
                {
                    // The response body can be read only once; malformed JSON lands in the catch
                    // and is reported as a failure.
                    jsonResponse = new JSONObject(response.body().string());
                    Log.d(TAG, "ApiGraphGetRequestTask: onResponse: " + jsonResponse.toString());

                    // Success means the mutation returned a non-null object; a null result, or a
                    // missing "data" key (which throws JSONException), posts apiFailure.
                    if (!jsonResponse.getJSONObject("data").isNull("updateSetcoinsUserPassword"))
                        handler.post(handleUpdatedPassword);
                    else
                        handler.post(apiFailure);

                } catch (JSONException e1) {
                    Log.d(TAG, "invalid JSON");
                    e1.printStackTrace();
                    handler.post(apiFailure);
                }
            }
        });
    }

    /**
     * Checks run in order and stop at the first problem with its own toast: empty password, then
     * empty confirmation, then mismatch.
     */
    private boolean passwordsAreValid() {
        String password = ((TextView) rootView.findViewById(R.id.new_password)).getText().toString();
        String confirmPassword = ((TextView) rootView.findViewById(R.id.confirm_password)).getText().toString();

        if(password.length() == 0)
        {
            Toast toast = Toast.makeText(this.getActivity().getApplicationContext(), "Enter a valid password", Toast.LENGTH_SHORT);
            toast.show();
            return false;
        }
        else if(confirmPassword.length() == 0)
        {
            Toast toast = Toast.makeText(this.getActivity().getApplicationContext(), "Please confirm your new password", Toast.LENGTH_SHORT);
            toast.show();
            return false;
        }
        else if(!confirmPassword.equals(password))
        {
            Toast toast = Toast.makeText(this.getActivity().getApplicationContext(), "Passwords do not match", Toast.LENGTH_SHORT);
            toast.show();
            return false;
        }

        return true;
    }


    /**
     * Posted for network errors, bad JSON and null mutation results alike, so all of them show the
     * same "Network Error" toast.
     */
    final Runnable apiFailure= new Runnable()
    {
        @Override
        public void run()
        {
            Log.d(TAG, "apiFailure");
            // An answer can still be posted after the screen was left and detached.
            if (mListener == null) {
                return;
            }
            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Network Error", Toast.LENGTH_SHORT);
            toast.show();
        }
    };

    /**
     * Clears both fields, asks the host to return to settings, then shows the success toast using
     * the activity context.
     */
    final Runnable handleUpdatedPassword = new Runnable()
    {
        @Override
        public void run()
        {
            Log.d(TAG, "updateSettingsUi");
            // An answer can still be posted after the screen was left and detached.
            if (mListener == null) {
                return;
            }

            ((EditText) rootView.findViewById(R.id.new_password)).setText("");
            ((EditText) rootView.findViewById(R.id.confirm_password)).setText("");


            onBackPressed();

            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Password updated successfully", Toast.LENGTH_SHORT);
            toast.show();

        }
    };
}
