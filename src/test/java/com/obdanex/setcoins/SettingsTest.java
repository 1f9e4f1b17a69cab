/*
 * Exercises the settings screen. It checks the choice of unit and its use in the map's rows, and
 * the push switch fetched from and saved to the server. It checks the rows that open screens,
 * links and mail, and logout, both while settings is open and after it was left. It checks that a
 * restart keeps a session restored from the "auth" preferences. openSettings clicks the account
 * button and waits for the screen. savePushOffAndReopen turns push off and reports whether the
 * reopened screen shows it on again, and it needs a logged-in account whose switch is on at first.
 */
package com.obdanex.setcoins;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.support.v7.widget.SwitchCompat;
import android.widget.RadioButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obdanex.setcoins.fragments.BitcoinMapFragment;
import com.obdanex.setcoins.fragments.ChangePasswordFragment;
import com.obdanex.setcoins.fragments.SettingsFragment;
import com.obdanex.setcoins.fragments.ShareSetcoinsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends SetcoinsTestCase {

    private void openSettings() {
        click(R.id.account_settings_button);
        waitFor(() -> screen() instanceof SettingsFragment);
    }

    @Test
    public void theChosenUnitIsSavedAndUsedOnTheMap() {
        start();
        openSettings();
        // The micro_bitcoin button selects the mBTC unit, as the label checked below shows.
        click(R.id.micro_bitcoin_currency_radio_button);
        click(R.id.save_settings_button);
        // Saving returns to the map, which reloads its offers; waiting for all 3 rows ensures they
        // were built with the new unit.
        waitFor(() -> screen() instanceof BitcoinMapFragment && ((ListView) find(R.id.listView)).getCount() == 3);
        // 800 cents at 10000 dollars per bitcoin is 0.0008 BTC, shown as 0.8 mBTC.
        assertEquals("0.8 mBTC", ((TextView) row(find(R.id.listView), 0).findViewById(R.id.offer_bounty)).getText().toString());

        openSettings();
        // The saved choice is read back when settings reopens.
        assertTrue(((RadioButton) find(R.id.micro_bitcoin_currency_radio_button)).isChecked());
        click(R.id.bits_currency_radio_button);
        click(R.id.save_settings_button);
        waitFor(() -> screen() instanceof BitcoinMapFragment && ((ListView) find(R.id.listView)).getCount() == 3);
        // The same 0.0008 BTC in Bits is 800.
        assertEquals("800 Bits", ((TextView) row(find(R.id.listView), 0).findViewById(R.id.offer_bounty)).getText().toString());
    }

    /** Turns the fetched push switch off and saves; answers whether settings show it on again. */
    private boolean savePushOffAndReopen() {
        openSettings();
        SwitchCompat push = find(R.id.notification_switch);
        // Waits for the switch value fetched from the server, so the toggle is applied to that
        // value rather than to the default.
        waitFor(push::isChecked);
        push.setChecked(false);
        Fragment settings = screen();
        click(R.id.save_settings_button);
        // The settings fragment clears activeGraphApiCall when the save request ends, which the
        // test uses as its done signal.
        waitFor(() -> ReflectionHelpers.getField(settings, "activeGraphApiCall") == null);

        openSettings();
        // The reopened screen fetches the switch again; idleFor(0) then runs the UI update that
        // the answer queued.
        waitFor(() -> ReflectionHelpers.getField(screen(), "activeGraphApiCall") == null);
        idleFor(0);
        return ((SwitchCompat) find(R.id.notification_switch)).isChecked();
    }

    @Test
    public void thePushSwitchIsFetchedAndSaved() {
        start();
        logIn("szabo@setcoins.example", "bitgold98");
        // A seeded account of its own is used because the stored push setting persists on the
        // server.
        assertFalse(savePushOffAndReopen());
    }

    @Test
    public void theRowsOpenTheirScreensAndLinks() {
        start();
        logIn("satoshi@setcoins.example", "hodl1234");
        openSettings();
        click(R.id.show_tips_container);
        // After the reset, the WalletManagementFragment key in settings reads true.
        assertEquals("Help overlays have been reset", ShadowToast.getTextOfLatestToast());
        assertTrue(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("WalletManagementFragment", false));

        click(R.id.facebook_group_cell);
        assertEquals("https://www.facebook.com/groups/123456789012345/", shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.contact_cell);
        // Contact starts a chooser, and the mail intent is the EXTRA_INTENT wrapped inside it.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        click(R.id.share_container);
        assertEquals(ShareSetcoinsFragment.class, screen().getClass());
        // The share screen finishes loading before back returns to settings; idleFor(0) runs the
        // pop.
        waitFor(() -> find(R.id.loader).getVisibility() == View.GONE);
        activity.onBackPressed();
        idleFor(0);
        click(R.id.change_password_container);
        assertEquals(ChangePasswordFragment.class, screen().getClass());
    }

    @Test
    public void logoutClearsTheAccountAndTheCellThenLogsIn() {
        start();
        logIn("satoshi@setcoins.example", "hodl1234");
        openSettings();
        assertEquals("Logout", text(R.id.logout_text));
        click(R.id.logoutCell);
        // Logout is asynchronous; the cleared userId shows that it completed.
        waitFor(() -> auth("userId") == null);
        assertEquals("You are now logged out",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The cell now reads Login, and clicking it again opens the login dialog instead of
        // logging out.
        assertEquals("Login", text(R.id.logout_text));
        assertNull(auth("userEmail"));

        click(R.id.logoutCell);
        assertEquals("LoginAndSignupDialogFragment", dialog().getTag());
    }

    @Test
    public void aLogoutAnsweredAfterSettingsWasLeftStillLogsOut() {
        start();
        logIn("satoshi@setcoins.example", "hodl1234");
        openSettings();
        // performClick without idling, so the back press comes before the logout answer is
        // handled.
        find(R.id.logoutCell).performClick();
        activity.onBackPressed();
        waitFor(() -> auth("userId") == null);
        // The logout still completes after settings was left, and the map stays on screen.
        assertEquals(BitcoinMapFragment.class, screen().getClass());
    }

    @Test
    public void aRestartKeepsTheSessionWithTheLoginUntilTheLogout() {
        start();
        logIn("satoshi@setcoins.example", "hodl1234");
        SharedPreferences auth = app.getSharedPreferences("auth", Context.MODE_PRIVATE);
        // A copy of the first account's auth entries; the cast at the write-back requires every
        // value to be a String.
        Map<String, ?> kept = new HashMap<>(auth.getAll());
        // Another account logs in and out, which leaves no session in memory; then the app
        // restarts with satoshi's preferences as the device kept them.
        logIn("szabo@setcoins.example", "bitgold98");
        openSettings();
        click(R.id.logoutCell);
        waitFor(() -> auth("userId") == null);
        // commit writes synchronously, so the restored session is stored before the activity is
        // torn down.
        SharedPreferences.Editor edit = auth.edit();
        for (Map.Entry<String, ?> entry : kept.entrySet()) {
            edit.putString(entry.getKey(), (String) entry.getValue());
        }
        edit.commit();
        controller.pause().stop().destroy();
        start();
        // The restored session alone has to be enough for the push fetch and save to work after
        // the restart.
        assertFalse(savePushOffAndReopen());

        click(R.id.logoutCell);
        waitFor(() -> auth("userId") == null);
        // Logout empties the auth file entirely, not just userId.
        assertTrue(auth.getAll().isEmpty());
    }
}
