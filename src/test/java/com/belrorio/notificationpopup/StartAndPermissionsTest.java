/*
 * Launches ListPackagesActivity with the package's launch intent under different states of
 * notification access and overlay permission, set through AppTestSupport.grant, and checks which
 * screen it hands over to. It then drives the welcome screen and the overlay screen through their
 * trip to system settings; pause and resume make each screen check the permission again and change
 * its texts. The static text helper is also used by other tests.
 */
package com.belrorio.notificationpopup;

import static com.belrorio.notificationpopup.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.belrorio.notificationpopup.model.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 to 3: the start and the two permission screens. */
@RunWith(RobolectricTestRunner.class)
public class StartAndPermissionsTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    private Intent launcherIntent() {
        // Gives ListPackagesActivity the same intent a launcher tap would send.
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    @Test
    public void startWithoutNotificationAccessOpensWelcome() {
        // The first argument is notification access and the second the overlay permission, as the
        // two redirect tests show.
        AppTestSupport.grant(false, true);
        Activity list = Robolectric.buildActivity(ListPackagesActivity.class, launcherIntent()).setup().get();

        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("WELCOME", next.getStringExtra("WELCOME_CONTEXT"));
        // Besides starting the welcome screen with WELCOME_CONTEXT "WELCOME", the list screen
        // finishes itself.
        assertTrue(list.isFinishing());
    }

    @Test
    public void startWithoutOverlayOpensOverlayScreen() {
        AppTestSupport.grant(true, false);
        Activity list = Robolectric.buildActivity(ListPackagesActivity.class, launcherIntent()).setup().get();

        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(SystemAlertWindowPermissionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void startWithBothPermissionsScansAndListsApps() {
        AppTestSupport.grant(true, true);
        // Mail is installed after Zebra yet listed first, so the list is not in install order; the
        // count of 3 is more than the two apps installed here, and a freshly scanned app has
        // status 0.
        AppTestSupport.installApp("com.example.zebra", "Zebra");
        AppTestSupport.installApp("com.example.mail", "Mail");
        ListPackagesActivity list = Robolectric.buildActivity(ListPackagesActivity.class, launcherIntent()).setup().get();

        ListView listView = list.findViewById(R.id.lPackages);
        assertEquals(3, listView.getAdapter().getCount());
        App first = (App) listView.getAdapter().getItem(0);
        assertEquals("Mail", first.getApp_name());
        assertEquals(0, first.getStatus());
        // A ListView creates no row views until it is laid out, so getChildAt(0) would be null
        // without this layout call.
        listView.layout(0, 0, 480, 800);
        TextView packageName = listView.getChildAt(0).findViewById(R.id.packageName);
        assertEquals("com.example.mail", packageName.getText().toString());
    }

    @Test
    public void welcomeAsksForAccessThenContinues() {
        AppTestSupport.grant(false, false);
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = controller.get();
        assertEquals("Problem detected", text(welcome, R.id.tWelcomeTitle));
        assertTrue(text(welcome, R.id.tWelcomeMessage).startsWith("Notification Popup needs notification access"));

        welcome.findViewById(R.id.vWelcomeAction).performClick();
        // The action button opens the notification listener settings.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(welcome).getNextStartedActivity().getAction());

        // The user grants access in the settings and comes back.
        AppTestSupport.grant(true, false);
        // Pausing and resuming makes the screen read access again; the title changes, and the same
        // button now goes on to the app list and finishes the welcome screen.
        controller.pause().resume();
        assertEquals("Notification access enabled", text(welcome, R.id.tWelcomeTitle));
        welcome.findViewById(R.id.vWelcomeAction).performClick();
        assertEquals(ListPackagesActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void overlayScreenAsksForPermissionThenContinues() {
        AppTestSupport.grant(true, false);
        Intent intent = new Intent(app(), SystemAlertWindowPermissionActivity.class).putExtra("WELCOME_CONTEXT", "WELCOME");
        ActivityController<SystemAlertWindowPermissionActivity> controller =
                Robolectric.buildActivity(SystemAlertWindowPermissionActivity.class, intent).setup();
        SystemAlertWindowPermissionActivity screen = controller.get();
        assertEquals("Permission needed", text(screen, R.id.tWelcomeTitle));

        screen.findViewById(R.id.vWelcomeAction).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The overlay settings intent targets this app through a "package:" URI.
        assertEquals("package:" + app().getPackageName(), settings.getDataString());

        AppTestSupport.grant(true, true);
        controller.pause().resume();
        // Once the overlay permission is granted, resuming switches the title and message, and the
        // button continues to the app list.
        assertEquals("Overlay permission enabled", text(screen, R.id.tWelcomeTitle));
        assertTrue(text(screen, R.id.tWelcomeMessage).startsWith("Notification Popup can show"));
        screen.findViewById(R.id.vWelcomeAction).performClick();
        assertEquals(ListPackagesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reads the current text of a TextView by id; it fails if the id does not resolve to a
     * TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
