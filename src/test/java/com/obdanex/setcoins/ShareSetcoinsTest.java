/*
 * Drives the referral-sharing screen reached from settings and checks what each share button hands
 * off: the clipboard, the started intents and the toasts. The first test waits for the shortened
 * link and expects exactly that link in every channel. The second shares at once, before that link
 * exists, and then leaves the screen while callbacks are still due.
 */
package com.obdanex.setcoins;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.FacebookActivity;
import com.obdanex.setcoins.fragments.ShareSetcoinsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareSetcoinsTest extends SetcoinsTestCase {

    @Test
    public void theShortReferralLinkIsSharedEachWay() {
        start();
        logIn("satoshi@setcoins.example", "hodl1234");
        activity.onFragmentInteraction("SettingsFragment", "ShareSetcoinsFragment", null);
        // Reads the private field by reflection, and the prefix check keeps the wait going until
        // the shortened link has filled it.
        waitFor(() -> screen() instanceof ShareSetcoinsFragment
                && ReflectionHelpers.<String>getField(screen(), "shortenedUrl").startsWith("https://www.googleapis.com/s/"));
        String link = ReflectionHelpers.getField(screen(), "shortenedUrl");

        click(R.id.refer_copy_clipboard_button);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        click(R.id.refer_sms_button);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("Download Setcoins to discover geo-cached Bitcoin! " + link, sms.getStringExtra("sms_body"));

        click(R.id.refer_email_button);
        // The email button starts a chooser, so the mail intent itself is the one wrapped in the
        // chooser's EXTRA_INTENT extra.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        click(R.id.refer_twitter_button);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        assertEquals("Twitter app isn't found", ShadowToast.getTextOfLatestToast());

        // From here Robolectric's startActivity throws ActivityNotFoundException for any intent no
        // registered activity resolves, so Messenger and SMS end in toasts, while Facebook sharing
        // still opens the in-app FacebookActivity.
        shadowOf(app).checkActivities(true);
        click(R.id.refer_messenger_button);
        assertEquals("You don't have Facebook Messenger installed", ShadowToast.getTextOfLatestToast());
        click(R.id.refer_sms_button);
        assertEquals("You don't have an SMS app installed", ShadowToast.getTextOfLatestToast());

        click(R.id.refer_facebook_button);
        assertEquals(FacebookActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void beforeTheShortLinkTheLongOneIsSharedAndAnswersAfterLeavingAreDropped() {
        start();
        logIn("satoshi@setcoins.example", "hodl1234");
        activity.onFragmentInteraction("SettingsFragment", "ShareSetcoinsFragment", null);
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment share = screen();
        // These calls do not wait for the short link, so the SMS body is built with the long https
        // link instead.
        find(R.id.refer_sms_button).performClick();
        String sms = shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body");
        assertTrue(sms, sms.startsWith("Download Setcoins to discover geo-cached Bitcoin! https://"));
        find(R.id.refer_facebook_button).performClick();
        assertEquals(FacebookActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onBackPressed();
        // No assertion follows, so this part passes only if the late callbacks named here run on
        // the detached fragment without throwing.
        runLatePosts(share, "apiFailure", "updateUi");
    }
}
