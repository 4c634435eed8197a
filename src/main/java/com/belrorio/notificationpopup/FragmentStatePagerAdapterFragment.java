/*
 * Hosts a pager that shows stored notifications one per page, with a navigation bar for the page
 * position, first and last jumps, delete-all and settings. onCreate opens the notification DAO,
 * onCreateView loads every stored notification into the adapter and opens the pager on the last
 * page, and onDestroy closes the DAO. The counter and button states are recomputed by
 * refreshNavigationBarViews on each page change. The bar views, current index and list size are
 * static fields, so all instances share them and they stay set after the view is gone.
 */
package com.belrorio.notificationpopup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belrorio.notificationpopup.dao.NotificationDAO;
import com.belrorio.notificationpopup.model.Notification;
import com.belrorio.notificationpopup.util.Globals;
import com.belrorio.notificationpopup.util.SystemNotification;

import java.util.ArrayList;
import java.util.List;

public class FragmentStatePagerAdapterFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "FragmentStatePagerAdapterFragment";
    /**
     * Static, so these references outlive the fragment's view and are overwritten by whichever
     * instance inflated last.
     */
    public static View vNavigationBar;
    public static TextView tCurrentItem, tTotalItems;
    public static ImageButton bFirst, bLast, bDeleteAll, bSettings;
    /**
     * listSize is set once in onCreateView and does not follow later changes to the stored
     * notifications.
     */
    public static int currentItemIndex, listSize;
    private List<Notification> mListNotifications;
    private MyFragmentStatePagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private Context mContext;
    private NotificationDAO mNotificationDao;
    private Resources res;
    private int position = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        res = mContext.getResources();

        // The DAO is opened here and closed in onDestroy, so it stays available across view
        // recreations.
        mNotificationDao = new NotificationDAO(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sample, container, false);

        vNavigationBar = view.findViewById(R.id.vNavigationBar);
        tCurrentItem = view.findViewById(R.id.tCurrentItem);
        tTotalItems = view.findViewById(R.id.tTotalItems);

        bFirst = view.findViewById(R.id.bFirst);
        bFirst.setOnClickListener(this);
        bLast = view.findViewById(R.id.bLast);
        bLast.setOnClickListener(this);
        bDeleteAll = view.findViewById(R.id.bDeleteAll);
        bDeleteAll.setOnClickListener(this);
        bSettings = view.findViewById(R.id.bSettings);
        bSettings.setOnClickListener(this);

        mListNotifications = new ArrayList<Notification>();
        // Copying into a new list keeps the adapter's list separate from the collection the DAO
        // returns.
        mListNotifications.addAll(mNotificationDao.getAllNotifications());
        listSize = mListNotifications.size();

        // set up the ViewPager with the sections adapter.
        mPagerAdapter = new MyFragmentStatePagerAdapter(getChildFragmentManager(), mListNotifications);

        mViewPager = view.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);

        // set up the page margin
        int pageMargin = mContext.getResources().getDimensionPixelSize(R.dimen.page_margin);
        mViewPager.setPageMargin(pageMargin);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                currentItemIndex = position;

                refreshNavigationBarViews(position);
            }
        });

        // Together with tCurrentItem this reads as, for example, "3" and "/5".
        tTotalItems.setText("/" + String.valueOf(listSize));

        // The pager opens on the last page: with 5 notifications the position is 4 and the counter
        // shows 5; an empty list falls back to 0.
        position = (listSize > 0 ? listSize - 1 : 0);

        // Setting the pager to the page it already shows reports no selection, so the bar is
        // refreshed directly here first.
        refreshNavigationBarViews(position);

        mViewPager.setCurrentItem(position);

        return view;
    }

    private void refreshNavigationBarViews(int position) {
        // The counter is one-based, so page index 0 shows "1".
        tCurrentItem.setText(String.valueOf(position + 1));

        // Delete-all is offered only when there is more than one notification; disabled buttons
        // are drawn at 30 percent opacity.
        bDeleteAll.setEnabled(listSize > 1);
        bDeleteAll.setAlpha(listSize > 1 ? 1.0f : 0.3f);

        bFirst.setEnabled(true);
        bLast.setEnabled(true);

        bFirst.setAlpha(1.0f);
        bLast.setAlpha(1.0f);

        // With 5 items on page 4, first stays enabled and last is disabled. With one item, both
        // checks hold and both buttons are disabled. With an empty list, position 0 disables
        // first, but 0 does not equal -1, so last stays enabled.
        if (position == 0) {
            bFirst.setEnabled(false);
            bFirst.setAlpha(0.3f);
        }

        if (position == listSize - 1) {
            bLast.setEnabled(false);
            bLast.setAlpha(0.3f);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mNotificationDao.close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bDeleteAll:
                // The deletion runs only from the dialog's positive button.
                showDialogConfirmation(new Runnable() {
                    @Override
                    public void run() {
                        deleteAllNotifications();
                    }
                }, res.getString(R.string.delete_all), res.getString(R.string.delete_all_notifications_confirmation));
                break;

            case R.id.bFirst:
                mViewPager.setCurrentItem(0, true);
                break;

            case R.id.bLast:
                // Jumps to listSize - 1, the same page the pager opens on.
                mViewPager.setCurrentItem(listSize - 1, true);
                break;

            case R.id.bSettings:
                // NEW_TASK is passed as the start flag for the settings screen.
                Globals.startGenericActivity(mContext, null, Intent.FLAG_ACTIVITY_NEW_TASK, ListPackagesActivity.class);
                break;
        }
    }

    private void deleteAllNotifications() {
        mNotificationDao.deleteAllNotifications();
        // The refresh broadcast lets receivers reload after the table is emptied. The shown system
        // notification is then cancelled, and the host activity closes since no pages remain.
        Globals.sendGenericBroadcast(mContext, "com.belrorio.notificationpopup.REFRESH", null);
        SystemNotification.cancelNotification(mContext, SystemNotification.NOTIFICATION_ID);
        getActivity().finish();
    }

    private void showDialogConfirmation(final Runnable runnable, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The action runs before the dialog is dismissed; a null runnable just closes it.
                if (runnable != null) {
                    runnable.run();
                }

                dialog.dismiss();
            }
        });

        // The neutral button serves as the cancel choice and only dismisses.
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
