/*
 * A serializable value object with one getter and setter per field and no checks, so any field may
 * be null or zero. NotificationHelper.newNotification judges repeats only by packageName, title,
 * text, textLines, subText and tickerText, so the icons, post time, read flag and both ids never
 * decide whether a notification counts as new.
 */
package com.belrorio.notificationpopup.model;

import java.io.Serializable;

/**
 * One stored notification, a row of the notifications table. Serializable so it can travel as an
 * intent extra to the preview screen.
 */
public class Notification implements Serializable {

    /**
     * Pinned so that an instance serialized into an intent still deserializes after compatible
     * field changes; without it the JVM computes a value that changes with the class shape.
     */
    private static final long serialVersionUID = 1L;

    private long _id;
    private String packageName;
    private String title;
    private String textLines;
    private String text;
    private String subText;
    private String tickerText;
    /**
     * The image getters and setters pass the same array objects, not copies, so writing into a
     * returned array changes this notification; ImageHelper turns bitmaps into such bytes and
     * back.
     */
    private byte[] largeIcon;
    private byte[] smallIcon;
    private byte[] picture;
    private int notificationId;
    /**
     * DateHelper formats a post time of 0 or less as empty text, so an unset value shows no date.
     */
    private long postTime;
    private int read;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTextLines() {
        return textLines;
    }

    public void setTextLines(String textLines) {
        this.textLines = textLines;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSubText() {
        return subText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public String getTickerText() {
        return tickerText;
    }

    public void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }

    public byte[] getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(byte[] largeIcon) {
        this.largeIcon = largeIcon;
    }

    public byte[] getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(byte[] smallIcon) {
        this.smallIcon = smallIcon;
    }

    public byte[] getPicture() {
        return picture;
    }

    public void setPicture(byte[] picture) {
        this.picture = picture;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public long getPostTime() {
        return postTime;
    }

    public void setPostTime(long postTime) {
        this.postTime = postTime;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }
}
