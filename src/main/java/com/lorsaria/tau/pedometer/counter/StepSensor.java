/*
 * Turns the device's cumulative step-counter sensor into the app's own running step count and
 * walking time. start and setStepCount arm a baseline, so the next event only maps the raw counter
 * onto the current count. Every later event updates the count and the time and broadcasts both.
 * After each run of more than 20 steps, it also starts a ReportTask thread. setStepCount and
 * setDuration overwrite the totals directly.
 */
package com.lorsaria.tau.pedometer.counter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.lorsaria.tau.pedometer.service.PedometerService;

public class StepSensor implements SensorEventListener {
	private SensorManager sensorManager;
	private long stepCount;
	private long baseline;
	/**
	 * Set by resetBaseline. The first event afterwards only computes the baseline and sends no
	 * broadcast.
	 */
	private boolean needsBaseline = false;
	private long lastTimestamp;
	private long duration;
	/**
	 * Counts intervals that were too long or not positive. The next normal interval is credited
	 * once more for each of them.
	 */
	private int pendingGaps = 0;

	PedometerService service;
	private long lastReported;
	private Intent intent;
	
	public StepSensor(PedometerService service, long stepCount, long duration) {
		this.service = service;
		sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		
		this.stepCount = stepCount;
		this.duration = duration;
		
		lastReported = this.stepCount;
		
		intent = new Intent();
	}
	
	private void resetBaseline() {
		needsBaseline = true;
		lastTimestamp = 0;
		pendingGaps = 0;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void start() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		resetBaseline();
	}
	
	public void setStepCount(long stepCount) {
		resetBaseline();
		
		this.stepCount = stepCount;
		lastReported = stepCount;
	}
	
	public void stop() {
		sensorManager.unregisterListener(this);
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		int count = (int) event.values[0];
		
		final long TIMESTAMP_NANO2MILLI = 1_000_000L;
		long ts = event.timestamp / TIMESTAMP_NANO2MILLI;
		
		if (needsBaseline) {
			// Offset chosen so that raw minus baseline equals the current count. With stepCount
			// 100 and a raw value of 5000, the baseline is 4900, and a raw value of 5003 then
			// gives 103.
			baseline = count - stepCount;
			lastTimestamp = ts;
			needsBaseline = false;
		} else {
			// A raw value at or below the baseline leaves count and time unchanged, though the
			// totals are still broadcast below.
			if (count > baseline) {
				stepCount = count - baseline;
				
				long increment = ts - lastTimestamp;
				final long MAX_LEGAL_INTERVAL = 1500;
				// Only gaps of 1 to 1500 ms count as walking time. For events at 0, 2000 and 2800
				// ms, the 2000 gap adds one pending gap, then the 800 gap adds 800 plus another
				// 800 for it.
				if (increment <= MAX_LEGAL_INTERVAL && increment > 0) {
					duration += increment;
					if (pendingGaps > 0) {
						duration += pendingGaps * increment;
						pendingGaps = 0;
					}
				} else {
					pendingGaps++;
				}
				
				lastTimestamp = ts;
			}
			
			// Strictly more than 20 new steps are needed: with lastReported at 100, the report
			// fires at 121.
			final int RENEW_COUNT = 20;
			// 一定ステップを数えるごとに別スレッドでサービスの処理を実行
			if (lastReported + RENEW_COUNT < getStepCount()) {
				lastReported = getStepCount();
				new Thread(new ReportTask(this)).start();
			}
			
			intent.putExtra("WALK_COUNT", stepCount);
			intent.putExtra("DURATION", duration);
			intent.setAction("com.lorsaria.tau.pedometer.UPDATE_WALK_COUNT");
			service.sendBroadcast(intent);
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	
	public void setDuration(long duration) {
		this.duration = duration;
		pendingGaps = 0;
	}
	
	public long getStepCount() {
		return stepCount;
	}
	
	public long getDuration() {
		return duration;
	}
	
}
