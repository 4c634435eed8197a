/*
 * Stateless static helpers that work only from their arguments, the system services of the given
 * Context, and named preference files. Every save and load goes through getPreferences, so a key
 * must be read back with the same preferences name and the same type it was saved with. Each
 * launch of another app's activity ends in the private startExternalActivity, which turns a
 * missing handler into an error toast.
 */
package com.belrorio.notificationpopup.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.belrorio.notificationpopup.R;

import java.util.List;

/**
 * Helpers shared by the screens and the service: value checks, preferences, permissions,
 * broadcasts and the activities of other apps.
 */
public class Globals {

    public static final String TAG = "Globals";

    /**
     * Not null and not blank.
     */
    public static boolean isValidValue(CharSequence value) {
        // trim() strips leading and trailing characters up to the space character, so " \t" is
        // invalid while " a " is valid.
        return value != null && value.toString().trim().length() > 0;
    }

    /**
     * Not null and not empty.
     */
    public static boolean isValidValue(Object[] values) {
        return values != null && values.length > 0;
    }

    /**
     * Not null and not empty.
     */
    public static boolean isValidValue(List<?> values) {
        return values != null && !values.isEmpty();
    }

    /**
     * Joins the non-null items with the separator, e.g. ["a", "b"] and "\n" give "a\nb".
     */
    public static String getTextFromArray(CharSequence[] values, String separator) {
        StringBuilder text = new StringBuilder();
        for (CharSequence value : values) {
            if (value == null) {
                continue;
            }
            // The separator goes before every appended item except the first, so nulls leave no
            // doubled separators: ["a", null, "b"] with ", " gives "a, b", and an empty or
            // all-null array gives "". A null array throws at the loop.
            if (text.length() > 0) {
                text.append(separator);
            }
            text.append(value);
        }
        return text.toString();
    }

    public static void sendGenericBroadcast(Context context, String action, Bundle bundle) {
        Intent intent = new Intent(action);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.sendBroadcast(intent);
    }

    /**
     * True when this app's listener is enabled in the system's notification listener settings.
     */
    public static boolean isNLServiceRunning(Context context) {
        // The setting lists enabled listeners as package/class names; the trailing slash keeps a
        // package such as a.bc from matching a.b. A null setting means none is enabled.
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        return listeners != null && listeners.contains(context.getPackageName() + "/");
    }

    public static boolean canDrawOverlays(Context context) {
        // Before API 23 the overlay permission is granted at install and Settings.canDrawOverlays
        // does not exist; the short-circuit keeps that call from running there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static void startGenericActivity(Context context, Bundle bundle, int flags, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Flags are OR-ed in; starting from a non-activity Context needs FLAG_ACTIVITY_NEW_TASK,
        // which PopupHelper passes.
        intent.addFlags(flags);
        context.startActivity(intent);
    }

    /**
     * Opens the uri with the action, e.g. a store page or a web link.
     */
    public static void startExternalActivity(String uri, String action, Activity activity) {
        startExternalActivity(new Intent(action, Uri.parse(uri)), activity);
    }

    /**
     * Shares the text as plain text through a chooser.
     */
    public static void startExternalActivity(String text, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startExternalActivity(Intent.createChooser(intent, null), activity);
    }

    public static void startEmailActivity(Activity activity, String[] to, String subject, String body) {
        // A bare mailto: uri with ACTION_SENDTO limits the handlers to email apps; recipients go
        // in EXTRA_EMAIL as an array.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startExternalActivity(intent, activity);
    }

    private static void startExternalActivity(Intent intent, Activity activity) {
        // Only ActivityNotFoundException is caught: with no app for the intent the user sees the
        // error toast instead of a crash; other exceptions still propagate.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToastMessage(activity.getString(R.string.error), activity);
        }
    }

    public static String getSupportEmailSubject(Activity activity) {
        String subject = activity.getString(R.string.app_name);
        try {
            // If the lookup fails the exception is only printed and the subject stays the bare app
            // name, without a version.
            subject += " " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subject;
    }

    public static void savePreferences(String key, boolean value, String preferencesName, Context context) {
        getPreferences(preferencesName, context).edit().putBoolean(key, value).apply();
    }

    public static void savePreferences(String key, int value, String preferencesName, Context context) {
        getPreferences(preferencesName, context).edit().putInt(key, value).apply();
    }

    /**
     * Saves value, or defaultValue when value is not valid.
     */
    public static void savePreferences(String key, String value, String preferencesName, Context context, String defaultValue) {
        // A null or blank value such as "  " stores defaultValue instead, so a later load returns
        // that default rather than blank text.
        getPreferences(preferencesName, context).edit().putString(key, isValidValue(value) ? value : defaultValue).apply();
    }

    public static int loadIntPreferences(String key, String preferencesName, Context context, int defaultValue) {
        // These loads throw ClassCastException if the key was saved with another type, so each key
        // must keep one type.
        return getPreferences(preferencesName, context).getInt(key, defaultValue);
    }

    public static boolean loadBooleanPreferences(String key, String preferencesName, Context context, boolean defaultValue) {
        return getPreferences(preferencesName, context).getBoolean(key, defaultValue);
    }

    public static String loadStringPreferences(String key, String preferencesName, Context context, String defaultValue) {
        return getPreferences(preferencesName, context).getString(key, defaultValue);
    }

    private static SharedPreferences getPreferences(String preferencesName, Context context) {
        // The same name always opens the same private file: "preferences" holds the consent and
        // region flags, "inapp" the premium flag.
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    /**
     * The premium flag that only the purchase code writes.
     */
    public static boolean isPremiumUser(Context context) {
        return loadBooleanPreferences("com.belrorio.notificationpopup.inapp.premium", "inapp", context, false);
    }

    /**
     * The region flag the app list saves after the consent update.
     */
    public static boolean isRequestLocationInEeaOrUnknown(Context context) {
        return loadBooleanPreferences("is_eea_or_unknown", "preferences", context, false);
    }

    public static void showToastMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static String getStringFromResources(int id, Context context) {
        return context.getResources().getString(id);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as disconnected.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Starts the app's launcher activity; an app without one shows the unavailable message.
     */
    public static void openApp(Context context, String packageName) {
        // Null for a package that has no launcher activity or is not installed, which ends in the
        // unavailable toast.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            showToastMessage(context.getString(R.string.unavailable), context);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void copyToClipboard(String text, Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.app_name), text));
    }
}
