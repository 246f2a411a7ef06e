/*
 * Runnable started on a new thread by checkWalk to tell the listener's service that the step count
 * changed.
 */
package com.lorsaria.tau.pedometer.util;

class SensorRefreshTask implements Runnable {

	final PedometerListener listener;

	SensorRefreshTask(PedometerListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.service.onStepCountChanged(false);
	}
}
