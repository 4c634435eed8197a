/*
 * Builds and posts the app's status-bar notification under the fixed id and removes a notification
 * by id. showNotification picks the channel-aware builder on Android 8.0 and later, points a tap
 * at PopupActivity through a PendingIntent, then notifies.
 */
package com.belrorio.notificationpopup.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belrorio.notificationpopup.PopupActivity;
import com.belrorio.notificationpopup.R;

/**
 * The app's own status-bar notification, id 0, that tells how many notifications are stored; a
 * tap opens the popup.
 */
public class SystemNotification {

    public static final int NOTIFICATION_ID = 0;
    private static final String CHANNEL_ID = "stored_notifications";

    /**
     * Posts the notification, or updates it when it is already shown.
     */
    @SuppressWarnings("deprecation")
    public static void showNotification(Context context, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel on every post is allowed: an existing channel keeps the
            // importance it was first created with, so IMPORTANCE_LOW only applies the first time.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        Intent intent = new Intent(context, PopupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE exists
        // only from API 23 and is required on Android 12 for apps targeting it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        // setOnlyAlertOnce lets later count updates under the same id replace the notification
        // silently.
        builder.setSmallIcon(R.mipmap.ic_notifications_white_48dp)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, flags));
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }
}
