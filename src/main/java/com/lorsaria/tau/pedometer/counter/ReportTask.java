/*
 * Runnable that notifies the owning sensor's service of a step change, passing false.
 */
package com.lorsaria.tau.pedometer.counter;

class ReportTask implements Runnable {
	final StepSensor owner;

	ReportTask(StepSensor owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.service.onStepCountChanged(false);
	}
}
