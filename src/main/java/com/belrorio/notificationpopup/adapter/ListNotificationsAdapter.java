/*
 * Binds stored notifications to list rows, one row for each item of the list given to the
 * constructor or to setItems. getView inflates a row once, keeps its child views in a ViewHolder
 * stored as the view's tag, and on reuse only rebinds data, so a recycled row must overwrite every
 * field it shows. App name and app icon come from the PackageManager by package name at bind time,
 * while texts, times and the large icon come from the Notification itself. Empty values hide their
 * view. The item list is held by reference, not copied.
 */
package com.belrorio.notificationpopup.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.notificationpopup.R;
import com.belrorio.notificationpopup.model.Notification;
import com.belrorio.notificationpopup.util.DateHelper;
import com.belrorio.notificationpopup.util.Globals;
import com.belrorio.notificationpopup.util.ImageHelper;

import java.util.List;

public class ListNotificationsAdapter extends BaseAdapter {

    public final static String TAG = "ListNotificationsAdapter";

    private Context mContext;

    private LayoutInflater mInflater;

    private List<Notification> mItems;

    private PackageManager pm;

    private Resources res;

    private int appIconDefault;

    private int notificationIconDefault;

    public ListNotificationsAdapter(Context context, List<Notification> items) {
        setItems(items);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        res = mContext.getResources();
        pm = mContext.getPackageManager();
        // getIdentifier is given a full "package:type/entry" name here, so its type and package
        // arguments are null; it yields 0 when no such resource exists. These two ids are the
        // fallbacks for the small icon and the app icon in getView.
        notificationIconDefault = res.getIdentifier("com.belrorio.notificationpopup:mipmap/ic_info_black_18dp", null, null);
        appIconDefault = res.getIdentifier("com.belrorio.notificationpopup:mipmap/ic_block_black_36dp", null, null);
    }

    @Override
    public int getCount() {
        // A null list and an empty list both give 0, so no rows are requested.
        return getItems() != null && !getItems().isEmpty() ? getItems().size() : 0;
    }

    @Override
    public Notification getItem(int position) {
        // Null only when the list is null or empty; for a position outside a non-empty list,
        // List.get throws.
        return getItems() != null && !getItems().isEmpty() ? getItems().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The database row _id is the stable item id; the position is used only when there is no
        // list to read from.
        return getItems() != null && !getItems().isEmpty() ? getItems().get(position).get_id() : position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;

        // A null view means there is no row to recycle: inflate one and cache its child lookups in
        // a holder, so findViewById runs once per row view rather than on every bind.
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_notification, parent, false);
            holder = new ViewHolder();
            holder.name = view.findViewById(R.id.name);
            holder.packageName = view.findViewById(R.id.packageName);
            holder.title = view.findViewById(R.id.title);
            holder.text = view.findViewById(R.id.text);
            holder.textLines = view.findViewById(R.id.textLines);
            holder.subText = view.findViewById(R.id.subText);
            holder.tickerText = view.findViewById(R.id.tickerText);
            holder.date = view.findViewById(R.id.date);
            holder.timeAgo = view.findViewById(R.id.timeAgo);
            holder.icon = view.findViewById(R.id.icon);
            holder.smallIcon = view.findViewById(R.id.smallIcon);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Notification notification = getItem(position);

        if (notification != null) {
            String appName = "";
            // The package may be uninstalled or unknown; any failure leaves appName empty, which
            // hides the name view below.
            try {
                ApplicationInfo app = pm.getApplicationInfo(notification.getPackageName(), 0);
                appName = pm.getApplicationLabel(app).toString();
            } catch (Exception e) {
            }

            holder.name.setText(appName);
            holder.name.setVisibility(Globals.isValidValue(appName) ? View.VISIBLE : View.GONE);

            holder.packageName.setText(notification.getPackageName());

            holder.title.setVisibility(Globals.isValidValue(notification.getTitle()) ? View.VISIBLE : View.GONE);
            holder.title.setText(notification.getTitle());

            holder.text.setVisibility(Globals.isValidValue(notification.getText()) ? View.VISIBLE : View.GONE);
            holder.text.setText(notification.getText());

            // If DateHelper returns an empty or invalid string, the date view is hidden.
            String date = DateHelper.getDateTime(notification.getPostTime());
            holder.date.setText(date);
            holder.date.setVisibility(Globals.isValidValue(date) ? View.VISIBLE : View.GONE);

            holder.timeAgo.setText(DateHelper.getTimeAgo(notification.getPostTime(), mContext));
            holder.timeAgo.setTextColor(getTimeAgoTextColor(notification.getPostTime()));
            // A post time of 0 or less counts as no time recorded, so the relative time is hidden
            // even though its text and colour were set just above.
            holder.timeAgo.setVisibility(notification.getPostTime() > 0 ? View.VISIBLE : View.GONE);

            holder.textLines.setVisibility(Globals.isValidValue(notification.getTextLines()) ? View.VISIBLE : View.GONE);
            holder.textLines.setText(notification.getTextLines());

            holder.subText.setVisibility(Globals.isValidValue(notification.getSubText()) ? View.VISIBLE : View.GONE);
            holder.subText.setText(notification.getSubText());

            holder.tickerText.setVisibility(Globals.isValidValue(notification.getTickerText()) ? View.VISIBLE : View.GONE);
            holder.tickerText.setText(notification.getTickerText());

            // getApplicationIcon throws when the package is not installed; the block icon resolved
            // in the constructor is then shown instead.
            try {
                holder.icon.setImageDrawable(pm.getApplicationIcon(notification.getPackageName()));
            } catch (Exception e) {
                holder.icon.setImageResource(appIconDefault);
            }

            // The stored bytes are decoded at a requested size of 100 by 100 and cropped to a
            // circle. Missing bytes or any decode failure fall back to the default notification
            // icon, so a recycled row never keeps another item's picture.
            try {
                if (notification.getLargeIcon() != null) {
                    Bitmap largeIcon = ImageHelper.decodeSampledBitmapFromByteArray(notification.getLargeIcon(), 100, 100);
                    holder.smallIcon.setImageBitmap(ImageHelper.getCircleBitmap(largeIcon));
                } else {
                    holder.smallIcon.setImageResource(notificationIconDefault);
                }

            } catch (Exception e) {
                holder.smallIcon.setImageResource(notificationIconDefault);
            }
        }

        return view;
    }

    public List<Notification> getItems() {
        return mItems;
    }

    public void setItems(List<Notification> items) {
        this.mItems = items;
    }

    /**
     * The colour for the relative time is colorPrimary when DateHelper says the post time is
     * today, and blue_grey_300 otherwise. It is 0 if the lookup throws. For example, a
     * notification posted yesterday gets blue_grey_300.
     */
    public int getTimeAgoTextColor(long milliseconds) {
        int color = 0;

        try {
            if (DateHelper.isToday(milliseconds)) {
                color = res.getColor(R.color.colorPrimary);
            } else {
                color = res.getColor(R.color.blue_grey_300);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return color;
    }

    /**
     * Holds one row's child views; it is created in getView and stored as the row's tag, so a
     * recycled row is rebound without looking its views up again.
     */
    class ViewHolder {
        TextView name;
        TextView packageName;
        TextView title;
        TextView text;
        TextView textLines;
        TextView subText;
        TextView tickerText;
        TextView date;
        TextView timeAgo;
        ImageView icon;
        ImageView smallIcon;
    }

}
