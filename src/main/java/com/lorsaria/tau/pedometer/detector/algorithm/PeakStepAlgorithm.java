package com.lorsaria.tau.pedometer.detector.algorithm;

import com.lorsaria.tau.pedometer.counter.WalkCounter;
import com.lorsaria.tau.pedometer.data.SensorReading;

import java.util.Iterator;
import java.util.LinkedList;

public class PeakStepAlgorithm implements
		StepAlgorithm {

	private float[] smoothed;
	private float alpha;
	private float beta;
	private float upperThreshold;
	private float lowerThreshold;

	// the rolling values to track high/low
	private int[] state;
	private long[] stateTime;
	private float[] stateValue;
	private int[] stateCount;

	// lists of events (x, y, z and magnitude)
	private LinkedList magnitudePeaks;
	private LinkedList xPeaks;
	private LinkedList xValleys;
	private LinkedList yPeaks;
	private LinkedList yValleys;
	private LinkedList zPeaks;
	private LinkedList zValleys;

	// the rolling value for the first time we had a possible step
	private long firstTime;

	// step threshold state and related values
	private int stepCount;
	private int missCount;
	private boolean awaitingFirst;

	// detection of the start of walking and the end of walking
	private int quietCount;

	private float alphaSlow;
	private float betaSlow;

	private WalkCounter controller;

	public PeakStepAlgorithm(WalkCounter controller) {
		this.state = new int[] { 0, 0, 0, 0 };
		this.stateTime = new long[] { 0, 0, 0, 0 };
		this.stateValue = new float[] { 0, 0, 0, 0 };
		this.stateCount = new int[] { 0, 0, 0, 0 };

		// Float.MAX_VALUE marks an axis with no smoothed value yet; the first sample seeds it
		// instead of being blended.
		this.smoothed = new float[] { Float.MAX_VALUE, Float.MAX_VALUE,
				Float.MAX_VALUE, Float.MAX_VALUE };

		this.magnitudePeaks = new LinkedList();
		this.xPeaks = new LinkedList();
		this.xValleys = new LinkedList();
		this.yPeaks = new LinkedList();
		this.yValleys = new LinkedList();
		this.zPeaks = new LinkedList();
		this.zValleys = new LinkedList();

		this.alpha = 0.06f;
		this.beta = 0.94f;
		this.upperThreshold = 0.3f;
		this.lowerThreshold = -0.3f;
		this.alphaSlow = 0.5f;
		this.betaSlow = 0.5f;

		this.controller = controller;
		this.stepCount = 0;
		this.missCount = 0;
		this.quietCount = 0;
		this.awaitingFirst = true;
		this.firstTime = 0;
	}

	private long timeSinceLast(long timestamp) {
		long timeSince = 0;
		// With firstTime at zero there is no previous step, so the gap reported is zero; a
		// timestamp before firstTime also gives zero.
		if (firstTime > 0) {
			timeSince = timestamp - firstTime;
		}
		if (timeSince < 0) {
			timeSince = 0;
		}
		firstTime = timestamp;
		return timeSince;
	}

	private void pruneBefore(long time, LinkedList samples) {
		while (samples.size() > 0
				&& ((SensorReading) samples.getFirst()).timestamp < time) {
			samples.removeFirst();
		}
	}

	public int scorePeakGaps(LinkedList samples) {
		int score = 0;

		if (samples.size() > 1) {
			long startTimestamp = ((SensorReading) samples.getFirst()).timestamp;
			SensorReading last = (SensorReading) samples.getLast();
			long endTimestamp = last.timestamp;

			float value = last.value;
			// Mean gap between consecutive events, e.g. events at 0, 600 and 1200 ms give 600.
			long average = (endTimestamp - startTimestamp)
					/ (samples.size() - 1);

			// Gaps of 300 ms or less score zero; the start of -1 cancels the first reading, which
			// always matches its own value.
			if (average > 300) {
				long maximum;
				long minimum;

				if (average <= 1000) {
					maximum = (long) (average * 1.3);
					minimum = (long) (average * 0.6);
				} else if (average <= 1500) {
					maximum = (long) (average * 1.3);
					minimum = (long) (average * 0.8);
				} else {
					maximum = (long) (average * 1.3);
					minimum = (long) (average * 0.9);
				}

				score = -1;

				long lastTimestamp = 0;
				for (Iterator<SensorReading> i = samples.iterator(); i
						.hasNext();) {
					SensorReading reading = i.next();
					// Every event is compared with the last event's value: within 3 adds one
					// point, within 1 adds two.
					float diff = Math.abs(reading.value - value);
					if (diff < 3.0f) {
						score++;
						if (diff < 1.0f) {
							score++;
						}
					}

					if (lastTimestamp == 0) {
						lastTimestamp = reading.timestamp;
					} else {
						long gap = reading.timestamp - lastTimestamp;

						// Gaps of 2.5 s or more cost five points; gaps within the band around the
						// average earn one. For a 600 ms average the band is 360 to 780 ms.
						if (gap >= 2500) {
							score -= 5;
						}
						if (gap <= maximum && gap >= minimum) {
							score++;
						}
						lastTimestamp = reading.timestamp;
					}
				}
			}
		}
		return score;
	}

	@Override
	public void setSensitivity(int sensitivity) {
		// Values are reset first so repeated calls do not compound; only upperThreshold depends on
		// sensitivity, and unlisted values keep 0.3. Higher sensitivity lowers it, e.g. 90 gives
		// 0.1.
		this.alphaSlow = 0.5f;
		this.upperThreshold = 0.3f;

		switch (sensitivity) {
		case 10:
			this.upperThreshold /= 0.5f;
			break;
		case 20:
			this.upperThreshold /= 0.6f;
			break;
		case 30:
			this.upperThreshold /= 0.8f;
			break;
		case 40:
			this.upperThreshold /= 0.9f;
			break;
		case 50:
			// nothing
			break;
		case 60:
			this.upperThreshold /= 1.2f;
			break;
		case 70:
			this.upperThreshold /= 1.5f;
			break;
		case 80:
			this.upperThreshold /= 2.0f;
			break;
		case 90:
			this.upperThreshold /= 3.0f;
			break;
		}

		this.alpha = 0.06f;
		this.alphaSlow = 0.5f;
		this.beta = 1 - this.alpha;
		this.betaSlow = 1 - this.alphaSlow;
		// The band stays symmetric, so lowerThreshold must be derived after upperThreshold.
		this.lowerThreshold = -this.upperThreshold;
	}

	public void detectCrossing(int index, float value, long timestamp,
			LinkedList peaks) {
		// Events are recorded only on a change of direction after stateTime is set. stateValue and
		// stateCount are never updated for index 3, so magnitude events carry only a usable
		// timestamp.
		if (smoothed[index] == Float.MAX_VALUE) {
			smoothed[index] = value;
		} else {
			float newSmoothed = (alpha * smoothed[index] + beta * value);
			float diff = value - newSmoothed;

			if (diff > 0) {
				if (state[index] == 2 && stateTime[index] != 0) {
					// we were going down, now going up, low to high
					peaks.addLast(new SensorReading(stateValue[index],
							stateTime[index], stateCount[index]));
				}
				state[index] = 1;
				stateTime[index] = timestamp;
			} else if (diff < 0) {
				if (state[index] == 1 && stateTime[index] != 0) {
					// we were going up, now going down, high to low
					peaks.addLast(new SensorReading(stateValue[index],
							stateTime[index], stateCount[index]));
				}
				state[index] = 2;
				stateTime[index] = timestamp;
			}
			smoothed[index] = newSmoothed;
		}
	}

	public void detectPeak(int index, float value, long timestamp,
			LinkedList peaks, LinkedList valleys) {
		// Adding 100 keeps offset values away from Float.MAX_VALUE and zero; stateValue still
		// stores the raw value.
		float offsetValue = 100 + value;

		if (smoothed[index] == Float.MAX_VALUE) {
			smoothed[index] = offsetValue;
		} else {
			float newSmoothed = (alphaSlow * smoothed[index] + betaSlow * offsetValue);
			float diff = offsetValue - newSmoothed;

			// A change counts only when the sample leaves the smoothed value by more than the
			// threshold, which filters jitter; stateCount counts samples since the last direction
			// change.
			if (diff > upperThreshold) {
				if (state[index] == 2) {
					if (stateTime[index] != 0) {
						// we were going down, now going up, low to high
						valleys.addLast(new SensorReading(stateValue[index],
								stateTime[index], stateCount[index]));
					}
					stateCount[index] = 0;
				}
				state[index] = 1;
				stateTime[index] = timestamp;
				stateValue[index] = value;
			} else if (diff < lowerThreshold) {
				if (state[index] == 1) {
					if (stateTime[index] != 0) {
						// we were going up, now going down, high to low
						peaks.addLast(new SensorReading(stateValue[index],
								stateTime[index], stateCount[index]));
					}
					stateCount[index] = 0;
				}
				state[index] = 2;
				stateTime[index] = timestamp;
				stateValue[index] = value;
			}
			stateCount[index]++;
			smoothed[index] = newSmoothed;
		}
	}

	public boolean isIdle() {
		return false;
	}

	public boolean process(float[] values, long timestamp) {
		float compoundValue = 0;
		boolean countedStep = false;

		// Magnitude is the sum of absolute axis values, not the Euclidean length; values must hold
		// at least three entries.
		for (int i = 0; i < 3; i++) {
			compoundValue += Math.abs(values[i]);
		}

		// detect peaks and valleys for each axis
		detectPeak(0, values[0], timestamp, xPeaks, xValleys);
		detectPeak(1, values[1], timestamp, yPeaks, yValleys);
		detectPeak(2, values[2], timestamp, zPeaks, zValleys);
		detectCrossing(3, compoundValue, timestamp, magnitudePeaks);

		// this is limiting how much memory we're going to use
		if (xPeaks.size() >= 5) {
			xPeaks.removeFirst();
		}
		if (xValleys.size() >= 5) {
			xValleys.removeFirst();
		}
		if (yPeaks.size() >= 5) {
			yPeaks.removeFirst();
		}
		if (yValleys.size() >= 5) {
			yValleys.removeFirst();
		}
		if (zPeaks.size() >= 5) {
			zPeaks.removeFirst();
		}
		if (zValleys.size() >= 5) {
			zValleys.removeFirst();
		}

		// wait until at least 12 magnitude events are collected
		if (magnitudePeaks.size() < 12) {
			// Between 10 and 11 magnitude events, every sample counts as quiet; ten such samples
			// reset detection entirely.
			if (magnitudePeaks.size() >= 10) {
				this.quietCount++;
				// if we have had plenty of quiet samples, we should reset, so
				// we're ready to start from scratch
				if (this.quietCount >= 10) {
					this.reset();
					this.controller.setStrategy(this.controller.getWalkState());
				}
			}
			return countedStep;
		} else {
			// we have enough samples, so reset the idle counter
			this.quietCount = 0;
		}

		int eventScore = 0;
		int stepRhythmScore = scoreStepRhythm(magnitudePeaks);
		int peakGapScore = (scorePeakGaps(xPeaks) + scorePeakGaps(xValleys))
				+ (scorePeakGaps(yPeaks) + scorePeakGaps(yValleys))
				+ (scorePeakGaps(zPeaks) + scorePeakGaps(zValleys));
		// A weaker rhythm score needs a higher peak gap score to count as a step.
		if (stepRhythmScore >= 9) {
			if (peakGapScore >= 16) {
				eventScore = 7;
			}
		} else if (stepRhythmScore >= 8) {
			if (peakGapScore >= 20) {
				eventScore = 7;
			}
		} else if (stepRhythmScore >= 7) {
			if (peakGapScore >= 21) {
				eventScore = 7;
			}
		} else if (stepRhythmScore >= 6) {
			if (peakGapScore >= 30) {
				eventScore = 7;
			}
		}

		// if we have a score that is good enough then treat it as a step
		if (eventScore >= 7) {
			this.stepCount++;
			// we actually found a step event, so if we are out of the initial
			// steps, we can continue
			if (!this.awaitingFirst) {
				long timeSince = this.timeSinceLast(((SensorReading) magnitudePeaks
						.getLast()).timestamp);
				this.controller.countStep(timeSince);
				countedStep = true;
			} else {
				// we are still waiting for the initial steps
				if (this.firstTime == 0) {
					// this is the first event for a while, let's count it as
					// the start of walking
					this.firstTime = ((SensorReading) magnitudePeaks.getFirst()).timestamp;
				}

				// At least three consecutive step windows are needed before counting begins; the
				// first batch adds those steps plus half the rhythm score, rounded up, so earlier
				// walking is not lost.
				if (this.stepCount < 3 || !this.awaitingFirst) {
					// we aren't yet ready to start moving steps
					countedStep = false;
				} else {
					// we have enough steps, time to start counting
					long timeSince = this
							.timeSinceLast(((SensorReading) magnitudePeaks
									.getLast()).timestamp);
					this.controller.addSteps(((stepRhythmScore + 1) / 2)
							+ this.stepCount, timeSince);
					this.awaitingFirst = false;

					countedStep = true;
				}
			}
			this.missCount = 0;
		} else {
			// no step found without last steps, reset the time and move on
			if (this.awaitingFirst) {
				this.firstTime = 0;
			}
			// Any miss breaks the run of consecutive steps needed to start counting.
			this.stepCount = 0;
			this.missCount++;
		}

		// drop the two oldest magnitude events
		magnitudePeaks.removeFirst();
		magnitudePeaks.removeFirst();

		// remove the events from the other lists that occur before the
		// remaining events
		long beforeTime = ((SensorReading) magnitudePeaks.getFirst()).timestamp + 200;
		pruneBefore(beforeTime, xPeaks);
		pruneBefore(beforeTime, xValleys);
		pruneBefore(beforeTime, yPeaks);
		pruneBefore(beforeTime, yValleys);
		pruneBefore(beforeTime, zPeaks);
		pruneBefore(beforeTime, zValleys);

		// if we have missed two or more times in a row, treat this as having
		// stopped
		if (this.missCount >= 2) {
			this.reset();
			this.controller.setStrategy(this.controller.getWalkState());
		}

		return countedStep;
	}

	public int scoreStepRhythm(LinkedList samples) {
		int score = 0;

		if (samples.size() > 1) {
			long startTimestamp = ((SensorReading) samples.getFirst()).timestamp;
			SensorReading last = (SensorReading) samples.getLast();
			long endTimestamp = last.timestamp;

			long average = (endTimestamp - startTimestamp)
					/ (samples.size() - 1);

			long maximum;
			long minimum;

			// Gaps are measured across two events (one full cycle, since each step gives a rise
			// and a fall), so the bands are multiples of the mean single gap. Means above 800 ms
			// score zero.
			if (average <= 500) {
				maximum = (long) (average * 2.7);
				minimum = (long) (average * 1.2);
			} else if (average <= 800) {
				maximum = (long) (average * 2.4);
				minimum = (long) (average * 1.6);
			} else {
				return 0;
			}

			long last1 = 0;
			long last2 = 0;
			for (Iterator<SensorReading> i = samples.iterator(); i.hasNext();) {
				SensorReading reading = i.next();
				if (last1 == 0 || last2 == 0) {
					if (last2 != 0) {
						last1 = last2;
					}
					last2 = reading.timestamp;
				} else {
					long gap = reading.timestamp - last1;
					// A gap of 1.4 s or more between alternate events costs ten points, making the
					// window almost impossible to accept.
					if (gap >= 1400) {
						score = score - 10;
					}
					if (gap <= maximum && gap >= minimum) {
						score++;
					}
					last1 = last2;
					last2 = reading.timestamp;
				}
			}
		}
		return score;
	}

	public void reset() {
		this.missCount = 0;
		this.stepCount = 0;
		this.quietCount = 0;
		this.awaitingFirst = true;
		this.firstTime = 0;

		// clear our peaks and valleys
		magnitudePeaks.clear();
		xPeaks.clear();
		xValleys.clear();
		yPeaks.clear();
		yValleys.clear();
		zPeaks.clear();
		zValleys.clear();

		// Restoring Float.MAX_VALUE makes the next sample reseed each smoothed value.
		for (int i = 0; i < 4; i++) {
			smoothed[i] = Float.MAX_VALUE;
			state[i] = 0;
			stateTime[i] = 0;
			stateValue[i] = 0;
			stateCount[i] = 0;
		}
	}
}
