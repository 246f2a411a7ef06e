/*
 * One check a verifier runs against its tracker, returning whether it succeeded.
 */
package com.lorsaria.tau.pedometer.detector;

public interface StepVerifier {

	public boolean verify();

}
