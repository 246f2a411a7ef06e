/*
 * Totals one day's records from WalkRepository into one Interval, adding starts into start and
 * ends into end; a day with no records gives 0 and 0.
 */
package com.lorsaria.tau.pedometer.util;

import android.content.Context;

import com.lorsaria.tau.pedometer.data.Interval;
import com.lorsaria.tau.pedometer.data.db.WalkRepository;

public class StepDataSummarizer {
	/**
	 * 指定日の記録を合計する
	 */
	public static Interval summarizeRecords(Context context, long dateKey) {
		WalkRepository repository = new WalkRepository(context);
		Interval[] records = repository.getDayData(dateKey);
		Interval result = new Interval();
		result.start = 0;
		result.end = 0;
		for (Interval record : records) {
			result.start = result.start + record.start;
			result.end = result.end + record.end;
		}
		return result;
	}
}
