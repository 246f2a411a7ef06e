/*
 * A Clock backed by the system time that returns a new Calendar.getInstance() on each call.
 */
package com.lorsaria.tau.pedometer.util.calendar;

import java.util.Calendar;

public class DefaultClock implements Clock {

	@Override
	public Calendar now() {
		return Calendar.getInstance();
	}
}
