/*
 * Robolectric tests drive MainActivity through its window as a user would, and read the results
 * from TextViews, the chart canvas's recorded draws, popups, dialogs, started intents and
 * scheduled alarms. setUp pins DateUtils2's static clock by reflection and writes metric
 * preferences. launch then seeds three days into WalkRepository and builds the activity. The
 * touch, frames and idle helpers post events, run the paused main looper for 500 ms and draw the
 * root so that pagers finish scrolling. tearDown calls reset because the clock, the preferences,
 * the PedometerSettings instance and both caches are static or process-wide.
 */
package com.lorsaria.tau.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorsaria.tau.pedometer.data.Interval;
import com.lorsaria.tau.pedometer.data.db.WalkRepository;
import com.lorsaria.tau.pedometer.gui.cache.DataCache;
import com.lorsaria.tau.pedometer.gui.cache.DefaultCache;
import com.lorsaria.tau.pedometer.gui.editor.EditStepsDialog;
import com.lorsaria.tau.pedometer.util.GuiUtil;
import com.lorsaria.tau.pedometer.util.PedometerSettings;
import com.lorsaria.tau.pedometer.util.calendar.Clock;
import com.lorsaria.tau.pedometer.util.calendar.DateUtils2;
import com.lorsaria.tau.pedometer.util.calendar.DefaultClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

/**
 * The main screen's jobs through the real activity: today's page, tabs and paging, chart metrics
 * and points, the popup menu, the editor, sharing, the rate prompt and the hourly alarm. The clock
 * is DateUtils2's Clock, set to Thursday 2024-03-14 15:30.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The Robolectric application of the current sandbox, used for preferences, the repository,
     * the package manager and shadow lookups.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before any preference or activity work so that every page computed at launch sees
        // the fixed time; the month argument is 1-based.
        setClock(2024, 3, 14, 15);
        // metric units, 60 kg, 70 cm, a fixed theme
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("is_kg", "0")
                .putString("is_meter", "0").putString("distance_unit", "1").putString("weight", "60")
                .putString("step_length", "70").putString("theme", "10").commit();
        // DataCache and DefaultCache are reached through getInstance, so they are cleared here to
        // drop chart choices that another test left behind.
        DataCache.getInstance().clear();
        DefaultCache.getInstance().clear();
    }

    @After
    public void tearDown() throws Exception {
        // Shared as a static helper so the clock is restored even when a test fails part way.
        reset(app);
    }

    /** Leaves no clock, settings or chart choices behind for the next test in this sandbox. */
    static void reset(Application app) throws Exception {
        // Puts DateUtils2 back on a DefaultClock so later code reads the real time again.
        setClockTo(new DefaultClock());
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Called after the preferences are cleared, so the PedometerSettings instance is rebuilt
        // from the emptied store.
        PedometerSettings.replaceInstance(app);
        DataCache.getInstance().clear();
        DefaultCache.getInstance().clear();
    }

    static void setClockTo(Clock clock) throws Exception {
        // Reflection on the private static field named clock; if that field is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails in setUp.
        Field f = DateUtils2.class.getDeclaredField("clock");
        f.setAccessible(true);
        // The target is null because the field is static.
        f.set(null, clock);
    }

    static void setClock(int y, int m, int d, int h) throws Exception {
        // clear() zeroes every field, including seconds and milliseconds, before the date is set,
        // so two runs give the same instant.
        Calendar fixed = Calendar.getInstance();
        fixed.clear();
        // Calendar months are 0-based, hence m - 1, and the minute is always 30; setClock(2024, 3,
        // 14, 15) gives 15:30:00.000 on March 14 in the default time zone.
        fixed.set(y, m - 1, d, h, 30, 0);
        // The instant is captured once, and the lambda builds a new Calendar on every call, so a
        // caller that mutates the returned Calendar cannot move the clock.
        final long ms = fixed.getTimeInMillis();
        setClockTo(() -> {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(ms);
            return c;
        });
    }

    /** Stores a day's hourly steps, half a second a step. */
    void seed(long date, int... steps) {
        // A full day always has 24 hourly slots, whatever number of values is passed.
        Interval[] day = new Interval[24];
        for (int i = 0; i < 24; i++) {
            day[i] = new Interval();
            // start holds the hour's step count; hours past the end of steps stay at 0.
            day[i].start = i < steps.length ? steps[i] : 0;
            // end holds the walking time in milliseconds at 500 per step, so 1000 steps give
            // 500,000 ms.
            day[i].end = day[i].start * 500;
        }
        // Dates are yyyyMMdd longs, the same keys the tests later look up.
        new WalkRepository(app).saveDay(date, day);
    }

    /** 3/12 and today (3300 steps: 1000 at 8h, 2000 at 9h, 300 at 14h), and 2/20 in an earlier week and month. */
    MainActivity launch() {
        // February 20 falls in the week of February 18-24 and in February, so it has its own week
        // and month total of 4000 and is the earliest stored page.
        seed(20240220L, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4000);
        // March 12 and today share the week of March 10-16: 300 + 3300 = 3600 for that week and
        // for March.
        seed(20240312L, 100, 200);
        seed(20240314L, 0, 0, 0, 0, 0, 0, 0, 0, 1000, 2000, 0, 0, 0, 0, 300);
        // setup() takes the activity through create, start, resume and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first frames lay out the window, so later helpers can read nonzero widths and the
        // pagers have settled on their start page.
        frames(activity.getWindow().getDecorView());
        return activity;
    }

    static void idle() {
        // The main looper is paused under Robolectric; idling 500 ms of fake time runs the tasks
        // that were posted, including delayed ones within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Time passes and the screen draws a frame (which ends a pager's scroll), twice. */
    static void frames(View root) {
        // Bitmap.createBitmap throws on a zero width or height, so the root must already be laid
        // out before this runs.
        for (int i = 0; i < 2; i++) {
            idle();
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** A tap at (x, y) of the view, sent through the window as the screen would. */
    static void touch(View v, float x, float y) {
        // Coordinates are turned into window coordinates, because the events go to the root and
        // normal hit-testing picks the child under the point.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = v.getRootView();
        // A DOWN at 0 ms and an UP at 10 ms at the same point make a tap, not a drag.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        // The drawn frames let any click handler and the pager scroll it starts finish before the
        // test asserts.
        frames(root);
    }

    /** The page a pager shows. */
    static View shown(MainActivity a, int pagerId) {
        ViewPager pager = (ViewPager) a.findViewById(pagerId);
        // Asks the adapter for the item at the current position and takes that fragment's view;
        // the view is null if the fragment has none.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Draws the page's chart; returns the canvas with what was drawn. */
    static Canvas drawChart(View page) {
        // A fresh bitmap-backed canvas each time, so its shadow holds only this draw's circles and
        // text.
        View graph = page.findViewById(R.id.graphStep);
        Canvas canvas = new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888));
        graph.draw(canvas);
        return canvas;
    }

    /** Taps point i of a day chart: points sit at 4 * padding + i * plot width / 24. */
    static void tapPoint(View page, int i) {
        View graph = page.findViewById(R.id.graphStep);
        // The int division runs before the conversion to float; for a 1000 px graph the padding is
        // 40.
        float padding = graph.getWidth() / 25;
        // For 1000 px: (1000 - 50 - 160) / 24 = 32.9 px per hour, so point 10 lands at 160 + 329 =
        // 489 px, at y = 10 near the top.
        float step = (graph.getWidth() - Math.round(graph.getWidth() * 0.05f) - 4 * padding) / 24;
        touch(graph, 4 * padding + i * step, 10);
    }

    /** The last text the chart drew: a shown point's value, else the last hour label. */
    static String lastText(Canvas canvas) {
        // Reads the last entry of the canvas's text history; the caller relies on the chart having
        // drawn at least one text.
        int n = shadowOf(canvas).getTextHistoryCount();
        return shadowOf(canvas).getDrawnTextEvent(n - 1).text;
    }

    /** Touches the strip past the three tabs and clicks a row of the popup menu. */
    void menu(MainActivity a, int rowId) {
        ViewGroup strip = (ViewGroup) a.findViewById(R.id.mainTabayout);
        // Two pixels in from the strip's right edge and five from its top, a spot right of all
        // three tabs.
        touch(strip, strip.getWidth() - 2, 5);
        // The popup is looked up through the application shadow, which keeps the most recently
        // shown PopupWindow.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(rowId).performClick();
        idle();
        // Each menu row is expected to close the popup after its action.
        assertFalse(popup.isShowing());
    }

    /**
     * Duration: 3300 steps x 0.5 s = 1650 s = 00:27:30. Distance: 3300 x 70 cm = 2310 m. Speed:
     * 2.31 km / 0.458 h = 5.04, shown as 5.0.
     */
    @Test
    public void opensOnTodayWithTotalsAndChart() {
        MainActivity a = launch();
        assertEquals(View.VISIBLE, a.findViewById(R.id.pagerDay).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pagerWeek).getVisibility());
        View day = shown(a, R.id.pagerDay);
        assertEquals("March 14", text(day, R.id.tvDateTop));
        assertEquals("3,300", text(day, R.id.tvStepsValue));
        // 3300 steps in 1650 s: 0.458 h * 3.8 * 1.05 * 60 kg * 0.96 (30s)
        assertEquals("105.3", text(day, R.id.tvKcalValue));
        assertEquals("00:27:30", text(day, R.id.tvDurationValue));
        assertEquals("2,310", text(day, R.id.tvDistanceValue));
        assertEquals("5.0", text(day, R.id.tvSpeedValue));
        // today's line runs to the current hour: the start point and hours 0 to 15
        assertEquals(17, shadowOf(drawChart(day)).getCirclePaintHistoryCount());
    }

    @Test
    public void tabsSwitchAndDateBarPages() {
        MainActivity a = launch();
        ViewGroup strip = (ViewGroup) a.findViewById(R.id.mainTabayout);
        // Assumes the three tabs have equal width, so 1.5 tab widths is the middle of the second
        // (week) tab.
        int tab = strip.getChildAt(0).getWidth();
        touch(strip, tab * 1.5f, 5);
        assertEquals(View.GONE, a.findViewById(R.id.pagerDay).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pagerWeek).getVisibility());
        View week = shown(a, R.id.pagerWeek);
        assertEquals("March 10 - March 16", text(week, R.id.tvDateTop));
        assertEquals("3,600", text(week, R.id.tvStepsValue));
        // The next arrow is hidden because this week is the last page.
        assertEquals(View.INVISIBLE, week.findViewById(R.id.ivNextDate).getVisibility());
        // the date bar's left end goes back a week: a past week shows its own total
        View bar = week.findViewById(R.id.relativeLayoutDate);
        // Two pixels in from the date bar's left edge.
        touch(bar, 2, bar.getHeight() / 2f);
        week = shown(a, R.id.pagerWeek);
        assertEquals("February 18 - February 24", text(week, R.id.tvDateTop));
        assertEquals("4,000", text(week, R.id.tvStepsValue));
        // The previous arrow is hidden because February 18-24 holds the earliest stored day.
        assertEquals(View.INVISIBLE, week.findViewById(R.id.ivPrevDate).getVisibility());
        assertEquals(View.VISIBLE, week.findViewById(R.id.ivNextDate).getVisibility());
        // the right end goes forward again
        bar = week.findViewById(R.id.relativeLayoutDate);
        touch(bar, bar.getWidth() - 2, bar.getHeight() / 2f);
        assertEquals("March 10 - March 16", text(shown(a, R.id.pagerWeek), R.id.tvDateTop));

        // 2.5 tab widths hits the third (month) tab.
        touch(strip, tab * 2.5f, 5);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pagerMonth).getVisibility());
        View month = shown(a, R.id.pagerMonth);
        assertEquals("March 2024", text(month, R.id.tvDateTop));
        assertEquals("3,600", text(month, R.id.tvStepsValue));
        bar = month.findViewById(R.id.relativeLayoutDate);
        touch(bar, 2, bar.getHeight() / 2f);
        // The previous month is February, whose only day holds 4000 steps.
        assertEquals("4,000", text(shown(a, R.id.pagerMonth), R.id.tvStepsValue));

        // 0.5 tab widths returns to the day tab.
        touch(strip, tab * 0.5f, 5);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pagerDay).getVisibility());
        assertEquals("March 14", text(shown(a, R.id.pagerDay), R.id.tvDateTop));
        // a swipe to the right shows the day before
        View pager = a.findViewById(R.id.pagerDay);
        // Day pages exist only for stored dates, so the page before March 14 is March 12, not
        // March 13.
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        View root = pager.getRootView();
        float y = at[1] + pager.getHeight() / 2f;
        // The drag starts at x = 20, moves 25 px every 20 ms for ten steps to x = 270, and lifts
        // at 220 ms: a rightward swipe of 250 px.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, MotionEvent.ACTION_MOVE, 20 + i * 25, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(0, 220, MotionEvent.ACTION_UP, 270, y, 0));
        frames(root);
        assertEquals("March 12", text(shown(a, R.id.pagerDay), R.id.tvDateTop));
    }

    @Test
    public void valueBlockSwitchesMetricAndChartPointShowsValue() {
        MainActivity a = launch();
        View day = shown(a, R.id.pagerDay);
        // point 10 holds the steps up to 10:00
        tapPoint(day, 10);
        // Hour 8 holds 1000 and hour 9 holds 2000, so the point at 10:00 reads 3000.
        assertEquals("3000", lastText(drawChart(day)));
        // the kcal block (upper left) turns the chart to kcal at the same point
        touch(day.findViewById(R.id.linearUpper), 5, 5);
        // Same point and the kcal formula of the launch test: 25 min = 0.417 h x 3.8 x 1.05 x 60 x
        // 0.96 = 95.8.
        assertEquals("95.8", lastText(drawChart(day))); // 3000 steps in 25 minutes
        // the time block (lower left): minutes
        touch(day.findViewById(R.id.linearBottom), 5, 5);
        // 3000 steps x 0.5 s = 1500 s = 25 minutes.
        assertEquals("00:25", lastText(drawChart(day)));
        // touching the point again hides its value
        tapPoint(day, 10);
        // With no value shown, the last text drawn is the final hour label, 24.
        assertEquals("24", lastText(drawChart(day)));
    }

    @Test
    public void popupMenuOpensEditShareAndSettings() {
        MainActivity a = launch();
        menu(a, R.id.llPopupEdit);
        assertTrue(ShadowDialog.getLatestDialog() instanceof EditStepsDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Dismissed so the next menu() and dialog lookups start from a closed state.
        ShadowDialog.getLatestDialog().dismiss();

        menu(a, R.id.llPopupShare);
        // No activity in the bare package manager answers the share intent, so the screen shows a
        // toast instead of a chooser.
        assertEquals("No app to share with.", ShadowToast.getTextOfLatestToast());

        menu(a, R.id.llPopupSettings);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), started.intent.getComponent().getClassName());
        // The same request code that SettingsTest expects.
        assertEquals(1032, started.requestCode);
    }

    /** Opens the editor on a date and presses OK: the hourly dialog. */
    AlertDialog editDay(MainActivity a, int month, int day) {
        menu(a, R.id.llPopupEdit);
        EditStepsDialog picker = (EditStepsDialog) ShadowDialog.getLatestDialog();
        // The DatePicker month is 0-based, hence month - 1.
        picker.getDatePicker().updateDate(2024, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // OK on the date picker opens the hourly editor as an AlertDialog, which is returned.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static EditText hourField(AlertDialog editor, int hour) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) shadowOf(editor).getView()).getChildAt(0);
        // Each row holds two hours: the row is hour / 2, even hours use the first field and odd
        // hours the second; hour 15 is row 7, second field.
        return (EditText) rows.getChildAt(hour / 2).findViewById(hour % 2 == 0 ? R.id.etEditSteps1 : R.id.etEditSteps2);
    }

    @Test
    public void editSavesHoursAndReloadsPages() {
        MainActivity a = launch();
        AlertDialog editor = editDay(a, 3, 12);
        // Hour 1 of March 12 was seeded with 200.
        assertEquals("200", hourField(editor, 1).getText().toString());
        hourField(editor, 1).setText("500");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        View day = shown(a, R.id.pagerDay);
        assertEquals("March 12", text(day, R.id.tvDateTop));
        // 100 at hour 0 plus the new 500 at hour 1.
        assertEquals("600", text(day, R.id.tvStepsValue));
        // the week page reloads too
        ViewGroup strip = (ViewGroup) a.findViewById(R.id.mainTabayout);
        // 600 + 3300 for the week of March 10-16.
        touch(strip, strip.getChildAt(0).getWidth() * 1.5f, 5);
        assertEquals("3,900", text(shown(a, R.id.pagerWeek), R.id.tvStepsValue));

        // today: the hours after the current one can't be edited
        touch(strip, 5, 5);
        // Touch (5, 5) in the strip hit the first (day) tab before the editor opened on today.
        editor = editDay(a, 3, 14);
        // At 15:30 hour 15 is the last editable one; later hours are disabled and show 0.
        assertTrue(hourField(editor, 15).isEnabled());
        assertFalse(hourField(editor, 16).isEnabled());
        assertEquals("0", hourField(editor, 23).getText().toString());
    }

    @Test
    public void editRevertClearAndSaveAllZeroDeletesPastDay() {
        MainActivity a = launch();
        AlertDialog editor = editDay(a, 3, 12);
        hourField(editor, 0).setText("999");
        shadowOf(editor).getCustomTitleView().findViewById(R.id.ibEditDialogMore).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // Revert brings back the stored 100, replacing the unsaved 999.
        popup.getContentView().findViewById(R.id.tvEditPopupRevert).performClick();
        assertEquals("100", hourField(editor, 0).getText().toString());

        shadowOf(editor).getCustomTitleView().findViewById(R.id.ibEditDialogMore).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tvEditPopupClear).performClick();
        // Clear zeroes every hour, so saving writes an all-zero day.
        assertEquals("0", hourField(editor, 0).getText().toString());
        assertEquals("0", hourField(editor, 1).getText().toString());
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Saving an all-zero past day deletes the date from the repository instead of storing
        // zeros.
        assertFalse(new WalkRepository(app).getAllDates().contains(20240312L));
        ViewPager pager = (ViewPager) a.findViewById(R.id.pagerDay);
        // Pages follow stored dates: 2/20 and 3/14 remain, and the pager moves to March 14.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("March 14", text(shown(a, R.id.pagerDay), R.id.tvDateTop));
    }

    @Test
    public void shareOffersImageAppsAndSendsTextAndJpeg() throws Exception {
        // Registers a fake package with an activity that accepts ACTION_SEND for image/jpeg, so
        // the share chooser has one target.
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.photos";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.name = "Photos";
        shadowOf(app.getPackageManager()).installPackage(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/jpeg");
        ComponentName send = new ComponentName(info.packageName, "org.example.photos.Send");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(send);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(send, filter);

        MainActivity a = launch();
        menu(a, R.id.llPopupShare);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Only the fake app matches at this point.
        assertEquals(1, shadowOf(chooser).getAdapter().getCount());
        shadowOf(chooser).clickOnItem(0);
        idle();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The sent intent is aimed at the chosen package, not at a system chooser.
        assertEquals("org.example.photos", sent.getPackage());
        assertEquals("image/jpeg", sent.getType());
        assertEquals("I walked 3300 steps!", sent.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lorsaria.tau.pedometer.fileprovider", uri.getAuthority());
        assertEquals("image/jpeg", app.getContentResolver().getType(uri));
        // A FileProvider query returns the display name in column 0 and the size in column 1.
        try (Cursor file = app.getContentResolver().query(uri, null, null, null, null)) {
            file.moveToFirst();
            assertEquals("share.jpg", file.getString(0));
            assertTrue(file.getLong(1) > 0);
        }
        byte[] head = new byte[2];
        // Reads the first two bytes of the shared file under the cache directory at the URI's
        // path.
        try (InputStream in = new FileInputStream(new File(app.getCacheDir(), uri.getPath()))) {
            in.read(head);
        }
        // 0xFFD8 is the JPEG start-of-image marker.
        assertEquals(0xFFD8, ((head[0] & 0xFF) << 8) | (head[1] & 0xFF));

        // listing an app whose icon the process also holds leaves that icon usable
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(app, MainActivity.class), filter);
        // The app's own MainActivity now also matches the filter, so the chooser lists two
        // entries.
        menu(a, R.id.llPopupShare);
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount());
        BitmapDrawable icon = (BitmapDrawable) app.getApplicationInfo().loadIcon(app.getPackageManager());
        // The list's handling of icons must not recycle the bitmap behind this app's own icon.
        assertFalse(icon.getBitmap().isRecycled());
    }

    @Test
    public void ratePromptAtLaunchOpensTheStore() {
        // A stored display count of 7 is enough for the rate prompt to appear at launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("disp_count_rate", 7).commit();
        launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Rate this app", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prompt.isShowing());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.lorsaria.tau.pedometer"), store.getData());
        // Accepting the prompt records finish_rate as true and sends the market URI for the
        // package.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("finish_rate", false));
    }

    @Test
    public void hourlyAlarmRefreshesThemeAndTodayAndMovesToNewDay() throws Exception {
        // Theme 1 picks the background by time of day: drawable 3 at 15:30 and drawable 4 at
        // 17:30.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme", "1").commit();
        MainActivity a = launch();
        View root = a.findViewById(R.id.relativeTabLayout);
        assertEquals(GuiUtil.getBackgroundDrawable(3), shadowOf(root.getBackground()).getCreatedFromResId());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm hourly = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The one-hour repeating alarm is found by its 3,600,000 ms interval; if none matches,
            // hourly stays null and the next line fails.
            if (alarm.interval == 3600000) hourly = alarm;
        }
        assertEquals(MainRulesTest.at(14, 16, 0), hourly.triggerAtTime); // on the hour

        // 17:30, the service has stored 500 steps at 16h: the evening theme and today's chart to 17h
        setClock(2024, 3, 14, 17);
        new WalkRepository(app).addWalk(20240314L, 16, 3800, 1900000);
        // Sends the alarm's PendingIntent directly, as if the hour had come.
        hourly.operation.send();
        frames(root);
        assertEquals(GuiUtil.getBackgroundDrawable(4), shadowOf(root.getBackground()).getCreatedFromResId());
        View day = shown(a, R.id.pagerDay);
        // The start point plus hours 0 to 17 make 19 circles.
        assertEquals(19, shadowOf(drawChart(day)).getCirclePaintHistoryCount());
        tapPoint(day, 17);
        // 3300 from before plus the 500 stored at 16h gives 3800 at 17:00.
        assertEquals("3800", lastText(drawChart(day)));

        // the next day: the shown page stays, and a new last page follows for today
        setClock(2024, 3, 15, 0);
        // At midnight on March 15 the refresh appends a page for the new day.
        hourly.operation.send();
        frames(root);
        // Three stored days plus the new today page.
        assertEquals(4, ((ViewPager) a.findViewById(R.id.pagerDay)).getAdapter().getCount());
        View bar = shown(a, R.id.pagerDay).findViewById(R.id.relativeLayoutDate);
        touch(bar, bar.getWidth() - 2, bar.getHeight() / 2f);
        day = shown(a, R.id.pagerDay);
        assertEquals("March 15", text(day, R.id.tvDateTop));
        assertEquals("0", text(day, R.id.tvStepsValue));
    }
}
