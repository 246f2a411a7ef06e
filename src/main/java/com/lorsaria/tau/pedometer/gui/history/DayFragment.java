/*
 * Shows one day's hourly step graph and totals in the history pager. onCreateView loads the day's
 * entries from WalkRepository, prepends an empty record and finds the update position. It then
 * passes all of this to graphView before filling in the totals, arrows and date label. On today's
 * page, refreshGraph reloads the entries on every call and adds the live count to the current
 * hour; other pages only delegate to the superclass.
 */
package com.lorsaria.tau.pedometer.gui.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsaria.tau.pedometer.data.Interval;
import com.lorsaria.tau.pedometer.data.db.WalkRepository;
import com.lorsaria.tau.pedometer.gui.StepsFragment;
import com.lorsaria.tau.pedometer.gui.cache.DataCache;
import com.lorsaria.tau.pedometer.gui.cache.DefaultCache;
import com.lorsaria.tau.pedometer.util.GuiUtil;
import com.lorsaria.tau.pedometer.util.PedometerSettings;
import com.lorsaria.tau.pedometer.util.PedometerUtils;
import com.lorsaria.tau.pedometer.util.calendar.DateUtils2;

/**
 * Fragment class displaying the details of each day
 */
public class DayFragment extends StepsFragment {

    /**
     * These are the defaults when no arguments are given. position stays 0 because nothing in this
     * class changes it.
     */
    public DayFragment() {
        super();
        isRunning = false;
        elapsedTime = 0;
        position = 0;
    }

    private Interval[] loadTodayEntries() {

		WalkRepository wdb = new WalkRepository(mainActivity);

        entries = wdb.getDayDataCombined(elapsedTime, false);
        int nextHour = DateUtils2.getNextHour();
        entries = PedometerUtils.cumulativeFrom(entries, nextHour);   // entries will be resized to nextHour
        // graphIndex equals the array length here, so after prependEmptyRecord it is the last
        // index, which is the current hour's slot.
        graphIndex = nextHour;

        return entries;
    }

    private int findUpdatePosition() {
        int updatePosition = -1;
        // returns the first hour index after the settings update, or -1 when no update is due
        if (!PedometerSettings.getInstance(mainActivity).isUpdateDue(elapsedTime)) {
            // The position is the stored hour plus one, to match the one-slot shift from the
            // prepended record; for example, a stored hour of 9 gives position 10.
            updatePosition = PedometerSettings.getInstance(mainActivity).getUpdateFromVer23Hour() + 1;

            // Today's array can end before that position when the current hour is earlier. In that
            // case startSteps and startDuration keep their previous values.
            if (entries.length > updatePosition) {
                startSteps = entries[updatePosition].start;
                startDuration = entries[updatePosition].end;
            }
        }

        return updatePosition;
    }

    /**
     * Returns an array one slot longer with a new Interval at index 0, so element i moves to i +
     * 1. The Interval objects themselves are shared, not copied.
     */
    private Interval[] prependEmptyRecord(Interval[] entries) {
        Interval[] temp = new Interval[entries.length + 1];
        temp[0] = new Interval();   // prepend an empty record

        for (int i = 0; i < entries.length; i++) {
            temp[i + 1] = entries[i];
        }
        return temp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);

		Bundle args = getArguments();
        if (args != null) {

            isRunning = args.getBoolean("BUNDLE_INCLUDE_TODAY"); // this will be true if the date represent today's date
            elapsedTime = args.getLong("BUNDLE_DATE");
            setButtonState(args.getBoolean("BUNDLE_SERVICE_START"));

            if (isRunning) {

                /*
                 * The pager adapter passes on the current values; keep whichever is larger
                 */
                entries = loadTodayEntries();
                // Step count and duration are compared separately, so one can come from the
                // arguments and the other from the database.
                long values = args.getLong("BUNDLE_TODAY_WALK_COUNT");
                if (values > entries[entries.length - 1].start)
                    entries[entries.length - 1].start = values;

                values = args.getLong("BUNDLE_TODAY_DURATION");
                if (values > entries[entries.length - 1].end)
                    entries[entries.length - 1].end = values;
            } else {

                WalkRepository wdb = new WalkRepository(mainActivity);
                entries = wdb.getDayDataCombined(elapsedTime, false);
                // A past day covers all 24 hours, which gives 25 entries and a lastStep of 24
                // after the prepend.
                entries = PedometerUtils.cumulativeFrom(entries, 24);
            }

            // Must run before lastStep and findUpdatePosition, which index into the shifted array.
            entries = prependEmptyRecord(entries);
            lastStep = entries.length - 1;
            timestamp = elapsedTime;
            int updatePosition = findUpdatePosition();

            // The DefaultCache index is passed to init. The DataCache index is applied as a
            // selection only when it is non-negative.
            int imageIndex = DefaultCache.getInstance().get(position, timestamp);
            graphView.init(mainActivity, 0, entries, mainActivity.getThemeIndex(), elapsedTime, imageIndex, updatePosition);

            imageIndex = DataCache.getInstance().get(position, timestamp);
            if (imageIndex >= 0)
                graphView.setSelected(imageIndex);

			// store the totals of the last record
            long lastUpdateCount = entries[entries.length - 1].start;
            long lastUpdateDuration = entries[entries.length - 1].end;

            lastRedrawSteps = lastUpdateCount;
            updateTotals(lastUpdateCount, lastUpdateDuration);

            // The adapter sets these flags to true only for the first and the last page.
            hideArrows(args.getBoolean("BUNDLE_FIRST_DATE"), args.getBoolean("BUNDLE_LAST_DATE"));

            String lblDate = GuiUtil.getDateString(mainActivity, elapsedTime);
            dateText.setText(lblDate);
        }

        return v;
    }

    @Override
    public void refreshGraph(long newWalkCount, long newTotalDuration, boolean forced) {
        if (isRunning) {

            // refresh the graph only for today
            entries = loadTodayEntries();
            entries = prependEmptyRecord(entries);
            // This is the gap between the live count and the reloaded database total; for example,
            // 1250 live against 1200 stored adds 50 steps to the current hour. Duration is topped
            // up only when steps were.
            long offset = newWalkCount - entries[entries.length - 1].start;
            if (offset > 0) {
                entries[graphIndex].start += offset;

                offset = newTotalDuration - entries[entries.length - 1].end;
                if (offset > 0)
                    entries[graphIndex].end += offset;
            }
            int updatePosition = findUpdatePosition();
            int imageIndex = DefaultCache.getInstance().get(position, timestamp);
            graphView.init(mainActivity, 0, entries, mainActivity.getThemeIndex(), elapsedTime, imageIndex, updatePosition);

            imageIndex = DataCache.getInstance().get(position, timestamp);
            if (imageIndex >= 0)
                graphView.setSelected(imageIndex);

            super.refreshGraph(newWalkCount, newTotalDuration, forced);
        } else {
            super.refreshGraph(newWalkCount, newTotalDuration, forced);
        }
    }
}
