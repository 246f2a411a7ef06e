/*
 * Watches a sliding window of three-axis samples for motion. addSample keeps per-axis sums of
 * absolute differences between consecutive buffered samples, and reports motion when at least two
 * axes reach the threshold. On motion, process switches the controller to idle, freezes it,
 * replays the whole window through it, then resets. Full windows where no axis reaches the
 * threshold raise an idle counter, which isIdle reports and clears once it passes 30.
 */
package com.lorsaria.tau.pedometer.detector.algorithm;

import com.lorsaria.tau.pedometer.counter.WalkCounter;
import com.lorsaria.tau.pedometer.data.SensorData;

import java.util.Iterator;
import java.util.LinkedList;

public class VarianceStepAlgorithm implements
		StepAlgorithm {

	private WalkCounter controller;

	// each element is a SensorData object
	private LinkedList window;
	/**
	 * Shared by all instances; sums start only once this many samples are buffered, and after each
	 * such call the window holds windowSize - 1 samples.
	 */
	public static int windowSize = 30;

	public float threshold = 20.0f;
	private boolean first = true;
	private int idleCount = 0;
	/**
	 * Running totals of per-axis absolute differences between consecutive samples in the window,
	 * kept in step by adding the newest difference and subtracting the oldest.
	 */
	float[] axisSums = new float[3];

	private float lastX = 0f;
	private float lastY = 0f;
	private float lastZ = 0f;

	public VarianceStepAlgorithm(WalkCounter controller) {
		this.controller = controller;
		window = new LinkedList<SensorData>();
	}

	@Override
	public void setSensitivity(int sensitivity) {
		// Base 24 is divided by a factor, so lower sensitivity raises the threshold: 10 gives 24 /
		// 0.6 = 40, 90 gives 8. Unlisted values keep 24.
		threshold = 24f;
		switch (sensitivity) {
		case 10:
			threshold /= 0.6f;
			break;
		case 20:
			threshold /= 0.7f;
			break;
		case 30:
			threshold /= 0.8f;
			break;
		case 40:
			threshold /= 0.9f;
			break;
		case 50:
			// nothing
			break;
		case 60:
			threshold /= 1.2f;
			break;
		case 70:
			threshold /= 1.5f;
			break;
		case 80:
			threshold /= 2.0f;
			break;
		case 90:
			threshold /= 3.0f;
			break;
		}
	}

	@Override
	public boolean isIdle() {
		boolean result = false;
		if (idleCount > 30) {
			idleCount = 0;
			result = true;
		}
		return result;
	}

	@Override
	public boolean process(float[] values, long timestamp) {
		boolean result = false;
		if (this.addSample(values, timestamp)) {
			controller.setStrategy(controller.getIdleState());
			controller.setFrozen(true);
			Iterator<SensorData> i = window.iterator();
			while (i.hasNext()) {
				SensorData data = i.next();
				// The call comes before || so every buffered sample is replayed even after one
				// returns true.
				result = controller.processSamples(data.values, data.timestamp)
						|| result;
			}
			this.reset();
			controller.setFrozen(false);
		}
		return result;
	}

	public boolean addSample(float[] values, long timestamp) {
		boolean result = false;

		SensorData data = new SensorData();
		data.timestamp = timestamp;
		// Copies the three values so later writes to the caller's array cannot alter the buffered
		// sample.
		data.values = new float[3];
		for (int k = 0; k < 3; k++) {
			data.values[k] = values[k];
		}
		window.add(data);

		if (window.size() >= windowSize) {
			// On the first full window all consecutive differences are summed from scratch; later
			// calls add only the newest sample's difference against last* from the previous call.
			if (first) {
				first = false;
				boolean setBase = true;
				Iterator<SensorData> i = window.iterator();
				while (i.hasNext()) {
					SensorData sample = i.next();
					if (setBase) {
						setBase = false;
						lastX = sample.values[0];
						lastY = sample.values[1];
						lastZ = sample.values[2];
					} else {
						axisSums[0] += Math.abs(sample.values[0] - lastX);
						axisSums[1] += Math.abs(sample.values[1] - lastY);
						axisSums[2] += Math.abs(sample.values[2] - lastZ);

						lastX = sample.values[0];
						lastY = sample.values[1];
						lastZ = sample.values[2];
					}
				}
			} else {
				SensorData sample = (SensorData) window.getLast();
				axisSums[0] += Math.abs(sample.values[0] - lastX);
				axisSums[1] += Math.abs(sample.values[1] - lastY);
				axisSums[2] += Math.abs(sample.values[2] - lastZ);

				lastX = sample.values[0];
				lastY = sample.values[1];
				lastZ = sample.values[2];
			}
			int total = 0;
			for (int k = 0; k < 3; k++) {
				if (axisSums[k] >= threshold) {
					total++;
				}
			}
			if (total >= 2) {
				// at least two axes moved enough
				result = true;
			} else {
				if (total == 0) {
					idleCount++;
				}
				result = false;
			}

			// remove the first element
			SensorData data1 = (SensorData) window.removeFirst();
			SensorData data2 = (SensorData) window.getFirst();

			// Removing the oldest sample also removes its difference to the new head, so the sums
			// cover only pairs still in the window.
			axisSums[0] -= Math.abs(data2.values[0] - data1.values[0]);
			axisSums[1] -= Math.abs(data2.values[1] - data1.values[1]);
			axisSums[2] -= Math.abs(data2.values[2] - data1.values[2]);
		}

		return result;
	}

	@Override
	public void reset() {
		idleCount = 0;
		first = true;
		window.clear();
		for (int i = 0; i < 3; i++) {
			axisSums[i] = 0f;
		}

	}
}
