/*
 * Counts steps in the background and keeps today's running total. On creation it reads the day's
 * stored total into a PedometerListener, then receives broadcasts that change sensor settings,
 * reply with the current count, reload an edited total or trigger the hourly save. saveRecord
 * writes the running total to the repository, and splits it at midnight using dayKey, the date the
 * counter belongs to. The optional foreground notification shows the count, and the service
 * reports its start and stop by broadcast so the screen can follow.
 */
package com.lorsaria.tau.pedometer.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.lorsaria.tau.pedometer.MainActivity;
import com.lorsaria.tau.pedometer.R;
import com.lorsaria.tau.pedometer.data.Interval;
import com.lorsaria.tau.pedometer.data.db.WalkRepository;
import com.lorsaria.tau.pedometer.util.CalorieCalculator;
import com.lorsaria.tau.pedometer.util.PedometerListener;
import com.lorsaria.tau.pedometer.util.PedometerUtils;
import com.lorsaria.tau.pedometer.util.StepDataSummarizer;
import com.lorsaria.tau.pedometer.util.WakeLockHolder;
import com.lorsaria.tau.pedometer.util.calendar.DateUtils2;

/**
 * 歩数を数えるサービス。今日の合計を引き継いで数え、データベースへ時間ごとに保存する。
 */
public class PedometerService extends Service {
	private static final String PREFIX = "com.lorsaria.tau.pedometer.";

	private PedometerListener listener;
	private WakeLockHolder wakeLock;
	private WalkRepository repository;
	private PendingIntent hourIntent;
	/**
	 * Date key of the day the counter is counting; saveRecord compares it with the clock to detect
	 * midnight.
	 */
	private long dayKey;
	/**
	 * When false, the service leaves the foreground and shows no notification.
	 */
	private boolean highPriority;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((PREFIX + "CHANGE_SAVING_MODE").equals(action)) {
				boolean savingMode = intent.getBooleanExtra("SAVING_MODE", false);
				// The step-counter mode is taken only if the device has that sensor; the other
				// extras fall back to sensitivity 50 and a 20 sleep maximum when missing.
				listener.changeState(intent.getBooleanExtra("HARDWARE_MODE", false)
						&& PedometerUtils.hasStepCounter(context), savingMode,
						intent.getIntExtra("SENSITIVITY", 50),
						intent.getBooleanExtra("SENSOR_SLEEP", false),
						intent.getBooleanExtra("SENSOR_SLEEP_CORRECTION", true),
						intent.getIntExtra("SENSOR_SLEEP_MAX", 20));
				listener.notifyChangeSavingMode(savingMode);
				highPriority = intent.getBooleanExtra("HIGH_PRIORITY", true);
				updateNotification();
			} else if ((PREFIX + "REQUEST_DAY_WALK_COUNT").equals(action)) {
				// Replies with the running total as an Interval: start is steps, end is duration,
				// sent as WALK_COUNT and DURATION.
				Interval record = listener.getStepRecord();
				Intent i = new Intent(PREFIX + "UPDATE_WALK_COUNT");
				i.putExtra("WALK_COUNT", record.start);
				i.putExtra("DURATION", record.end);
				sendBroadcast(i);
			} else if ((PREFIX + "EDIT_TODAY_WALK_COUNT").equals(action)) {
				// After today's records were edited, the counter restarts from the stored day
				// total. EDIT_TODAY_COMPLETE lets the screen accept counts again.
				Interval today = StepDataSummarizer.summarizeRecords(context, DateUtils2.getTodayKey());
				listener.setCounterData(today.start, today.end);
				updateNotification();
				sendBroadcast(new Intent(PREFIX + "EDIT_TODAY_COMPLETE"));
			} else if ((PREFIX + "ALARM_SLEEP_SENSOR").equals(action)) {
				listener.finishSleep();
			} else if ((PREFIX + "ALARM_HOUR_ACTION").equals(action)) {
				// Fired by the hourly alarm set in onCreate: save, refresh, and tell the screen.
				onStepCountChanged(true);
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				listener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				listener.reRegisterSensor();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		wakeLock = new WakeLockHolder(this);
		repository = new WalkRepository(this);
		// The day's stored total is read before the listener is built, so counting after a restart
		// continues from it instead of from zero.
		dayKey = DateUtils2.getTodayKey();
		Interval today = StepDataSummarizer.summarizeRecords(this, dayKey);
		listener = new PedometerListener(this, today.start, today.end);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean savingMode = prefs.getBoolean("energy_saving", false);
		// Sleeping means counting by the hardware step counter, so it needs the setting and the
		// sensor both.
		boolean sleeping = prefs.getBoolean("hardware_saving", false) && PedometerUtils.hasStepCounter(this);
		// Saving mode picks which sensitivity key is read; both keys default to "50".
		listener.initState(sleeping, savingMode,
				CalorieCalculator.parseIntOrZero(prefs.getString(savingMode ? "sensitivity_saving" : "sensitivity", "50")),
				prefs.getBoolean("sleep", false), prefs.getBoolean("sleep_correction", true),
				prefs.getInt("sleep_max_interval", 20));
		// 加速度センサーを使う間はCPUを起こしておく
		if (!sleeping) {
			onSensorActivated();
		}
		highPriority = prefs.getBoolean("high_priority", true);
		updateNotification();

		IntentFilter filter = new IntentFilter();
		filter.addAction(PREFIX + "CHANGE_SAVING_MODE");
		filter.addAction(PREFIX + "REQUEST_DAY_WALK_COUNT");
		filter.addAction(PREFIX + "EDIT_TODAY_WALK_COUNT");
		filter.addAction(PREFIX + "ALARM_SLEEP_SENSOR");
		filter.addAction(PREFIX + "ALARM_HOUR_ACTION");
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(receiver, filter);

		// 毎正時に保存する
		hourIntent = PendingIntent.getBroadcast(this, 0, new Intent(PREFIX + "ALARM_HOUR_ACTION"),
				PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
				DateUtils2.getTimeMillisAtMinute(0, 0, 60), AlarmManager.INTERVAL_HOUR, hourIntent);

		// The screen's receiver enables its service controls on this.
		sendBroadcast(new Intent(PREFIX + "COMPLETE_SERVICE_START"));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Saved before the sensor stops so the last counts are kept; the hour alarm is cancelled
		// with the same PendingIntent it was set with.
		saveRecord();
		listener.unregisterSensor();
		unregisterReceiver(receiver);
		((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(hourIntent);
		releaseWakeLock();
		sendBroadcast(new Intent(PREFIX + "NOTIFY_SERVICE_STOP"));
		super.onDestroy();
	}

	/**
	 * 記録を保存して通知を更新する。hourlyなら毎正時の処理として画面にも知らせる。
	 */
	public void onStepCountChanged(boolean hourly) {
		saveRecord();
		updateNotification();
		if (hourly) {
			sendBroadcast(new Intent(PREFIX + "ALARM_HOUR_ACTION_FROM_SERVICE"));
		}
	}

	/**
	 * 今日の累計を保存する。日付が変わっていれば、前日の最後の時間に保存してから0に戻す。
	 */
	private synchronized void saveRecord() {
		// 日付と時間は同じ時刻から取る
		long[] now = DateUtils2.getDateAndHourOffset(0);
		Interval record = listener.getStepRecord();
		// On the first save after midnight, the old day's total goes into hour 23 of that day. The
		// counter is then zeroed and the hour is saved for the new day.
		if (now[1] != dayKey) {
			repository.addWalk(dayKey, 23, record.start, record.end);
			listener.setCounterData(0, 0);
			listener.clearMeasureData();
			dayKey = now[1];
			record = listener.getStepRecord();
		}
		// addWalk takes the running total and stores what exceeds the day's stored sum in this
		// hour: 1000 saved at hour 9, then 1500 at hour 10, leaves 500 in hour 10.
		repository.addWalk(now[1], (int) now[0], record.start, record.end);
	}

	private void updateNotification() {
		if (!highPriority) {
			// true also removes the notification.
			stopForeground(true);
			return;
		}
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_walking)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(String.valueOf(listener.getStepRecord().start))
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0))
				.setOngoing(true)
				.build();
		// Uses notification id 1; calling again with the same id updates the shown count.
		startForeground(1, notification);
	}

	public void onSensorActivated() {
		wakeLock.acquire();
	}

	public void onSensorDeactivated() {
		wakeLock.release();
	}

	public void releaseWakeLock() {
		wakeLock.release();
	}
}
