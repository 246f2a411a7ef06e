/*
 * Step-data helpers. They check whether PedometerService is running, and scale a step count by
 * time per step within a freshness window. They sum and accumulate Interval arrays whose start and
 * end hold steps and duration, and check for the step-counter feature.
 */
package com.lorsaria.tau.pedometer.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lorsaria.tau.pedometer.data.Interval;
import com.lorsaria.tau.pedometer.service.PedometerService;

public class PedometerUtils {

	/**
	 * PedometerServiceが実行中か
	 */
	public static boolean isServiceRunning(Context context) {
		String serviceClassName = PedometerService.class.getName();
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches running services by PedometerService's full class name.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service != null) {
				if (serviceClassName.equals(service.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 許容誤差2秒で計算する
	 */
	public static long[] calculateStepsWithShortDelay(long time, long steps,
			long stepSize, long duration) {
		return computeSteps(time, steps, stepSize, duration, 2000);
	}

	/**
	 * 許容誤差3秒で計算する
	 */
	public static long[] calculateStepsWithLongDelay(long time, long steps,
			long stepSize, long duration) {
		return computeSteps(time, steps, stepSize, duration, 3000);
	}

	/**
	 * @param allowedDelay
	 *            許容誤差
	 */
	private static long[] computeSteps(long time, long steps, long stepSize,
			long stepDuration, long allowedDelay) {
		long[] out = new long[2];
		// The result stays [0, 0] unless time lies within stepDuration plus the allowed delay
		// before now and stepSize and stepDuration are both positive.
		if ((System.currentTimeMillis() - time < stepDuration + allowedDelay)
				&& (stepSize > 0) && (stepDuration > 0)) {
			// Integer math: 10000 ms over stepSize 20 gives 500 ms per step. steps 2600 then gives
			// 5, with a duration of 2500, returned as [5, 2500].
			long msPerStep = stepDuration / stepSize;
			long stepCount = (steps / msPerStep);
			long resultDuration = msPerStep * stepCount;
			if ((stepCount > 0) && (resultDuration > 0)) {
				out[0] = stepCount;
				out[1] = resultDuration;
			} else {
				out[0] = 0;
				out[1] = 0;
			}
			return out;
		} else {
			return out;
		}
	}

	/**
	 * 集計を行う
	 */
	public static long[] sumIntervals(Interval[] records) {
		long[] results = new long[2];
		results[0] = 0;
		results[1] = 0;
		// An empty array gives [0, 0].
		for (Interval record : records) {
			results[0] = results[0] + record.start;
			results[1] = results[1] + record.end;
		}
		return results;
	}

	/**
	 * 累積値を計算する。
	 */
	public static Interval[] cumulativeFrom(Interval[] records, int tail) {

		int i;
		// Covers at least tail entries and extends to the last index at or after tail with a
		// positive start. Example: starts [3, 0, 5, 0] with tail 1 give size 3 and running starts
		// [3, 3, 8]. If tail exceeds records.length, the extra entries stay freshly constructed.
		int size = tail;

		// tail以降で最後に値のある位置までを対象にする
		for (i = tail; i < records.length; i++) {
			if (records[i].start > 0) {
				size = i + 1;
			}
		}

		Interval[] result = new Interval[size];
		for (i = 0; i < size; i++) {
			result[i] = new Interval();
		}

		long sumSteps = 0;
		long sumDuration = 0;
		for (i = 0; i < size && i < records.length; i++) {
			sumSteps += records[i].start;
			sumDuration += records[i].end;
			result[i].start = sumSteps;
			result[i].end = sumDuration;
		}
		return result;
	}

	/**
	 * 歩数計センサーを搭載しているか
	 */
	public static boolean hasStepCounter(Context context) {
		try {
			// The feature is checked only on API 19 and later. Any exception from the check counts
			// as absent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (context.getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_SENSOR_STEP_COUNTER)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}
}
