/*
 * Checks the SQLite layer behind NotificationDAO and PackageDAO. It covers a fresh database,
 * upgrades from schema versions 1 and 2, and counting, searching, deleting, trimming and
 * renumbering notification rows. It also checks package enable flags across rescans. Older schemas
 * are written directly with SQLiteDatabase under the same file name before any DAO opens it, so
 * opening a DAO runs the upgrade. The last test covers the pure helpers that capture relies on:
 * duplicate detection, date formatting and text checks.
 */
package com.belrorio.notificationpopup;

import static com.belrorio.notificationpopup.AppTestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.belrorio.notificationpopup.dao.NotificationDAO;
import com.belrorio.notificationpopup.dao.PackageDAO;
import com.belrorio.notificationpopup.model.App;
import com.belrorio.notificationpopup.model.Notification;
import com.belrorio.notificationpopup.util.DateHelper;
import com.belrorio.notificationpopup.util.Globals;
import com.belrorio.notificationpopup.util.NotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Job 15: the database, and the rules capture rests on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    /** A database as versions 1 and 2 of the app left it. */
    private void oldDatabase(int version) {
        // The file name must match the database the DAOs open. Otherwise a DAO would create a new
        // file and the upgrade path would never run.
        File file = app().getDatabasePath("notification.popup");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Version 2 adds the app_name column to packages. Version 1 has only package_name and
        // status.
        db.execSQL("CREATE TABLE packages(_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT NOT NULL, "
                + "status INTEGER NOT NULL" + (version == 2 ? ", app_name TEXT NOT NULL" : "") + ")");
        db.execSQL("CREATE TABLE notifications(_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT NOT NULL, "
                + "title TEXT NOT NULL, text_lines TEXT NOT NULL, text TEXT NOT NULL, sub_text TEXT NOT NULL, "
                + "ticker_text TEXT NOT NULL, large_icon BLOB, small_icon BLOB, notification_id INTEGER NOT NULL, "
                + "post_time INTEGER NOT NULL, read INTEGER NOT NULL)");
        // One package row with status 1, so the upgrade can be checked for keeping the enabled
        // flag.
        db.execSQL("INSERT INTO packages(package_name, status" + (version == 2 ? ", app_name" : "")
                + ") VALUES ('com.example.mail', 1" + (version == 2 ? ", 'Old mail'" : "") + ")");
        // This sets the schema version stored in the file, and that version is what decides which
        // upgrade steps run when a DAO opens it.
        db.setVersion(version);
        db.close();
    }

    /**
     * Runs after every kind of setup, so the created or upgraded tables must accept a notification
     * whose picture bytes round-trip, and a package rescan.
     */
    private void storesAndReadsBack() {
        Notification notification = AppTestSupport.notification("com.example.mail", "Anna", "Lunch?", 1000);
        notification.setPicture(new byte[]{1, 2, 3});
        long id = AppTestSupport.store(notification);
        NotificationDAO notifications = new NotificationDAO(app());
        Notification read = notifications.getNotificationById(id);
        notifications.close();
        assertEquals("Anna", read.getTitle());
        assertArrayEquals(new byte[]{1, 2, 3}, read.getPicture());

        AppTestSupport.installApp("com.example.mail", "Mail");
        // With no names passed this only rescans. Mail sorts before the app's own package, so it
        // is the first row.
        List<App> apps = AppTestSupport.storeApps();
        App mail = apps.get(0);
        assertEquals("com.example.mail", mail.getPackage_name());
        assertEquals("Mail", mail.getApp_name());
    }

    @Test
    public void freshInstallCreatesBothTables() {
        storesAndReadsBack();
    }

    @Test
    public void versionOneIsUpgradedInPlace() {
        oldDatabase(1);
        PackageDAO packages = new PackageDAO(app());
        // After the upgrade from version 1 the missing app name is filled with the package name,
        // and the row is still enabled.
        assertEquals("com.example.mail", packages.getAllApps().get(0).getApp_name());
        assertTrue(packages.enabledAppExists("com.example.mail") != -1);
        packages.close();
        storesAndReadsBack();
    }

    @Test
    public void versionTwoIsUpgradedInPlace() {
        oldDatabase(2);
        storesAndReadsBack();
    }

    @Test
    public void notificationsCountSearchDeleteTrimAndRenumber() {
        // Five rows with post times 1000 to 5000. Only row 4 carries ticker text.
        for (int i = 1; i <= 5; i++) {
            Notification notification = AppTestSupport.notification("com.example.app" + i, "Title " + i, "", i * 1000);
            notification.setTickerText(i == 4 ? "about lunch" : "");
            AppTestSupport.store(notification);
        }
        NotificationDAO dao = new NotificationDAO(app());
        assertEquals(5, dao.getNotificationsCount());
        // "LUNCH" finds row 4 through its ticker text regardless of case. "app2" matches a package
        // name.
        assertEquals("Title 4", dao.getAllNotifications("LUNCH").get(0).getTitle());
        assertEquals("Title 2", dao.getAllNotifications("app2").get(0).getTitle());
        assertNull(dao.getNotificationById(99));

        // The list is oldest first, so index 2 is Title 3. Deleting it leaves ids 1, 2, 4 and 5,
        // and trimming the first two leaves ids 4 and 5.
        dao.deleteNotification(dao.getAllNotifications().get(2));
        dao.deleteFirstNNotifications(2);
        List<Notification> left = dao.getAllNotifications();
        assertEquals(2, left.size());
        assertEquals("Title 4", left.get(0).getTitle());
        assertEquals(4, left.get(0).get_id());

        // Renumbering keeps the order and restarts ids at 1, so id 4 becomes 1 and id 5 becomes 2.
        dao.resetPrimaryKey();
        left = dao.getAllNotifications();
        assertEquals(1, left.get(0).get_id());
        assertEquals(2, left.get(1).get_id());
        assertEquals("Title 5", left.get(1).getTitle());
        dao.close();
    }

    @Test
    public void packagesEnabledCheckCountsAndRescan() {
        AppTestSupport.installApp("com.example.zulu", "zulu");
        List<App> apps = AppTestSupport.storeApps("com.example.Alpha");
        PackageDAO dao = new PackageDAO(app());
        // Three rows: Alpha, zulu, and the app's own package. Names sort without regard to case,
        // so lowercase "zulu" is last.
        assertEquals(3, dao.getAppsCount());
        assertEquals("Alpha", apps.get(0).getApp_name());
        assertEquals("zulu", apps.get(2).getApp_name());
        // A package that is stored but not enabled gives -1.
        assertEquals(-1L, dao.enabledAppExists("com.example.zulu"));

        // Sets the status column of zulu's row to 1. enabledAppExists then returns that row's id.
        dao.updateApp(1, apps.get(2).get_id(), "status");
        assertEquals(apps.get(2).get_id(), dao.enabledAppExists("com.example.zulu"));
        assertEquals(1, dao.getEnabledAppsCount());

        AppTestSupport.installApp("com.example.new", "New");
        // The rescan adds the new package and keeps zulu enabled, so the enabled count stays 1.
        List<App> rescanned = dao.refreshInstalledApplications(app());
        assertEquals(4, rescanned.size());
        assertEquals(1, dao.getEnabledAppsCount());

        dao.updateAllApps(1, "status");
        assertEquals(4, dao.getEnabledAppsCount());
        dao.close();
    }

    @Test
    public void captureRules() {
        Notification last = AppTestSupport.notification("com.example.mail", "Anna", "Lunch?", 1000);
        Notification again = AppTestSupport.notification("com.example.mail", "Anna", "Lunch?", 2000);
        Notification other = AppTestSupport.notification("com.example.chat", "Anna", "Lunch?", 2000);
        Notification changed = AppTestSupport.notification("com.example.mail", "Anna", "Now?", 2000);
        // With no previous notification, any notification is new. Same package, title and text
        // with only a later post time is not new. A different package or different text is new.
        assertTrue(NotificationHelper.newNotification(again, null));
        assertFalse(NotificationHelper.newNotification(again, last));
        assertTrue(NotificationHelper.newNotification(other, last));
        assertTrue(NotificationHelper.newNotification(changed, last));

        // A zero time formats to an empty string, and so does a negative time-ago value.
        assertEquals("", DateHelper.getDateTime(0));
        assertEquals("", DateHelper.getTimeAgo(-1, app()));
        assertFalse(DateHelper.getDateTime(1000).isEmpty());

        assertFalse(Globals.isValidValue("  "));
        assertFalse(Globals.isValidValue(new CharSequence[0]));
        // Null entries are skipped, so "a", null, "b" joins to two lines.
        assertEquals("a\nb", Globals.getTextFromArray(new CharSequence[]{"a", null, "b"}, "\n"));
    }
}
