package com.lorsaria.tau.pedometer.data;

public class SensorReading {
	
	/**
	 * The accuracy argument is stored as kind.
	 */
	public SensorReading(float value, long timeStamp, int sensorAccuracy)
	{
		this.value= value;
		this.timestamp= timeStamp;
		this.kind= sensorAccuracy;
	}

	public float value;
	public long timestamp;
	public int kind;
}
