/*
 * Keeps the walk count and walking time and passes each accelerometer reading to the active step
 * algorithm. That is either the variance-based walk state or the peak-based idle state, and both
 * are built with this counter. When the algorithm reports a reading as a step, the totals are
 * broadcast, and the algorithm's idle flag goes back to the caller. setFrozen pins the current
 * algorithm, and the stored sensitivity is reapplied to each algorithm selected.
 */
package com.lorsaria.tau.pedometer.counter;

import android.content.Context;
import android.content.Intent;

import com.lorsaria.tau.pedometer.detector.algorithm.PeakStepAlgorithm;
import com.lorsaria.tau.pedometer.detector.algorithm.StepAlgorithm;
import com.lorsaria.tau.pedometer.detector.algorithm.VarianceStepAlgorithm;
import com.lorsaria.tau.pedometer.util.PedometerUtils;

public class WalkCounter {
	private Context context;
	private Intent broadcast;
	private VarianceStepAlgorithm walkState;
	private PeakStepAlgorithm idleState;
	private StepAlgorithm strategy;
	private boolean frozen;
	private long walkCount;
	private long duration;
	/**
	 * Defaults to 50 and is pushed to every algorithm chosen through setStrategy.
	 */
	private int sensitivity;
	
	private boolean smoothing;
	private long lastTime;
	private long baseTime;
	
	public WalkCounter(Context context, long walkCount, long duration) {
		//an intent used to broadcast walk count updates
		this.context = context;
		broadcast = new Intent();
		
		walkState = new VarianceStepAlgorithm(this);
		idleState = new PeakStepAlgorithm(this);
		frozen = false;
		
		this.walkCount = walkCount;
		this.duration = duration;
		sensitivity = 50;
		
		smoothing = false;
		lastTime = 0;
		baseTime = 0;
		
		setStrategy(walkState);
	}
	
	/**
	 * Resets both algorithms, not only the active one.
	 */
	public void stop() {
		getWalkState().reset();
		getIdleState().reset();
	}
	
	public void setSensitivity(int sensitivity) {
		this.sensitivity = sensitivity;
		// Only the active algorithm gets the new value now; the other gets it when it is next
		// selected.
		strategy.setSensitivity(sensitivity);
	}
	
	public void addSteps(int steps, long timeDiff) {
		walkCount += steps;
		duration += timeDiff;
		
		// With smoothing on, the steps and time returned by calculateStepsWithLongDelay, computed
		// from lastTime and baseTime, are added on top.
		if (smoothing) {
			long[] ret = PedometerUtils.calculateStepsWithLongDelay(lastTime, baseTime, steps, timeDiff);
			walkCount += ret[0];
			duration += ret[1];
		}
	}
	
	public void setBaseTime(long baseTime) {
		this.baseTime = baseTime;
	}
	
	public void setStrategy(StepAlgorithm strategy) {
		// While frozen, switches are ignored. The constructor clears frozen first, so its own call
		// always takes effect.
		if (frozen) {
			return;
		}
		
		this.strategy = strategy;
		strategy.setSensitivity(sensitivity);
	}
	
	public void setSmoothing(boolean smoothing) {
		this.smoothing = smoothing;
	}
	
	public boolean processSamples(float[] accelAxes, long timestamp) {
		boolean isStep = strategy.process(accelAxes, timestamp);
		
		if (isStep) {
			broadcast.putExtra("WALK_COUNT", walkCount);
			broadcast.putExtra("DURATION", duration);
			broadcast.setAction("com.lorsaria.tau.pedometer.UPDATE_WALK_COUNT");
			context.sendBroadcast(broadcast);
		}
		
		// The idle flag is returned whether or not a step was found.
		return strategy.isIdle();
	}
	
	public StepAlgorithm getWalkState() {
		return walkState;
	}
	
	public void setLastTime(long time) {
		lastTime = time;
	}
	
	public void setFrozen(boolean frozen) {
		this.frozen = frozen;
	}
	
	public StepAlgorithm getIdleState() {
		return idleState;
	}
	
	/**
	 * Adds exactly one step and the given time.
	 */
	public void countStep(long timeDiff) {
		walkCount++;
		duration += timeDiff;
	}

	public long getWalkCount() {
		return walkCount;
	}

	public void setWalkCount(long walkCount) {
		this.walkCount = walkCount;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
