package com.belrorio.notificationpopup.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.belrorio.notificationpopup.PopupActivity;
import com.belrorio.notificationpopup.R;
import com.belrorio.notificationpopup.model.Notification;

/**
 * Shows a newly saved notification: the popup over other apps and the status-bar count.
 */
public class PopupHelper {

    /**
     * Opens the popup in a new task. A popup already open is finished first, so the new one pages
     * through the stored rows including this notification.
     */
    public static void showPopup(final Context context, Notification notification) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (PopupActivity.activity != null) {
                    PopupActivity.activity.finish();
                }
                Globals.startGenericActivity(context, null, Intent.FLAG_ACTIVITY_NEW_TASK, PopupActivity.class);
            }
        });
    }

    public static String getNotificationText(Context context, int count) {
        return context.getResources().getQuantityString(R.plurals.notifications_count, count, count);
    }

    public static void showNotification(Context context, String text) {
        SystemNotification.showNotification(context, text);
    }
}
