package com.lorsaria.tau.pedometer.data.chart;

import com.lorsaria.tau.pedometer.util.calendar.DateUtils2;

import java.util.ArrayList;

// Groups seven days of the week

public class MonthlyData extends Defaults {

	public float offsetX(float x, float step) {
		return x - step / 2;
	}
	
	protected void initLabels() {
		int[] calStamp;
		this.entryCount = 7;
		this.labelCount = (int) entryCount;
		this.pointLabels = new String[labelCount];
		ArrayList<Long> dayKeys = DateUtils2.getDateKeys(startTime, labelCount);
		String label;
		// The month prefix appears only when it differs from the previous label. prevMonth starts at
		// 0, so the first label always has it.
		for (int i = 0, prevMonth = 0; i < labelCount; i++) {
			int month = 0, day;
			calStamp = DateUtils2.splitDateKey(dayKeys.get(i));
			day = calStamp[2];
			if (calStamp[1] != prevMonth) {
				month = calStamp[1];
				prevMonth = month;
				label = month + "/";
			} else {
				label = "";
			}
			label += String.valueOf(day);
			pointLabels[i] = label;
		}
	}
	
}
