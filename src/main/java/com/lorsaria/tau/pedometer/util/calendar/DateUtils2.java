/*
 * Converts between Calendar values and long date keys built as year*10000 + month*100 + day, with
 * months 1-12, and does day, week and time-of-day arithmetic on them. Every method that needs a
 * Calendar takes a new one from the clock field, moves it to the wanted date or time, and reads
 * back either milliseconds or a key through calendarToDateKey. Week boundaries depend on the first
 * day of the week stored in PedometerSettings, which is reached through the Context passed in.
 * Carrying across month and year ends is left to Calendar.add.
 */
package com.lorsaria.tau.pedometer.util.calendar;

import android.content.Context;

import com.lorsaria.tau.pedometer.util.PedometerSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DateUtils2 {

	public static int MODE_0 = 0;
	public static int MODE_1 = 1;
	public static int MODE_2 = 2;
	public static int MODE_3 = 3;
	public static int MODE_4 = 4;
	public static int MODE_5 = 5;

	/**
	 * Methods here mutate the Calendar they get, so now() must return a separate instance on each
	 * call. Fields that are not set explicitly, such as the time of day and milliseconds, keep the
	 * current time's values.
	 */
	private static Clock clock = new DefaultClock();

	/**
	 * Splits a yyyymmdd key by place value into {year, month 1-12, day}, so key Y0315 gives {Y, 3,
	 * 15}.
	 */
	public static int[] splitDateKey(long dateKey) {
		return new int[] {
				(int) (dateKey / 10000),
				(int) (dateKey % 10000 / 100),
				(int) (dateKey % 100)
		};
	}

	private static Calendar getCalendar() {
		return clock.now();
	}

	public static long toDateKey(int year, int month, int date) {
		return (long) (year * 10000) + month * 100 + date;
	}

	public static long getTimeMillisAtMinute(int minute, int second, int minutesToAdd) {
		Calendar c = getCalendar();
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		// The current date and hour are kept, and add() carries over into the next hour or day, so
		// minute 50 plus 15 ends at minute 5 of the next hour.
		c.add(Calendar.MINUTE, minutesToAdd);
		return c.getTimeInMillis();
	}

	public static long getMonthFirstDayKey(long dateKey) {
		// Integer division drops the two day digits, and then day 01 is appended.
		return (dateKey / 100) * 100 + 1;
	}

	public static String getNowKey() {
		Calendar c = getCalendar();
		// The time part is hour*10000 + minute*100 + second with no zero padding, so at 00:05:07
		// only 507 is appended and the string length varies.
		return String.valueOf(calendarToDateKey(c)) +  String.valueOf((long) (c.get(Calendar.HOUR_OF_DAY) * 10000)
				+ c.get(Calendar.MINUTE) * 100 + c.get(Calendar.SECOND));
	}

	public static int getDaysInMonth(long dateKey) {
		int[] ymd = splitDateKey(dateKey);
		Calendar c = getCalendar();

		// The month goes back to Calendar's 0-based form, and getActualMaximum then gives 28 to 31
		// for that month.
		c.set(ymd[0], ymd[1] - 1, ymd[2]);
		return c.getActualMaximum(Calendar.DATE);
	}

	public static long getWeekStartKey(Context context, long dateKey) {
		Calendar calendar = getCalendar();
		int offset = computeWeekOffset(context, dateKey, calendar);
		// computeWeekOffset left the calendar on dateKey, so stepping back by offset days lands on
		// the first day of that week.
		calendar.add(Calendar.DAY_OF_MONTH, -offset);
		return calendarToDateKey(calendar);
	}

	public static boolean isSameMonth(long dateKey1, long dateKey2) {
		// Dividing by 100 leaves yyyymm, so the day digits are ignored.
		return dateKey1 / 100 == dateKey2 / 100;
	}

	public static Date getDateAtTime(int hour, int minute) {
		Calendar calendar = getCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);

		return calendar.getTime();
	}

	public static int getNextHour() {
		int hour = getCalendar().get(Calendar.HOUR_OF_DAY) + 1;
		// HOUR_OF_DAY runs 0-23, so the result is 1-24, and it is 24 during the last hour of the
		// day.
		return hour <= 24 ? hour : 24;
	}

	public static long getNextTimeMillis(int hour, int minute) {
		Calendar c = getCalendar();
		int currHour = c.get(Calendar.HOUR_OF_DAY);
		int currMin = c.get(Calendar.MINUTE);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);

		// if the time has already passed today, move 24 hours ahead.
		if (hour < currHour
				|| (hour == currHour && minute <= currMin)) {
			// An equal hour and minute also counts as passed, so asking for the current minute
			// gives tomorrow. Milliseconds are kept from the current time.
			c.add(Calendar.HOUR_OF_DAY, 24);
		}
		return c.getTimeInMillis();
	}

	public static long getTodayKey() {
		return calendarToDateKey(getCalendar());
	}

	public static int getCurrentHour() {
		return getCalendar().get(Calendar.HOUR_OF_DAY);
	}

	public static long getWeekEndKey(long dateKey) {
		int[] dateKeyDate = splitDateKey(dateKey);
		Calendar calendar = getCalendar();
		calendar.set(dateKeyDate[0], dateKeyDate[1] - 1, dateKeyDate[2]);
		// Adds six days to whatever key is passed, without aligning it to a week start, so day 28
		// of a 30-day month gives day 4 of the next month.
		calendar.add(Calendar.DAY_OF_MONTH, 7 - 1);
		return calendarToDateKey(calendar);
	}

	public static long toTimeMillis(int year, int month, int date) {
		Calendar calendar = getCalendar();
		// Only the date is set, so the hour, minute, second and milliseconds stay at the current
		// time.
		calendar.set(year, month - 1, date);
		return calendar.getTimeInMillis();
	}

	/**
	 * @param dateKey first date key
	 * @param day number of consecutive days
	 * @return date keys of 'day' consecutive days starting at dateKey
	 */
	public static ArrayList getDateKeys(long dateKey, int day) {
		int[] ymd = splitDateKey(dateKey);

		Calendar c = getCalendar();
		c.set(ymd[0], ymd[1] - 1, ymd[2]);
		ArrayList dateKeys = new ArrayList();
		// A day count of zero or less gives an empty list, and add() carries across month and year
		// ends.
		for (int i = 0; i < day; i++) {
			dateKeys.add(calendarToDateKey(c));
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return dateKeys;
	}

	/**
	 * Add 'hour' hours to the current time and return
	 * [hour of the shifted time, today's date key]
	 * @param hour Number of hours to add
	 * @return [hour, date]
	 */
	public static long[] getDateAndHourOffset(int hour) {
		long[] out = new long[2];

		final Calendar calendar = getCalendar();
		// Today's key is read before the shift, so it stays today's key even when the shifted hour
		// crosses midnight.
		out[1] = calendarToDateKey(calendar);
		calendar.add(Calendar.HOUR_OF_DAY, hour);
		out[0] = calendar.get(Calendar.HOUR_OF_DAY);
		// At 00:40 a shift of -1 gives hour 23, which this case reports as 0 instead. Other shifts
		// that cross midnight are not adjusted.
		if ((hour == -1) && (out[0] == 23)) {
			out[0] = 0;
		}

		return out;
	}

	private static long calendarToDateKey(final Calendar calendar) {
		return (long) (calendar.get(Calendar.YEAR) * 10000) + (calendar
				.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DATE);
	}

	public static int getWeekOffset(Context context, long dateKey) {
		return computeWeekOffset(context, dateKey, getCalendar());
	}

	/**
	 * Returns days since the configured week start, 0-6, and leaves calendar set to dateKey so
	 * callers can subtract it.
	 */
	private static int computeWeekOffset(Context context, long dateKey, Calendar calendar) {
		int[] ymd = splitDateKey(dateKey);
		calendar.set(ymd[0], ymd[1] - 1, ymd[2]);
		int weekOffset;
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, and each branch shifts it so that the
		// configured first day gives 0.
		int firstDayOfWeek = PedometerSettings.getInstance(context).getFirstDayOfWeek();
    	if (firstDayOfWeek == Calendar.SUNDAY) {
			weekOffset = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		} else if (firstDayOfWeek == Calendar.MONDAY) {
			weekOffset = calendar.get(Calendar.DAY_OF_WEEK) - 2;
			if (weekOffset < 0) {
				// For a Monday start, Sunday gives 1-2 = -1, which wraps to 6.
				weekOffset += 7;
			}
		} else /* Saturday*/ {
			// Any setting other than Sunday or Monday comes here: Saturday gives 0, and Sunday
			// gives -6+7 = 1.
			weekOffset = calendar.get(Calendar.DAY_OF_WEEK) - 7;
			if (weekOffset < 0) {
				weekOffset += 7;
			}
    	}
		return weekOffset;
	}

	/**
	 * Get index of date in date key range.
	 *
	 * @param dateKey
	 * @param rangeStartKey
	 * @param rangeLengthDays
	 * @return index of dateKey in the range, or -1 if it is not in the range
	 */
	public static int getDayIndexInRange(long dateKey, long rangeStartKey, int rangeLengthDays) {
		int[] startDateKeyDate = splitDateKey(rangeStartKey);
		Calendar c = getCalendar();
		c.set(startDateKeyDate[0], startDateKeyDate[1] - 1, startDateKeyDate[2]);

		// Walks forward one day per step, so the cost grows with rangeLengthDays, and a zero or
		// negative length returns -1.
		for (int i = 0; i < rangeLengthDays; i++) {
			if (dateKey == calendarToDateKey(c)) {
				return i;
			}
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return -1;
	}

	public static int getDayOfMonth(long dateKey) {
		// Returns the last two digits without checking the date against a calendar.
		return splitDateKey(dateKey)[2];
	}

}
