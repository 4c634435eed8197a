/*
 * Checks the installed-apps screen and its options menu. setUp grants both permissions, installs
 * five packages and opens the activity, which lists them together with the app's own package, six
 * rows in all. Helpers find rows by label, tap them and drain the looper, and read a package's
 * enabled id back through PackageDAO. The tests cover enabling and disabling, the free-user limit,
 * search with suggestions, bulk enable and disable, refresh, and every menu item that starts
 * another screen, a settings page or a link.
 */
package com.belrorio.notificationpopup;

import static com.belrorio.notificationpopup.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.belrorio.notificationpopup.dao.PackageDAO;
import com.belrorio.notificationpopup.model.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Jobs 4 and 5: the app list and its menu. */
@RunWith(RobolectricTestRunner.class)
public class ListPackagesActivityTest {

    private ListPackagesActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        AppTestSupport.grant(true, true);
        for (String name : new String[]{"Alpha", "Bravo", "Charlie", "Delta", "Echo"}) {
            AppTestSupport.installApp("com.example." + name.toLowerCase(), name);
        }
        activity = Robolectric.buildActivity(ListPackagesActivity.class).setup().get();
        list = activity.findViewById(R.id.lPackages);
    }

    /**
     * Rows are looked up again on each call. A missing label fails the test with that label as the
     * message.
     */
    private App row(String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            App app = (App) list.getAdapter().getItem(i);
            if (app.getApp_name().equals(name)) {
                return app;
            }
        }
        throw new AssertionError(name);
    }

    private void tap(String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by identity against the row just found, then clicks that position. Nothing
            // happens if the label is absent.
            if (list.getAdapter().getItem(i) == row(name)) {
                list.performItemClick(null, i, 0);
                AppTestSupport.idle();
                return;
            }
        }
    }

    private long enabledId(String name) {
        PackageDAO dao = new PackageDAO(app());
        // -1 means the package is not enabled.
        long id = dao.enabledAppExists("com.example." + name.toLowerCase());
        dao.close();
        return id;
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        AppTestSupport.idle();
    }

    @Test
    public void tapEnablesAtOnceAndDisablesAfterConfirmation() {
        // Enabling happens on the tap, with no dialog.
        tap("Alpha");
        assertEquals(1, row("Alpha").getStatus());
        assertNotEquals(-1L, enabledId("Alpha"));
        assertEquals("Notifications of this app will be recorded", AppTestSupport.latestToast());

        // Tapping an enabled app only asks. Status stays 1 until confirm().
        tap("Alpha");
        assertEquals(1, row("Alpha").getStatus());
        AppTestSupport.confirm();
        assertEquals(0, row("Alpha").getStatus());
        assertEquals(-1L, enabledId("Alpha"));
    }

    @Test
    public void ownPackageIsRefused() {
        // The app's own package is listed but cannot be enabled.
        tap("Notification Popup");
        assertEquals("Something went wrong", AppTestSupport.latestToast());
        assertEquals(0, row("Notification Popup").getStatus());
    }

    @Test
    public void freeUserEnablesAtMostThreeApps() {
        tap("Alpha");
        tap("Bravo");
        tap("Charlie");
        // Starts left by earlier taps are dropped, so the next started intent can only come from
        // the fourth tap.
        shadowOf(app()).clearNextStartedActivities();
        tap("Delta");

        assertEquals(0, row("Delta").getStatus());
        Intent premium = shadowOf(app()).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals("Unlimited apps", premium.getStringExtra("PREMIUM_TITLE"));

        // Storing the premium product id as true in the "inapp" preferences is enough for the same
        // tap to go through.
        app().getSharedPreferences("inapp", 0).edit().putBoolean("com.belrorio.notificationpopup.inapp.premium", true).commit();
        tap("Delta");
        assertEquals(1, row("Delta").getStatus());
    }

    @Test
    public void searchSuggestsFiltersAndBackRestores() {
        AutoCompleteTextView search = activity.findViewById(R.id.eSetText);
        search.setText("cha");
        // Suggestions match regardless of case, so "cha" offers "Charlie".
        assertEquals("Charlie", search.getAdapter().getItem(0));

        activity.findViewById(R.id.bSearchApp).performClick();
        // Until the load ends, the shown adapter keeps the rows the list view was told of.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        AppTestSupport.idle();
        assertEquals(1, list.getAdapter().getCount());

        // Back while filtered restores all six rows and clears the search text without finishing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppTestSupport.idle();
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("", search.getText().toString());
        assertFalse(activity.isFinishing());

        search.setText("echo");
        activity.findViewById(R.id.bSearchApp).performClick();
        AppTestSupport.idle();
        assertEquals(1, list.getAdapter().getCount());
        // Cancel first clears the text, then restores the full list.
        activity.findViewById(R.id.bCancelText).performClick();
        activity.findViewById(R.id.bCancelText).performClick();
        AppTestSupport.idle();
        assertEquals(6, list.getAdapter().getCount());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuEnablesDisablesAndRefreshes() {
        // With nothing enabled, disable-all still asks, and after confirmation it shows "No data".
        menu(R.id.disableAll);
        AppTestSupport.confirm();
        assertEquals("No data", AppTestSupport.latestToast());

        // Enable-all applies at once, with no confirmation.
        menu(R.id.enableAll);
        assertEquals(1, row("Echo").getStatus());
        assertEquals("All apps enabled", AppTestSupport.latestToast());

        menu(R.id.disableAll);
        AppTestSupport.confirm();
        assertEquals(0, row("Echo").getStatus());
        assertEquals("All apps disabled", AppTestSupport.latestToast());

        AppTestSupport.installApp("com.example.foxtrot", "Foxtrot");
        // Refresh rescans installed packages and picks up Foxtrot, giving seven rows.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(list.getCount(), list.getAdapter().getCount());
        AppTestSupport.idle();
        assertEquals(7, list.getAdapter().getCount());
    }

    @Test
    public void menuViewersNeedStoredNotifications() {
        // With no stored notifications, the list item shows a toast and the popup item starts
        // nothing.
        menu(R.id.notifications);
        assertEquals("No notifications stored yet", AppTestSupport.latestToast());
        menu(R.id.popup);
        assertNull(shadowOf(app()).getNextStartedActivity());

        AppTestSupport.store(AppTestSupport.notification("com.example.alpha", "Hi", "There", 1000));
        menu(R.id.notifications);
        assertEquals(ListNotificationsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        menu(R.id.popup);
        assertEquals(PopupActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensScreensSettingsAndLinks() {
        // Items and expected values pair by index. An explicit intent is compared by class name,
        // an implicit one by its action.
        int[] items = {R.id.theme, R.id.goPremium, R.id.donate, R.id.help, R.id.ttsSettings,
                R.id.notificationListenerSettings, R.id.overlaySettings, R.id.share, R.id.rate, R.id.emailSupport, R.id.moreApps};
        String[] expected = {ThemeActivity.class.getName(), PremiumActivity.class.getName(), DonateActivity.class.getName(),
                HelpActivity.class.getName(), "com.android.settings.TTS_SETTINGS", "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                "android.settings.action.MANAGE_OVERLAY_PERMISSION", Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, Intent.ACTION_SENDTO, Intent.ACTION_VIEW};
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            // Some items start from the activity and others from the application context, so both
            // queues are checked.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started == null) {
                started = shadowOf(app()).getNextStartedActivity();
            }
            String what = started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
            assertEquals(expected[i], what);
        }

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(ConnectivityManager.class);
        // With no active network, the three link items show the offline toast and start nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int item : new int[]{R.id.rate, R.id.emailSupport, R.id.moreApps}) {
            menu(item);
            assertEquals("You are not online", AppTestSupport.latestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
