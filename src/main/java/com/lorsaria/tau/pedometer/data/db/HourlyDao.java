/*
 * Reads today's walk records through TodayWalkDatabase: the count-and-duration rows as 24 Interval
 * slots, and the single earliest date. A static lock shared by all instances serializes helper
 * creation and each query. Each path closes the database, and the cursor when one was returned,
 * before returning or throwing.
 */
package com.lorsaria.tau.pedometer.data.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lorsaria.tau.pedometer.data.Interval;
import com.lorsaria.tau.pedometer.store.TodayWalkDatabase;
import com.lorsaria.tau.pedometer.util.PedometerException;

public class HourlyDao extends DaoBase {
	private static final Object lock = new Object();
	
	public HourlyDao(Context context) {
		synchronized (lock) {
			helper = new TodayWalkDatabase(context, 2);
		}
	}
	
	public Interval[] getHourlyRecords() {
		// All 24 entries exist before the query, so an empty or null result still returns 24
		// default intervals.
		final Interval[] intervals = new Interval[24];
		for(int i=0; i < 24; i++) {
			intervals[i] = new Interval();
		}
		
		synchronized (lock) {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = ((TodayWalkDatabase) helper).queryCountAndDuration(db);
			if (cursor == null) {
				db.close();
				return intervals;
			}
			cursor.moveToFirst();
			
			final int count = cursor.getCount();
			if (count == 0) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
				db.close();
				return intervals;
			}
			
			// Rows fill entries from index 0 in cursor order, with column 0 going into start and
			// column 1 into end. Entries past the row count keep their defaults.
			for(int i=0; i < count; i++) {
				intervals[i].start = cursor.getLong(0);
				intervals[i].end = cursor.getLong(1);
				cursor.moveToNext();
			}
			
			if (!cursor.isClosed()) {
				cursor.close();
			}
			db.close();
			
			return intervals;
		}
	}
	
	/**
	 * 最小時間を取得する。
	 * @return 最小時間
	 * @throws PedometerException 最小時間が1件以外の場合
	 */
	public long queryMinDate() throws PedometerException {
		synchronized (lock) {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = ((TodayWalkDatabase) helper).queryMinDate(db);
			// A null cursor is reported as an SQLiteException rather than a PedometerException.
			if (cursor == null) {
				db.close();
				throw new SQLiteException();
			}
			cursor.moveToFirst();
			
			final int count = cursor.getCount();
			if (count != 1) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
				db.close();
				throw new PedometerException("最小時間が1件以外");
			}
			
			final long minDate = cursor.getLong(0);
			
			if (!cursor.isClosed()) {
				cursor.close();
			}
			db.close();
			
			return minDate;
		}
	}
}
