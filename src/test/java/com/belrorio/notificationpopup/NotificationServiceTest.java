/*
 * Feeds hand-built StatusBarNotifications to NotificationService.onNotificationPosted and checks
 * what follows: the rows stored, read back through NotificationDAO, the NEW_NOTIFICATION
 * broadcast, the PopupActivity start and the status notification with id 0. setUp stores a mail
 * app and a chat app and gives them different statuses, then creates the service. The tests cover
 * field capture including styled text and images, inbox versus big-text lines, which posts are
 * dropped, and the cap of 100 stored rows.
 */
package com.belrorio.notificationpopup;

import static com.belrorio.notificationpopup.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.belrorio.notificationpopup.dao.NotificationDAO;
import com.belrorio.notificationpopup.dao.PackageDAO;
import com.belrorio.notificationpopup.model.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Job 6: capture of posted notifications. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationServiceTest {

    private NotificationService service;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        AppTestSupport.storeApps("com.example.mail", "com.example.chat");
        PackageDAO dao = new PackageDAO(app());
        // Every stored app gets status 1, then only the first app returned by getAllApps gets 0;
        // the tests below show this leaves mail captured and chat ignored.
        dao.updateAllApps(1, "status");
        dao.updateApp(0, dao.getAllApps().get(0).get_id(), "status");
        dao.close();
        // setupService creates the service and calls its onCreate, so each test starts with a
        // fresh instance.
        service = Robolectric.setupService(NotificationService.class);
    }

    private void post(String packageName, android.app.Notification notification) {
        // Every post uses id 7, a null tag and a post time of 5000 ms; the first test reads the id
        // and the time back from the stored row.
        service.onNotificationPosted(new StatusBarNotification(packageName, packageName, 7, null, 0, 0, notification,
                Process.myUserHandle(), null, 5000L));
        AppTestSupport.idle();
    }

    private android.app.Notification.Builder builder(CharSequence title, String text) {
        return new android.app.Notification.Builder(app(), "channel").setContentTitle(title).setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_info);
    }

    /**
     * Opens a fresh DAO for each read and closes it afterwards, so each call sees the table as it
     * is at that moment.
     */
    private List<Notification> stored() {
        NotificationDAO dao = new NotificationDAO(app());
        List<Notification> notifications = dao.getAllNotifications();
        dao.close();
        return notifications;
    }

    @Test
    public void notificationOfEnabledAppIsSavedAnnouncedAndPoppedUp() {
        // One 8x4 red bitmap serves as both the large icon and the big picture; the width of 8 is
        // checked after decoding the stored bytes, which shows the picture is kept as encoded
        // image data.
        Bitmap picture = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // The bold span on the title lets the test check that the row stores the plain string
        // "Anna".
        SpannableStringBuilder styledTitle = new SpannableStringBuilder("Anna");
        styledTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        android.app.Notification notification = builder(styledTitle, "Lunch?")
                .setSubText("Work").setTicker("Anna: Lunch?").setLargeIcon(picture)
                .setStyle(new android.app.Notification.BigPictureStyle().bigPicture(picture))
                .build();
        post("com.example.mail", notification);

        List<Notification> rows = stored();
        assertEquals(1, rows.size());
        Notification row = rows.get(0);
        assertEquals("com.example.mail", row.getPackageName());
        assertEquals("Anna", row.getTitle());
        assertEquals("Lunch?", row.getText());
        assertEquals("Work", row.getSubText());
        assertEquals("Anna: Lunch?", row.getTickerText());
        assertEquals(7, row.getNotificationId());
        assertEquals(5000L, row.getPostTime());
        assertNotNull(row.getLargeIcon());
        Bitmap storedPicture = BitmapFactory.decodeByteArray(row.getPicture(), 0, row.getPicture().length);
        assertEquals(8, storedPicture.getWidth());

        Intent broadcast = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals("com.belrorio.notificationpopup.NEW_NOTIFICATION", broadcast.getAction());
        // The broadcast carries the new row's _id as the long extra "id"; the default of -1 would
        // reveal a missing extra.
        assertEquals(row.get_id(), broadcast.getLongExtra("id", -1));

        assertEquals(PopupActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        NotificationManager manager = app().getSystemService(NotificationManager.class);
        android.app.Notification status = shadowOf(manager).getNotification(0);
        // The status notification counts the stored rows and uses the singular form for 1.
        assertEquals("1 notification stored", status.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void inboxLinesWinOverBigText() {
        // An InboxStyle's lines are stored joined with "\n" in textLines, and a BigTextStyle's big
        // text lands in the same field; the rows come back in the order they were posted.
        post("com.example.mail", builder("Inbox", "2 new").setStyle(new android.app.Notification.InboxStyle()
                .addLine("first").addLine("second")).build());
        post("com.example.mail", builder("Story", "short").setStyle(new android.app.Notification.BigTextStyle()
                .bigText("the long text")).build());

        assertEquals("first\nsecond", stored().get(0).getTextLines());
        assertEquals("the long text", stored().get(1).getTextLines());
    }

    @Test
    public void dropsOtherAppsEmptyAndRepeatedNotifications() {
        // Chat is not captured, and a mail notification with neither title nor text is dropped
        // too, so nothing is stored.
        post("com.example.chat", builder("Bob", "Hi").build());
        post("com.example.mail", new android.app.Notification.Builder(app(), "channel")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build());
        assertEquals(0, stored().size());

        post("com.example.mail", builder("Anna", "Lunch?").build());
        // The identical second post counts as a repeat: still one row and only one broadcast.
        post("com.example.mail", builder("Anna", "Lunch?").build());
        assertEquals(1, stored().size());
        assertEquals(1, shadowOf(app()).getBroadcastIntents().size());

        // Changing only the text makes the post new, so a second row appears.
        post("com.example.mail", builder("Anna", "Now?").build());
        assertEquals(2, stored().size());
    }

    @Test
    public void keepsTheHundredNewest() {
        // Seeds 100 rows with post times 1 to 100 ms, all older than the new post at 5000 ms.
        for (int i = 1; i <= 100; i++) {
            AppTestSupport.store(AppTestSupport.notification("com.example.mail", "old " + i, "", i));
        }
        // The 101st row pushes out the oldest ("old 1"): 100 rows remain, "old 2" is first and the
        // new one last, and the status switches to the plural "100 notifications stored".
        post("com.example.mail", builder("Anna", "Lunch?").build());

        List<Notification> rows = stored();
        assertEquals(100, rows.size());
        assertEquals("old 2", rows.get(0).getTitle());
        assertEquals("Anna", rows.get(99).getTitle());
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        assertEquals("100 notifications stored", shadowOf(manager).getNotification(0).extras
                .getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
    }
}
