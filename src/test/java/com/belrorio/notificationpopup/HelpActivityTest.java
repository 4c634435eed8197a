/*
 * Opens the help screen with different intent extras and checks which rows show. It also checks
 * that tapping the link row starts a browser view and tapping the support row starts an email
 * intent. Empty detail extras hide their views, a missing link hides the link row, and a missing
 * title falls back to the app name.
 */
package com.belrorio.notificationpopup;

import static com.belrorio.notificationpopup.AppTestSupport.app;
import static com.belrorio.notificationpopup.StartAndPermissionsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the help screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    @Test
    public void showsRowsWithTextAndOpensLinkAndSupport() {
        // Both detail extras are empty strings, and their views end up hidden, the same as absent
        // text.
        Intent intent = new Intent(app(), HelpActivity.class)
                .putExtra("HELP_TITLE", "Help me")
                .putExtra("HELP_DETAIL", "")
                .putExtra("HELP_LINK", "https://docs.app.example/help")
                .putExtra("HELP_LINK_TITLE", "Troubleshooting")
                .putExtra("HELP_LINK_DETAIL", "");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();

        assertEquals("Help me", text(help, R.id.tHelpTitle));
        assertEquals(View.GONE, help.findViewById(R.id.tHelpDetail).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.tHelpLinkDetail).getVisibility());
        assertEquals(View.VISIBLE, help.findViewById(R.id.tHelpLinkTitle).getVisibility());

        help.findViewById(R.id.vHelp).performClick();
        // Intents the activity starts are queued on its shadow and taken off in order.
        Intent browser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://docs.app.example/help", browser.getDataString());

        help.findViewById(R.id.vSupport).performClick();
        Intent email = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The email has one recipient, and its subject is the app name followed by its version.
        assertArrayEquals(new String[]{"support@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Notification Popup 1.0", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void linkRowIsHiddenWithoutLink() {
        Intent intent = new Intent(app(), HelpActivity.class).putExtra("HELP_DETAIL", "Details");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        // With no HELP_TITLE the title shows the app name.
        assertEquals("Notification Popup", text(help, R.id.tHelpTitle));
        assertEquals(View.GONE, help.findViewById(R.id.vHelp).getVisibility());
    }
}
