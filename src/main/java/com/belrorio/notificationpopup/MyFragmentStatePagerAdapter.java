/*
 * Feeds a pager with one SampleFragment per notification in a list, and only the current page's
 * fragment is resumed. getItem creates a fragment and hands it its notification. getItemPosition
 * maps an existing fragment back by finding that notification in the list, so after the list
 * changes and notifyDataSetChanged is called, pages whose notification is gone are dropped and the
 * others move to their new index.
 */
package com.belrorio.notificationpopup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.belrorio.notificationpopup.model.Notification;

import java.util.ArrayList;
import java.util.List;

public class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "FragmentStatePagerAdapter";

    private FragmentManager mFragmentManager;
    private List<Notification> mListNotifications;

    /**
     * Starts with an empty list, so the pager shows no pages.
     */
    public MyFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.mListNotifications = new ArrayList<>();
        this.mFragmentManager = fm;
    }

    /**
     * Stores the caller's list reference, so changes the caller makes to it appear after
     * notifyDataSetChanged.
     */
    public MyFragmentStatePagerAdapter(FragmentManager fm, List<Notification> listNotifications) {
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.mListNotifications = listNotifications;
        this.mFragmentManager = fm;
    }

    @Override
    public int getCount() {
        return mListNotifications.size();
    }

    @Override
    public Fragment getItem(int position) {

        Notification notification = mListNotifications.get(position);

        SampleFragment sampleFragment = SampleFragment.getInstance();
        // The fragment keeps this notification, which getItemPosition later reads back to locate
        // the page.
        sampleFragment.setItem(notification);

        return sampleFragment;

    }


    @Override
    public int getItemPosition(Object object) {

        SampleFragment currentViewsFragment = (SampleFragment)object;
        Notification item = currentViewsFragment.getItem();

        // indexOf matches with Notification.equals; an item no longer in the list gives -1, which
        // becomes POSITION_NONE so the pager removes that page.
        int newPosition = mListNotifications.indexOf(item);
        if (newPosition >= 0) {
            return newPosition;
        } else {
            return POSITION_NONE;
        }
    }

}
