package com.lorsaria.tau.pedometer.util;

public class PedometerException extends Exception {
	/**
	 * This field holds the same text that getMessage() returns.
	 */
	private String message;
	public PedometerException(String msg) {
		super(msg);
		message = msg;
	}
}
