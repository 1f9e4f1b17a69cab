/*
 * Routes each screen's named request in onFragmentInteraction to one of three actions on the
 * fragment manager: a transaction on R.id.fragment_container, a dialog shown under a tag, or a
 * dismissal by tag. It also answers the screens' other listener calls: loader and splash
 * visibility, cancelling their requests, analytics, and login state read from the "auth"
 * preferences. onCreate must run first. It sets up the image loader, the Facebook SDK and the
 * Mixpanel instance that trackMixpanelEvent uses, and it places the map without a back-stack
 * entry. Screen names are reused as back-stack names, and dialog names as fragment tags, so later
 * calls can find them again.
 */
package com.obdanex.setcoins;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import com.facebook.FacebookSdk;
import com.kontakt.sdk.android.common.KontaktSDK;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obdanex.setcoins.fragments.BitcoinMapFragment;
import com.obdanex.setcoins.fragments.ChangePasswordFragment;
import com.obdanex.setcoins.fragments.ConfirmEmailDialogFragment;
import com.obdanex.setcoins.fragments.ForgotPasswordDialogFragment;
import com.obdanex.setcoins.fragments.GraphAndDirectoryFragment;
import com.obdanex.setcoins.fragments.LoginAndSignupDialogFragment;
import com.obdanex.setcoins.fragments.SettingsFragment;
import com.obdanex.setcoins.fragments.ShareSetcoinsFragment;
import com.obdanex.setcoins.fragments.VenueDetailFragment;
import com.obdanex.setcoins.fragments.WalletManagementFragment;
import com.obdanex.setcoins.fragments.WithdrawalFragment;
import com.obdanex.setcoins.interfaces.OnSetcoinsFragmentInteractionListener;
import com.obdanex.setcoins.network.ApiGetBitcoinPriceTask;
import com.obdanex.setcoins.network.ApiGetRequestTask;
import com.obdanex.setcoins.network.ApiGraphRequestTask;
import com.obdanex.setcoins.network.ApiPostRequestTask;
import com.obdanex.setcoins.network.ApiRequestTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts every screen. The map is the first screen; the others are stacked over it, and the dialogs
 * are shown one at a time.
 */
public class MainActivity extends AppCompatActivity implements OnSetcoinsFragmentInteractionListener {
    /**
     * One map instance serves the whole activity, so showFragment can check by identity whether
     * the map is what is shown.
     */
    private final BitcoinMapFragment bitcoinMapFragment = new BitcoinMapFragment();
    private MixpanelAPI mixpanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        FacebookSdk.sdkInitialize(getApplicationContext());
        // trackMixpanelEvent dereferences this field, so no event may be tracked before onCreate.
        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));

        // No addToBackStack here: the map is the root under every entry, so clearing the stack
        // always returns to it.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, bitcoinMapFragment).commit();
    }

    @Override
    public void onFragmentInteraction(String source, String target, Bundle bundle) {
        // Targets that match no case are ignored. A null target throws NullPointerException, as
        // any switch on a null String does.
        switch (target) {
            case "BitcoinMapFragment":
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving only the
                // map.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case "SettingsFragment":
                // A new instance is built on each call; showFragment throws it away, together with
                // the bundle, when the screen is already on the stack.
                showFragment(target, new SettingsFragment(), bundle);
                break;
            case "WalletManagementFragment":
                showFragment(target, new WalletManagementFragment(), bundle);
                break;
            case "WithdrawalFragment":
                showFragment(target, new WithdrawalFragment(), bundle);
                break;
            case "VenueDetailFragment":
                showFragment(target, new VenueDetailFragment(), bundle);
                break;
            case "GraphAndDirectoryFragment":
                showFragment(target, new GraphAndDirectoryFragment(), bundle);
                break;
            case "ChangePasswordFragment":
                showFragment(target, new ChangePasswordFragment(), bundle);
                break;
            case "ShareSetcoinsFragment":
                showFragment(target, new ShareSetcoinsFragment(), bundle);
                break;
            case "LoginAndSignupDialogFragment":
                showDialog(target, new LoginAndSignupDialogFragment(), bundle);
                break;
            case "ConfirmEmailDialogFragment":
                showDialog(target, new ConfirmEmailDialogFragment(), bundle);
                break;
            case "ForgotPasswordDialogFragment":
                showDialog(target, new ForgotPasswordDialogFragment(), bundle);
                break;
            // These three targets are events rather than screens; each one closes the dialog whose
            // tag showDialog gave it.
            case "DismissConfirmEmail":
                dismissDialog("ConfirmEmailDialogFragment");
                break;
            case "SuccessfulPasswordRecovery":
                dismissDialog("ForgotPasswordDialogFragment");
                break;
            case "SuccessfulLogin":
                dismissDialog("LoginAndSignupDialogFragment");
                // Only the visible SettingsFragment is told to redraw for the new login; other
                // screens are left as they are.
                Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (current instanceof SettingsFragment) {
                    ((SettingsFragment) current).handleLoginStateUi();
                }
                break;
        }
    }

    /**
     * A screen already on the back stack is returned to; any other is stacked over the current
     * one. The map saves its venues whenever it is replaced.
     */
    private void showFragment(String name, Fragment fragment, Bundle bundle) {
        FragmentManager fm = getSupportFragmentManager();
        // Scans the back-stack names in order. With a stack of [SettingsFragment,
        // WalletManagementFragment] and a target of SettingsFragment,
        // popBackStack("SettingsFragment", 0) pops only the wallet entry and keeps Settings.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            if (name.equals(fm.getBackStackEntryAt(i).getName())) {
                fm.popBackStack(name, 0);
                return;
            }
        }
        // The map saves its data only when it is the fragment being replaced, not when one stacked
        // screen replaces another.
        if (fm.findFragmentById(R.id.fragment_container) == bitcoinMapFragment) {
            bitcoinMapFragment.saveFragmentData();
        }
        fragment.setArguments(bundle);
        // The entry's name is what the scan above matches against later, and it is what lets Back
        // return to the previous screen.
        fm.beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(name).commit();
    }

    private void showDialog(String name, DialogFragment dialog, Bundle bundle) {
        // Dismissing every DialogFragment first keeps at most one dialog open. For example,
        // opening forgot-password from the login dialog closes the login dialog.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismiss();
            }
        }
        dialog.setArguments(bundle);
        // The name becomes the fragment tag that dismissDialog and findFragmentByTag look up.
        dialog.show(getSupportFragmentManager(), name);
    }

    private void dismissDialog(String name) {
        // Returns null when no fragment has this tag, and then nothing happens. A non-dialog
        // fragment with this tag would make the cast throw.
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(name);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /** The camera that WithdrawalFragment asks for (9996) starts its scanner once granted. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // grantResults can be empty when the request is interrupted. The scanner starts only if
        // the withdrawal screen is still the one shown.
        if (requestCode == 9996 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && current instanceof WithdrawalFragment) {
            ((WithdrawalFragment) current).startCameraAndHideUiElements();
        }
    }

    @Override
    public void hideSplashScreen() {
        findViewById(R.id.splash_screen).setVisibility(View.GONE);
    }

    @Override
    public void stopAsyncTasksAndRunnables(Handler handler,
                                           ApiGraphRequestTask graphRequestTask,
                                           ApiGetBitcoinPriceTask getBitcoinPriceTask,
                                           ApiPostRequestTask postRequestTask,
                                           ApiGetRequestTask getRequestTask) {
        // Null slots are skipped, so each caller passes only the tasks it owns; for example, the
        // login dialog passes only its post task.
        for (ApiRequestTask task : new ApiRequestTask[]{graphRequestTask, getBitcoinPriceTask, postRequestTask, getRequestTask}) {
            if (task != null) {
                task.cancel();
            }
        }
        // A null token removes every pending callback and message from the given handler, not just
        // one runnable.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void configureBeaconListener() {
        KontaktSDK.initialize(getString(R.string.kontakt_api_key));
    }

    @Override
    public void showLoader() {
        findViewById(R.id.loader).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoader() {
        findViewById(R.id.loader).setVisibility(View.GONE);
    }

    @Override
    public void trackMixpanelEvent(String event, Bundle properties) {
        // Copies the Bundle's entries into the map that Mixpanel takes; a null Bundle sends the
        // event with an empty map.
        Map<String, Object> map = new HashMap<>();
        if (properties != null) {
            for (String key : properties.keySet()) {
                map.put(key, properties.get(key));
            }
        }
        mixpanel.trackMap(event, map);
    }

    private SharedPreferences getAuth() {
        // The same file is written by the login dialog and by the request tasks' cookie jar.
        return getSharedPreferences("auth", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isUserLoggedIn() {
        // Any stored userId counts as logged in; the value itself is not checked.
        return getAuth().getString("userId", null) != null;
    }

    @Override
    public boolean isUserConfirmed() {
        // Confirmed means the pending key is absent or empty. A login answer that stores "" counts
        // as confirmed, and so does a logged-out user who has no key.
        return TextUtils.isEmpty(getAuth().getString("userPendingKey", null));
    }
}
