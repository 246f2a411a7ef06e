/*
 * Supplies week pages to a pager. loadItems turns a list of day keys into week start keys, and
 * getItem builds a WeekPageFragment for the key at a position. The page whose week contains today
 * gets the live counts and date and is held in secondaryRef. Every page created is added to
 * listeners as a weak reference.
 */
package com.lorsaria.tau.pedometer.gui.week;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.lorsaria.tau.pedometer.gui.DataPagerAdapter;
import com.lorsaria.tau.pedometer.util.calendar.DateUtils2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * スクロールさせるためのアダプタクラス
 */
public class WeekPagerAdapter extends DataPagerAdapter {

    /**
     * コンストラクタ
     * @param fm
     * @param isRunning
     * @param todayWalkCount
     * @param todayDuration
     * @param today
     */
    public WeekPagerAdapter(FragmentManager fm, boolean isRunning, long todayWalkCount, long todayDuration,
            long today) {
        super(fm, isRunning, todayWalkCount, todayDuration, today);
    }

    /**
     * 指定位置の週別集計フラグメントを取得する
     */
    @Override
    public Fragment getItem(int position) {
        WeekPageFragment f = new WeekPageFragment();
        Bundle args = new Bundle();
        long timestamp = (Long) timestamps.get(position);
        // Today is inside the page when it lies between the week start and getWeekEndKey of that
        // start, both inclusive.
        if ((timestamp <= today) && (DateUtils2.getWeekEndKey(timestamp) >= today)) {
            // 本日の集計をする対象のときBundleにデータを設定
            secondaryRef = new WeakReference<>(f);
            args.putBoolean("BUNDLE_INCLUDE_TODAY", true);
            args.putLong("BUNDLE_TODAY_WALK_COUNT", todayWalkCount);
            args.putLong("BUNDLE_TODAY_DURATION", todayDuration);
            args.putLong("BUNDLE_TODAY_DATE", today);
        } else {
            // 本日以外のとき
            args.putBoolean("BUNDLE_INCLUDE_TODAY", false);
        }
        args.putLong("BUNDLE_DATE", timestamp);
        args.putBoolean("BUNDLE_SERVICE_START", active);
        args.putBoolean("BUNDLE_FIRST_DATE", position == 0);
        args.putBoolean("BUNDLE_LAST_DATE", position == (timestamps.size() - 1));
        f.setArguments(args);
        listeners.add(new WeakReference<>(f));
        return f;
    }

    /**
     * 週別集計日付を取得し、タイムスタンプの一覧リストを作成する
     * （非 Javadoc）
     * @see com.lorsaria.tau.pedometer.gui.DataPagerAdapter#loadItems(android.content.Context, java.util.ArrayList)
     */
    @Override
    public void loadItems(Context context, ArrayList timestamps) {
        long prev = 0;
        for (int idx = 0, size = timestamps.size(); idx < size; idx++) {
            // The converted week start is what gets stored, not the original day key, so each
            // page's BUNDLE_DATE is a week start.
            long timestamp = DateUtils2.getWeekStartKey(context, (Long) timestamps.get(idx));
            if (prev == 0) {
                this.timestamps.add(timestamp);
            } else {
                // Only consecutive duplicates are dropped: days falling in weeks A, A, B, A give
                // A, B, A.
                if (prev != timestamp) {
                    this.timestamps.add(timestamp);
                }
            }
            prev = timestamp;
        }
        // count is the size of the whole list after appending.
        count = this.timestamps.size();
    }

}
