/*
 * Drives PedometerService through Robolectric the way the device would: synthetic accelerometer or
 * step-counter events go through the shadow SensorManager, counts are requested and read back as
 * broadcasts, and alarms, settings screens and the main screen's start/stop button trigger the
 * service's other paths. Each test fixes the time by swapping DateUtils2's static clock and resets
 * the ServiceStateManager singleton and PedometerSettings, because these outlive a single test.
 * The helpers share one rising nanosecond timestamp, so readings from any helper arrive in time
 * order. Results are checked through the broadcast count, the WalkRepository hour slots, listener
 * and wake-lock state, and scheduled alarms.
 */
package com.lorsaria.tau.pedometer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.lorsaria.tau.pedometer.MainActivity;
import com.lorsaria.tau.pedometer.R;
import com.lorsaria.tau.pedometer.SettingActivity;
import com.lorsaria.tau.pedometer.data.Interval;
import com.lorsaria.tau.pedometer.data.db.WalkRepository;
import com.lorsaria.tau.pedometer.util.PedometerSettings;
import com.lorsaria.tau.pedometer.util.ServiceStateManager;
import com.lorsaria.tau.pedometer.util.calendar.Clock;
import com.lorsaria.tau.pedometer.util.calendar.DateUtils2;
import com.lorsaria.tau.pedometer.util.calendar.DefaultClock;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Step counting: the service started as Android would, fed accelerometer readings through the SensorManager. */
@RunWith(RobolectricTestRunner.class)
public class PedometerServiceTest {
	/**
	 * Prefix of the broadcast and alarm action names the service uses.
	 */
	private static final String P = "com.lorsaria.tau.pedometer.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final WalkRepository repo = new WalkRepository(app);
	private ServiceController<PedometerService> service;
	private MainActivity main;
	/**
	 * Sensor timestamp in nanoseconds, starting at 5 s. read() and the step-counter loop both
	 * advance it, so timestamps never go backwards within a test.
	 */
	private long nanos = 5_000_000_000L;

	@Before
	public void setUp() {
		// Registers an accelerometer, so getDefaultSensor returns one for the service and for
		// read().
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Clears the singleton so no state from an earlier test carries over.
		ReflectionHelpers.setStaticField(ServiceStateManager.class, "instance", null);
		PedometerSettings.replaceInstance(app);
		// Fixed at 10:30 on 2024-05-01, so counts land in hour slot 10 of day 20240501.
		setClock(2024, 5, 1, 10, 30);
	}

	@After
	public void tearDown() throws InterruptedException {
		// the listener saves from worker threads every 20 steps; let them end inside the test
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Unnamed threads get default names of the form "Thread-N"; each join is capped at 5
			// s.
			if (t.getName().startsWith("Thread-")) t.join(5000);
		}
		// Puts back the real clock so later tests see actual time.
		ReflectionHelpers.setStaticField(DateUtils2.class, "clock", new DefaultClock());
		ReflectionHelpers.setStaticField(ServiceStateManager.class, "instance", null);
	}

	private void setClock(int y, int mon, int d, int h, int min) {
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, so May (5) is set as 4.
		c.set(y, mon - 1, d, h, min, 0);
		// The clock returns a clone on each call, so code that changes the Calendar it receives
		// cannot move the fixed time.
		ReflectionHelpers.setStaticField(DateUtils2.class, "clock", (Clock) () -> (Calendar) c.clone());
	}

	private void start() {
		// create() calls onCreate only; the tests rely on it to start counting.
		service = Robolectric.buildService(PedometerService.class).create();
		idle();
	}

	private void idle() {
		// Runs queued main-looper work, including delivery of broadcasts sent with sendBroadcast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Steps at 2 Hz read `rate` times a second: a sinusoid of amp m/s^2 on gravity, mostly along z. */
	private void walk(int steps, double amp, int rate) {
		// At 2 steps per second, a step lasts rate/2 readings: walk(100) at 50 Hz sends 2500
		// readings, and walk(100, 4, 5) sends 250.
		for (int i = 0; i < steps * rate / 2; i++) {
			// One sine cycle spans rate/2 readings, so each cycle is one step (25 readings at 50
			// Hz).
			double s = amp * Math.sin(4 * Math.PI * i / rate);
			read(rate, 0.3 * s, 0.5 * s, SensorManager.GRAVITY_EARTH + s);
		}
	}

	private void walk(int steps) {
		walk(steps, 4, 50);
	}

	/** A phone lying on a table: gravity and a little sensor noise. */
	private void still(int seconds) {
		for (int i = 0; i < seconds * 50; i++) {
			// Noise is at most 0.03 on x and 0.02 on y, at 50 readings a second.
			read(50, 0.03 * (i % 3 - 1), 0.02 * (i % 2), SensorManager.GRAVITY_EARTH);
		}
	}

	private void read(int rate, double x, double y, double z) {
		// Integer nanoseconds per reading: 20,000,000 at 50 Hz and 200,000,000 at 5 Hz.
		nanos += 1_000_000_000L / rate;
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setTimestamp(nanos)
				.setValues(new float[] {(float) x, (float) y, (float) z}).build());
	}

	private Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Searches from the newest broadcast back, so the latest count is returned; returns null
		// if the action was never sent.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) return sent.get(i);
		}
		return null;
	}

	/** Today's count, asked for as the main screen does. */
	private long count() {
		app.sendBroadcast(new Intent(P + "REQUEST_DAY_WALK_COUNT"));
		idle();
		// -1 marks a reply that carried no count.
		return lastBroadcast(P + "UPDATE_WALK_COUNT").getLongExtra("WALK_COUNT", -1);
	}

	private long saved(long date, int hour) {
		// Returns the start field of that hour's Interval, which these tests compare with step
		// counts.
		return repo.getDayData(date)[hour].start;
	}

	private ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
			// Matches an alarm by the action of the intent inside its PendingIntent; the first
			// match is returned.
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
		}
		return null;
	}

	private boolean accelerometerOn() {
		// Any registered listener counts as the accelerometer being on.
		return !shadowOf(sensors).getListeners().isEmpty();
	}

	private String button() {
		return ((TextView) main.findViewById(R.id.pagerDay).findViewById(R.id.btnStartStopText)).getText().toString();
	}

	private String shownSteps() {
		idle();
		return ((TextView) main.findViewById(R.id.pagerDay).findViewById(R.id.tvStepsValue)).getText().toString();
	}

	/** Taps the day page's start/stop button; Android then starts or stops the service. */
	private void tap() {
		// The click only queues a start or stop request; Robolectric does not run services on its
		// own, so the test builds the service from the started intent or destroys the current one.
		main.findViewById(R.id.pagerDay).findViewById(R.id.btnStartStop).performClick();
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null) {
			service = Robolectric.buildService(PedometerService.class, started).create();
		} else if (shadowOf(app).getNextStoppedService() != null) {
			service.destroy();
		}
		idle();
	}

	private void openMainScreenAndStart() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tap();
	}

	@Test
	public void startStopButtonStartsAndStopsCounting() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(main.getString(R.string.btn_start), button());
		tap();
		// The start broadcast shows the service finished starting, not just that the button was
		// clicked.
		assertNotNull(lastBroadcast(P + "COMPLETE_SERVICE_START"));
		assertTrue(accelerometerOn());
		assertEquals(main.getString(R.string.btn_stop), button());
		tap();
		assertNotNull(lastBroadcast(P + "NOTIFY_SERVICE_STOP"));
		assertFalse(accelerometerOn());
		// Stopping must also release the wake lock, not just unregister the sensor.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(main.getString(R.string.btn_start), button());
	}

	@Test
	public void fullPowerWalkShowsOnTodaysPageAndIsSaved() {
		openMainScreenAndStart();
		walk(100);
		long steps = count();
		// The step count may be off by up to 3 in either direction.
		assertEquals(100, steps, 3);
		assertEquals(String.valueOf(steps), shownSteps());
		tap();
		// The count is saved when the service stops, under hour 10 of the fixed day.
		assertEquals(steps, saved(20240501, 10));
	}

	@Test
	public void walkWithAJoltInEachStepCountsEachStep() {
		start();
		// one reading in each step jolts below the threshold, so a short still segment splits it
		for (int i = 0; i < 100 * 25; i++) {
			// At i % 25 == 4 the sine would be 4·sin(16π/50) ≈ 3.38; that reading is replaced with
			// -3. 2500 readings still make 100 steps.
			double s = i % 25 == 4 ? -3 : 4 * Math.sin(4 * Math.PI * i / 50);
			read(50, 0.3 * s, 0.5 * s, SensorManager.GRAVITY_EARTH + s);
		}
		assertEquals(100, count(), 3);
	}

	@Test
	public void stillPhoneCountsNone() {
		start();
		still(60);
		// No tolerance is allowed: the noise must not produce a single step.
		assertEquals(0, count());
	}

	@Test
	public void editingTodayContinuesFromEditedTotal() {
		openMainScreenAndStart();
		walk(60);
		Interval[] day = new Interval[24];
		for (int i = 0; i < 24; i++) day[i] = new Interval();
		day[9].start = 500;
		// Replaces today with a day that is zero except for 500 steps at hour 9.
		repo.saveDay(20240501, day);
		main.onWalkEdited(20240501, 20240501);
		// a count sent before the service took the edit is not shown
		app.sendBroadcast(new Intent(P + "UPDATE_WALK_COUNT").putExtra("WALK_COUNT", 60L));
		// The screen keeps the edited 500 rather than the stale 60.
		assertEquals("500", shownSteps());
		assertEquals(500, count());
		walk(40);
		// Exact string match: the 40 new steps are added on top of the edited total, giving 500 +
		// 40.
		assertEquals("540", shownSteps());
	}

	@Test
	public void savingAndHardwareModesCount() {
		prefs.edit().putBoolean("energy_saving", true).commit();
		start();
		// Energy-saving mode reads at 5 Hz, so each step is only 2.5 readings long.
		walk(100, 4, 5);
		assertEquals(100, count(), 3);
		service.destroy();
		// Destroying the service saves the count; that saved total becomes the base for hardware
		// mode.
		long saving = saved(20240501, 10);

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
		Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		shadowOf(sensors).addSensor(counter);
		prefs.edit().putBoolean("hardware_saving", true).commit();
		start();
		// 31 events carrying counter values 5000 to 5030, half a second apart. The first value
		// serves as the baseline, so 30 steps are added to the saved total.
		for (int i = 0; i <= 30; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter)
					.setTimestamp(nanos += 500_000_000L).setValues(new float[] {5000 + i}).build());
		}
		assertEquals(saving + 30, count());
	}

	@Test
	public void modeAndSensitivityChangesKeepTodaysTotal() {
		prefs.edit().putString("sensitivity", "10").commit();
		start();
		walk(60, 1.2, 50);
		// At sensitivity 10, a 1.2 m/s² swing counts no steps.
		assertEquals(0, count());
		walk(60);
		long before = count();
		settings(prefs.edit().putString("sensitivity", "90"));
		// Changing sensitivity keeps today's total.
		assertEquals(before, count());
		// The foreground notification shows the same total as its text.
		assertEquals(String.valueOf(before), shadowOf(service.get()).getLastForegroundNotification()
				.extras.getCharSequence("android.text").toString());
		walk(60, 1.2, 50);
		// At sensitivity 90, the same weak walk now counts its 60 steps.
		assertEquals(before + 60, count(), 3);

		settings(prefs.edit().putBoolean("energy_saving", true));
		long now = count();
		assertEquals(before + 60, now, 3);
		walk(100, 4, 5);
		assertEquals(now + 100, count(), 3);

		settings(prefs.edit().putBoolean("high_priority", false));
		// Turning high priority off takes the service out of the foreground.
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	/** Changes settings while the settings screen is open; leaving it applies them. */
	private void settings(SharedPreferences.Editor change) {
		// setup() opens the settings screen, the change is committed while it is open, and pause()
		// is what makes the service apply it.
		ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
		change.commit();
		screen.pause();
		idle();
	}

	@Test
	public void stillnessReleasesSensorAndAlarmWakesIt() {
		// With sleep_max_interval 10, the sensor stays on through 9 still seconds and is released
		// after 11.
		prefs.edit().putBoolean("sleep", true).putInt("sleep_max_interval", 10).commit();
		start();
		still(9);
		assertTrue(accelerometerOn());
		still(2);
		assertFalse(accelerometerOn());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		ScheduledAlarm wake = alarm(P + "ALARM_SLEEP_SENSOR");
		// The wake alarm is set about 10,000 ms ahead, give or take 1000.
		assertEquals(10_000, wake.triggerAtTime - System.currentTimeMillis(), 1000);
		shadowOf(alarms).fireAlarm(wake);
		idle();
		assertTrue(accelerometerOn());
		// After waking, the sensor and the wake lock are both taken again.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		walk(60);
		// sleep_correction adds the steps of half a sleep, 10 at this pace
		assertEquals(70, count(), 3);
		// stopping right after the wake lets the lock go
		service.destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void autoStartAndStopAtSetTimes() {
		prefs.edit().putBoolean("auto_start", true).putString("auto_start_time", "07:00")
				.putBoolean("auto_stop", true).putString("auto_stop_time", "22:00").commit();
		AlarmReceiver.setAlarms(app);
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		// With the clock at 10:30 on May 1, 07:00 has already passed, so start falls on May 2;
		// 22:00 is still ahead, so stop stays on May 1. Comparing in minutes ignores seconds and
		// milliseconds.
		assertEquals(time(2024, 5, 2, 7), alarm(P + "AUTO_START").triggerAtTime / 60000);
		assertEquals(time(2024, 5, 1, 22), alarm(P + "AUTO_STOP").triggerAtTime / 60000);
		shadowOf(alarms).fireAlarm(alarm(P + "AUTO_START"));
		idle();
		assertEquals(PedometerService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		shadowOf(alarms).fireAlarm(alarm(P + "AUTO_STOP"));
		idle();
		assertEquals(PedometerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Firing both alarms leaves two scheduled, so each alarm schedules its next run.
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

		prefs.edit().putBoolean("auto_start", false).putBoolean("auto_stop", false).commit();
		AlarmReceiver.setAlarms(app);
		// With both options off, setAlarms clears every alarm.
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	private static long time(int y, int mon, int d, int h) {
		Calendar c = Calendar.getInstance();
		c.set(y, mon - 1, d, h, 0, 0);
		// Minutes since the epoch in the default time zone, to match the /60000 used on trigger
		// times.
		return c.getTimeInMillis() / 60000;
	}

	@Test
	public void dayChangeSavesYesterdayUnderItsLastHourAndRestartsAtZero() {
		// Starts at 23:30, so the walk falls in hour 23; the clock then jumps to midnight before
		// the hourly alarm fires.
		setClock(2024, 5, 1, 23, 30);
		start();
		walk(60);
		long steps = count();
		setClock(2024, 5, 2, 0, 0);
		shadowOf(alarms).fireAlarm(alarm(P + "ALARM_HOUR_ACTION"));
		idle();
		assertNotNull(lastBroadcast(P + "ALARM_HOUR_ACTION_FROM_SERVICE"));
		// Yesterday's steps are saved under its last hour, 23.
		assertEquals(steps, saved(20240501, 23));
		assertEquals(0, count());
		walk(40);
		// After the day change, counting restarts from zero, within 2 steps.
		assertEquals(40, count(), 2);
	}
}
