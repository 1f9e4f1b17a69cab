/*
 * Drives the three account dialogs through the real activity with the helpers from
 * SetcoinsTestCase. waitFor polls until the asynchronous answer has reached the main thread, and
 * auth reads a key from the "auth" preferences. The tests rely on the backend's seeded account
 * with password "hodl1234", id 1 and no pending key.
 */
package com.obdanex.setcoins;

import android.view.View;

import com.obdanex.setcoins.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The login and signup, confirm-email and forgot-password dialogs. */
public class AccountDialogsTest extends SetcoinsTestCase {

    @Test
    public void loginFillsTheAuthPreferencesAndRedrawsSettings() {
        start();
        // For a logged-out user, the logout cell opens the login dialog, which the typing that
        // follows needs.
        click(R.id.account_settings_button);
        click(R.id.logoutCell);
        type(R.id.login_email, "satoshi@setcoins.example");
        type(R.id.login_password, "hodl");
        click(R.id.login_button);
        // A wrong password shows the server's error as a toast and stores no userId.
        waitFor(() -> "Incorrect email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(auth("userId"));

        type(R.id.login_password, "hodl1234");
        click(R.id.login_button);
        // The dialog is gone only after SuccessfulLogin has dismissed it by its tag.
        waitFor(() -> dialog() == null);
        assertEquals("1", auth("userId"));
        assertEquals("satoshi@setcoins.example", auth("userEmail"));
        // An empty pending key marks an account as already confirmed.
        assertEquals("", auth("userPendingKey"));
        assertTrue(screen() instanceof SettingsFragment);
        // The label changes only because the activity called handleLoginStateUi on the visible
        // settings screen.
        assertEquals("Logout", text(R.id.logout_text));
    }

    @Test
    public void signupLeavesTheEmailToConfirmAndRefusesAUsedOne() {
        start();
        // With no user stored, this button opens the login and signup dialog.
        click(R.id.find_bitcoin_button);
        type(R.id.login_email, "ada@setcoins.example");
        type(R.id.login_password, "lovelace");
        click(R.id.signup_button);
        waitFor(() -> dialog() == null);
        assertTrue(activity.isUserLoggedIn());
        assertTrue(auth("userPendingKey").length() > 0);

        // After signup the pending key is non-empty, so the same button now opens the
        // confirm-email dialog instead.
        click(R.id.find_bitcoin_button);
        assertEquals("ConfirmEmailDialogFragment", dialog().getTag());
        click(R.id.resend_confirmation_email);
        waitFor(() -> text(R.id.resend_confirmation_email).equals("Confirmation link resent"));
        click(R.id.dismiss_confirm_email);
        assertNull(dialog());

        // Opens the login dialog directly with a null bundle; idleFor(0) runs the queued
        // main-thread work so that the dialog exists before typing starts.
        activity.onFragmentInteraction("Test", "LoginAndSignupDialogFragment", null);
        idleFor(0);
        type(R.id.login_email, "ada@setcoins.example");
        type(R.id.login_password, "babbage");
        click(R.id.signup_button);
        waitFor(() -> "An account with this email already exists".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void forgotPasswordSendsTheRecoveryMailAndGoesBackToLogin() {
        start();
        click(R.id.find_bitcoin_button);
        click(R.id.forgot_password_link);
        assertEquals("ForgotPasswordDialogFragment", dialog().getTag());

        type(R.id.email_field, "nobody@setcoins.example");
        click(R.id.forgot_button);
        // An unknown email gets an answer, yet the dialog stays on the form rather than showing
        // the sent message.
        waitFor(() -> find(R.id.dialog_loader).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, find(R.id.submit_recovery_email_container).getVisibility());

        type(R.id.email_field, "satoshi@setcoins.example");
        click(R.id.forgot_button);
        waitFor(() -> find(R.id.recovery_email_sent_container).getVisibility() == View.VISIBLE);
        click(R.id.dismiss_confirm_email);
        assertNull(dialog());

        click(R.id.find_bitcoin_button);
        click(R.id.forgot_password_link);
        // Cancelling, rather than dismissing, the forgot-password dialog brings the login dialog
        // back.
        dialog().getDialog().cancel();
        idleFor(0);
        assertEquals("LoginAndSignupDialogFragment", dialog().getTag());
    }
}
