/*
 * Daily chart with 24 entries labelled 2, 4 … 24 on 12 labels. It overrides the steps-type value
 * (computeValue) and the calories-type value (computeCumulative). Once startIndex is reached,
 * those buckets are computed relative to the record at startIndex. updateRecord uses the
 * multi-record mode of applyRecord.
 */
package com.lorsaria.tau.pedometer.data.chart;

import android.content.Context;

import com.lorsaria.tau.pedometer.util.CalorieCalculator;

// Groups 12 two-hour periods for 24 hours

public class DailyData extends Defaults {
	
	/**
	 * Before startIndex, or when startIndex is negative, this matches the base computation. From
	 * startIndex on, it adds two parts: the startIndex record's start with a zero end, and the
	 * start and end differences from that record. Each part is scaled by 100.
	 */
	protected long computeValue(Context context, int groupNo, int ignored) {
		long endOffset = groupNo <= startIndex ? 0 : records[groupNo].end;
		if ((startIndex < 0) || (groupNo < startIndex))
			return (long) (CalorieCalculator.getCalories(context,
					records[groupNo].start, endOffset) * 100f);
		else {
			long groundLevelInit = (long) (CalorieCalculator.getCalories(context,
						records[startIndex].start, 0) * 100f);
			long currentLevel = (long) (CalorieCalculator.getCalories(context,
						records[groupNo].start - records[startIndex].start,
						endOffset - records[startIndex].end) * 100f);
			return (groundLevelInit + currentLevel);
		}
	}
	
	protected void initLabels() {
		// 24 entries over 12 labels make getGroupSize return 2.
		this.entryCount = 24;
		this.labelCount = 12;
		pointLabels = new String[labelCount];
		for (int i = 0; i < labelCount; i++)
			pointLabels[i] = String.valueOf((i + 1) * 2);
	}

	public void updateRecord(Context context, long startTime, long endTime, int entryNo, int chartType) {
		applyRecord(context, startTime, endTime, entryNo, chartType, true);
	}
	
	// Measured from the start index once it has been reached
	protected long computeCumulative(Context context, int groupNo, int ignored) {
		// Subtracting the startIndex record's totals gives the speed measured from that point.
		// Earlier groups use their raw totals, and the result is scaled by 100.
		long baseSteps = 0, baseDuration = 0;
		if ((startIndex >= 0) && (groupNo >= startIndex)) {
			baseSteps = records[startIndex].start;
			baseDuration = records[startIndex].end;
		}
		long currentDistance = CalorieCalculator.getDistance(context, records[groupNo].start - baseSteps);
		return (long) (CalorieCalculator.getSpeed(context, currentDistance, records[groupNo].end - baseDuration) * 100f);
	}

}
