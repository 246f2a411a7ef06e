package com.lorsaria.tau.pedometer.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorsaria.tau.pedometer.counter.StepSensor;
import com.lorsaria.tau.pedometer.counter.StepTracker;
import com.lorsaria.tau.pedometer.counter.WalkCounter;
import com.lorsaria.tau.pedometer.data.Interval;
import com.lorsaria.tau.pedometer.data.StepSample;
import com.lorsaria.tau.pedometer.service.PedometerService;

/**
 * ネイティブの歩数計測処理のJNIラッパー
 */
public class PedometerListener {

	static {
		// The native library must be loaded before any native method below is called, so it is
		// loaded once when the class is first used.
		System.loadLibrary("Pedometer");
	}

	/**
	 * Selects which counter is active: when true, the hardware step sensor is used and the native
	 * sensor is destroyed.
	 */
	private boolean sleeping;
	private boolean savingMode;
	/**
	 * Each counter keeps its own step count and duration, and getStepRecord reads only from the
	 * one the current mode selects.
	 */
	private StepTracker counter;
	/**
	 * 動いた数をまとめる
	 */
	private WalkCounter detector;
	/**
	 * This is null when the device has no step counter feature, and every sleeping branch
	 * dereferences it without a check.
	 */
	private StepSensor hardwareCounter;
	PedometerService service;
	private final Object lock = new Object();
	private AlarmManager alarmManager;
	private PendingIntent alarmIntent;
	/**
	 * This is the step count at which a step-changed notification was last sent, so a new one goes
	 * out only after 20 more steps.
	 */
	private long lastTimestamp;

	public PedometerListener(PedometerService service, long baseTime,
			long minInterval) {
		this.service = service;
		lastTimestamp = baseTime;
		counter = new StepTracker(service, baseTime, minInterval);
		detector = new WalkCounter(service, baseTime, minInterval);
		if (PedometerUtils.hasStepCounter(service)) {
			hardwareCounter = new StepSensor(service, baseTime, minInterval);
		} else {
			hardwareCounter = null;
		}
		alarmManager = (AlarmManager) service
				.getSystemService(Context.ALARM_SERVICE);
		alarmIntent = null;
	}

	/**
	 * This does nothing while sleeping, because the native sensor has been destroyed in that mode.
	 */
	public void reRegisterSensor() {
		if (!sleeping) {
			nativeReRegisterSensor();
		}
	}

	protected void applyPeriod(long period) {
		counter.setGapTime(period / 2);
		detector.setBaseTime(period / 2);
	}

	/**
	 * This writes to the counter for the current mode only, so callers must set sleeping and
	 * savingMode before calling it when carrying totals across a switch.
	 */
	public void setCounterData(long steps, long duration) {
		synchronized (lock) {
			if (sleeping) {
				hardwareCounter.setStepCount(steps);
				hardwareCounter.setDuration(duration);
			} else if (savingMode) {
				detector.setWalkCount(steps);
				detector.setDuration(duration);
			} else {
				counter.setStepCount(steps);
				counter.setDuration(duration);
			}
		}
		// This lowers the notify mark when the count is set lower than it, so the next 20 steps
		// trigger a notification again.
		if (steps < lastTimestamp) {
			lastTimestamp = steps;
		}
	}

	protected void applyMode(boolean displayOn, boolean smoothingOn) {
		boolean mode = displayOn && smoothingOn;
		counter.setSmoothing(mode);
		detector.setSmoothing(mode);
	}

	public void changeState(boolean sleeping, boolean savingMode,
			int sensitivity, boolean displayOn, boolean smoothingOn,
			int threshold) {
		// The record is read before the mode flags change, so the totals come from the old counter
		// and are then written into the new one.
		if (this.sleeping != sleeping) { // 消費電力モードの変更
			if (sleeping) {
				nativeDestroySensor();
				hardwareCounter.start2();
				service.onSensorDeactivated();
			} else {
				hardwareCounter.stop();
				nativeInitSensor(savingMode, sensitivity, displayOn, threshold);
				detector.setSensitivity(sensitivity);
				service.onSensorActivated();
				applyMode(displayOn, smoothingOn);
			}
			Interval step = getStepRecord();
			this.sleeping = sleeping;
			this.savingMode = savingMode;
			setCounterData(step.start, step.end);
		} else if (!sleeping) { // sleepingならば感度などは無視して構わない。
			nativeChangeSavingMode(savingMode);
			nativeChangeSensitivity(sensitivity);
			nativeChangeSleepValue(displayOn, threshold);
			detector.setSensitivity(sensitivity);
			applyMode(displayOn, smoothingOn);
		}
	}

	public void unregisterSensor() {
		if (sleeping) {
			hardwareCounter.stop();
		} else {
			nativeDestroySensor();
		}
	}

	protected void applyMinInterval(long time) {
		counter.setBaseTime(time);
		detector.setLastTime(time);
	}

	/**
	 * Unlike changeState, this sets the flags without carrying any counts over. It is meant for
	 * first setup.
	 */
	public void initState(boolean sleeping, boolean savingMode,
			int sensitivity, boolean displayOn, boolean smoothingOn,
			int threshold) {
		this.savingMode = savingMode;
		this.sleeping = sleeping;
		if (sleeping) {
			hardwareCounter.start2();
		} else {
			nativeInitSensor(savingMode, sensitivity, displayOn, threshold);
			detector.setSensitivity(sensitivity);
			applyMode(displayOn, smoothingOn);
		}
	}

	public void finishSleep() {
		service.onSensorActivated();
		applyMinInterval(System.currentTimeMillis());
		nativeFinishSleep();
	}

	public boolean checkWalk(float x, float y, float z, long timestamp) {
		synchronized (lock) {
			float[] samples = { x, y, z };
			boolean result = detector.processSamples(samples, timestamp);
			// After more than 20 new steps, listeners are told on a new thread so the sensor
			// callback is not blocked while the lock is held. For example, with a mark of 100,
			// step 121 notifies and moves the mark to 121.
			if (lastTimestamp + 20 < detector.getWalkCount()) {
				lastTimestamp = detector.getWalkCount();
				new Thread(new SensorRefreshTask(this)).start();
			}
			return result;
		}
	}

	public void clearMeasureData() {
		counter.reset();
		detector.stop();
	}

	public void onScreenOn() {
		nativeScreenOn();
	}

	public void dispatchAccelerometerData(boolean isMoving, float avg,
			long latestSampleTime, long lastFlatTime, long lastStepTime,
			int numStepsInBuffer, float lastSampleX, float lastSampleY,
			float lastSampleZ) {
		StepSample sample = new StepSample();
		sample.moving = isMoving;
		sample.tilt = avg;
		sample.timestamp = latestSampleTime;
		sample.startTime = lastFlatTime;
		sample.endTime = lastStepTime;
		sample.count = numStepsInBuffer;
		sample.accelAxes = new float[3];
		sample.accelAxes[0] = lastSampleX;
		sample.accelAxes[1] = lastSampleY;
		sample.accelAxes[2] = lastSampleZ;
		synchronized (lock) {
			counter.addSegment(sample);
			// This uses the same more-than-20-step rule as checkWalk, applied to the full-power
			// counter.
			if (lastTimestamp + 20 < counter.getStepCount()) {
				lastTimestamp = counter.getStepCount();
				new Thread(new SensorRestartTask(this)).start();
			}
		}
	}

	/**
	 * 現在のモードの歩数情報を返す
	 */
	public Interval getStepRecord() {
		Interval result = new Interval();
		synchronized (lock) {
			if (sleeping) {
				result.start = hardwareCounter.getStepCount();
				result.end = hardwareCounter.getDuration();
			} else if (savingMode) {
				result.start = detector.getWalkCount();
				result.end = detector.getDuration();
			} else {
				result.start = counter.getStepCount();
				result.end = counter.getDuration();
			}
			return result;
		}
	}

	/**
	 * Switching saving mode carries the current totals into the newly selected counter, so the
	 * counts shown to the user do not jump.
	 */
	public void notifyChangeSavingMode(boolean newValue) {
		if (sleeping) {
			return; // スリープ中はこのコンポーネントは使っていない
		}
		if (savingMode != newValue) {
			Interval step = getStepRecord();
			savingMode = newValue;
			setCounterData(step.start, step.end);
		}
	}

	/**
	 * JNIからコールバックされる
	 */
	public void notifyReleaseWakeLock() {
		service.releaseWakeLock();
	}

	/**
	 * JNIからコールバックされる
	 */
	@SuppressLint("NewApi")
	public void notifySleepSensor(long milliSecond) {
		if (alarmIntent == null) {
			Intent intent = new Intent("com.lorsaria.tau.pedometer.ALARM_SLEEP_SENSOR");
			alarmIntent = PendingIntent.getBroadcast(service, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		long nextTime = System.currentTimeMillis();
		// From KITKAT onward, set() may be batched and delayed, so setExact is used to wake the
		// sensor on time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTime
					+ milliSecond, alarmIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime + milliSecond,
					alarmIntent);
		}
		// Halving the sleep period gives the gap time, so a 10000 ms sleep sets 5000 ms.
		applyPeriod(milliSecond);
		service.onSensorDeactivated();
	}

	// ネイティブメソッド
	private native int nativeInitSensor(boolean mode, int sensitivity,
			boolean beforeSaving, int duration);

	private native void nativeFinishSleep();

	private native void nativeChangeSleepValue(boolean mode, int duration);

	private native void nativeChangeSavingMode(boolean mode);

	private native void nativeChangeSensitivity(int sensitivity);

	private native void nativeScreenOn();

	private native int nativeDestroySensor();

	private native int nativeReRegisterSensor();
}
