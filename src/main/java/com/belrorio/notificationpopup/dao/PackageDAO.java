package com.belrorio.notificationpopup.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.notificationpopup.model.App;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the packages table, the apps whose notifications may be recorded; the writable
 * database is opened in the constructor and held until close().
 */
public class PackageDAO {

    public static final String TAG = "PackageDAO";

    private Context mContext;

    // Database helper class
    private DBHelper mDbHelper;

    private SQLiteDatabase mDatabase;

    private String[] mAllColumns = {
            DBHelper.COLUMN_PACKAGE_ID,
            DBHelper.COLUMN_PACKAGE_NAME,
            DBHelper.COLUMN_PACKAGE_APP_NAME,
            DBHelper.COLUMN_PACKAGE_STATUS
    };

    public PackageDAO(Context context) {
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

    public void close() {
        // Close database helper
        mDbHelper.close();
        mDatabase.close();
    }

    /**
     * Returns the _id of the row of packageName when that app is enabled (status 1), else -1.
     */
    public long enabledAppExists(String packageName) {
        long id = -1;
        Cursor cursor = mDatabase.query(DBHelper.TABLE_PACKAGES, new String[]{DBHelper.COLUMN_PACKAGE_ID},
                DBHelper.COLUMN_PACKAGE_NAME + " = ? AND " + DBHelper.COLUMN_PACKAGE_STATUS + " = 1",
                new String[]{packageName}, null, null, null);
        if (cursor.moveToFirst()) {
            id = cursor.getLong(0);
        }
        cursor.close();
        return id;
    }

    public int getAppsCount() {
        return (int) DatabaseUtils.queryNumEntries(mDatabase, DBHelper.TABLE_PACKAGES);
    }

    public int getEnabledAppsCount() {
        return (int) DatabaseUtils.queryNumEntries(mDatabase, DBHelper.TABLE_PACKAGES,
                DBHelper.COLUMN_PACKAGE_STATUS + " = ?", new String[]{"1"});
    }

    /**
     * Every stored app, sorted by app name (by package name while it has none).
     */
    public List<App> getAllApps() {
        List<App> apps = new ArrayList<>();
        Cursor cursor = mDatabase.query(DBHelper.TABLE_PACKAGES, mAllColumns, null, null, null, null,
                "IFNULL(" + DBHelper.COLUMN_PACKAGE_APP_NAME + ", " + DBHelper.COLUMN_PACKAGE_NAME + ") COLLATE NOCASE ASC");
        while (cursor.moveToNext()) {
            apps.add(cursorToApp(cursor));
        }
        // Make sure to close the cursor
        cursor.close();
        return apps;
    }

    /**
     * column must be one of the DBHelper column names; only the row whose _id equals id changes.
     */
    public void updateApp(int value, long id, String column) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        mDatabase.update(DBHelper.TABLE_PACKAGES, values, DBHelper.COLUMN_PACKAGE_ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Same rule for column; every row is updated, for example status = 1 for all.
     */
    public void updateAllApps(int value, String column) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        mDatabase.update(DBHelper.TABLE_PACKAGES, values, null, null);
    }

    /**
     * Scans the installed applications: an app not stored yet is added disabled, a stored one keeps
     * its status and gets its current label. Returns all stored apps.
     */
    public List<App> refreshInstalledApplications(Context context) {
        PackageManager pm = context.getPackageManager();
        for (ApplicationInfo info : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
            ContentValues values = new ContentValues();
            values.put(DBHelper.COLUMN_PACKAGE_APP_NAME, pm.getApplicationLabel(info).toString());
            String[] whereArgs = new String[]{info.packageName};
            if (mDatabase.update(DBHelper.TABLE_PACKAGES, values, DBHelper.COLUMN_PACKAGE_NAME + " = ?", whereArgs) == 0) {
                values.put(DBHelper.COLUMN_PACKAGE_NAME, info.packageName);
                values.put(DBHelper.COLUMN_PACKAGE_STATUS, 0);
                mDatabase.insert(DBHelper.TABLE_PACKAGES, null, values);
            }
        }
        return getAllApps();
    }

    private App cursorToApp(Cursor cursor) {
        App app = new App();
        app.set_id(cursor.getLong(cursor.getColumnIndex(DBHelper.COLUMN_PACKAGE_ID)));
        app.setPackage_name(cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_PACKAGE_NAME)));
        // A row kept from database version 1 has no name until a refresh stores its label
        String appName = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_PACKAGE_APP_NAME));
        app.setApp_name(appName != null ? appName : app.getPackage_name());
        app.setStatus(cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_PACKAGE_STATUS)));
        return app;
    }
}
