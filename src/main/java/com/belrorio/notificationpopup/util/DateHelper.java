package com.belrorio.notificationpopup.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats post times. A time of 0 or less is unknown, and gives empty text.
 */
public class DateHelper {

    public static String getDateTime(long milliseconds) {
        return getDateTime(milliseconds, DateFormat.MEDIUM, DateFormat.SHORT);
    }

    /**
     * dateStyle and timeStyle are java.text.DateFormat styles, e.g. MEDIUM and SHORT.
     */
    public static String getDateTime(long milliseconds, int dateStyle, int timeStyle) {
        if (milliseconds <= 0) {
            return "";
        }
        return DateFormat.getDateTimeInstance(dateStyle, timeStyle).format(new Date(milliseconds));
    }

    /**
     * A relative phrase such as "5 minutes ago".
     */
    public static String getTimeAgo(long milliseconds, Context context) {
        if (milliseconds <= 0) {
            return "";
        }
        return DateUtils.getRelativeTimeSpanString(milliseconds, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static boolean isToday(long milliseconds) {
        return DateUtils.isToday(milliseconds);
    }
}
