/*
 * Step detector contract: tune by sensitivity, feed timestamped samples to process, poll idleness,
 * and reset state.
 */
package com.lorsaria.tau.pedometer.detector.algorithm;

public interface StepAlgorithm {

	public void setSensitivity(int sensitivity);

	public boolean isIdle();

	public boolean process(float[] values, long timestamp);

	public void reset();

}
