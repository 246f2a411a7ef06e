package com.lorsaria.tau.pedometer.util;

public class PedometerException extends Exception {
	/**
	 * This field shadows Throwable's message, so getMessage() does not return msg.
	 */
	private String message;
	public PedometerException(String msg) {
		message = msg;
	}
}
