/*
 * Listens for posted status-bar notifications and, for each, hands a SaveNotification task to
 * TaskHelper that extracts the title, text, text lines or big text, sub text, ticker, large icon,
 * picture and post time. A notification is stored only if it has some valid text, its package
 * passes PackageDAO's enabled check, and NotificationHelper judges it new against
 * lastNotification. Storing trims the table to 100 rows, inserts, broadcasts the new id, shows a
 * popup and updates a status notification with the count. The DAOs are opened in onCreate and
 * closed through releaseResources on destroy.
 */
package com.belrorio.notificationpopup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.belrorio.notificationpopup.dao.NotificationDAO;
import com.belrorio.notificationpopup.dao.PackageDAO;
import com.belrorio.notificationpopup.model.Notification;
import com.belrorio.notificationpopup.util.Globals;
import com.belrorio.notificationpopup.util.ImageHelper;
import com.belrorio.notificationpopup.util.NotificationHelper;
import com.belrorio.notificationpopup.util.PopupHelper;
import com.belrorio.notificationpopup.util.ServiceDynamics;
import com.belrorio.notificationpopup.util.TaskHelper;

public class NotificationService extends NotificationListenerService implements ServiceDynamics {

    Context mContext;

    private NotificationDAO mNotificationDAO;
    private PackageDAO mPackageDAO;

    /**
     * Last notification accepted for storage; each task compares against it and replaces it before
     * inserting, so it is state shared between tasks.
     */
    public Notification lastNotification = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        mNotificationDAO = new NotificationDAO(mContext);
        mPackageDAO = new PackageDAO(mContext);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Extraction and database work run off the main thread; the executor name is passed to
        // TaskHelper.
        TaskHelper.execute(new SaveNotification(sbn), "SERIAL_EXECUTOR");
    }


    class SaveNotification extends AsyncTask<Long, String, String> {
        private StatusBarNotification statusBarNotification = null;

        public SaveNotification(StatusBarNotification statusBarNotification) {
            this.statusBarNotification = statusBarNotification;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(Long... args) {
            try {
                String title = "";
                String textLines = "";
                String text = "";
                String subText = "";
                String tickerText = "";

                Bundle extras = statusBarNotification.getNotification().extras;
                if (extras != null) {

                    // Each text is read from the standard extras keys and reset to "" when
                    // isValidValue rejects it, so later checks and the stored row see empty
                    // strings rather than rejected values.
                    if (extras.get("android.title") != null) {
                        title = extras.getCharSequence("android.title").toString();
                    }
                    if (!Globals.isValidValue(title)) {
                        title = "";
                    }

                    if (extras.getCharSequence("android.text") != null) {
                        text = extras.getCharSequence("android.text").toString();
                    }
                    if (!Globals.isValidValue(text)) {
                        text = "";
                    }

                    if (extras.get("android.textLines") != null) {
                        // Inbox-style lines are joined with newlines, e.g. lines "a" and "b" give
                        // "a\nb"; if that yields nothing valid, the big-text extra is used
                        // instead.
                        CharSequence[] linesArray = (CharSequence[]) extras.get("android.textLines");
                        if (Globals.isValidValue(linesArray)) {
                            textLines = Globals.getTextFromArray(linesArray, "\n");
                        }
                    }
                    //Big text style
                    if (!Globals.isValidValue(textLines)) {
                        if (extras.get("android.bigText") != null) {
                            textLines = extras.getCharSequence("android.bigText").toString();
                        }
                    }
                    if (!Globals.isValidValue(textLines)) {
                        textLines = "";
                    }

                    if (extras.get("android.subText") != null) {
                        subText = extras.getCharSequence("android.subText").toString();
                    }
                    if (!Globals.isValidValue(subText)) {
                        subText = "";
                    }
                }


                // Non-positive post times are stored as 0, which the preview screen uses to hide
                // the time-ago line.
                long postTime = 0;
                if (statusBarNotification.getPostTime() > 0) {
                    postTime = statusBarNotification.getPostTime();
                }
                int notificationId = statusBarNotification.getId();
                String packageName = "";
                if (statusBarNotification.getPackageName() != null) {
                    packageName = statusBarNotification.getPackageName();
                }

                if (statusBarNotification.getNotification().tickerText != null) {
                    tickerText = statusBarNotification.getNotification().tickerText.toString();
                }


                byte[] largeIconByteArray = null;
                try {
                    Bitmap bmLargeIcon = null;
                    // From API 23 the large icon comes from the Icon object, cast to
                    // BitmapDrawable; earlier versions read the deprecated largeIcon field. Any
                    // failure leaves the icon bytes null without stopping the save.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (statusBarNotification.getNotification().getLargeIcon() != null) {
                            bmLargeIcon = ((BitmapDrawable) statusBarNotification.getNotification().getLargeIcon().loadDrawable(mContext)).getBitmap();
                        }
                    } else if (statusBarNotification.getNotification().largeIcon != null) {
                        bmLargeIcon = statusBarNotification.getNotification().largeIcon;
                    }
                    if (bmLargeIcon != null) {
                        largeIconByteArray = ImageHelper.getIconByteArray(bmLargeIcon);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                byte[] pictureByteArray = null;
                try {
                    // The picture extra is converted to bytes the same way; a failure leaves it
                    // null.
                    if (extras.get("android.picture") != null) {
                        Bitmap bmPicture = (Bitmap) extras.get("android.picture");
                        pictureByteArray = ImageHelper.getIconByteArray(bmPicture);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Notifications with no valid text in any of the five fields are dropped before
                // any database access.
                if (Globals.isValidValue(title) || Globals.isValidValue(textLines) || Globals.isValidValue(text) || Globals.isValidValue(subText) || Globals.isValidValue(tickerText)) {

                    Notification newNotification = new Notification();
                    newNotification.setPackageName(packageName);
                    newNotification.setTitle(title);
                    newNotification.setTextLines(textLines);
                    newNotification.setText(text);
                    newNotification.setSubText(subText);
                    newNotification.setTickerText(tickerText);
                    newNotification.setLargeIcon(largeIconByteArray);
                    newNotification.setPicture(pictureByteArray);
                    newNotification.setPostTime(postTime);
                    newNotification.setNotificationId(notificationId);
                    newNotification.setRead(0);

                    //Check app is "Approved Apps"
                    long idApprovedApp = mPackageDAO.enabledAppExists(packageName);
                    // A result of -1 means the package is not among the enabled apps, so the
                    // notification is not saved.
                    if (idApprovedApp == -1L) {
                        return null;
                    }

                    //New notification ?
                    if (!NotificationHelper.newNotification(newNotification, lastNotification)) {
                        return null;
                    }

                    lastNotification = newNotification;

                    //Delete oldest notifications above the limit of 100
                    int notificationsCount = mNotificationDAO.getNotificationsCount() + 1;
                    if (notificationsCount > 100) {
                        mNotificationDAO.deleteFirstNNotifications(notificationsCount - 100);
                        notificationsCount = 100;
                    }

                    //Insert new notification
                    long lastInsertedId = mNotificationDAO.addNotification(newNotification);

                    String refreshAction = "com.belrorio.notificationpopup.NEW_NOTIFICATION";
                    // When the inserted id reaches Integer.MAX_VALUE the key sequence is reset and
                    // the REFRESH action is sent instead of NEW_NOTIFICATION; the bundle still
                    // carries the inserted id.
                    if (lastInsertedId >= Integer.MAX_VALUE) {
                        mNotificationDAO.resetPrimaryKey();
                        refreshAction = "com.belrorio.notificationpopup.REFRESH";
                    }

                    //Send broadcast to update list
                    Bundle dataBundle = new Bundle();
                    dataBundle.putLong("id", lastInsertedId);
                    Globals.sendGenericBroadcast(mContext, refreshAction, dataBundle);


                    //Show popup for the new notification
                    PopupHelper.showPopup(mContext, newNotification);

                    //Show notification with the current count
                    String notificationContent = PopupHelper.getNotificationText(mContext, notificationsCount);
                    // The status notification shows the count capped at 100 above.
                    PopupHelper.showNotification(mContext, notificationContent);

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;

        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String result) {
        }
    }


    @Override
    public void releaseResources() {
        try {
            if (mNotificationDAO != null) {
                mNotificationDAO.close();
            }
            if (mPackageDAO != null) {
                mPackageDAO.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
