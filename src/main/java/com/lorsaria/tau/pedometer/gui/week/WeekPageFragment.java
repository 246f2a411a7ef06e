/*
 * Builds one week page of the step chart from its adapter's arguments. It treats BUNDLE_DATE as
 * the week's first day, derives the week end, then loads and totals the week's entries. On the
 * week that contains today, it swaps the stored entry for today with the live counts. It then sums
 * the days up to the migration day, reads the default and selected graph item from the caches
 * under position 1 and the start key, and fills in the totals, the arrows and the date range.
 */
package com.lorsaria.tau.pedometer.gui.week;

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
 * 週集計画面のページフラグメント
 */
public class WeekPageFragment extends StepsFragment {
    /** 週開始日付 */
    private long startDate;
    /** 週終了日付 */
    private long endDate;

    /**
     * コンストラクタ
     */
    public WeekPageFragment() {
        isRunning = false;
        elapsedTime = 0;
        startDate = 0;
        endDate = 0;
        // Cache slot for week pages; month pages use 2.
        position = 1;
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
            startDate = args.getLong("BUNDLE_DATE");
            elapsedTime = startDate;
            // ボタンの活性を設定
            this.setButtonState(args.getBoolean("BUNDLE_SERVICE_START"));
            // The adapter supplies week start keys, so the range runs from the start to
            // getWeekEndKey of it.
            endDate = DateUtils2.getWeekEndKey(startDate);
            WalkRepository repository = new WalkRepository(mainActivity);
            // チャート表示用のデータを取得
            try {
                entries = repository.getWeekData(startDate, endDate);
            } catch (SQLiteException ex) {
                Log.e(getClass().getName(), "SQLiteException", ex);
                // After a SQLite failure invalid rows are cleared and the query runs once more; a
                // second failure propagates.
                repository.clearInvalid();
                entries = repository.getWeekData(startDate, endDate);
            }
            // 期間内の歩数を取得
            long[] totals = PedometerUtils.sumIntervals(entries);
            graphIndex = entries.length -1;
            long todaySteps = 0;
            long todayDuration = 0;
            if (isRunning){
                todaySteps = args.getLong("BUNDLE_TODAY_WALK_COUNT");
                todayDuration = args.getLong("BUNDLE_TODAY_DURATION");
                long todayDate = args.getLong("BUNDLE_TODAY_DATE");
                // Index of today within the week, used both for the graph position and for the
                // entry to replace.
                lastStep = DateUtils2.getWeekOffset(mainActivity, todayDate);
                graphIndex = lastStep;
                // Moves graphIndex to the last later day with steps above zero, if there is one.
                for (int i = lastStep; i < entries.length; i++){
                    if (entries[i].start > 0){
                        graphIndex = i;
                    }
                }
                // Subtracting the stored value for today first keeps today from being counted
                // twice: totals of 20000, 1500 stored and 2500 live give a base of 18500 and a
                // shown total of 21000.
                baseSteps = totals[0] - entries[lastStep].start;
                baseDuration = totals[1] - entries[lastStep].end;
                entries[lastStep].start = todaySteps;
                entries[lastStep].end = todayDuration;
            } else {
                lastStep = -1;
                baseSteps = totals[0];
                baseDuration = totals[1];
            }

            timestamp = startDate;

            int updatePosition = -1;
            if (!PedometerSettings.getInstance(mainActivity).isUpdateDue(startDate)) {
                // 移行開始日付を取得
                long updateDate = PedometerSettings.getInstance(mainActivity).getUpdateFromVer23();
                updatePosition = DateUtils2.getDayIndexInRange(updateDate, startDate, 7);
                // A migration date outside this week gives a negative index, which is replaced by
                // 7 so every day counts as before migration.
                if (updatePosition < 0){
                    updatePosition = 7;
                }
                startSteps = 0;
                startDuration = 0;
                // 移行日までの歩数を集計する
                for (int i = 0; i < 7; i++) {
                    if (i > updatePosition){
                        break;
                    }
                    // 週の開始日から移行日までの歩数を加算する
                    startSteps += entries[i].start;
                    startDuration += entries[i].end;
                }
            }
            int resId = DefaultCache.getInstance().get(position, timestamp);
            // グラフを表示
            graphView.init(mainActivity, 1, entries, mainActivity.getThemeIndex(), startDate, resId, updatePosition);
            resId = DataCache.getInstance().get(position, timestamp);
            // -1 from DataCache means no selection was stored, so the graph keeps its default.
            if (resId >= 0){
                graphView.setSelected(resId);
            }

            lastRedrawSteps = todaySteps;

            // 合計歩数表示を更新
            updateTotals(baseSteps + todaySteps, baseDuration + todayDuration);

            // 前後の矢印の表示状態
            hideArrows(args.getBoolean("BUNDLE_FIRST_DATE"),
                    args.getBoolean("BUNDLE_LAST_DATE"));

            // 日付表示を更新
            String dateStr = GuiUtil.getDateRange(mainActivity, startDate, endDate);
            dateText.setText(dateStr);
        }

        return v;
    }
}
