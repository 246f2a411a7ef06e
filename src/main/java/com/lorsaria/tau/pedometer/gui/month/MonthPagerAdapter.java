/*
 * Supplies month pages to a pager. loadItems reduces a list of day keys to one key per month, and
 * getItem turns the key at a position into a MonthPageFragment with its arguments. The page for
 * today's month also gets the live step count, duration and date, and is held in tertiaryRef.
 * Every page created is added to listeners as a weak reference.
 */
package com.lorsaria.tau.pedometer.gui.month;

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
public class MonthPagerAdapter extends DataPagerAdapter {

    /**
     * コンストラクタ
     * @param fm
     * @param isRunning
     * @param todayWalkCount
     * @param todayDuration
     * @param today
     */
    public MonthPagerAdapter(FragmentManager fm, boolean isRunning, long todayWalkCount, long todayDuration,
            long today) {
        super(fm, isRunning, todayWalkCount, todayDuration, today);
    }

    /**
     * 指定位置の月別集計フラグメントを取得する
     */
    @Override
    public Fragment getItem(int position) {
        MonthPageFragment f = new MonthPageFragment();
        Bundle args = new Bundle();
        // Any timestamp in the same month as today counts, not only today itself.
        if (DateUtils2.isSameMonth(today, (Long) timestamps.get(position))) {
            // 本日の集計をする対象のときBundleにデータを設定
            tertiaryRef = new WeakReference<>(f);
            args.putBoolean("BUNDLE_INCLUDE_TODAY", true);
            args.putLong("BUNDLE_TODAY_WALK_COUNT", todayWalkCount);
            args.putLong("BUNDLE_TODAY_DURATION", todayDuration);
            args.putLong("BUNDLE_TODAY_DATE", today);
        } else {
            // 本日以外のとき
            args.putBoolean("BUNDLE_INCLUDE_TODAY", false);
        }
        args.putLong("BUNDLE_DATE", (Long) timestamps.get(position));
        args.putBoolean("BUNDLE_SERVICE_START", active);
        // These flags let the page hide its previous and next arrows at either end of the list.
        args.putBoolean("BUNDLE_FIRST_DATE", position == 0);
        args.putBoolean("BUNDLE_LAST_DATE", position == (timestamps.size() - 1));
        f.setArguments(args);
        listeners.add(new WeakReference<>(f));
        return f;
    }

    /**
     * 月別集計日付を取得し、タイムスタンプの一覧リストを作成する
     * （非 Javadoc）
     * @see com.lorsaria.tau.pedometer.gui.DataPagerAdapter#loadItems(android.content.Context, java.util.ArrayList)
     */
    @Override
    public void loadItems(Context context, ArrayList timestamps) {
        long prev = 0;
        for (int idx = 0, size = timestamps.size(); idx < size; idx++) {
            if (prev == 0) {
                this.timestamps.add(timestamps.get(idx));
                prev = (Long) timestamps.get(idx);
            } else {
                // Only neighbouring keys are compared, and the first key of each run is kept as it
                // is: input of 3 Jan, 9 Jan, 2 Feb keeps 3 Jan and 2 Feb, and the key is not moved
                // to the first of the month.
                if (!DateUtils2.isSameMonth(prev, (Long) timestamps.get(idx))) {
                    this.timestamps.add(timestamps.get(idx));
                }
                prev = (Long) timestamps.get(idx);
            }
        }
        // count is the size of the whole list after appending.
        count = this.timestamps.size();
    }
}
