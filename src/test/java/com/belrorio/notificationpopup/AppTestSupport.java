/*
 * Gives the Robolectric tests their shared setup and helpers. reset clears static state left by
 * earlier tests and makes AsyncTask work run on the calling thread. grant sets
 * notification-listener access and overlay permission. installApp and storeApps put packages into
 * the shadow package manager and into the package table. notification, store and storedCount build
 * and persist notification rows. idle drains the main looper so posted results, broadcasts and
 * dialog callbacks land before a test asserts. Each DAO helper opens its own DAO and closes it
 * before returning, so no connection outlives the call.
 */
package com.belrorio.notificationpopup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.belrorio.notificationpopup.dao.NotificationDAO;
import com.belrorio.notificationpopup.dao.PackageDAO;
import com.belrorio.notificationpopup.model.App;
import com.belrorio.notificationpopup.model.Notification;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/**
 * What the tests share: the device state a user sets (permissions, installed apps), stored rows,
 * and running background tasks in order on the calling thread.
 */
final class AppTestSupport {

    private AppTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears what lives in static fields between tests, and runs AsyncTasks in place. */
    static void reset() {
        // The background step of each task now finishes as soon as it is executed, but what the
        // task posts back to the main looper still waits, which is why tests call idle() before
        // checking results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The app list, the popup activity reference and billing state sit in static fields, so
        // without these lines one test's data would leak into the next.
        ListPackagesActivity.mFullList.clear();
        ListPackagesActivity.mListPackages.clear();
        PopupActivity.activity = null;
        BillingClient.resetForTest();
    }

    static void grant(boolean notificationAccess, boolean overlay) {
        // The value names this package and the listener class, joined by a slash. When access is
        // withheld the setting is overwritten, so a grant made earlier in the same test does not
        // carry over.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                notificationAccess ? app().getPackageName() + "/" + NotificationService.class.getName() : "");
        ShadowSettings.setCanDrawOverlays(overlay);
    }

    static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
        // Each package also gets a plain gray icon, so code that loads application icons finds
        // one.
        shadowOf(app().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));
    }

    /** Installs the apps and stores them as the app list's first load does. */
    static List<App> storeApps(String... packageNames) {
        for (String packageName : packageNames) {
            // The label is the text after the last dot, so "com.example.Alpha" becomes "Alpha". A
            // name with no dot gives lastIndexOf -1, and the whole name is used.
            installApp(packageName, packageName.substring(packageName.lastIndexOf('.') + 1));
        }
        PackageDAO dao = new PackageDAO(app());
        // With no names passed this still rescans every installed package, which is how
        // DatabaseTest records an app installed earlier.
        List<App> apps = dao.refreshInstalledApplications(app());
        dao.close();
        return apps;
    }

    static Notification notification(String packageName, String title, String text, long postTime) {
        Notification notification = new Notification();
        notification.setPackageName(packageName);
        notification.setTitle(title);
        notification.setText(text);
        notification.setTextLines("");
        notification.setSubText("");
        notification.setTickerText("");
        notification.setPostTime(postTime);
        return notification;
    }

    static long store(Notification notification) {
        NotificationDAO dao = new NotificationDAO(app());
        long id = dao.addNotification(notification);
        dao.close();
        // The row id is written back onto the object so later lookups or deletes through the same
        // object hit the stored row.
        notification.set_id(id);
        return id;
    }

    static int storedCount() {
        NotificationDAO dao = new NotificationDAO(app());
        int count = dao.getNotificationsCount();
        dao.close();
        return count;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Presses the positive button of the confirmation dialog shown last. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's click handler may post work, so the looper is drained before the caller
        // asserts.
        idle();
    }
}
