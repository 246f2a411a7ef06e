/*
 * Mutable pair of longs that the chart classes keep one of per bucket.
 */
package com.lorsaria.tau.pedometer.data;

public class Interval {
	public long start;
	public long end;
}
