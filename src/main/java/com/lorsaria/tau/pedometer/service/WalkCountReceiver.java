/*
 * Passes broadcasts from the service and from clock changes on to the main screen. New step counts
 * update the shown day, start and stop messages switch the service controls, and any other action
 * refreshes today's page. An editing flag, set by onTodayEdited and cleared by
 * EDIT_TODAY_COMPLETE, drops count updates while an edit is being applied.
 */
package com.lorsaria.tau.pedometer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsaria.tau.pedometer.MainActivity;
import com.lorsaria.tau.pedometer.util.calendar.DateUtils2;

/**
 * サービスと時刻の通知をメイン画面へ伝える
 */
public class WalkCountReceiver extends BroadcastReceiver {
	private static final String PREFIX = "com.lorsaria.tau.pedometer.";

	private final MainActivity activity;
	/**
	 * 今日の歩数の編集をサービスが反映するまで、古い歩数の通知を無視する
	 */
	private boolean editing = false;

	public WalkCountReceiver(MainActivity activity) {
		this.activity = activity;
	}

	public void onTodayEdited() {
		editing = true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ((PREFIX + "UPDATE_WALK_COUNT").equals(action)) {
			// While editing, an incoming count may still be the old total, so it is ignored until
			// the service confirms the edit.
			if (!editing) {
				activity.setDateRange(intent.getLongExtra("WALK_COUNT", 0),
						intent.getLongExtra("DURATION", 0), DateUtils2.getTodayKey());
			}
		} else if ((PREFIX + "EDIT_TODAY_COMPLETE").equals(action)) {
			// The service sends this after reloading today's total, so updates after it carry the
			// edited count.
			editing = false;
		} else if ((PREFIX + "COMPLETE_SERVICE_START").equals(action)) {
			activity.enableService();
		} else if ((PREFIX + "NOTIFY_SERVICE_STOP").equals(action)) {
			activity.disableService();
		} else if ((PREFIX + "ACTION_HOUR_ACTIVITY").equals(action)) {
			// The theme is updated first, then today's page is refreshed.
			activity.updateTheme();
			activity.refreshToday();
		} else {
			// ALARM_HOUR_ACTION_FROM_SERVICE, TIME_CHANGED, TIMEZONE_CHANGED
			activity.refreshToday();
		}
	}
}
