/*
 * Commits through the tracker and counts consecutive failed commits; the fourth failure in a row
 * clears segments, moves the tracker to its walk state and restarts the tally. Every call ends by
 * clearing segments.
 */
package com.lorsaria.tau.pedometer.detector;

import com.lorsaria.tau.pedometer.counter.StepTracker;

public class FailureVerifier implements StepVerifier {

	private StepTracker controller;
	private int failures = 0;
	
	public FailureVerifier(StepTracker controller) {
		this.controller = controller;
	}
	
	@Override
	public boolean verify() {
		boolean result = controller.commit();
		if(!result) {
			failures++;
			if(failures >= 4) {
				for(int i = 0; i < 16; i++) {
					controller.clearSegments();
				}
				controller.setState(controller.getWalkState());
				failures = 0;
			}
		} else {
			failures = 0;
		}
		controller.clearSegments();
		return result;
	}

}
