/*
 * Robolectric tests of SettingActivity, opened from MainActivity's request and driven through its
 * preference rows, list dialogs, time pickers, theme grid and sleep dialog. They also test
 * PedometerSettings change flags, broadcasts and export/import, CalorieCalculator's unit handling,
 * and the theme mapping. The open helper resets ShadowDialog, clicks the ListView row whose item
 * is the preference, idles the looper and returns the newest dialog. pick, edit and press build on
 * open. returnTo closes SettingActivity through its lifecycle, delivers the result to MainActivity
 * and starts the next settings request, so one test can make several visits.
 */
package com.lorsaria.tau.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsaria.tau.pedometer.data.Interval;
import com.lorsaria.tau.pedometer.data.db.WalkRepository;
import com.lorsaria.tau.pedometer.gui.DataPagerAdapter;
import com.lorsaria.tau.pedometer.util.CalorieCalculator;
import com.lorsaria.tau.pedometer.util.PedometerSettings;
import com.lorsaria.tau.pedometer.util.calendar.DateUtils2;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen, opened from the main screen and driven through its rows and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The current sandbox's application and its default preferences, which assertSaved inspects.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The controller is kept so that returnTo can take the settings activity through pause, stop
     * and destroy.
     */
    private ActivityController<SettingActivity> controller;
    private SettingActivity settings;

    @Before
    public void setUp() {
        // A new PedometerSettings instance per test, so values loaded in an earlier test are not
        // reused.
        PedometerSettings.replaceInstance(app);
    }

    private void openSettings(Intent intent) {
        controller = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        settings = controller.get();
    }

    /** Taps the preference's row; returns the dialog it opened, or null. */
    private Dialog open(String key) {
        // Resetting first means a row that opens no dialog returns null instead of an older
        // dialog.
        ShadowDialog.reset();
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // The match is by identity with findPreference; the click uses the position as id and
            // covers every matching row.
            if (list.getItemAtPosition(i) == settings.findPreference(key)) list.performItemClick(null, i, i);
        }
        // Idling runs the click's posted work so the dialog is showing when it is returned.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * TimePickerDialog is an AlertDialog subclass, so time pickers go through here as well.
     */
    private void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void pick(String key, int item) {
        open(key);
        // Items are 0-based positions in the list dialog; the stored value can differ, as
        // assertSaved later shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    private void edit(String key, String text) {
        // The text is placed in the preference's own EditText before OK, so the positive button
        // saves it.
        Dialog dialog = open(key);
        ((EditTextPreference) settings.findPreference(key)).getEditText().setText(text);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Closes the settings and hands MainActivity the result as Android would; returns the next request. */
    private IntentForResult returnTo(MainActivity main, IntentForResult started) {
        // Finishing and destroying first lets MainActivity receive the result in the order Android
        // would use.
        settings.finish();
        controller.pause().stop().destroy();
        // RESULT_CANCELED with no data: MainActivity must pick up the changed settings whatever
        // result code it receives.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        // Starts the next request right away, so the caller gets a fresh IntentForResult for
        // another visit.
        main.openSettings();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private void assertSaved(String expected) {
        for (String pair : expected.split(" ")) {
            String key = pair.split("=")[0];
            // Compares key=value strings so a failure shows the pair; a missing key appears as
            // key=null.
            assertEquals(pair, key + "=" + prefs.getAll().get(key));
        }
    }

    /**
     * A depth-first search that returns the first matching TextView's text, or null when no view
     * has the id.
     */
    private static String text(View view, int id) {
        if (view.getId() == id) return ((TextView) view).getText().toString();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = text(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    private static DayOfWeek weekStart(MainActivity main) {
        // The first week page's timestamp is a yyyyMMdd long, so 20240218 parses to a SUNDAY.
        long key = ((DataPagerAdapter) ((ViewPager) main.findViewById(R.id.pagerWeek)).getAdapter()).getTimestamp(0);
        return LocalDate.parse(String.valueOf(key), DateTimeFormatter.BASIC_ISO_DATE).getDayOfWeek();
    }

    @Test
    public void everyItemSavesAndMainScreenFollowsOnReturn() {
        Interval[] day = new Interval[24];
        for (int i = 0; i < 24; i++) day[i] = new Interval();
        day[0].start = 6000;
        // 6000 steps over one hour (3,600,000 ms) at hour 0 of today.
        day[0].end = 3600000;
        new WalkRepository(app).saveDay(DateUtils2.getTodayKey(), day);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View dayPage = main.findViewById(R.id.pagerDay);
        assertEquals("2.55", text(dayPage, R.id.tvDistanceValue)); // US locale: inches, lb, miles
        assertEquals(DayOfWeek.SUNDAY, weekStart(main));

        main.openSettings();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // MainActivity opens settings with request code 1032.
        assertEquals(1032, started.requestCode);
        openSettings(started.intent);
        edit("age", "45");
        // List positions map to stored values: sex position 1 saves 2, is_kg position 0 saves 0,
        // distance_unit position 0 saves 1.
        pick("sex", 1);
        edit("weight", "60");
        pick("is_kg", 0);
        edit("step_length", "70");
        pick("is_meter", 0);
        pick("distance_unit", 0);
        ((GridView) open("theme").findViewById(R.id.imageGridView)).performItemClick(null, 3, 3);
        // The theme grid click at position 3 saves theme=4, which later shows the bg_men2
        // background.
        ShadowLooper.idleMainLooper();
        // A checkbox row toggles on its own click, so energy_saving becomes true without a dialog.
        open("energy_saving");
        Dialog sleep = open("sleep");
        ((CheckBox) sleep.findViewById(R.id.cbSleepOnOff)).setChecked(true);
        press(sleep, AlertDialog.BUTTON_POSITIVE);
        // Sensitivity position 6 saves 70 and saving sensitivity position 2 saves 30.
        pick("sensitivity", 6);
        pick("sensitivity_saving", 2);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The alarm count is taken before auto_stop is ticked, so exactly one new alarm is
        // expected.
        int scheduled = alarms.getScheduledAlarms().size();
        open("auto_stop");
        assertEquals(scheduled + 1, alarms.getScheduledAlarms().size()); // the tick sets the stop alarm
        TimePickerDialog time = (TimePickerDialog) open("auto_stop_time");
        time.updateTime(21, 5);
        press(time, AlertDialog.BUTTON_POSITIVE);
        // The row's summary shows the picked time in HH:mm.
        assertEquals("21:05", settings.findPreference("auto_stop_time").getSummary());

        open("hardware_saving");
        // With hardware_saving on, the sleep row is disabled and the sensitivity row opens no
        // dialog.
        assertFalse(settings.findPreference("sleep").isEnabled());
        assertNull(open("sensitivity"));
        press(open("high_priority"), AlertDialog.BUTTON_NEGATIVE);
        // Pressing negative on high_priority still leaves it checked.
        assertTrue(((CheckBoxPreference) settings.findPreference("high_priority")).isChecked());

        assertSaved("age=45 sex=2 weight=60 is_kg=0 step_length=70 is_meter=0 distance_unit=1 theme=4 energy_saving=true"
                + " sleep=true sensitivity=70 sensitivity_saving=30 auto_stop=true auto_stop_time=21:05"
                + " hardware_saving=true high_priority=true");

        started = returnTo(main, started);
        // 70 cm x 6000 steps = 420,000 cm = 4,200 metres.
        assertEquals("4,200", text(dayPage, R.id.tvDistanceValue)); // 70 cm x 6000 steps, in metres
        assertEquals(app.getString(R.string.meter), text(dayPage, R.id.tvDistanceTitle));
        assertEquals("176.7", text(dayPage, R.id.tvKcalValue)); // 60 kg, 45, female
        assertEquals(R.drawable.bg_men2, shadowOf(main.findViewById(R.id.relativeTabLayout).getBackground())
                .getCreatedFromResId()); // the grid's fourth theme

        openSettings(started.intent);
        // first_day_week position 1 makes weeks start on Monday.
        pick("first_day_week", 1);
        ((GridView) open("theme").findViewById(R.id.imageGridView)).performItemClick(null, 4, 4);
        // Grid position 4 picks bg_women1; it is set in the same visit as the first-day change.
        ShadowLooper.idleMainLooper();
        returnTo(main, started);
        assertEquals(DayOfWeek.MONDAY, weekStart(main));
        assertEquals(R.drawable.bg_women1, shadowOf(main.findViewById(R.id.relativeTabLayout).getBackground())
                .getCreatedFromResId()); // a theme change in the same visit is applied too
    }

    @Test
    public void alarmTimeSavesThePickersChoiceAndBackKeepsThePrevious() {
        // auto_start is on before the screen opens; the test then expects an alarm at the picked
        // time.
        prefs.edit().putBoolean("auto_start", true).commit();
        openSettings(null);
        TimePickerDialog time = (TimePickerDialog) open("auto_start_time");
        // Before any choice the picker starts at hour 7, read from its saved instance state.
        assertEquals(7, time.onSaveInstanceState().getInt("hour"));
        time.updateTime(6, 5);
        press(time, AlertDialog.BUTTON_POSITIVE);
        assertFalse(time.isShowing());
        assertEquals("06:05", prefs.getString("auto_start_time", null));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().triggerAtTime);
        // The alarm's trigger time in local time is 06:05, that is 365 minutes into the day.
        assertEquals(6 * 60 + 5, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

        time = (TimePickerDialog) open("auto_start_time");
        assertEquals(6, time.onSaveInstanceState().getInt("hour"));
        time.updateTime(9, 45);
        // cancel() acts as the back key: the 9:45 choice is dropped, and both the stored value and
        // the summary keep 06:05.
        time.cancel(); // back
        ShadowLooper.idleMainLooper();
        assertEquals("06:05", prefs.getString("auto_start_time", null));
        assertEquals("06:05", settings.findPreference("auto_start_time").getSummary());
    }

    @Test
    public void sleepDialogSavesOnOkAndCancelKeepsTheStoredValues() {
        openSettings(null);
        Dialog dialog = open("sleep");
        View details = dialog.findViewById(R.id.llSleepDetail);
        CheckBox correction = dialog.findViewById(R.id.cbCorrectSleep);
        // The details stay hidden until the expand row is clicked.
        assertEquals(View.GONE, details.getVisibility());
        dialog.findViewById(R.id.llSleepDetailExpand).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        // The correction box follows the sleep switch: greyed while it is off, enabled once it is
        // on.
        assertFalse(correction.isEnabled()); // greyed while sleep is off
        ((CheckBox) dialog.findViewById(R.id.cbSleepOnOff)).setChecked(true);
        assertTrue(correction.isEnabled());
        correction.setChecked(false);
        ((Spinner) dialog.findViewById(R.id.spinSleepMaxTime)).setSelection(2);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertSaved("sleep=true sleep_correction=false sleep_max_interval=30");

        dialog = open("sleep");
        // The assertion passes only if the spinner's items are Integer values.
        assertEquals(30, ((Spinner) dialog.findViewById(R.id.spinSleepMaxTime)).getSelectedItem());
        ((CheckBox) dialog.findViewById(R.id.cbSleepOnOff)).setChecked(false);
        // Negative discards the switch change; the stored three values stay as they were.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertSaved("sleep=true sleep_correction=false sleep_max_interval=30");
    }

    @Test
    public void applySettingsFlagsEachChangeOnceAndBroadcastsSavingModes() {
        // A plain activity that is built but not set up is enough for applySettings.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        PedometerSettings s = PedometerSettings.getInstance(app);
        s.applySettings(activity);
        // With || the assertion evaluates all three flags only when each is false, so nothing was
        // flagged after the first apply.
        assertFalse(s.consumeCoreSettingsChanged() || s.consumeThemeChanged() || s.consumeFirstDayChanged());
        prefs.edit().putString("is_meter", "0").putString("theme", "5").putString("first_day_week", "2").commit();
        s.applySettings(activity);
        // With && all three must be true and each one is consumed; the next line shows that a
        // consumed flag reads false.
        assertTrue(s.consumeCoreSettingsChanged() && s.consumeThemeChanged() && s.consumeFirstDayChanged());
        assertFalse(s.consumeCoreSettingsChanged() || s.consumeThemeChanged() || s.consumeFirstDayChanged());
        // Unit, theme and first-day changes send no broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        prefs.edit().putBoolean("energy_saving", true).putString("sensitivity_saving", "30").commit();
        s.applySettings(activity);
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.lorsaria.tau.pedometer.CHANGE_SAVING_MODE", sent.getAction());
        assertTrue(sent.getBooleanExtra("SAVING_MODE", false));
        // While saving mode is on, the broadcast carries the saving sensitivity, 30.
        assertEquals(30, sent.getIntExtra("SENSITIVITY", 0)); // the saving one while saving
        // Changing only the saving settings does not set the core-settings flag.
        assertFalse(s.consumeCoreSettingsChanged());
    }

    @Test
    public void exportedSettingsImportBackAndMalformedOnesAreRejected() {
        PedometerSettings s = PedometerSettings.getInstance(app);
        prefs.edit().putString("auto_start_time", "06:05").putBoolean("auto_start", true).commit();
        // serialize joins the settings with commas, 26 fields in this layout.
        String[] fields = s.serialize(app).split(",");
        assertEquals(26, fields.length);
        fields[23] = "1";
        // The store is cleared, so the saved values below come only from the import.
        prefs.edit().clear().commit();
        assertTrue(s.importSettings(1, String.join(",", fields), app));
        assertSaved("age=30 sex=1 weight=154 is_kg=1 step_length=27 is_meter=1 distance_unit=1 theme=1"
                + " first_day_week=1 high_priority=true sensitivity=50 auto_start_time=06:05 auto_start=true"
                + " auto_stop_time=22:00 sleep_max_interval=20");
        // A successful import raises the imported flag.
        assertTrue(s.consumeConfigImported());
        // the older 23-field layout keeps the distance unit in use (miles here)
        assertTrue(s.importSettings(1, String.join(",", java.util.Arrays.copyOf(fields, 23)), app));
        assertSaved("distance_unit=2 finish_rate=true");

        prefs.edit().clear().commit();
        // A time without a leading zero is rejected.
        fields[19] = "6:05";
        assertFalse(s.importSettings(1, String.join(",", fields), app));
        fields[19] = "06:05";
        fields[0] = "x";
        assertFalse(s.importSettings(1, String.join(",", fields), app));
        // A 24-field line matches neither layout and is rejected.
        assertFalse(s.importSettings(1, String.join(",", java.util.Arrays.copyOf(fields, 24)), app));
        // None of the three rejected imports wrote anything to the emptied store.
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void distanceSpeedAndCaloriesFollowTheUnits() {
        // is_meter, step length, distance unit -> metres, or hundredths of a mile, for 1000 steps
        String[][] cases = {{"0", "70", "1", "700"}, {"0", "70", "2", "43"}, {"1", "28", "1", "710"}, {"1", "28", "2", "44"}};
        // 70 cm x 1000 = 700 m, which is 0.435 mi, giving 43. A 28 in stride counts as 71 cm, so
        // 710 m and 0.441 mi, giving 44.
        for (String[] c : cases) {
            prefs.edit().putString("is_meter", c[0]).putString("step_length", c[1]).putString("distance_unit", c[2]).commit();
            PedometerSettings.replaceInstance(app);
            // String.valueOf must give "700", not "700.0", so getDistance returns an integer type.
            assertEquals(c[3], String.valueOf(CalorieCalculator.getDistance(app, 1000)));
        }
        // 261 hundredths of a mile in an hour is 2.61 mph.
        assertEquals(2.61f, CalorieCalculator.getSpeed(app, 261, 3600000), 0.001f); // mph
        prefs.edit().putString("is_kg", "1").putString("weight", "154").commit();
        PedometerSettings.replaceInstance(app);
        assertEquals(222.6f, CalorieCalculator.getCalories(app, 6000, 0), 0); // 154 lb counts as 69 kg
        prefs.edit().putString("is_kg", "0").putString("weight", "69").putString("distance_unit", "1").commit();
        PedometerSettings.replaceInstance(app);
        // The same result as 154 lb, since 154 lb counts as 69 kg.
        assertEquals(222.6f, CalorieCalculator.getCalories(app, 6000, 0), 0);
        // is_meter and step_length are still 1 and 28 from the last case, so 6000 x 71 cm = 4.26
        // km in an hour, about 4.3 km/h.
        assertEquals(229.5f, CalorieCalculator.getCalories(app, 6000, 3600000), 0); // 28 in = 71 cm stride, 4.3 km/h
        // With distance_unit 1, 4200 m in an hour gives 4.2.
        assertEquals(4.2f, CalorieCalculator.getSpeed(app, 4200, 3600000), 0.001f);
        // Zero steps give zero calories whatever the duration.
        assertEquals(0f, CalorieCalculator.getCalories(app, 0, 1000), 0);
    }

    @Test
    public void themeSettingsMapToTheirThemes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The index is theme - 2; settings 2 to 14 map to themes 7 to 12 and then 0 to 6, and
        // setting 15 maps to 2.
        int[] expected = {7, 8, 9, 10, 11, 12, 0, 1, 2, 3, 4, 5, 6, 2}; // settings 2 to 14, then 15
        for (int theme = 2; theme <= 15; theme++) {
            prefs.edit().putString("theme", String.valueOf(theme)).commit();
            // applySettings runs before updateTheme, so the activity reads the newly stored theme.
            PedometerSettings.getInstance(app).applySettings(main);
            main.updateTheme();
            assertEquals(expected[theme - 2], main.getThemeIndex());
        }
    }
}
