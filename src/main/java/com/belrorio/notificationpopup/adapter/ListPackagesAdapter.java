/*
 * Shows apps together with their stored status in a list, one row per App in the list given to the
 * constructor or setItems. Each row combines the App record with data read from the PackageManager
 * at bind time. When the package is installed, its real package name and icon are shown; otherwise
 * the stored name and a block icon are used. A status of 1 renders the row bold, fully opaque and
 * with a check mark, and other statuses render it dimmed with a block mark. The helper methods map
 * small option or status codes to resource ids or colours.
 */
package com.belrorio.notificationpopup.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.notificationpopup.R;
import com.belrorio.notificationpopup.model.App;

import java.util.List;

public class ListPackagesAdapter extends BaseAdapter {

    public final static String TAG = "ListPackagesAdapter";

    private Context mContext;

    private LayoutInflater mInflater;

    private List<App> mItems;

    private Resources res;

    int icon_enabled;

    int icon_disabled;

    PackageManager pm;

    public ListPackagesAdapter(Context context, List<App> items) {
        setItems(items);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        res = mContext.getResources();
        pm = mContext.getPackageManager();

        // These are full "package:type/entry" names, so type and package are null; each id is 0 if
        // the resource is missing.
        icon_disabled = res.getIdentifier("com.belrorio.notificationpopup:mipmap/ic_block_black_18dp", null, null);
        icon_enabled = res.getIdentifier("com.belrorio.notificationpopup:mipmap/ic_check_black_18dp", null, null);
    }

    @Override
    public int getCount() {
        // A null list and an empty list both give 0 rows.
        return getItems() != null && !getItems().isEmpty() ? getItems().size() : 0;
    }

    @Override
    public App getItem(int position) {
        return getItems() != null && !getItems().isEmpty() ? getItems().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the App's _id; it falls back to the position only when there is no list.
        return getItems() != null && !getItems().isEmpty()  ? getItems().get(position).get_id() : position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The whole bind is guarded: an exception is printed and the view is returned in whatever
        // state it has reached.
        try {
            final ViewHolder holder;

            if (view == null) {
                view = mInflater.inflate(R.layout.list_item_package, parent, false);
                holder = new ViewHolder();
                holder.name = view.findViewById(R.id.name);
                holder.packageName = view.findViewById(R.id.packageName);
                holder.icon = view.findViewById(R.id.icon);
                holder.status = view.findViewById(R.id.status);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final App app = getItem(position);

            if (app != null) {
                // This stays null when the package is not installed or the lookup fails, which
                // selects the fallback branch below.
                ApplicationInfo info = null;

                try {
                    info = pm.getApplicationInfo(app.getPackage_name(), 0);
                } catch (Exception e) {
                }

                holder.name.setText(app.getApp_name());
                holder.name.setTextColor(getNameTextColor(app.getStatus(), mContext));
                // Only status 1 counts as enabled here, while getNameTextColor tests for 0
                // instead. A status such as 2 therefore gets the accent colour but normal weight.
                holder.name.setTypeface(app.getStatus() == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

                if (info == null) {
                    holder.packageName.setText(app.getPackage_name());
                    // The icon is looked up by entry name, type "mipmap" and this app's package;
                    // the id is 0 if no such resource exists.
                    holder.icon.setImageResource(res.getIdentifier("ic_block_black_48dp", "mipmap", mContext.getPackageName()));
                } else {
                    holder.packageName.setText(info.packageName);
                    try {
                        holder.icon.setImageDrawable(pm.getApplicationIcon(info.packageName));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Rows that are not enabled show the icon at 30% opacity. The alpha is set on
                // every bind, so a recycled row does not keep the previous row's value.
                holder.icon.setAlpha(app.getStatus() == 1 ? 1f : 0.3f);
                holder.packageName.setTextColor(getPackageNameTextColor(app.getStatus(), mContext));
                holder.status.setImageResource(app.getStatus() == 1 ? icon_enabled : icon_disabled);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    public List<App> getItems() {
        return mItems;
    }

    public void setItems(List<App> items) {
        this.mItems = items;
    }

    /**
     * Option 0 selects the black circle drawable and any other value the blue one. The name is
     * resolved against the package of the given context, and the result is 0 if it is not found or
     * the lookup throws.
     */
    public int getBackgroundResource(int option, Context c) {
        int icon = 0;

        try {
            String name = option == 0 ? "black_circle_drawable" : "blue_500_circle_drawable";
            icon = res.getIdentifier(name, "drawable", c.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return icon;
    }

    public int getImageResource(int option, Context c) {
        int icon = 0;

        try {
            // Option 1 picks the repeat icon and any other value the clock icon.
            String name = option == 1 ? "ic_repeat_white_18dp" : "ic_access_time_white_18dp" ;
            icon = res.getIdentifier(name, "mipmap", c.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return icon;
    }

    public int getStatusImageResource(int option, Context c) {
        int icon = 0;

        try {
            // Option 1 picks the full wifi icon and any other value the wifi-off icon; the result
            // is 0 when the icon is not found.
            String name = option == 1 ? "ic_signal_wifi_4_bar_black_18dp" : "ic_signal_wifi_off_black_18dp" ;
            icon = res.getIdentifier(name, "mipmap", c.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return icon;
    }

    public int getNameTextColor(int status, Context c) {
        int color = 0;

        try {
            // Status 0 gives blue_grey_700 and any other status colorAccent; the result is 0 if
            // the colour lookup throws.
            color = status == 0 ? res.getColor(R.color.blue_grey_700) : res.getColor(R.color.colorAccent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return color;
    }

    public int getPackageNameTextColor(int status, Context c) {
        int color = 0;

        try {
            // Same rule as getNameTextColor, but with blue_grey_500 for status 0.
            color = status == 0 ? res.getColor(R.color.blue_grey_500) : res.getColor(R.color.colorAccent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return color;
    }

    /**
     * Holds one row's child views; it is stored as the row view's tag in getView.
     */
    class ViewHolder {
        private TextView name;
        private TextView packageName;
        private ImageView icon;
        private ImageView status;
    }

}
