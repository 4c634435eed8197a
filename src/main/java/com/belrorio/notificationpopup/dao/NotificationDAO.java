/*
 * Reads and writes captured notifications in the notifications table through one writable
 * SQLiteDatabase opened in the constructor. Inserts and reads go through two helpers:
 * getNotificationContentValues turns a Notification into a row without its _id, and
 * cursorToNotification turns the current cursor row back into a Notification. Reads return rows
 * oldest first by post time, and deletes work by _id, by post time or on the whole table.
 * resetPrimaryKey rewrites every row so that the ids start again from 1.
 */
package com.belrorio.notificationpopup.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.notificationpopup.model.Notification;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NotificationDAO {

    public static final String TAG = "NotificationDAO";

    private Context mContext;

    // Database helper class
    private DBHelper mDbHelper;

    /**
     * Shared by every method; it is set by open and must not be used after close.
     */
    private SQLiteDatabase mDatabase;

    /**
     * The order of these names fixes the column order of query results. cursorToNotification looks
     * columns up by name, so that order does not affect the mapping.
     */
    private String[] mAllColumns = {
            DBHelper.COLUMN_NOTIFICATION_ID,
            DBHelper.COLUMN_NOTIFICATION_PACKAGE_NAME,
            DBHelper.COLUMN_NOTIFICATION_TITLE,
            DBHelper.COLUMN_NOTIFICATION_TEXT_LINES,
            DBHelper.COLUMN_NOTIFICATION_TEXT,
            DBHelper.COLUMN_NOTIFICATION_SUB_TEXT,
            DBHelper.COLUMN_NOTIFICATION_TICKER_TEXT,
            DBHelper.COLUMN_NOTIFICATION_LARGE_ICON,
            DBHelper.COLUMN_NOTIFICATION_SMALL_ICON,
            DBHelper.COLUMN_NOTIFICATION_PICTURE,
            DBHelper.COLUMN_NOTIFICATION_NOTIFICATION_ID,
            DBHelper.COLUMN_NOTIFICATION_POST_TIME,
            DBHelper.COLUMN_NOTIFICATION_READ
    };

    /**
     * The database is opened at once so callers can query right after construction; on the first
     * run this also creates the tables through DBHelper.onCreate.
     */
    public NotificationDAO(Context context) {
        this.mContext = context;
        // Create database helper instance
        mDbHelper = new DBHelper(mContext);
        try {
            open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void open() throws SQLException {
        // Get writable database
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Closing the helper also closes the database it opened.
     */
    public void close() {
        // Close database helper
        mDbHelper.close();
        mDatabase.close();
    }

    /**
     * column is pasted into the SQL as it stands, so it must be a real column name such as
     * DBHelper.COLUMN_NOTIFICATION_READ. For example, (1, COLUMN_NOTIFICATION_READ) runs "UPDATE
     * notifications SET read = 1" and marks every row read.
     */
    public void updateAllNotifications(int value, String column) {
        String sql = "UPDATE " + DBHelper.TABLE_NOTIFICATIONS + " SET " + column + " = " + String.valueOf(value);
        mDatabase.execSQL(sql);
    }

    /**
     * Works like updateAllNotifications but limited to one row, chosen by its database _id and not
     * by the Android notification id. For example, (0, 7, "read") runs "UPDATE notifications SET
     * read = 0 WHERE _id = 7".
     */
    public void updateNotification(int value, long id, String column) {
        String sql = "UPDATE " + DBHelper.TABLE_NOTIFICATIONS + " SET " + column + " = " + String.valueOf(value) + " WHERE " + DBHelper.COLUMN_NOTIFICATION_ID + " = " + String.valueOf(id);
        mDatabase.execSQL(sql);
    }

    /**
     * Returns the new row's _id, or -1 for a null notification or a failed insert, such as a null
     * text field in a NOT NULL column.
     */
    public long addNotification(Notification notification) {
        long id = -1;

        if (notification == null) {
            return id;
        }

        ContentValues values = getNotificationContentValues(notification);

        id = mDatabase.insert(DBHelper.TABLE_NOTIFICATIONS, null, values);

        return id;
    }

    /**
     * Every column except _id is mapped, so each insert gets a fresh AUTOINCREMENT id;
     * resetPrimaryKey relies on this to renumber the rows.
     */
    public ContentValues getNotificationContentValues(Notification notification) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_NOTIFICATION_PACKAGE_NAME, notification.getPackageName());
        values.put(DBHelper.COLUMN_NOTIFICATION_TITLE, notification.getTitle());
        values.put(DBHelper.COLUMN_NOTIFICATION_TEXT_LINES, notification.getTextLines());
        values.put(DBHelper.COLUMN_NOTIFICATION_TEXT, notification.getText());
        values.put(DBHelper.COLUMN_NOTIFICATION_SUB_TEXT, notification.getSubText());
        values.put(DBHelper.COLUMN_NOTIFICATION_TICKER_TEXT, notification.getTickerText());
        values.put(DBHelper.COLUMN_NOTIFICATION_LARGE_ICON, notification.getLargeIcon());
        values.put(DBHelper.COLUMN_NOTIFICATION_SMALL_ICON, notification.getSmallIcon());
        values.put(DBHelper.COLUMN_NOTIFICATION_PICTURE, notification.getPicture());
        values.put(DBHelper.COLUMN_NOTIFICATION_NOTIFICATION_ID, notification.getNotificationId());
        values.put(DBHelper.COLUMN_NOTIFICATION_POST_TIME, notification.getPostTime());
        values.put(DBHelper.COLUMN_NOTIFICATION_READ, notification.getRead());

        return values;
    }

    /**
     * Only the _id of the given notification is used, so it must come from a loaded row rather
     * than from a new, unsaved object.
     */
    public void deleteNotification(Notification notification) {
        long id = notification.get_id();
        mDatabase.delete(DBHelper.TABLE_NOTIFICATIONS, DBHelper.COLUMN_NOTIFICATION_ID + " = " + id, null);
    }

    public void deleteAllNotifications() {
        mDatabase.execSQL("DELETE FROM " + DBHelper.TABLE_NOTIFICATIONS);
    }

    /**
     * Removes the n rows with the smallest post times, that is, the oldest. For example, n = 3
     * with 10 stored rows leaves the 7 newest. A negative LIMIT means no limit in SQLite, so a
     * negative n deletes every row.
     */
    public void deleteFirstNNotifications(int n) {
        String sql = "DELETE FROM " + DBHelper.TABLE_NOTIFICATIONS
                + " WHERE _id IN"
                + " (SELECT _id FROM " + DBHelper.TABLE_NOTIFICATIONS
                + " ORDER BY " + DBHelper.COLUMN_NOTIFICATION_POST_TIME
                + " LIMIT " + String.valueOf(n) + ")";
        mDatabase.execSQL(sql);
    }

    public List<Notification> getAllNotifications() {
        List<Notification> notifications = new ArrayList<Notification>();

        // Sorted by post time ascending, so index 0 is the oldest notification.
        Cursor cursor = mDatabase.query(DBHelper.TABLE_NOTIFICATIONS, mAllColumns, null, null, null, null, DBHelper.COLUMN_NOTIFICATION_POST_TIME + " ASC");

        if (cursor != null) {
            // On an empty result isAfterLast is true at once, so the loop adds nothing and an
            // empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Notification notification = cursorToNotification(cursor);
                notifications.add(notification);
                cursor.moveToNext();
            }

            // Make sure to close the cursor
            cursor.close();
        }

        return notifications;
    }

    public List<Notification> getAllNotifications(String query) {
        List<Notification> notifications = new ArrayList<>();
        // Matches the query as a substring in any of the six text columns. whereArgs needs one
        // entry per placeholder, so both must change together. SQLite LIKE ignores case for ASCII
        // letters, and a % or _ inside query acts as a wildcard.
        String whereClause = DBHelper.COLUMN_NOTIFICATION_PACKAGE_NAME + " LIKE ? OR "
                + DBHelper.COLUMN_NOTIFICATION_TITLE + " LIKE ? OR "
                + DBHelper.COLUMN_NOTIFICATION_TEXT_LINES + " LIKE ? OR "
                + DBHelper.COLUMN_NOTIFICATION_TEXT + " LIKE ? OR "
                + DBHelper.COLUMN_NOTIFICATION_SUB_TEXT + " LIKE ? OR "
                + DBHelper.COLUMN_NOTIFICATION_TICKER_TEXT + " LIKE ?";
        String[] whereArgs = new String[] {
                "%" + query + "%",
                "%" + query + "%",
                "%" + query + "%",
                "%" + query + "%",
                "%" + query + "%",
                "%" + query + "%"
        };

        Cursor cursor = mDatabase.query(DBHelper.TABLE_NOTIFICATIONS, mAllColumns,
                whereClause, whereArgs, null, null,
                DBHelper.COLUMN_NOTIFICATION_POST_TIME + " ASC");

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Notification notification = cursorToNotification(cursor);
                notifications.add(notification);
                cursor.moveToNext();
            }

            // Make sure to close the cursor
            cursor.close();
        }

        return notifications;
    }

    /**
     * If no row has this _id, the cursor is empty and cursorToNotification returns null.
     */
    public Notification getNotificationById(long notificationId) {
        Cursor cursor = mDatabase.query(DBHelper.TABLE_NOTIFICATIONS, mAllColumns, DBHelper.COLUMN_NOTIFICATION_ID + " = ?", new String[]{String.valueOf(notificationId)}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        Notification notification = cursorToNotification(cursor);

        // Make sure to close the cursor
        cursor.close();

        return notification;
    }

    public int getNotificationsCount() {
        // COUNT(*) always yields exactly one row, so reading column 0 after moveToFirst is valid
        // even for an empty table.
        Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM " + DBHelper.TABLE_NOTIFICATIONS, null);
        cursor.moveToFirst();

        int count = cursor.getInt(0);

        // Make sure to close the cursor
        cursor.close();

        return count;
    }

    public void resetPrimaryKey() {
        // One transaction: a failure or a killed process leaves the table as it was.
        mDatabase.beginTransaction();
        try {
            List<Notification> notifications = new ArrayList<>();
            // All rows are copied into memory before the table is cleared, because these copies
            // are the only source for the reinsert.
            Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DBHelper.TABLE_NOTIFICATIONS, null);
            if (cursor.moveToFirst()) {
                do {
                    Notification notification = cursorToNotification(cursor);
                    notifications.add(notification);
                } while (cursor.moveToNext());
            }
            cursor.close();

            mDatabase.execSQL("DELETE FROM " + DBHelper.TABLE_NOTIFICATIONS);
            // AUTOINCREMENT keeps the highest used id in sqlite_sequence. Removing this table's
            // entry makes new ids start from 1 instead of continuing above the old maximum. For
            // example, rows with ids 5, 9 and 12 come back as 1, 2 and 3, in the order the SELECT
            // returned them.
            mDatabase.execSQL("DELETE FROM sqlite_sequence WHERE name = '" + DBHelper.TABLE_NOTIFICATIONS + "'");

            for (Notification notification: notifications) {
                ContentValues values = getNotificationContentValues(notification);
                // Unlike insert, insertOrThrow throws on a failed row. The catch then skips
                // setTransactionSuccessful, and endTransaction undoes the delete and the sequence
                // reset as well.
                mDatabase.insertOrThrow(DBHelper.TABLE_NOTIFICATIONS, null, values);
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Reads the row the cursor is currently on, so the caller must position the cursor first.
     * Returns null for a null or empty cursor or one without an _id column. Any other missing
     * column leaves its field at the default, and an exception part-way returns the partly filled
     * object.
     */
    private Notification cursorToNotification(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }

        Notification notification = new Notification();

        try {
            int index;

            // Identifier
            index = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_ID);
            if (index == -1) {
                return null;
            }
            notification.set_id(cursor.getLong(index));

            // Package name
            index = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_PACKAGE_NAME);
            if (index != -1) {
                notification.setPackageName(cursor.getString(index));
            }

            // Title
            index = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_TITLE);
            if (index != -1) {
                notification.setTitle(cursor.getString(index));
            }

            // Long text
            index = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_TEXT_LINES);
            if (index != -1) {
                notification.setTextLines(cursor.getString(index));
            }

            // Text
            index = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_TEXT);
            if (index != -1) {
                notification.setText(cursor.getString(index));
            }

            // Sub text
            index = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_SUB_TEXT);
            if (index != -1) {
                notification.setSubText(cursor.getString(index));
            }

            // Ticker text
            index = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_TICKER_TEXT);
            if (index != -1) {
                notification.setTickerText(cursor.getString(index));
            }

            // Large icon
            index = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_LARGE_ICON);
            if (index != -1) {
                notification.setLargeIcon(cursor.getBlob(index));
            }

            // Small icon
            index = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_SMALL_ICON);
            if (index != -1) {
                notification.setSmallIcon(cursor.getBlob(index));
            }

            // Picture
            index = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_PICTURE);
            if (index != -1) {
                notification.setPicture(cursor.getBlob(index));
            }

            // Android original ID
            index = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_NOTIFICATION_ID);
            if (index != -1) {
                notification.setNotificationId(cursor.getInt(index));
            }

            // Date post
            index = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_POST_TIME);
            if (index != -1) {
                notification.setPostTime(cursor.getLong(index));
            }

            // Read state
            index = cursor.getColumnIndex(DBHelper.COLUMN_NOTIFICATION_READ);
            if (index != -1) {
                notification.setRead(cursor.getInt(index));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notification;
    }

}
