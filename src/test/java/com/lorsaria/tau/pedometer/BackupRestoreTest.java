/*
 * Checks backup and restore end to end through the settings screen. Each case seeds steps for two
 * days, chooses an item of the google_backup list preference on a fresh settings activity, answers
 * the dialogs, and runs the Drive create or open screen the settings started, passing its result
 * back. It then checks the backup file in the local drive folder, the toasts shown, the stored
 * steps and the preferences.
 */
package com.lorsaria.tau.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.drive.CreateFileActivity;
import com.google.android.gms.drive.OpenFileActivity;
import com.lorsaria.tau.pedometer.data.Interval;
import com.lorsaria.tau.pedometer.data.db.WalkRepository;
import com.lorsaria.tau.pedometer.store.DayWalkDatabase;
import com.lorsaria.tau.pedometer.util.PedometerSettings;
import com.lorsaria.tau.pedometer.util.calendar.DateUtils2;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Backup to and restore from the Drive stand-in's folder, driven through the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * DAY_A is today, so a restored value also shows on the main screen; DAY_B and DAY_C are fixed
     * days.
     */
    private static final long DAY_A = DateUtils2.getTodayKey(), DAY_B = 20240501, DAY_C = 20240502;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The Drive screens in this test keep their files in this folder, so the backup file can be
     * read straight from it.
     */
    private final File folder = new File(app.getFilesDir(), "drive");
    private final WalkRepository repo = new WalkRepository(app);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<SettingActivity> controller;
    private SettingActivity activity;

    @Before
    public void setUp() {
        // Rebuilds the settings object from the current preferences before each test.
        PedometerSettings.replaceInstance(app);
        record(DAY_A, 100);
        record(DAY_B, 200);
    }

    /**
     * Writes a full day of 24 empty hours with the given steps only in hour 9.
     */
    private void record(long date, long steps) {
        Interval[] day = new Interval[24];
        for (int i = 0; i < 24; i++) day[i] = new Interval();
        day[9].start = steps;
        repo.saveDay(date, day);
    }

    private long steps(long date) {
        // Reads hour 9, the only hour record() fills.
        return repo.getDayDataCombined(date, false)[9].start;
    }

    /** Opens the settings anew and picks a google_backup item as the user would; the client connects. */
    private void choose(String action) {
        // Closes the previous settings activity so each choice starts from a fresh screen.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        activity = controller.get();
        ((ListPreference) activity.findPreference("google_backup")).setValue(action);
        // Runs the work the preference change posted, such as showing dialogs, before the test
        // looks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickItem(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** Restores in a mode through the two questions, picking the named file in the picker. */
    private void restore(int mode, String file) {
        choose("2");
        // Mode 0 picks the first item at once; modes 1 and 2 pick the second item, then item mode
        // - 1 in the next dialog: mode 1 gives 1 then 0, mode 2 gives 1 then 1.
        clickItem(mode == 0 ? 0 : 1);
        if (mode > 0) clickItem(mode - 1);
        runDriveScreen(file);
    }

    /** Runs the Drive screen the settings started (the picker when a file is to be picked). */
    private void runDriveScreen(String pick) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // No file name means a backup, which starts the create screen; a name means a restore,
        // which starts the file picker.
        Class<? extends Activity> type = pick == null ? CreateFileActivity.class : OpenFileActivity.class;
        Activity screen = Robolectric.buildActivity(type, started.intent).create().get();
        if (pick != null) {
            ListView list = ((ListActivity) screen).getListView();
            for (int i = 0; i < list.getCount(); i++) {
                // Clicks every row whose item equals the name, so the picker returns that file.
                if (pick.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
            }
        }
        // Delivers the screen's result code and data to the settings activity as its activity
        // result.
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** The steps the main screen shows on today's page. */
    private static String todayShown(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pagerDay);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The visible page is the child whose left edge sits at the current item's offset.
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth())
                return ((TextView) page.findViewById(R.id.tvStepsValue)).getText().toString();
        }
        return null;
    }

    private String backupName() {
        return app.getString(R.string.app_name) + "_Backup.txt";
    }

    private void assertToast(int message) {
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupSavesMarkerSettingsAndOneCsvLinePerDay() throws Exception {
        choose("1");
        runDriveScreen(null);

        // Expected file: the marker "1", the serialized settings, then one line per stored day,
        // DAY_B before DAY_A.
        assertToast(R.string.backup_success);
        List<String> lines = Files.readAllLines(new File(folder, backupName()).toPath());
        assertEquals(4, lines.size());
        assertEquals("1", lines.get(0));
        assertEquals(PedometerSettings.getInstance(app).serialize(app), lines.get(1));
        String[] dayB = lines.get(2).split(",");
        // 49 fields: the date, then 48 values; DAY_B's 200 steps in hour 9 sit in field 10, so
        // hour h is field h + 1.
        assertEquals(49, dayB.length);
        assertEquals(DAY_B + ",200", dayB[0] + "," + dayB[10]);
        assertTrue(lines.get(3).startsWith(DAY_A + ","));
    }

    @Test
    public void failedWriteReportsFailureAndSavesNothing() {
        SQLiteDatabase db = new DayWalkDatabase(app, 1).getWritableDatabase();
        // an hour the CSV export has no slot for makes the export fail
        new DayWalkDatabase(app, 1).insertHour(db, DAY_A, 30, 1, 1);
        db.close();

        choose("1");
        assertToast(R.string.backup_fail);
        choose("2");
        clickItem(0);
        assertToast(R.string.restore_fail);
        // The restore fails before asking for a file: the folder was never created and no screen
        // was started.
        assertNull(folder.list());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void restoreBringsBackDaysAndSettingsInEachMode() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        choose("1");
        runDriveScreen(null);
        // mode 0 replaces all days, 1 keeps stored days, 2 overwrites them (days A, B, C)
        long[][] expected = { { 100, 200, 0 }, { 111, 200, 300 }, { 100, 200, 300 } };
        for (int mode = 0; mode < 3; mode++) {
            record(DAY_A, 111);
            repo.deleteDay(DAY_B);
            record(DAY_C, 300);
            prefs.edit().putString("age", "50").commit();
            main.openSettings();
            Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;

            restore(mode, backupName());
            // Returning RESULT_OK to the main screen, then letting 500 ms pass, lets it reload so
            // todayShown reflects the restored today.
            shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            assertToast(R.string.restore_success);
            assertEquals("30", prefs.getString("age", null));
            assertEquals(expected[mode][0], steps(DAY_A));
            assertEquals(expected[mode][1], steps(DAY_B));
            assertEquals(expected[mode][2], steps(DAY_C));
            assertEquals(String.valueOf(expected[mode][0]), todayShown(main));
        }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.restore_before)));
        // After the restores the folder holds more files than the single backup.
        assertTrue(folder.list().length > 1);
    }

    @Test
    public void badFilesAreRefusedAndChangeNothing() throws Exception {
        // The settings line starts with age 30; it is changed to 77 so an accepted file would show
        // up in the age preference.
        String settings = PedometerSettings.getInstance(app).serialize(app).replaceFirst("^30,", "77,");
        // A DAY_C line with 5 steps in hour 0 and 47 zeros, 49 fields like a real backup line.
        String day = DAY_C + ",5" + ",0".repeat(47);
        // One fault in each: marker 2 instead of 1, a non-numeric step value, a non-numeric age.
        String[] bad = { "2\n" + settings + "\n" + day, "1\n" + settings + "\n" + day.replace(",5", ",x"),
                "1\n" + settings.replaceFirst("^77,", "7x,") + "\n" + day };
        for (int i = 0; i < bad.length; i++) {
            folder.mkdirs();
            Files.write(new File(folder, "bad" + i + ".txt").toPath(), bad[i].getBytes());

            restore(0, "bad" + i + ".txt");

            assertToast(R.string.restore_fail);
            // Age still 30 and DAY_C still empty shows that neither the settings nor the days of a
            // refused file were applied.
            assertEquals("30", prefs.getString("age", null));
            assertEquals(100, steps(DAY_A));
            assertEquals(200, steps(DAY_B));
            assertEquals(0, steps(DAY_C));
        }
    }
}
