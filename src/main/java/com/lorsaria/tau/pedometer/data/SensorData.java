/*
 * Holds one sensor event's value array together with its timestamp.
 */
package com.lorsaria.tau.pedometer.data;

public class SensorData {
	public float[] values;
	public long timestamp;
}
