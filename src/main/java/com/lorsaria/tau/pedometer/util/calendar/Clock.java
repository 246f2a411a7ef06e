/*
 * Hides where the current time comes from, handing callers a Calendar they then modify.
 */
package com.lorsaria.tau.pedometer.util.calendar;

import java.util.Calendar;

public interface Clock {

	Calendar now();
}
