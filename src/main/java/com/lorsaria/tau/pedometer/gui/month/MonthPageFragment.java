/*
 * Builds one month page of the step chart from the arguments its pager adapter supplies. It loads
 * the month's per-day entries and totals them. When the page covers today, it swaps the stored
 * entry for today with the live counts, so today is not counted twice. It then sums the days
 * before migration, restores any default and selected graph item from the two caches under
 * position 2 and the month's first-day key, and fills in the totals, the arrows and the month
 * label.
 */
package com.lorsaria.tau.pedometer.gui.month;

import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsaria.tau.pedometer.data.db.WalkRepository;
import com.lorsaria.tau.pedometer.gui.StepsFragment;
import com.lorsaria.tau.pedometer.gui.cache.DataCache;
import com.lorsaria.tau.pedometer.gui.cache.DefaultCache;
import com.lorsaria.tau.pedometer.util.GuiUtil;
import com.lorsaria.tau.pedometer.util.PedometerSettings;
import com.lorsaria.tau.pedometer.util.PedometerUtils;
import com.lorsaria.tau.pedometer.util.calendar.DateUtils2;

/**
 * 月集計画面のページフラグメント
 */
public class MonthPageFragment extends StepsFragment {

    /**
     * コンストラクタ
     */
    public MonthPageFragment() {
        isRunning = false;
        elapsedTime = 0;
        // Slot number used as the cache position for month pages; week pages use 1.
        position = 2;
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            isRunning = args.getBoolean("BUNDLE_INCLUDE_TODAY");
            elapsedTime = args.getLong("BUNDLE_DATE");
            // ボタンの活性状態を設定
            this.setButtonState(args.getBoolean("BUNDLE_SERVICE_START"));
            // BUNDLE_DATE can be any day of the month; splitDateKey gives the year and month for
            // the query.
            int[] ymd = DateUtils2.splitDateKey(elapsedTime);
            WalkRepository repository = new WalkRepository(mainActivity);
            // チャート表示用のデータを取得
            try {
                entries = repository.getMonthData(ymd[0], ymd[1]);
            } catch (SQLiteException ex) {
                Log.e(getClass().getName(), "SQLiteException", ex);
                // After a SQLite failure the repository clears invalid rows and the query is
                // retried once; a second failure is not caught.
                repository.clearInvalid();
                entries = repository.getMonthData(ymd[0], ymd[1]);
            }
            // 期間内の歩数を取得
            long[] totals = PedometerUtils.sumIntervals(entries);
            graphIndex = entries.length - 1;
            long todaySteps = 0;
            long todayDuration = 0;
            if (isRunning) {
                todaySteps = args.getLong("BUNDLE_TODAY_WALK_COUNT");
                todayDuration = args.getLong("BUNDLE_TODAY_DURATION");
                long todayDate = args.getLong("BUNDLE_TODAY_DATE");
                // The day of the month is 1-based, so the 15th maps to index 14.
                lastStep = DateUtils2.getDayOfMonth(todayDate) - 1;
                graphIndex = lastStep;
                // graphIndex ends at the last index from today onward whose step count is above
                // zero, or stays at today if there is none; for example, with only entry 20
                // positive it becomes 20.
                for (int i = lastStep; i < entries.length; i++){
                    if (entries[i].start > 0){
                        graphIndex = i;
                    }
                }
                // 今日の歩数を差し替え
                baseSteps = totals[0] - entries[lastStep].start;
                baseDuration = totals[1] - entries[lastStep].end;
                entries[lastStep].start = todaySteps;
                entries[lastStep].end = todayDuration;
            } else {
                lastStep = -1;
                baseSteps = totals[0];
                baseDuration = totals[1];
            }
            timestamp = DateUtils2.getMonthFirstDayKey(elapsedTime);

            int updatePosition = -1;
            // 移行前データかどうかの識別チェック
            if (!PedometerSettings.getInstance(mainActivity).isUpdateDue(timestamp)){
                // 移行開始日付を取得
                long updateDate = PedometerSettings.getInstance(mainActivity).getUpdateFromVer23();
                // 移行前歩数を集計する
                startSteps = 0;
                startDuration = 0;
                // If no day matches the migration date, every day is summed and the index stays at
                // entries.length.
                updatePosition = entries.length;
                for (int i = 0; i < entries.length; i++){
                    startSteps += entries[i].start;
                    startDuration += entries[i].end;
                    // Day keys are compared as timestamp + i, and the sum includes the matching
                    // day, so a match at i = 4 adds days 0 to 4.
                    if (updateDate == (timestamp + i)){
                        updatePosition = i;
                        break;
                    }
                }
            }

            int resId = DefaultCache.getInstance().get(position, timestamp);
            // グラフを表示
            graphView.init(mainActivity, 2, entries, mainActivity.getThemeIndex(), elapsedTime, resId, updatePosition);
            resId = DataCache.getInstance().get(position, timestamp);
            // DataCache returns -1 when nothing was stored, so a selection is applied only when
            // one exists.
            if (resId >= 0){
                graphView.setSelected(resId);
            }

            lastRedrawSteps = todaySteps;

            // 歩数表示を更新
            updateTotals(baseSteps + todaySteps, baseDuration + todayDuration);

            // 前後の矢印の表示状態
            hideArrows(args.getBoolean("BUNDLE_FIRST_DATE"),
                    args.getBoolean("BUNDLE_LAST_DATE"));

            // 日付表示を更新
            String dateStr = GuiUtil.getMonthYear(mainActivity, timestamp);
            dateText.setText(dateStr);
        }
        return v;
    }
}
