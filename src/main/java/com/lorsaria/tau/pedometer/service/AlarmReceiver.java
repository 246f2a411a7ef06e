/*
 * Starts or stops step counting at the user's chosen times. setAlarms reads the on/off flags and
 * "HH:mm" times from the default preferences and, for each of the two actions, either cancels its
 * alarm or sets it for the next time that clock time comes round. Each alarm fires once, so
 * onReceive, after starting or stopping the service, calls setAlarms again to book the next day.
 */
package com.lorsaria.tau.pedometer.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.lorsaria.tau.pedometer.util.ServiceStateManager;
import com.lorsaria.tau.pedometer.util.calendar.DateUtils2;

/**
 * 設定した時刻に計測を自動で開始・停止する
 */
public class AlarmReceiver extends BroadcastReceiver {
	private static final String AUTO_START = "com.lorsaria.tau.pedometer.AUTO_START";
	private static final String AUTO_STOP = "com.lorsaria.tau.pedometer.AUTO_STOP";

	/**
	 * 自動開始と自動停止のアラームを次の時刻に設定する。オフなら取り消す。
	 */
	public static void setAlarms(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The stored times fall back to 07:00 for starting and 22:00 for stopping when never set.
		setAlarm(context, AUTO_START, prefs.getBoolean("auto_start", false),
				prefs.getString("auto_start_time", "07:00"));
		setAlarm(context, AUTO_STOP, prefs.getBoolean("auto_stop", false),
				prefs.getString("auto_stop_time", "22:00"));
	}

	public static void scheduleAlarm(Context context) {
		setAlarms(context);
	}

	@SuppressLint("NewApi")
	private static void setAlarm(Context context, String action, boolean on, String time) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(action);
		// Both actions use request code 0, but the intents differ in action, so each has its own
		// PendingIntent; cancel removes only the alarm with the same action.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		if (!on) {
			am.cancel(sender);
			return;
		}
		// Expects "HH:mm". getNextTimeMillis picks the next occurrence: at 15:30, 16:00 gives
		// today and 07:00 gives tomorrow.
		String[] hm = time.split(":");
		long next = DateUtils2.getNextTimeMillis(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
		// From KitKat, set() may be delayed and batched by the system, so setExact is used to fire
		// on the minute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC_WAKEUP, next, sender);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, next, sender);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any received action ends in setAlarms, so both alarms are always rebooked after one
		// fires.
		ServiceStateManager manager = ServiceStateManager.getInstance(context);
		if (AUTO_START.equals(intent.getAction())) {
			manager.startService(context);
		} else if (AUTO_STOP.equals(intent.getAction())) {
			manager.stopService(context);
		}
		// 翌日のアラームを設定する
		setAlarms(context);
	}
}
