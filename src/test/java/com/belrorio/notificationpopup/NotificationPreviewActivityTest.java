/*
 * Checks, on Robolectric, the screen that shows one notification handed over in the intent extra
 * "notification", which is never stored in these tests. Each test first resets AppTestSupport and
 * installs a "Mail" app, so the app name on screen has to come from the installed package. One
 * test reads every field, then clicks the copy, share and open-app links and inspects the
 * clipboard and the started intents. The other test shows how the post time decides the colour and
 * visibility of the time labels.
 */
package com.belrorio.notificationpopup;

import static com.belrorio.notificationpopup.AppTestSupport.app;
import static com.belrorio.notificationpopup.StartAndPermissionsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belrorio.notificationpopup.model.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

/** Job 8: the preview of one notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPreviewActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
        // The label "Mail" is what tAppName must show, although the notification built below
        // carries only the package name.
        AppTestSupport.installApp("com.example.mail", "Mail");
    }

    /**
     * Runs the activity through create, start and resume, with the notification as its only input.
     */
    private NotificationPreviewActivity open(Notification notification) {
        Intent intent = new Intent(app(), NotificationPreviewActivity.class).putExtra("notification", notification);
        return Robolectric.buildActivity(NotificationPreviewActivity.class, intent).setup().get();
    }

    @Test
    public void showsEveryFieldAndActsOnIt() {
        // The post time is the shadow clock's current time, so the age is about zero; that gives a
        // visible time-ago label in colorPrimary, unlike the three-day-old case in the next test.
        Notification notification = AppTestSupport.notification("com.example.mail", "Anna", "Lunch?", ShadowSystem.currentTimeMillis());
        notification.setSubText("Work");
        NotificationPreviewActivity preview = open(notification);

        assertEquals("Mail", text(preview, R.id.tAppName));
        assertEquals("com.example.mail", text(preview, R.id.tAppPackageName));
        assertEquals("Anna", text(preview, R.id.tNotificationTitle));
        assertEquals("Work", text(preview, R.id.tNotificationSubText));
        // No ticker text was set, so its view is hidden rather than left as an empty line.
        assertEquals(View.GONE, preview.findViewById(R.id.tNotificationTckerText).getVisibility());
        TextView timeAgo = preview.findViewById(R.id.tNotificationTimeAgo);
        assertEquals(View.VISIBLE, timeAgo.getVisibility());
        assertEquals(app().getColor(R.color.colorPrimary), timeAgo.getCurrentTextColor());

        preview.findViewById(R.id.lCopyNotificationSummaryText).performClick();
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
        // The copied summary joins the values with newlines in this order: an empty first line,
        // then app name, package, title, text, sub text, and finally the date exactly as
        // tNotificationDate shows it.
        assertEquals("\nMail\ncom.example.mail\nAnna\nLunch?\nWork\n" + text(preview, R.id.tNotificationDate),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        preview.findViewById(R.id.lShareNotificationSummaryText).performClick();
        // Sharing starts a chooser that wraps the real send intent in EXTRA_INTENT; only that
        // inner intent's EXTRA_TEXT is checked for the body.
        Intent share = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Lunch?"));

        preview.findViewById(R.id.lOpenAppLink).performClick();
        // The open-app link targets the market details URI, with the notification's package as the
        // id.
        assertEquals("market://details?id=com.example.mail", shadowOf(preview).getNextStartedActivity().getDataString());
    }

    @Test
    public void olderNotificationIsBlueGreyAndUnknownTimeIsHidden() {
        // 86400000 ms is one day, so this post time is three days after the epoch and long before
        // now, which turns the label blue_grey_300 instead of colorPrimary.
        NotificationPreviewActivity preview = open(AppTestSupport.notification("com.example.mail", "Old", "", 86400000L * 3));
        TextView timeAgo = preview.findViewById(R.id.tNotificationTimeAgo);
        assertEquals(app().getColor(R.color.blue_grey_300), timeAgo.getCurrentTextColor());

        // A post time of 0 means the time is unknown: both the relative and the absolute time
        // labels are hidden.
        preview = open(AppTestSupport.notification("com.example.mail", "Unknown", "", 0));
        assertEquals(View.GONE, preview.findViewById(R.id.tNotificationTimeAgo).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.tNotificationDate).getVisibility());
    }
}
