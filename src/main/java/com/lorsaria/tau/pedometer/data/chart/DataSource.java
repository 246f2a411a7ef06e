/*
 * Chart whose entry count follows the number of buckets, with one label per five entries and x
 * positions shifted half a step left.
 */
package com.lorsaria.tau.pedometer.data.chart;

import com.lorsaria.tau.pedometer.util.calendar.DateUtils2;

// Labels every fifth entry, the first one together with its month

public class DataSource extends Defaults {
	
	public float offsetX(float x, float step) {
		return x - step / 2;
	}

	protected void initLabels() {
		this.entryCount = bucketValues.length;
		// Integer division drops a trailing partial group. For example, 31 entries give 6 labels,
		// the last one reading 30.
		this.labelCount = (int) this.entryCount / 5;
		this.pointLabels = new String[labelCount];
		int[] calStamp = DateUtils2.splitDateKey(startTime);
		for (int i = 0, disp = 5; i < labelCount; i++, disp += 5) {
			if (i == 0) {
				pointLabels[i] = calStamp[1] + "/" + disp;
			} else {
				pointLabels[i] = String.valueOf(disp);
			}
		}
	}
	
}
