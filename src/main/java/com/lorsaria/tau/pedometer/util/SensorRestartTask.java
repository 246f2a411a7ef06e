/*
 * Runnable started on a new thread by dispatchAccelerometerData. It makes the same
 * onStepCountChanged(false) call as SensorRefreshTask.
 */
package com.lorsaria.tau.pedometer.util;

class SensorRestartTask implements Runnable {

	final PedometerListener listener;

	SensorRestartTask(PedometerListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.service.onStepCountChanged(false);
	}
}
