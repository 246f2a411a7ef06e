/*
 * Builds one DayFragment per entry in timestamps and passes it the date, the service state and
 * first/last page flags through a Bundle. The page whose date equals today also gets the live step
 * count and duration. loadItems must run before any page is requested, because it sets timestamps
 * and count.
 */
package com.lorsaria.tau.pedometer.gui.history;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.lorsaria.tau.pedometer.gui.DataPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Pager adapter responsible for all the DayFragment
 *
 */
public class DayPagerAdapter extends DataPagerAdapter {

    public DayPagerAdapter(FragmentManager fm, boolean isRunning, long todayWalkCount, long todayDuration, long today) {
        super(fm, isRunning, todayWalkCount, todayDuration, today);
    }

    @Override
    public Fragment getItem(int position) {

        DayFragment f = new DayFragment();

        Bundle args = new Bundle();
        // The page whose date equals today is kept as primaryRef and receives the live counts.
        if (today == (Long) timestamps.get(position)) {
            primaryRef = new WeakReference<>(f);
            args.putBoolean("BUNDLE_INCLUDE_TODAY", true);
            args.putLong("BUNDLE_TODAY_WALK_COUNT", todayWalkCount);
            args.putLong("BUNDLE_TODAY_DURATION", todayDuration);
        } else {
            args.putBoolean("BUNDLE_INCLUDE_TODAY", false);
        }
        args.putLong("BUNDLE_DATE", (Long) timestamps.get(position));
        args.putBoolean("BUNDLE_SERVICE_START", active);

        args.putBoolean("BUNDLE_FIRST_DATE", position == 0);
        args.putBoolean("BUNDLE_LAST_DATE", position == timestamps.size() - 1);

        f.setArguments(args);

        // Every fragment is also held weakly in listeners, so a page the pager drops can still be
        // garbage-collected.
        listeners.add(new WeakReference(f));

        return f;
    }

    @Override
    public void loadItems(Context context, ArrayList dates) {

        // Copies the given dates into a new list, so later changes to the caller's list do not
        // change the pages.
        this.timestamps = new ArrayList<Long>(dates);
        count = timestamps.size();
    }
}
