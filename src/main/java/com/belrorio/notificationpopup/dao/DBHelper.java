/*
 * Creates and migrates the app's SQLite database. The database holds a packages table of apps with
 * a name and a status, and a notifications table of captured notification content.
 * SQLiteOpenHelper calls onCreate when no database exists and onUpgrade when the stored version is
 * lower than DATABASE_VERSION. The column-name constants are used by NotificationDAO as well, so
 * the schema and the queries share one set of names.
 */
package com.belrorio.notificationpopup.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

    public static final String TAG = "DBHelper";

    public static final String DATABASE_NAME = "notification.popup";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs. Each bump
     * needs a matching step there, and the new column also has to be added to the CREATE
     * statements.
     */
    private static final int DATABASE_VERSION = 3;

    public static final String TABLE_PACKAGES = "packages";

    public static final String COLUMN_PACKAGE_ID = "_id";
    public static final String COLUMN_PACKAGE_NAME = "package_name";
    public static final String COLUMN_PACKAGE_APP_NAME = "app_name";
    public static final String COLUMN_PACKAGE_STATUS = "status";

    public static final String TABLE_NOTIFICATIONS = "notifications";

    public static final String COLUMN_NOTIFICATION_ID = "_id";
    public static final String COLUMN_NOTIFICATION_PACKAGE_NAME  = "package_name";
    public static final String COLUMN_NOTIFICATION_TITLE = "title";
    public static final String COLUMN_NOTIFICATION_TEXT_LINES = "text_lines";
    public static final String COLUMN_NOTIFICATION_TEXT = "text";
    public static final String COLUMN_NOTIFICATION_SUB_TEXT = "sub_text";
    public static final String COLUMN_NOTIFICATION_TICKER_TEXT = "ticker_text";
    public static final String COLUMN_NOTIFICATION_SMALL_ICON = "small_icon";
    public static final String COLUMN_NOTIFICATION_PICTURE = "picture";
    public static final String COLUMN_NOTIFICATION_LARGE_ICON = "large_icon";
    public static final String COLUMN_NOTIFICATION_NOTIFICATION_ID = "notification_id";
    public static final String COLUMN_NOTIFICATION_POST_TIME = "post_time";
    public static final String COLUMN_NOTIFICATION_READ = "read";

    /**
     * The fresh-install schema must already contain every column that the upgrade steps add,
     * because onUpgrade is not run for a newly created database.
     */
    private static final String SQL_CREATE_TABLE_PACKAGES = "CREATE TABLE " + TABLE_PACKAGES + "("
            + COLUMN_PACKAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_PACKAGE_NAME + " TEXT NOT NULL, "
            + COLUMN_PACKAGE_STATUS + " INTEGER NOT NULL, "
            + COLUMN_PACKAGE_APP_NAME + " TEXT NOT NULL " + ");";

    /**
     * The text columns are NOT NULL, so inserting a notification with a null title, text or other
     * text field fails. The icon and picture blobs may be null.
     */
    private static final String SQL_CREATE_TABLE_NOTIFICATIONS = "CREATE TABLE " + TABLE_NOTIFICATIONS + "("
            + COLUMN_NOTIFICATION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_NOTIFICATION_PACKAGE_NAME + " TEXT NOT NULL, "
            + COLUMN_NOTIFICATION_TITLE + " TEXT NOT NULL, "
            + COLUMN_NOTIFICATION_TEXT_LINES + " TEXT NOT NULL, "
            + COLUMN_NOTIFICATION_TEXT + " TEXT NOT NULL, "
            + COLUMN_NOTIFICATION_SUB_TEXT + " TEXT NOT NULL, "
            + COLUMN_NOTIFICATION_TICKER_TEXT + " TEXT NOT NULL, "
            + COLUMN_NOTIFICATION_LARGE_ICON + " BLOB, "
            + COLUMN_NOTIFICATION_SMALL_ICON + " BLOB, "
            + COLUMN_NOTIFICATION_PICTURE + " BLOB, "
            + COLUMN_NOTIFICATION_NOTIFICATION_ID + " INTEGER NOT NULL, "
            + COLUMN_NOTIFICATION_POST_TIME + " INTEGER NOT NULL, "
            + COLUMN_NOTIFICATION_READ + " INTEGER NOT NULL" + ");";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Opens the same database name and version as the one-argument constructor; only the cursor
     * factory is passed on.
     */
    public DBHelper(Context context, String dbPath, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(SQL_CREATE_TABLE_PACKAGES);
        database.execSQL(SQL_CREATE_TABLE_NOTIFICATIONS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading the database from version " + oldVersion + " to " + newVersion);
        // The steps run in order and each one checks only the old version. A database at version 1
        // gets both steps, while one at version 2 gets only the step for version 3.
        if (oldVersion < 2) {
            upgradeVersion2(db);
        }
        if (oldVersion < 3) {
            upgradeVersion3(db);
        }
    }

    public void upgradeVersion2(SQLiteDatabase db) {
        // SQLite cannot add a NOT NULL column without a default, so the column is added as
        // nullable and existing rows get a NULL app name.
        db.execSQL("ALTER TABLE " + TABLE_PACKAGES + " ADD COLUMN " + COLUMN_PACKAGE_APP_NAME + " TEXT;");
    }

    public void upgradeVersion3(SQLiteDatabase db) {
        // Notification rows that existed before this step get a NULL picture.
        db.execSQL("ALTER TABLE " + TABLE_NOTIFICATIONS + " ADD COLUMN " + COLUMN_NOTIFICATION_PICTURE + " BLOB;");
    }

}
