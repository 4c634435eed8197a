/*
 * Checks the stored-notifications list screen. setUp stores two rows and posts the status
 * notification for them before the activity opens. The tests then drive search, cancel and back,
 * long-press delete, delete-all, refresh and the two app broadcasts. After each change they check
 * the adapter, the stored count, the status notification's text or removal, and the toasts.
 * Searches and reloads run as tasks whose results land only after idle().
 */
package com.belrorio.notificationpopup;

import static com.belrorio.notificationpopup.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belrorio.notificationpopup.model.Notification;
import com.belrorio.notificationpopup.util.Globals;
import com.belrorio.notificationpopup.util.PopupHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Job 7: the notifications list. */
@RunWith(RobolectricTestRunner.class)
public class ListNotificationsActivityTest {

    private ListNotificationsActivity activity;
    private ListView list;
    private NotificationManager manager;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        // "Second" is stored first with the later post time. "First" still appears at the top of
        // the list, so rows are ordered by post time, not by id.
        AppTestSupport.store(AppTestSupport.notification("com.example.mail", "Second", "about lunch", 2000));
        AppTestSupport.store(AppTestSupport.notification("com.example.chat", "First", "hello", 1000));
        manager = app().getSystemService(NotificationManager.class);
        // The status notification is posted for two stored rows, so the delete tests can see it
        // rewritten or removed.
        PopupHelper.showNotification(app(), PopupHelper.getNotificationText(app(), 2));
        activity = Robolectric.buildActivity(ListNotificationsActivity.class).setup().get();
        list = activity.findViewById(R.id.lNotifications);
    }

    private Notification row(int position) {
        return (Notification) list.getAdapter().getItem(position);
    }

    @Test
    public void listsOldestFirstAndScrollsToTheNewest() {
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("First", row(0).getTitle());
        assertEquals("Second", row(1).getTitle());
        // The list opens scrolled to the last, newest row.
        assertEquals(1, list.getSelectedItemPosition());
    }

    @Test
    public void searchCancelAndBack() {
        EditText search = activity.findViewById(R.id.eSetText);
        search.setText("lunch");
        activity.findViewById(R.id.bSearchNotification).performClick();
        // Until the load ends, the shown adapter keeps the rows the list view was told of.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        AppTestSupport.idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Second", row(0).getTitle());

        // Back while a search is shown restores the full list instead of leaving the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppTestSupport.idle();
        assertEquals(2, list.getAdapter().getCount());

        search.setText("com.example.chat");
        activity.findViewById(R.id.bSearchNotification).performClick();
        AppTestSupport.idle();
        assertEquals("First", row(0).getTitle());
        // The first tap clears the text and the second reloads the full list.
        activity.findViewById(R.id.bCancelText).performClick();
        activity.findViewById(R.id.bCancelText).performClick();
        AppTestSupport.idle();
        assertEquals(2, list.getAdapter().getCount());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With no search active, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressDeletesAfterConfirmation() {
        // The long press only asks for confirmation, so the stored count is still 2 until
        // confirm().
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(2, AppTestSupport.storedCount());
        AppTestSupport.confirm();

        assertEquals(1, AppTestSupport.storedCount());
        assertEquals(1, list.getAdapter().getCount());
        // The status notification is rewritten with the new count of 1.
        assertEquals("1 notification stored", shadowOf(manager).getNotification(0).extras
                .getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertEquals("Notification deleted", AppTestSupport.latestToast());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AppTestSupport.confirm();
        assertEquals(0, AppTestSupport.storedCount());
        // Deleting the last row removes the status notification and shows the empty-list view.
        assertNull(shadowOf(manager).getNotification(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lEmptyListNotifications).getVisibility());
    }

    @Test
    public void menuDeletesAllAndRefreshes() {
        AppTestSupport.store(AppTestSupport.notification("com.example.mail", "Third", "", 3000));
        // "Third" was stored after the screen opened, and only the refresh item reloads it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refreshNotifications));
        assertEquals(list.getCount(), list.getAdapter().getCount());
        AppTestSupport.idle();
        assertEquals(3, list.getAdapter().getCount());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.deleteAllNotifications));
        AppTestSupport.confirm();
        assertEquals(0, AppTestSupport.storedCount());
        assertEquals(0, list.getAdapter().getCount());
        assertNull(shadowOf(manager).getNotification(0));
        assertEquals("Notifications deleted", AppTestSupport.latestToast());
    }

    @Test
    public void broadcastsAddTheNewRowOrReload() {
        long id = AppTestSupport.store(AppTestSupport.notification("com.example.mail", "Live", "", 3000));
        Bundle bundle = new Bundle();
        bundle.putLong("id", id);
        // NEW_NOTIFICATION with an "id" appends that one row at the end. REFRESH without a bundle
        // reloads every row.
        Globals.sendGenericBroadcast(app(), "com.belrorio.notificationpopup.NEW_NOTIFICATION", bundle);
        AppTestSupport.idle();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Live", row(2).getTitle());

        AppTestSupport.store(AppTestSupport.notification("com.example.mail", "Quiet", "", 4000));
        Globals.sendGenericBroadcast(app(), "com.belrorio.notificationpopup.REFRESH", null);
        AppTestSupport.idle();
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void tapOpensThePreview() {
        // Position 1 is "Second". The preview screen receives that row as a serializable extra.
        list.performItemClick(null, 1, 0);
        Intent preview = shadowOf(app()).getNextStartedActivity();
        assertEquals(NotificationPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("Second", ((Notification) preview.getSerializableExtra("notification")).getTitle());
    }
}
