package com.belrorio.notificationpopup.util;

import android.text.TextUtils;

import com.belrorio.notificationpopup.model.Notification;

/**
 * Rules on posted notifications.
 */
public class NotificationHelper {

    /**
     * False when candidate repeats last: the same package and the same texts. Apps often post the
     * same notification again when they update it.
     */
    public static boolean newNotification(Notification candidate, Notification last) {
        if (last == null) {
            return true;
        }
        return !(TextUtils.equals(candidate.getPackageName(), last.getPackageName())
                && TextUtils.equals(candidate.getTitle(), last.getTitle())
                && TextUtils.equals(candidate.getText(), last.getText())
                && TextUtils.equals(candidate.getTextLines(), last.getTextLines())
                && TextUtils.equals(candidate.getSubText(), last.getSubText())
                && TextUtils.equals(candidate.getTickerText(), last.getTickerText()));
    }
}
