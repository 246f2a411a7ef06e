/*
 * Abstract base for chart data. It copies an Interval array and turns each record into one long
 * bucket value according to a chart type. It then derives an axis maximum and six axis labels from
 * the largest bucket. init must run first: it allocates the arrays, computes the values and the
 * axis, and then calls the subclass's initLabels. Later, applyRecord patches records in place and
 * rebuilds the axis only when a changed bucket plus 10% exceeds it.
 */
package com.lorsaria.tau.pedometer.data.chart;

import android.content.Context;
import android.text.format.DateUtils;

import com.lorsaria.tau.pedometer.data.Interval;
import com.lorsaria.tau.pedometer.util.CalorieCalculator;
import com.lorsaria.tau.pedometer.util.PedometerSettings;

import java.text.DecimalFormat;

abstract public class Defaults {
	
	/**
	 * Chart-type codes accepted by the compute and format methods; any other value falls into
	 * their default branches.
	 */
	public static int TYPE_TIMESTAMP = 0;
	public static int TYPE_STEPS = 1;
	public static int TYPE_DURATION = 2;
	public static int TYPE_DISTANCE = 3;
	public static int TYPE_CALORIES = 4;
	
	/**
	 * Private copies made by init, so applyRecord can shift them without touching the caller's
	 * array.
	 */
	protected Interval[] records;
	protected long[] bucketValues;
	protected String[] pointLabels, axisLabels;
	protected long startTime, entryCount;
	protected int startIndex, labelCount;
	protected long axisMax;
	/**
	 * Set from the metric-distance setting in init and by refreshDecimals. When true, distance
	 * values print as plain integers; otherwise they are divided by 100 and printed with two
	 * decimals.
	 */
	private boolean decimal = true;
	
	/**
	 * Starts from 0, so an empty or all-negative array yields 0.
	 */
	private long maxOf(long[] array) {
		long maxSoFar = 0;
		for (long x : array)
			if (x > maxSoFar) {
				maxSoFar = x;
			}
		return maxSoFar;
	}
	
	private void computeAxis(long maxValue, int chartType) {
		long minAxisMax;
		int step;
		// Adds 10% headroom; the compound assignment truncates the result back to a long.
		maxValue *= 1.1f;
		if (chartType == TYPE_STEPS) {
			step = 60000;
			minAxisMax = 60000;
		} else if (chartType == TYPE_DURATION) {
			step = 60;
			minAxisMax = 60;
		} else if (chartType == TYPE_DISTANCE) {
			step = 600;
			minAxisMax = 600;
		} else if (chartType == TYPE_CALORIES) {
			step = 600;
			minAxisMax = 600;
		} else {
			step = 6000;
			minAxisMax = 12000;
		}
		if (maxValue > minAxisMax) {
			// Rounds up to the next multiple of step. For steps with a max of 100000, the padded
			// value is 110000, and 110000/60000 = 1 gives axisMax = 120000.
			axisMax = step * (maxValue / step + 1);
		} else {
			axisMax = minAxisMax;
		}
		// Every step and minimum is a multiple of 6, so the sixth label equals axisMax.
		long axisStep = axisMax / 6;
		axisLabels = new String[6];
		for (int i = 0; i < 6; i++)
			axisLabels[i] = formatValue((i + 1) * axisStep, chartType);
	}

	/**
	 * Calories buckets at or before startIndex stay 0, and duration is whole minutes. An unknown
	 * type yields 0.
	 */
	private long computeBucket(Context context, int groupNo, int chartType) {
		long agg = 0;
		if (chartType == TYPE_TIMESTAMP)
			agg = records[groupNo].start;
		else if (chartType == TYPE_STEPS)
			agg = computeValue(context, groupNo, chartType);
		else if (chartType == TYPE_DURATION)
			agg = records[groupNo].end / DateUtils.MINUTE_IN_MILLIS;
		else if (chartType == TYPE_DISTANCE)
			agg = CalorieCalculator.getDistance(context, records[groupNo].start);
		else if ((chartType == TYPE_CALORIES) && (groupNo > startIndex))
			agg = computeCumulative(context, groupNo, chartType);
		return agg;
	}
	
	/**
	 * A group at or before startIndex passes a zero end, so only its start contributes. The result
	 * is scaled by 100.
	 */
	protected long computeValue(Context context, int groupNo, int chartType) {
		long endOffset = groupNo <= startIndex ? 0 : records[groupNo].end;
		return (long) (CalorieCalculator.getCalories(context, records[groupNo].start, endOffset) * 100f);
	}
	
	protected long computeCumulative(Context context, int groupNo, int chartType) {
		return (long) (CalorieCalculator.getSpeed(context, CalorieCalculator
				.getDistance(context, records[groupNo].start), records[groupNo].end) * 100f);
	}
	
	public float offsetX(float x, float step) {
		return x;
	}
	
	/**
	 * Steps and calories values are stored multiplied by 100. For durations, the value is split
	 * into minutes and seconds, so 125 gives 2 and 5.
	 */
	public String formatValue(long value, int chartType) {
		String result;
		if ((chartType == TYPE_STEPS) || (chartType == TYPE_CALORIES)) {
			result = PedometerSettings.shortDecimalFormat.format(value / 100f);
		} else if (chartType == TYPE_DURATION) {
			long sec = value % 60;
			long mins = value / 60;
			DecimalFormat df = PedometerSettings.twoDigitFormat;
			result = df.format(mins) + ":" + df.format(sec);
		} else if (chartType == TYPE_DISTANCE) {
			if (decimal) {
				result = String.valueOf(value);
			} else
				result = PedometerSettings.twoDecimalFormat.format(value / 100f);
		} else
			result = String.valueOf(value);
		return result;
	}

	protected abstract void initLabels();
	
	/**
	 * Rebuilds the axis from scratch, so it can shrink here, whereas applyRecord only grows it.
	 */
	public void updateValues(Context context, int chartType) {
		for (int i = 0; i < records.length; i++)
			bucketValues[i] = computeBucket(context, i, chartType);
		computeAxis(maxOf(bucketValues), chartType);
	}

	public void updateRecord(Context context, long startTime, long endTime, int entryNo, int chartType) {
		applyRecord(context, startTime, endTime, entryNo, chartType, false);
	}
	
	protected void applyRecord(Context context, long startTime, long endTime, int entryNo, int chartType,
								boolean multiReco) {
		// Does nothing before init has run or when there are no records.
		if ((records == null) || (records.length <= 0)) return;
		if (multiReco) { // Multiple-record mode
			// Offsets are measured against the last record and added to every record from entryNo
			// on. Example: a last start of 800 and a startTime of 1000 add 200 to each. The end
			// offset is applied only when it is not negative.
			long offsetS = startTime - records[records.length - 1].start;
			if (offsetS > 0) {
				for (int i = entryNo; i < records.length; i++) records[i].start += offsetS;
				long offsetE = endTime - records[records.length - 1].end;
				if (offsetE >= 0) {
					for (int i = entryNo; i < records.length; i++) records[i].end += offsetE;
				}
				for (int i = entryNo; i < records.length; i++)
					bucketValues[i] = computeBucket(context, i, chartType);
				// Only the last bucket is tested against the axis.
				if ((long) (bucketValues[records.length - 1] * 1.1f) > axisMax)
					computeAxis(maxOf(bucketValues), chartType);
			}
		} else { // "Last record" mode
			// A startTime earlier than the stored start is ignored, and the end only ever grows.
			if (records[entryNo].start <= startTime) {
				records[entryNo].start = startTime;
				if (records[entryNo].end < endTime) records[entryNo].end = endTime;
				bucketValues[entryNo] = computeBucket(context, entryNo, chartType);
				if ((long) (bucketValues[entryNo] * 1.1f) > axisMax)
					computeAxis(maxOf(bucketValues), chartType);
			}
		}
	}

	public void refreshDecimals(Context context, boolean decimal, int chartType) {
		this.decimal = decimal;
		// formatValue reads decimal, so the axis is always rebuilt to pick up the new label
		// format.
		if ((chartType == TYPE_STEPS) || (chartType == TYPE_DISTANCE) || (chartType == TYPE_CALORIES))
			for (int i = 0; i < records.length; i++)
				bucketValues[i] = computeBucket(context, i, chartType);
		computeAxis(maxOf(bucketValues), chartType);
	}
	
	public void init(Context context, Interval[] recs, long startTime, int chartType, int startIndex) {
		this.startTime = startTime;
		this.startIndex = startIndex;
		records = new Interval[recs.length];
		bucketValues = new long[recs.length];
		for (int i = 0; i < recs.length; i++) {
			records[i] = new Interval();
			records[i].start = recs[i].start;
			records[i].end = recs[i].end;
		}
		// Must come before updateValues, because computeAxis formats labels with it; initLabels
		// runs last, after startTime is stored.
		decimal = PedometerSettings.getInstance(context).isDistanceUnitMetric();
		updateValues(context, chartType);
		initLabels();
	}
	
	public long getEntryCount() {
		return this.entryCount;
	}

	public long getAxisMax() {
		return this.axisMax;
	}

	public long getGroupSize() {
		// Integer division that requires labelCount to be non-zero.
		return this.entryCount / this.labelCount;
	}

	public String[] getPointLabels() {
		return pointLabels;
	}

	public String[] getAxisLabels() {
		return axisLabels;
	}

	/**
	 * Returns the live array that applyRecord updates in place.
	 */
	public long[] getBucketValues() {
		return bucketValues;
	}
	
}
