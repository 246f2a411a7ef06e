/*
 * Tests rules behind the main screen's features against a clock fixed to Thursday afternoon, hour
 * 15, with weight 60 and a 70 cm step. They cover the rating prompt's day counting, week and
 * date-key arithmetic, calories by pace, age and sex, how the repository turns running totals into
 * hourly steps, pager pages per week and month, and chart axes and bar hit tests. Each test
 * changes preferences through settings(), and tearDown resets the shared state.
 */
package com.lorsaria.tau.pedometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.lorsaria.tau.pedometer.data.Interval;
import com.lorsaria.tau.pedometer.data.chart.DailyData;
import com.lorsaria.tau.pedometer.data.chart.Defaults;
import com.lorsaria.tau.pedometer.data.db.WalkRepository;
import com.lorsaria.tau.pedometer.gui.BarGraphRenderer;
import com.lorsaria.tau.pedometer.gui.DataPagerAdapter;
import com.lorsaria.tau.pedometer.gui.month.MonthPagerAdapter;
import com.lorsaria.tau.pedometer.gui.rate.RateHelper;
import com.lorsaria.tau.pedometer.gui.week.WeekPagerAdapter;
import com.lorsaria.tau.pedometer.store.DayWalkDatabase;
import com.lorsaria.tau.pedometer.util.CalorieCalculator;
import com.lorsaria.tau.pedometer.util.PedometerSettings;
import com.lorsaria.tau.pedometer.util.calendar.DateUtils2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** Rules the main screen's jobs rest on; the clock is Thursday 2024-03-14 15:30. */
@RunWith(RobolectricTestRunner.class)
public class MainRulesTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        MainScreenTest.setClock(2024, 3, 14, 15);
        settings("is_kg", "0", "is_meter", "0", "distance_unit", "1", "weight", "60", "step_length", "70");
    }

    @After
    public void tearDown() throws Exception {
        MainScreenTest.reset(app);
    }

    void settings(String... pairs) {
        SharedPreferences.Editor edit = prefs.edit();
        // Takes key/value pairs and stores them all as strings.
        for (int i = 0; i < pairs.length; i += 2) edit.putString(pairs[i], pairs[i + 1]);
        edit.commit();
        // The settings object is rebuilt after each change so later calls see the new values.
        PedometerSettings.replaceInstance(app);
    }

    /** Launches on seven new dates with enough steps, then the eighth: the prompt. */
    AlertDialog promptAfterEightDays(long first) {
        // Seven calls on seven new dates with 1000 steps count up without showing anything.
        for (long d = first; d < first + 7; d++) RateHelper.maybePrompt(app, d, 1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        RateHelper.maybePrompt(app, first + 7, 1000);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Cleared so the next search for a dialog finds only newer ones.
        ShadowAlertDialog.reset();
        return prompt;
    }

    @Test
    public void ratePromptOnEveryEighthDayWithEnoughStepsUntilRatedOrDeclined() {
        // 999 steps is too few, 1000 counts, and the same date again does not count twice, so the
        // count ends at 1.
        RateHelper.maybePrompt(app, 20240301, 999);
        RateHelper.maybePrompt(app, 20240302, 1000);
        RateHelper.maybePrompt(app, 20240302, 5000);
        assertEquals(1, prefs.getLong("disp_count_rate", 0));

        prefs.edit().putLong("disp_count_rate", 0).commit();
        AlertDialog prompt = promptAfterEightDays(20240310);
        assertTrue(prompt.isShowing());
        // Showing the prompt sets the count back to 0.
        assertEquals(0, prefs.getLong("disp_count_rate", -1));
        // The neutral button only closes the prompt; finish_rate stays false, so the prompt can
        // return eight days later.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prompt.isShowing());
        assertFalse(prefs.getBoolean("finish_rate", false));

        prompt = promptAfterEightDays(20240320);
        // The negative button sets finish_rate, after which even a count of 7 and 9000 steps bring
        // no prompt.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("finish_rate", false));
        prefs.edit().putLong("disp_count_rate", 7).commit();
        RateHelper.maybePrompt(app, 20240401, 9000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void weeksStartOnTheChosenDayAndDatesCrossMonthEnds() throws Exception {
        // Setting values 1, 2 and 7 start weeks on Sunday, Monday and Saturday; the key listed
        // with each is that weekday on or before the Thursday.
        String[][] firstDays = { { "1", "20240310" }, { "2", "20240311" }, { "7", "20240309" } };
        for (String[] first : firstDays) {
            settings("first_day_week", first[0]);
            assertEquals(Long.parseLong(first[1]), DateUtils2.getWeekStartKey(app, 20240314));
        }
        // Runs with the last setting, 7, so Saturday is offset 0 and Friday offset 6.
        assertEquals(6, DateUtils2.getWeekOffset(app, 20240308)); // a Friday, weeks from Saturday
        settings("first_day_week", "2");
        assertEquals(6, DateUtils2.getWeekOffset(app, 20240317)); // a Sunday, weeks from Monday
        assertEquals(20240303, DateUtils2.getWeekEndKey(20240226));
        // The fourth day after the range start gives index 4; the seventh day after it falls
        // outside a 7-day range and gives -1.
        assertEquals(4, DateUtils2.getDayIndexInRange(20240301, 20240226, 7));
        assertEquals(-1, DateUtils2.getDayIndexInRange(20240304, 20240226, 7));
        // Leap and common years, checked by the day count of February.
        assertEquals(29, DateUtils2.getDaysInMonth(20240201));
        assertEquals(28, DateUtils2.getDaysInMonth(20230201));
        assertEquals(Arrays.asList(20240229L, 20240301L), DateUtils2.getDateKeys(20240229, 2));
        assertEquals(20240301, DateUtils2.getMonthFirstDayKey(20240314));
        assertArrayEquals(new int[] { 2024, 3, 14 }, DateUtils2.splitDateKey(DateUtils2.toDateKey(2024, 3, 14)));

        // At hour 15 the next hour is 16, and getTimeMillisAtMinute(0, 0, 60) gives 16:00 the same
        // day.
        assertEquals(16, DateUtils2.getNextHour());
        assertArrayEquals(new long[] { 14, 20240314 }, DateUtils2.getDateAndHourOffset(-1));
        assertEquals(at(14, 16, 0), DateUtils2.getTimeMillisAtMinute(0, 0, 60));
        assertEquals(at(14, 16, 0), DateUtils2.getNextTimeMillis(16, 0));
        // 07:00 has already passed today, so the next time is 07:00 on the following day.
        assertEquals(at(15, 7, 0), DateUtils2.getNextTimeMillis(7, 0));
        MainScreenTest.setClock(2024, 3, 15, 0);
        assertArrayEquals(new long[] { 0, 20240315 }, DateUtils2.getDateAndHourOffset(-1));
        assertEquals(20240315, DateUtils2.getTodayKey());
    }

    static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Calendar months count from 0, so 2 is March; clear() leaves seconds and milliseconds at
        // zero.
        c.set(2024, 2, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void caloriesFollowPaceAgeAndSex() {
        // with no time: 1.05 * 60 kg * 3.2 * steps / 6000, times 0.96 for a man in his 30s
        assertEquals(193.5f, CalorieCalculator.getCalories(app, 6000, 0), 0);
        // an hour at 2.1, 6.3 and 8.4 km/h: factors 2.5, 5.0 and 8.0 times 1.05 * 60 kg * 0.96
        assertEquals(151.2f, CalorieCalculator.getCalories(app, 3000, 3600000), 0);
        assertEquals(302.4f, CalorieCalculator.getCalories(app, 9000, 3600000), 0);
        // 12000 steps × 70 cm is 8.4 km in an hour: 1.05 × 60 × 8.0 × 0.96 = 483.84.
        assertEquals(483.8f, CalorieCalculator.getCalories(app, 12000, 3600000), 0);
        // The expected values divided by 201.6 give factors of about 0.95, 0.91 and 0.84 for these
        // sex and age pairs.
        String[][] people = { { "2", "25", "191.5" }, { "1", "60", "183.5" }, { "2", "60", "169.3" } };
        for (String[] person : people) {
            settings("sex", person[0], "age", person[1]);
            assertEquals(Float.parseFloat(person[2]), CalorieCalculator.getCalories(app, 6000, 0), 0);
        }
    }

    @Test
    public void repositoryKeepsTwentyFourHoursAndAddsOnlyWhatIsNew() {
        WalkRepository repo = new WalkRepository(app);
        // Hour 10 gets 1500 - 1000 = 500 steps and 800000 - 500000 ms; a total of 1400 below the
        // stored 1500 is refused with -1.
        assertEquals(1, repo.addWalk(20240314, 9, 1000, 500000));
        assertEquals(1, repo.addWalk(20240314, 10, 1500, 800000));
        assertEquals(-1, repo.addWalk(20240314, 11, 1400, 900000));
        Interval[] day = repo.getDayData(20240314);
        assertEquals(1000, day[9].start);
        assertEquals(500, day[10].start);
        assertEquals(300000, day[10].end);
        assertEquals(0, day[11].start);

        // a day stored twice over: two rows an hour, merged when read or written
        SQLiteDatabase db = new DayWalkDatabase(app, 1).getWritableDatabase();
        for (int h = 0; h < 48; h++) new DayWalkDatabase(app, 1).insertHour(db, 20240312, h / 2, h % 2 == 0 ? 10 : 5, 0);
        db.close();
        // Each hour holds two rows, 10 and 5, and reading merges them into 15.
        assertEquals(15, repo.getDayDataCombined(20240312, true)[2].start);
        // The day holds 24 × 15 = 360; a total of 400 adds the 40 new steps to hour 3, which goes
        // from 15 to 55.
        assertEquals(1, repo.addWalk(20240312, 3, 24 * 15 + 40, 0));
        assertEquals(55, repo.getDayData(20240312)[3].start);
        assertEquals(15, repo.getDayData(20240312)[4].start);

        // months and weeks put each day in its slot; empty days are dropped, except the one asked for
        repo.addWalk(20240229, 8, 400, 200000);
        repo.addWalk(20240301, 8, 50, 100000);
        repo.getDayData(20240228);
        Interval[] feb = repo.getMonthData(2024, 2);
        assertEquals(29, feb.length);
        // The month array holds one slot per day, so February has 29 and its last day sits at
        // index 28.
        assertEquals(400, feb[28].start);
        assertEquals(0, feb[27].start);
        assertEquals(50, repo.getWeekData(20240225, 20240302)[5].start);
        assertEquals(Arrays.asList(20240228L, 20240229L, 20240301L, 20240312L, 20240314L), repo.getAllDates());
        repo.getDayData(20240314);
        // Reading another day drops the empty day read earlier from the date list.
        assertFalse(repo.getAllDates().contains(20240228L));
        assertEquals(500, repo.getMonthRatio(2024, 2));
        assertEquals(0, repo.getMonthRatio(2024, 4));
        // A day must have exactly 24 hours; 23 are refused.
        assertFalse(repo.saveDay(20240314, new Interval[23]));
    }

    @Test
    public void pagersListOnePagePerWeekAndMonth() {
        ArrayList dates = new ArrayList(Arrays.asList(20240220L, 20240224L, 20240225L, 20240312L, 20240314L));
        DataPagerAdapter weeks = new WeekPagerAdapter(null, false, 0, 0, 20240314);
        weeks.loadItems(app, dates);
        // The five dates fall into three weeks: two days in one week, a Sunday alone in the next,
        // and the last two in one week.
        assertEquals(3, weeks.getCount());
        assertEquals(20240310, weeks.getTimestamp(2));
        assertEquals(-1, weeks.getTimestamp(3));
        DataPagerAdapter months = new MonthPagerAdapter(null, false, 0, 0, 20240314);
        months.loadItems(app, dates);
        assertEquals(2, months.getCount());
        // A month page's timestamp is the first listed date in that month, not the first day of
        // the month.
        assertEquals(20240312, months.getTimestamp(1));
        assertEquals(1, months.findIndex(20240312L));
        assertEquals(1, months.findIndex(20240101L));
        // One endpoint per month page, the first date on that page.
        assertArrayEquals(new long[] { 20240220, 20240312 }, months.getEndpoints());
    }

    @Test
    public void chartAxisRoundsUpAndBarsStopAtToday() {
        Interval[] hours = new Interval[25];
        for (int i = 0; i < 25; i++) {
            hours[i] = new Interval();
            hours[i].start = i * 500;
            hours[i].end = i * 250000;
        }
        Defaults chart = new DailyData();
        chart.init(app, hours, 20240314, Defaults.TYPE_TIMESTAMP, -1);
        // 12000 steps + 10% go up to the next whole 6000
        assertEquals(18000, chart.getAxisMax());
        assertEquals("3000", chart.getAxisLabels()[0]);
        chart.updateValues(app, Defaults.TYPE_DURATION);
        assertEquals(100, chart.getBucketValues()[24]);
        assertEquals(120, chart.getAxisMax());
        // 24 × 250000 ms = 6000000 ms, which is 100 minutes, shown as hours and minutes "01:40";
        // the axis rounds up to 120.
        assertEquals("01:40", chart.formatValue(100, Defaults.TYPE_DURATION));

        BarGraphRenderer bars = new BarGraphRenderer();
        bars.init(1000, 500, 0, 0, 0, 0, 0);
        Interval[] week = Arrays.copyOf(hours, 7);
        chart.init(app, week, 20240310, Defaults.TYPE_TIMESTAMP, -1);
        // The test assumes the bars span x 160 to 950, split into seven equal slots.
        float left = 160, slot = (950 - left) / 7;
        // Slot 5 lies after today's index 4, so it has no bar and gives -1; slot 4 gives 4, the
        // same touch again gives -2, and a point left of the bars gives -1.
        assertEquals(-1, bars.findIndexAt(left + slot * 5.5f, 100, chart, 4));
        assertEquals(4, bars.findIndexAt(left + slot * 4.5f, 100, chart, 4));
        assertEquals(-2, bars.findIndexAt(left + slot * 4.5f, 100, chart, 4));
        assertEquals(-1, bars.findIndexAt(left - 1, 100, chart, 4));
    }
}
