/*
 * Process-wide singleton that starts and stops PedometerService and remembers whether it should
 * run. The flag starts from the live service list. Start and stop act only when the flag shows the
 * other state. Each change is saved to the service_state preferences under is_start.
 */
package com.lorsaria.tau.pedometer.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lorsaria.tau.pedometer.service.PedometerService;

public class ServiceStateManager {

	/**
	 * volatile so that the double-checked creation in getInstance publishes a fully built
	 * instance. The context is used only by the constructor.
	 */
	private static volatile ServiceStateManager instance = null;

	public static ServiceStateManager getInstance(Context context) {
		if (instance == null) {
			synchronized (ServiceStateManager.class) {
				if (instance == null) {
					instance = new ServiceStateManager(context);
				}
			}
		}
		return instance;
	}

	private boolean serviceRunning;

	private ServiceStateManager(Context context) {
		serviceRunning = PedometerUtils.isServiceRunning(context);

	}

	private void saveState(Context context, boolean running) {
		serviceRunning = running;
		SharedPreferences state = context.getSharedPreferences(
				"service_state", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = state.edit();
		editor.putBoolean("is_start", running);
		editor.apply();
	}

	public synchronized boolean isRunning() {
		return serviceRunning;
	}

	public synchronized void startService(Context context) {
		Log.d(getClass().getName(), "startService " + serviceRunning);
		if (!serviceRunning) {
			Intent i = new Intent(context, PedometerService.class);
			// 既に実行中なら起動しない
			if (!PedometerUtils.isServiceRunning(context)) {
				context.startService(i);
			}
			saveState(context, true);
		}
	}

	public synchronized void stopService(Context context) {
		Log.d(getClass().getName(), "stopService " + serviceRunning);
		if (serviceRunning) {
			Intent i = new Intent(context, PedometerService.class);
			context.stopService(i);
			saveState(context, false);
		}
	}
}
