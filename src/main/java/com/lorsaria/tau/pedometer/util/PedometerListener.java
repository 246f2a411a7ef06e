/*
 * Counts steps from one of three sources and carries the total across mode changes. The hardware
 * step sensor is used while sleeping. In saving mode, WalkCounter gets raw accelerometer readings.
 * Otherwise StepTracker gets whole moving and still segments. onSensorChanged measures how far
 * each reading's magnitude is from gravity, splits readings at a threshold derived from
 * sensitivity, and after a quiet spell releases the sensor and sets a wake-up alarm. On a mode
 * change, getStepRecord reads the old source before the flags flip, and setCounterData writes that
 * total into the new one. When a count passes the last notified value by more than 20, a new
 * thread tells the service.
 */
package com.lorsaria.tau.pedometer.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.lorsaria.tau.pedometer.counter.StepSensor;
import com.lorsaria.tau.pedometer.counter.StepTracker;
import com.lorsaria.tau.pedometer.counter.WalkCounter;
import com.lorsaria.tau.pedometer.data.Interval;
import com.lorsaria.tau.pedometer.data.StepSample;
import com.lorsaria.tau.pedometer.service.PedometerService;

/**
 * 加速度センサーによる歩数計測処理
 */
public class PedometerListener implements SensorEventListener {

	private boolean sleeping;
	private boolean savingMode;
	private StepTracker counter;
	/**
	 * 動いた数をまとめる
	 */
	private WalkCounter detector;
	/**
	 * Null on devices without the step counter feature. The sleeping paths call it unchecked, so
	 * sleeping needs a device where hasStepCounter is true.
	 */
	private StepSensor hardwareCounter;
	PedometerService service;
	/**
	 * Lets counter updates from sensor callbacks run one at a time with the mode-dependent reads
	 * and writes in getStepRecord and setCounterData.
	 */
	private final Object lock = new Object();
	private AlarmManager alarmManager;
	private PendingIntent alarmIntent;
	/**
	 * Step total at the last service notification.
	 */
	private long lastNotifiedSteps;

	private SensorManager sensorManager;
	/**
	 * active is true from nativeInitSensor until nativeDestroySensor. asleep is true while the
	 * idle timeout has released the accelerometer. sensorSaving chooses the sampling rate.
	 */
	private boolean active;
	private boolean asleep;
	private boolean sensorSaving;
	private float threshold;
	private boolean sleepOn;
	private int sleepSeconds;
	/**
	 * 区間の集計: 動いているか、重力を除いた加速度の和と読み取り数、始まりの時刻
	 */
	private boolean moving;
	private float sum;
	private int count;
	private long segmentStart;
	/**
	 * lastTime 0 marks the first reading after registration. lastMoveTime drives the idle timeout.
	 */
	private long lastTime;
	private long lastMoveTime;
	private float[] lastSample;

	public PedometerListener(PedometerService service, long stepCount,
			long duration) {
		this.service = service;
		lastNotifiedSteps = stepCount;
		// All counters start from the same steps and duration, so whichever is active continues
		// the stored totals.
		counter = new StepTracker(service, stepCount, duration);
		detector = new WalkCounter(service, stepCount, duration);
		if (PedometerUtils.hasStepCounter(service)) {
			hardwareCounter = new StepSensor(service, stepCount, duration);
		} else {
			hardwareCounter = null;
		}
		alarmManager = (AlarmManager) service
				.getSystemService(Context.ALARM_SERVICE);
		alarmIntent = null;
		sensorManager = (SensorManager) service
				.getSystemService(Context.SENSOR_SERVICE);
	}

	public void reRegisterSensor() {
		if (!sleeping) {
			nativeReRegisterSensor();
		}
	}

	protected void applyPeriod(long period) {
		// Example: a 30000 ms alarm period gives 15000 ms to each counter.
		counter.setGapTime(period / 2);
		detector.setBaseTime(period / 2);
	}

	public void setCounterData(long steps, long duration) {
		synchronized (lock) {
			// Writes into the counter the current flags select, so callers must set the flags to
			// the target mode first, as changeState does.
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
		// After a reset or a smaller total, lowering the mark lets notifications resume after 20
		// new steps instead of waiting to pass the old value.
		if (steps < lastNotifiedSteps) {
			lastNotifiedSteps = steps;
		}
	}

	protected void applyMode(boolean sensorSleep, boolean sleepCorrection) {
		// Smoothing is on only when both sensor sleep and sleep correction are enabled.
		boolean smoothing = sensorSleep && sleepCorrection;
		counter.setSmoothing(smoothing);
		detector.setSmoothing(smoothing);
	}

	public void changeState(boolean sleeping, boolean savingMode,
			int sensitivity, boolean sensorSleep, boolean sleepCorrection,
			int sleepMax) {
		if (this.sleeping != sleeping) { // 消費電力モードの変更
			if (sleeping) {
				nativeDestroySensor();
				hardwareCounter.start();
				service.onSensorDeactivated();
			} else {
				hardwareCounter.stop();
				nativeInitSensor(savingMode, sensitivity, sensorSleep, sleepMax);
				detector.setSensitivity(sensitivity);
				service.onSensorActivated();
				applyMode(sensorSleep, sleepCorrection);
			}
			// Reads while the flags still name the old source, then flips them and copies the
			// total into the new source. Example: 5000 steps in StepTracker become the step
			// sensor's starting count.
			Interval step = getStepRecord();
			this.sleeping = sleeping;
			this.savingMode = savingMode;
			setCounterData(step.start, step.end);
		} else if (!sleeping) { // sleepingならば感度などは無視して構わない。
			// Changes only sensorSaving and the sensor settings. The savingMode flag that selects
			// the counter is switched by notifyChangeSavingMode.
			nativeChangeSavingMode(savingMode);
			nativeChangeSensitivity(sensitivity);
			nativeChangeSleepValue(sensorSleep, sleepMax);
			detector.setSensitivity(sensitivity);
			applyMode(sensorSleep, sleepCorrection);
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

	public void initState(boolean sleeping, boolean savingMode,
			int sensitivity, boolean sensorSleep, boolean sleepCorrection,
			int sleepMax) {
		// Sets the flags without copying totals, so it relies on the counters already holding
		// them, as the constructor seeds them.
		this.savingMode = savingMode;
		this.sleeping = sleeping;
		if (sleeping) {
			hardwareCounter.start();
		} else {
			nativeInitSensor(savingMode, sensitivity, sensorSleep, sleepMax);
			detector.setSensitivity(sensitivity);
			applyMode(sensorSleep, sleepCorrection);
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
			// Example: with the mark at 100, a count of 121 starts SensorRefreshTask and moves the
			// mark to 121, while 120 does not. The service call runs on its own thread, so the
			// sensor callback does not wait for it.
			if (lastNotifiedSteps + 20 < detector.getWalkCount()) {
				lastNotifiedSteps = detector.getWalkCount();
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
		// As onSensorChanged calls it, latestSampleTime and lastStepTime are both the segment's
		// last reading time and lastFlatTime is its start. avg is the mean deviation from gravity
		// and numStepsInBuffer is the reading count.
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
			if (lastNotifiedSteps + 20 < counter.getStepCount()) {
				lastNotifiedSteps = counter.getStepCount();
				new Thread(new SensorRestartTask(this)).start();
			}
		}
	}

	/**
	 * 現在のモードの歩数情報を返す
	 */
	public Interval getStepRecord() {
		// start holds the step count and end the duration.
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

	public void notifyChangeSavingMode(boolean newValue) {
		if (sleeping) {
			return; // スリープ中はこのコンポーネントは使っていない
		}
		if (savingMode != newValue) {
			// Uses the same order as changeState (read, flip, write), so the total carries over to
			// the other counter.
			Interval step = getStepRecord();
			savingMode = newValue;
			setCounterData(step.start, step.end);
		}
	}

	/**
	 * センサー処理からコールバックされる
	 */
	public void notifyReleaseWakeLock() {
		service.releaseWakeLock();
	}

	/**
	 * センサー処理からコールバックされる
	 */
	@SuppressLint("NewApi")
	public void notifySleepSensor(long milliSecond) {
		// The PendingIntent is created once and reused, so each call replaces the one pending
		// alarm.
		if (alarmIntent == null) {
			Intent intent = new Intent("com.lorsaria.tau.pedometer.ALARM_SLEEP_SENSOR");
			alarmIntent = PendingIntent.getBroadcast(service, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		long nextTime = System.currentTimeMillis();
		// From KitKat, set() may deliver late because alarms are batched, so setExact is used
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTime
					+ milliSecond, alarmIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime + milliSecond,
					alarmIntent);
		}
		applyPeriod(milliSecond);
		service.onSensorDeactivated();
	}

	/**
	 * 省電力モードでは読み取りを checkWalk へ、そうでなければ動いている区間と止まっている区間に分け、
	 * 終わった区間を dispatchAccelerometerData へ渡す。区間は感度で決まる閾値のヒステリシスで切り替わる。
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] v = event.values;
		// Converts the nanosecond timestamp to milliseconds. d is near 0 when the phone is still.
		long time = event.timestamp / 1000000;
		float d = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
				- SensorManager.GRAVITY_EARTH;
		// Hysteresis: while still, d must exceed threshold to start moving; while moving, d must
		// fall to −threshold or below to stop. Example: at threshold 1.67, d = 1.0 keeps still and
		// d = −1.0 keeps moving.
		boolean state = d > (moving ? -threshold : threshold);
		// The first reading after registration opens a new segment, so no segment spans the
		// unregistered gap.
		if (lastTime == 0) {
			segmentStart = time;
			lastMoveTime = time;
			sum = 0;
			count = 0;
		} else if (!sensorSaving && state != moving) {
			dispatchAccelerometerData(moving, sum / count, lastTime,
					segmentStart, lastTime, count, lastSample[0],
					lastSample[1], lastSample[2]);
			segmentStart = lastTime;
			sum = 0;
			count = 0;
		}
		moving = state;
		sum += d;
		count++;
		lastTime = time;
		// Copied because the framework may reuse the event's array.
		lastSample = v.clone();
		if (Math.abs(d) > threshold) {
			lastMoveTime = time;
		}
		// In saving mode, readings go one by one to WalkCounter instead of being cut into
		// segments.
		if (sensorSaving) {
			checkWalk(v[0], v[1], v[2], time);
		}
		// 一定時間(秒)静止したらセンサーを解放し、同じ時間後のアラームで再開する
		if (sleepOn && time - lastMoveTime > sleepSeconds * 1000L) {
			// asleep is set before unregistering, so re-register and screen-on calls keep the
			// sensor off until nativeFinishSleep. Example: with sleepSeconds 30, the sensor is
			// released after more than 30000 ms without a large deviation.
			asleep = true;
			sensorManager.unregisterListener(this);
			notifySleepSensor(sleepSeconds * 1000L);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * 省電力モードの判定は毎秒5回ほどの読み取りで、区間の判定は毎秒50回ほどで行う
	 */
	private void registerAccelerometer() {
		// Resetting lastTime makes the next reading start a fresh segment.
		lastTime = 0;
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				sensorSaving ? SensorManager.SENSOR_DELAY_NORMAL
						: SensorManager.SENSOR_DELAY_GAME);
	}

	// センサー処理
	private int nativeInitSensor(boolean savingMode, int sensitivity,
			boolean sensorSleep, int sleepMax) {
		// While active is still false, nativeChangeSavingMode only records the mode, and the call
		// at the end registers once.
		nativeChangeSavingMode(savingMode);
		nativeChangeSensitivity(sensitivity);
		nativeChangeSleepValue(sensorSleep, sleepMax);
		active = true;
		asleep = false;
		registerAccelerometer();
		return 0;
	}

	private void nativeFinishSleep() {
		// Re-registers only if the idle timeout released the sensor and it has not been destroyed
		// since.
		if (active && asleep) {
			asleep = false;
			registerAccelerometer();
		}
	}

	private void nativeChangeSleepValue(boolean sensorSleep, int sleepMax) {
		sleepOn = sensorSleep;
		sleepSeconds = sleepMax;
	}

	private void nativeChangeSavingMode(boolean mode) {
		// Re-registers only on a real change, because the sampling rate depends on sensorSaving.
		if (sensorSaving != mode) {
			sensorSaving = mode;
			nativeReRegisterSensor();
		}
	}

	private void nativeChangeSensitivity(int sensitivity) {
		// 感度10で3.0、50で約1.67、90で約0.33 m/s^2
		threshold = (100 - sensitivity) / 30f;
	}

	private void nativeScreenOn() {
		nativeReRegisterSensor();
	}

	private int nativeDestroySensor() {
		// Clearing active stops later re-register and finish-sleep calls from registering again.
		active = false;
		sensorManager.unregisterListener(this);
		return 0;
	}

	private int nativeReRegisterSensor() {
		if (active && !asleep) {
			// Unregistering first avoids a double registration and applies the current rate.
			sensorManager.unregisterListener(this);
			registerAccelerometer();
		}
		return 0;
	}
}
