package com.lorsaria.tau.pedometer.data;

public class SensorReading {
	
	/**
	 * sampleCount is the number of samples since the last change of direction.
	 */
	public SensorReading(float value, long timeStamp, int sampleCount)
	{
		this.value= value;
		this.timestamp= timeStamp;
		this.sampleCount= sampleCount;
	}

	public float value;
	public long timestamp;
	public int sampleCount;
}
