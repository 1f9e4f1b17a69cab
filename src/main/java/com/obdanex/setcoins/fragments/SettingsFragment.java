/*
 * Runs the settings screen. It inflates a layout of icon rows and wires their taps to navigation,
 * sharing, a help-overlay reset, an external group link and email. It also mirrors the login state
 * each time the screen resumes. The currency unit is read from and written to the "settings"
 * preferences, while the push-notification flag lives on the server: a graph query loads it into
 * pushNotificationsEnabled, and a mutation sends it back only when a save changes it. Network
 * callbacks never touch views directly; they post Runnables to the shared handler. The host
 * activity must implement the interaction listener, which supplies login checks, navigation and
 * the loader.
 */
package com.obdanex.setcoins.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.obdanex.setcoins.R;
import com.obdanex.setcoins.interfaces.OnSetcoinsFragmentInteractionListener;
import com.obdanex.setcoins.network.ApiGetRequestTask;
import com.obdanex.setcoins.network.ApiGraphRequestTask;
import com.obdanex.setcoins.util.BalanceUtils;
import com.obdanex.setcoins.util.LoginUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {
    private String TAG = "SettingsFragment";
    /**
     * Set in onAttach and cleared in onDetach, so code that can run after the user leaves the
     * screen (the goTo methods, completeLogout) checks it for null first.
     */
    private OnSetcoinsFragmentInteractionListener mListener;
    /**
     * Holds the inflated layout from onCreateView; every view lookup and every Runnable reads
     * through it, so none of them may run before onCreateView.
     */
    private View rootView;
    /**
     * Last push-notification value the server reported, false until the fetch answers.
     * saveSettings compares the switch against it to decide whether a mutation is needed.
     */
    private boolean pushNotificationsEnabled = false;

    /**
     * Each active-call field is assigned when its request starts and reset to null in both the
     * failure and the response callback.
     */
    private ApiGetRequestTask activeGetApiCall;
    private ApiGraphRequestTask activeGraphApiCall;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment, so posted
     * Runnables run there rather than on the network callback's thread.
     */
    final Handler handler = new Handler();

    /**
     * Posted by every failure callback; it only logs, so a failed request leaves the preferences
     * and views as they were.
     */
    final Runnable apiFailure = new Runnable() {
        public void run() {
            Log.d(TAG, "apiFailure");
        }
    };
    /**
     * Posted to handler after the logout call answers, so its dialog and view changes run on the
     * handler's thread. The user may have left the screen by then: the keys are still removed,
     * through the view's application context, and only the dialog and redraw are skipped.
     */
    final Runnable completeLogout = new Runnable() {
        public void run() {
            Log.d(TAG, "completeLogout");
            boolean attached = mListener != null;
            if (attached) {
                displayLogoutAlert();
            }
            SharedPreferences sp = rootView.getContext().getApplicationContext().
                    getSharedPreferences("auth", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.remove("userEmail");
            edit.remove("userPendingKey");
            edit.remove("userId");
            edit.apply();
            if (attached) {
                handleLoginStateUi();
            }
        }
    };
    /**
     * Copies the fetched flag into the switch. Because it runs when the response arrives, it
     * overwrites any toggle the user made before then.
     */
    final Runnable updateSettingsUi = new Runnable() {
        public void run() {
            Log.d(TAG, "updateSettingsUi");
            ((SwitchCompat)rootView.findViewById(R.id.notification_switch)).setChecked(pushNotificationsEnabled);
        }
    };

    public SettingsFragment() {
        // Required empty public constructor
    }

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other host fails fast here instead of failing
        // later on the first listener call.
        if (context instanceof OnSetcoinsFragmentInteractionListener) {
            mListener = (OnSetcoinsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // mListener is already set at this point because onAttach runs before onCreate.
        mListener.trackMixpanelEvent("Settings Page Opened", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflated first because applyCustomStyles, assignClickListeners and updateRadioButtons
        // all look up views through rootView.
        rootView = inflater.inflate(R.layout.settings_fragment, container, false);
        applyCustomStyles();
        assignClickListeners();
        updateRadioButtons();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Hides the host's loader whenever the screen stops being in the foreground.
        mListener.hideLoader();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Runs on every resume, not just the first, so returning from the login or change-password
        // screens refreshes the rows, the radio selection and the server flag.
        handleLoginStateUi();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Replaces each row's image with a vector icon tinted in the primary colour. The save button's
     * check mark is tinted white instead.
     */
    private void applyCustomStyles() {
        ImageView shareImageView = (ImageView)rootView.findViewById(R.id.share_icon);
        shareImageView.setImageDrawable(new IconicsDrawable(getActivity()
                .getApplicationContext())
                .icon(GoogleMaterial.Icon.gmd_share)
                .color(getResources().getColor(R.color.primary)));

        ImageView facebookImageView = (ImageView)rootView.findViewById(R.id.facebook_icon);
        facebookImageView.setImageDrawable(new IconicsDrawable(getActivity().getApplicationContext())
                .icon(FontAwesome.Icon.faw_facebook)
                .color(getResources().getColor(R.color.primary)));


        ImageView notificationView = (ImageView)rootView.findViewById(R.id.notification_icon);
        notificationView.setImageDrawable(new IconicsDrawable(getActivity().getApplicationContext())
                .icon(GoogleMaterial.Icon.gmd_notifications)
                .color(getResources().getColor(R.color.primary)));

        ImageView checkView = (ImageView)rootView.findViewById(R.id.save_settings_button);
        checkView.setImageDrawable(new IconicsDrawable(getActivity().getApplicationContext())
                .icon(GoogleMaterial.Icon.gmd_check)
                .color(getResources().getColor(R.color.white)));

        ImageView changePasswordView = (ImageView)rootView.findViewById(R.id.change_password_icon);
        changePasswordView.setImageDrawable(new IconicsDrawable(getActivity().getApplicationContext())
                .icon(GoogleMaterial.Icon.gmd_lock)
                .color(getResources().getColor(R.color.primary)));

        ImageView passwordChevronView = (ImageView)rootView.findViewById(R.id.password_arrow);
        passwordChevronView.setImageDrawable(new IconicsDrawable(getActivity().getApplicationContext())
                .icon(GoogleMaterial.Icon.gmd_chevron_right)
                .color(getResources().getColor(R.color.primary)));

        ImageView refreshView = (ImageView)rootView.findViewById(R.id.show_tips_refresh);
        refreshView.setImageDrawable(new IconicsDrawable(getActivity().getApplicationContext())
                .icon(GoogleMaterial.Icon.gmd_refresh)
                .color(getResources().getColor(R.color.primary)));

        ImageView infoView = (ImageView)rootView.findViewById(R.id.show_tips_icon);
        infoView.setImageDrawable(new IconicsDrawable(getActivity().getApplicationContext())
                .icon(GoogleMaterial.Icon.gmd_help)
                .color(getResources().getColor(R.color.primary)));

        ImageView contactView = (ImageView)rootView.findViewById(R.id.contact_icon);
        contactView.setImageDrawable(new IconicsDrawable(getActivity().getApplicationContext())
                .icon(GoogleMaterial.Icon.gmd_email)
                .color(getResources().getColor(R.color.primary)));


    }

    private void assignClickListeners() {
        (rootView.findViewById(R.id.change_password_container)).setOnClickListener
                (new View.OnClickListener() {
                    public void onClick(View v) {
                        goToChangePassword();
                    }
                });


        (rootView.findViewById(R.id.share_container)).setOnClickListener
                (new View.OnClickListener() {
                    public void onClick(View v) {
                        // Sharing is gated in order: a logged-out user goes to login, a logged-in
                        // but unconfirmed user goes to email confirmation, and only a confirmed
                        // user reaches the share screen.
                        if(!mListener.isUserLoggedIn()){
                            goToLogin();
                        } else if(!mListener.isUserConfirmed()) {
                            goToConfirmEmail();
                        } else{
                            goToShareSetcoins();
                        }
                    }
                });

        (rootView.findViewById(R.id.show_tips_container)).setOnClickListener
                (new View.OnClickListener() {
                    public void onClick(View view) {
                        resetHelpOverlays();
                    }
                });

        (rootView.findViewById(R.id.facebook_group_cell)).setOnClickListener
                (new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                        // The URI depends on whether the native app is installed and on its
                        // version; see getFacebookPageURL.
                        String facebookUrl = getFacebookPageURL(getActivity().getApplicationContext());
                        facebookIntent.setData(Uri.parse(facebookUrl));
                        mListener.trackMixpanelEvent("Facebook Group Opened", null);
                        startActivity(facebookIntent);
                    }
                });

        (rootView.findViewById(R.id.save_settings_button)).setOnClickListener
                (new View.OnClickListener() {
                    public void onClick(View v) {
                        // Local settings are applied before navigating away. The optional server
                        // mutation runs asynchronously and only logs its answer, so leaving does
                        // not wait for it.
                        saveSettings();
                        onBackPressed();
                    }
                });

        (rootView.findViewById(R.id.contact_cell)).setOnClickListener
                (new View.OnClickListener() {
                    public void onClick(View v) {
                        openEmailClient();
                    }
                });
    }

    private void resetHelpOverlays() {
        // Sets the flag to true for each of the four fragment-named keys in the "settings"
        // preferences. The toast confirms it, because nothing else on this screen changes.
        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("BitcoinMapFragment", true);
        edit.putBoolean("WithdrawalFragment", true);
        edit.putBoolean("GraphAndDirectoryFragment", true);
        edit.putBoolean("WalletManagementFragment", true);
        edit.apply();
        Toast.makeText(getActivity(), "Help overlays have been reset", Toast.LENGTH_SHORT).show();
    }

    private void displayLogoutAlert(){
        Log.d(TAG, "displayLogoutAlert");
        // Called from completeLogout only while the fragment is attached, so getActivity() is
        // expected to return the host here.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("You are now logged out");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog logoutDialog = builder.create();
        logoutDialog.show();
    }

    /**
     * Picks one of three URIs. If the app package is absent, NameNotFoundException leaves the
     * plain web URL. If the package is present with a version code at or above the threshold, the
     * web URL is wrapped in the app's modal scheme. Any lower version gets the app's direct group
     * URI.
     */
    public String getFacebookPageURL(Context context) {
        final String FACEBOOK_URL = "https://www.facebook.com/groups/123456789012345/";
        String fullSetcoinsUrl = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                fullSetcoinsUrl = "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else { //older versions of fb app
                fullSetcoinsUrl = "fb://group123456789012345";
            }
        } catch (PackageManager.NameNotFoundException e) {
            fullSetcoinsUrl = FACEBOOK_URL; //normal web url
        }
        return fullSetcoinsUrl;
    }

    private void updateRadioButtons() {
        // The radio group always ends with exactly one selection; saveSettings relies on this when
        // it reads the checked id.
        double currencyFactor = BalanceUtils.getCurrencyFactor(getActivity().getApplicationContext());
        Log.d(TAG, "Currency Factor = "+currencyFactor);
        // Uses exact double equality, so only a factor equal to the literal 0.001 or 0.000001 (the
        // values saveSettings encodes) selects those buttons. Any other value, such as 1.0,
        // selects BTC.
        if(currencyFactor == 0.001) {
            ((RadioGroup) rootView.findViewById(R.id.currency_radio_group)).check(R.id.micro_bitcoin_currency_radio_button);
        } else if (currencyFactor == 0.000001) {
            ((RadioGroup) rootView.findViewById(R.id.currency_radio_group)).check(R.id.bits_currency_radio_button);
        } else {
            ((RadioGroup) rootView.findViewById(R.id.currency_radio_group)).check(R.id.bitcoin_currency_radio_button);
        }
    }

    /**
     * Switches the logout cell between two roles by replacing its click listener on each call.
     * Logged in, it shows the notification and password rows, starts a fetch of the server flag
     * and labels the cell Logout. Logged out, it hides those rows and sends taps to login.
     */
    public void handleLoginStateUi() {
        updateRadioButtons();
        if (mListener.isUserLoggedIn()) {
            rootView.findViewById(R.id.settings_notification_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.change_password_container).setVisibility(View.VISIBLE);
            // Starts a new fetch on every resume while logged in, so the switch is refreshed from
            // the server each time.
            kickOffFetchUserSettingsApiRequest();
            ((TextView) rootView.findViewById(R.id.logout_text)).setText("Logout");
            (rootView.findViewById(R.id.logoutCell)).setOnClickListener
                    (new View.OnClickListener() {
                        public void onClick(View v) {
                            Log.d(TAG, "handleLoginStateUi click logged in");
                            kickOffSetcoinsLogoutApiRequest();
                        }
                    });
        } else {
            rootView.findViewById(R.id.settings_notification_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.change_password_container).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.logout_text)).setText("Login");
            (rootView.findViewById(R.id.logoutCell)).setOnClickListener
                    (new View.OnClickListener() {
                        public void onClick(View v) {
                            goToLogin();
                        }
                    });
        }
    }

    private void kickOffFetchUserSettingsApiRequest(){
        // The user id is read as a string, defaulting to null, and is placed unquoted into the
        // query text.
        SharedPreferences sp = getActivity().getApplicationContext().
                getSharedPreferences("auth", Context.MODE_PRIVATE);
        String userId = sp.getString("userId", null);

        activeGraphApiCall = new ApiGraphRequestTask(getActivity().getApplicationContext());
        String query = "query{setmineUser(id: "+userId+"){push_notifications}}";
        // The response handler only writes the field and posts updateSettingsUi; the switch itself
        // changes on the handler's thread.
        activeGraphApiCall.run(query, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "ApiPostRequestTask: onFailure ");
                activeGraphApiCall = null;
                handler.post(apiFailure);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                activeGraphApiCall = null;
                try {
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    Log.d(TAG, "ApiGraphGetRequestTask: onResponse: " + jsonResponse.toString());
                    JSONObject data = jsonResponse.getJSONObject("data");
                    // A null user in the data object leaves the flag and the switch unchanged. A
                    // missing data key raises JSONException, which is caught below.
                    if(!data.isNull("setmineUser")) {
                        // The server stores the flag as an integer: 1 maps to true and any other
                        // number maps to false.
                        pushNotificationsEnabled = data.getJSONObject("setmineUser").getInt("push_notifications") == 1 ? true : false;
                        handler.post(updateSettingsUi);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "invalid JSON");
                    e.printStackTrace();
                }

            }
        });
    }

    private void kickOffSetcoinsLogoutApiRequest(){
        Log.d(TAG, "kickOffSetcoinsLogoutApiRequest");
        activeGetApiCall = new ApiGetRequestTask(getActivity().getApplicationContext());

        String route = "setcoinsuser/logout";

        activeGetApiCall.run(route, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "ApiPostRequestTask: onFailure ");
                activeGetApiCall = null;
                handler.post(apiFailure);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reading the body here consumes it. Any response, whatever its status code,
                // counts as a completed logout and posts completeLogout.
                Log.d(TAG, "ApiPostRequestTask: onResponse: " + response.body().string());
                activeGetApiCall = null;
                handler.post(completeLogout);
            }
        });
    }

    private void kickOffSaveUserSettingsApiRequest(){
        // The switch is read at call time, so the mutation sends whatever the user left it at when
        // they tapped save.
        boolean notification = ((SwitchCompat)rootView.findViewById(R.id.notification_switch)).isChecked();
        int userId = LoginUtils.getUserId(getActivity().getApplicationContext());

        activeGraphApiCall = new ApiGraphRequestTask(getActivity().getApplicationContext());
        // The boolean is sent as 1 or 0, the same encoding the fetch query decodes.
        String query = "mutation{updateSetcoinsUser(user_id: "+userId+", update_map:{push_notifications:"+(notification?1:0)+"}){id}}";
        activeGraphApiCall.run(query, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "ApiGraphRequestTask: onFailure ");
                activeGraphApiCall = null;
                handler.post(apiFailure);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                activeGraphApiCall = null;
                try {
                    // The reply is only parsed and logged; pushNotificationsEnabled is not updated
                    // from it.
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    Log.d(TAG, "ApiGraphRequestTask: onResponse: " + jsonResponse.toString());

                } catch (JSONException e) {
                    Log.d(TAG, "invalid JSON");
                    e.printStackTrace();
                }

            }
        });
    }

    private void openEmailClient() {
        String[] TO = {"support@app.example"};

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Setcoins Support Request");

        try {
            // The chooser lets the user pick among the mail apps. When none can handle the intent,
            // the exception is caught and reported with a toast instead of crashing.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveSettings(){
        Log.d(TAG, "saveSettings");
        SharedPreferences sp = getActivity().getApplicationContext().
                getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // updateRadioButtons checks a button in onCreateView, so a checked id is expected to exist
        // here.
        int radioButtonId = ((RadioGroup)rootView.findViewById(R.id.currency_radio_group)).getCheckedRadioButtonId();
        RadioButton selectedButton = (RadioButton)rootView.findViewById(radioButtonId);
        if(selectedButton.equals(rootView.findViewById(R.id.micro_bitcoin_currency_radio_button))){
            // SharedPreferences has no double type, so the factor is stored as the long holding
            // its raw IEEE 754 bits, next to a display unit string.
            edit.putLong("currency", Double.doubleToLongBits(0.001));
            edit.putString("currencyUnit", "mBTC");
        } else if (selectedButton.equals(rootView.findViewById(R.id.bits_currency_radio_button))){
            edit.putLong("currency", Double.doubleToLongBits(0.000001));
            edit.putString("currencyUnit", "Bits");
        } else {
            edit.putLong("currency", Double.doubleToLongBits(1.0));
            edit.putString("currencyUnit", "BTC");
        }
        edit.apply();
        // The mutation is sent only when logged in and the switch differs from the last server
        // value. For example, if the fetch has not answered yet (field still false) and the switch
        // is on, the save sends 1.
        if(mListener.isUserLoggedIn() && ((SwitchCompat)rootView.findViewById(R.id.notification_switch)).isChecked() != pushNotificationsEnabled){
            kickOffSaveUserSettingsApiRequest();
        }
    }

    private void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Always hands control to the map fragment through the listener, whatever screen came
        // before.
        mListener.onFragmentInteraction("SettingsFragment", "BitcoinMapFragment", null);
    }

    private void goToLogin() {
        // The listener may already be null if the fragment has detached, for example when a tap is
        // handled during teardown; the navigation is then dropped.
        if (mListener != null) {
            Bundle args = new Bundle();
            mListener.onFragmentInteraction("SettingsFragment",
                    "LoginAndSignupDialogFragment", args);
        }
    }

    private void goToChangePassword(){
        if (mListener != null) {
            Bundle args = new Bundle();

            mListener.onFragmentInteraction("SettingsFragment", "ChangePasswordFragment", args);
        }
    }

    private void goToConfirmEmail() {
        if (mListener != null) {
            Bundle args = new Bundle();
            mListener.onFragmentInteraction("SettingsFragment",
                    "ConfirmEmailDialogFragment", args);
        }
    }
    private void goToShareSetcoins(){
        if (mListener != null) {
            Bundle args = new Bundle();

            mListener.onFragmentInteraction("SettingsFragment", "ShareSetcoinsFragment", args);
        }
    }
}
