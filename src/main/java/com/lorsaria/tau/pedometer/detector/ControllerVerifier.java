/*
 * Once the tracker has enough segments, asks it to update the count, switches it to idle on
 * success, then clears segments; otherwise returns false untouched.
 */
package com.lorsaria.tau.pedometer.detector;

import com.lorsaria.tau.pedometer.counter.StepTracker;

public class ControllerVerifier implements StepVerifier {

	private StepTracker controller;
	
	public ControllerVerifier(StepTracker controller) {
		this.controller = controller;
	}
	
	@Override
	public boolean verify() {
		boolean result = false;
		if(controller.hasEnoughSegments()) {
			result = controller.updateCount();
			if(result) {
				controller.setState(controller.getIdleState());
			}
			controller.clearSegments();
		}
		return result;
	}

}
