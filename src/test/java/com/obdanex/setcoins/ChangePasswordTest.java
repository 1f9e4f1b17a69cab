/*
 * Drives the change-password screen through the shared test-case helpers. save fills both fields
 * and presses save. The first test walks the local checks in order, then changes the password on
 * the stub server and shows that only the new password logs in. The second test leaves the screen
 * and then runs its server callbacks late, checking that they change nothing.
 */
package com.obdanex.setcoins;

import android.support.v4.app.Fragment;

import com.obdanex.setcoins.fragments.ChangePasswordFragment;
import com.obdanex.setcoins.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ChangePasswordTest extends SetcoinsTestCase {

    private void save(String password, String confirmation) {
        type(R.id.new_password, password);
        type(R.id.confirm_password, confirmation);
        click(R.id.save_button);
    }

    @Test
    public void entriesAreCheckedAndTheNewPasswordLogsIn() {
        start();
        logIn("dai@setcoins.example", "bmoney98");
        click(R.id.account_settings_button);
        click(R.id.change_password_container);
        assertEquals(ChangePasswordFragment.class, screen().getClass());

        // Each toast names the check that rejected the entry: an empty password comes first, then
        // a missing confirmation, then a mismatch.
        save("", "");
        assertEquals("Enter a valid password", ShadowToast.getTextOfLatestToast());
        save("b-money", "");
        assertEquals("Please confirm your new password", ShadowToast.getTextOfLatestToast());
        save("b-money", "b-mony");
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());

        save("b-money", "b-money");
        // The update is a server round trip, so the toast and the return to settings are polled
        // rather than asserted at once.
        waitFor(() -> "Password updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> screen() instanceof SettingsFragment);

        logIn("dai@setcoins.example", "bmoney98");
        assertEquals("Incorrect email or password", ShadowToast.getTextOfLatestToast());
        logIn("dai@setcoins.example", "b-money");
        // With no dialog left open, the login dialog has closed, so the new password was accepted.
        assertNull(dialog());
    }

    @Test
    public void anAnswerPostedAfterTheScreenWasLeftIsDropped() {
        start();
        logIn("satoshi@setcoins.example", "hodl1234");
        click(R.id.account_settings_button);
        click(R.id.change_password_container);
        // The fragment is kept so that its callbacks can still be reached after the back press
        // removes it.
        Fragment changePassword = screen();
        activity.onBackPressed();
        // Runs both the failure and the success callback as if the server answered late; neither
        // may throw or move the user off settings.
        runLatePosts(changePassword, "apiFailure", "handleUpdatedPassword");
        assertEquals(SettingsFragment.class, screen().getClass());
    }
}
