/*
 * Counts steps from a history of moving and still StepSample segments and keeps the running step
 * count and walking duration. addSegment folds each incoming segment into the history, either
 * merging it with a same-kind neighbour or parking very short pieces in the history's anchor
 * slots. It broadcasts the totals whenever the current verifier accepts. updateCount scores the
 * whole history at once and adds every accepted sample, while commit scores only the newest sample
 * and adds at most one step. commit's scoring uses minGap, which is set only inside updateCount's
 * detection pass and stays zero before it.
 */
package com.lorsaria.tau.pedometer.counter;

import android.content.Context;
import android.content.Intent;

import com.lorsaria.tau.pedometer.data.SampleHistory;
import com.lorsaria.tau.pedometer.data.StepSample;
import com.lorsaria.tau.pedometer.detector.ControllerVerifier;
import com.lorsaria.tau.pedometer.detector.FailureVerifier;
import com.lorsaria.tau.pedometer.detector.StepVerifier;
import com.lorsaria.tau.pedometer.util.PedometerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class StepTracker {
    /**
     * Ordered samples plus two groups of slots: the recent accepted moving (B) and still (A)
     * samples used by tryAttach, and the first, second and third anchor slots that hold short
     * pieces awaiting a merge.
     */
    private SampleHistory segments = new SampleHistory();

    private StepVerifier walkState = new ControllerVerifier(this);
    private StepVerifier idleState = new FailureVerifier(this);
    /**
     * Starts as walkState. setState swaps it from outside and reset restores it; only its verify()
     * result gates broadcasts.
     */
    private StepVerifier currentState = walkState;
    
    private long stepCount;
    private long duration;
    /**
     * End time of the newest sample at the last counted batch or step, used to extend duration.
     * While it is zero, commit adds no duration.
     */
    private long lastEnd;
    /**
     * When true, updateCount adds the extra steps and time from
     * PedometerUtils.calculateStepsWithShortDelay on top of each batch.
     */
    private boolean smoothing;
    private long baseTime;
    private long gapTime;
    /**
     * Twice the median sample interval from the last detection pass that got past its checks. It
     * feeds the duration, gap and timing scores in tryAttach.
     */
    private long minGap;

    private Context context;
    private Intent broadcast;

    public StepTracker(Context context, long steps, long elapsed) {
        this.stepCount = steps;
        this.duration = elapsed;
        lastEnd = 0;
        smoothing = false;
        baseTime = 0;
        gapTime = 0;

        this.context = context;
        broadcast = new Intent();
    }

    /**
     * Scores a candidate against the preceding sample and the recent accepted samples of its own
     * kind, with moving ones in slot B and still ones in slot A. A lower total is better. The
     * limit is 170 with no recent sample of that kind and 220 with one, because that case adds a
     * timing penalty against it. Acceptance makes the candidate the recent sample. Only a still
     * candidate can return true, and only when the sample before it was marked.
     */
    private boolean tryAttach(StepSample candidate, StepSample prior) {
        if (candidate.isMoving()) {
            StepSample tail = segments.getRecentB();
            if (tail == null) {
                int score = candidate.stateMatchScore(prior)
                        + candidate.peakScore()
                        + candidate.countScore()
                        + candidate.tiltScore()
                        + candidate.durationScore(minGap)
                        + (segments.getOlderB() != null
                            ? candidate.timingPenalty(segments.getOlderB(), 2*minGap, 3) + candidate.axisScore(segments.getOlderB())
                            : 0)
                        + candidate.gapScore(prior, minGap)
                        + candidate.proximityScore(prior);
                if (score <= 170) {
                    segments.setRecentB(candidate);
                    // A moving candidate is marked but never counted here; its mark is what lets a
                    // following still sample count.
                    candidate.marked = true;
                } else {
                    segments.setRecentB(null);
                }
            } else {
                int score = candidate.stateMatchScore(prior)
                        + candidate.peakScore()
                        + candidate.countScore()
                        + candidate.tiltScore()
                        + candidate.durationScore(minGap)
                        + candidate.timingPenalty(tail, minGap, 1)
                        + candidate.timingPenalty(segments.getOlderB(), 2*minGap, 3)
                        + candidate.axisScore(segments.getOlderB())
                        + candidate.gapScore(prior, minGap)
                        + candidate.proximityScore(prior)
                        ;
                if (score <= 220) {
                    segments.setRecentB(candidate);
                    candidate.marked = true;
                } else {
                    // A rejected candidate empties the slot, so the next candidate of this kind is
                    // judged against the 170 limit.
                    segments.setRecentB(null);
                }
            }
        } else {
            StepSample tail = segments.getRecentA();
            if (tail == null) {
                int score = candidate.stateMatchScore(prior)
                        + candidate.peakScore()
                        + candidate.countScore()
                        + candidate.tiltScore()
                        + candidate.durationScore(minGap)
                        + (segments.getOlderA() != null
                            ? candidate.timingPenalty(segments.getOlderA(), 2*minGap, 3) + candidate.axisScore(segments.getOlderA())
                            : 0)
                        + candidate.gapScore(prior, minGap)
                        + candidate.proximityScore(prior)
                        ;
                if (score <= 170) {
                    segments.setRecentA(candidate);
                    // An accepted still sample after an unmarked one stays unmarked and is not
                    // counted.
                    if (prior != null && prior.marked) {
                        candidate.marked = true;
                        return true;
                    }
                } else {
                    segments.setRecentA(null);
                }
            } else {
                int score = candidate.stateMatchScore(prior)
                        + candidate.peakScore()
                        + candidate.countScore()
                        + candidate.tiltScore()
                        + candidate.durationScore(minGap)
                        + candidate.timingPenalty(tail, minGap, 1)
                        + candidate.timingPenalty(segments.getOlderA(), 2*minGap, 3)
                        + candidate.axisScore(segments.getOlderA())
                        + candidate.gapScore(prior, minGap)
                        + candidate.proximityScore(prior);
                if (score <= 220) {
                    segments.setRecentA(candidate);
                    if (prior != null && prior.marked) {
                        candidate.marked = true;
                        return true;
                    }
                } else {
                    segments.setRecentA(null);
                }
            }
        }
        return false;
    }

    /**
     * Counts adjacent sample pairs whose timestamps differ by more than twice the threshold. With
     * a threshold of 300, a gap of 650 counts and a gap of 600 does not.
     */
    private int countGaps(long threshold) {
        Iterator<StepSample> iter = segments.iterateSamples();
        StepSample cursor = null;
        long doubled = 2 * threshold;
        int n = 0;
        while (iter.hasNext()) {
            StepSample current = iter.next();
            if (cursor == null) {
                cursor = current;
                continue;
            }
            if (current.timestamp - cursor.timestamp > doubled) {
                n++;
            }
            cursor = current;
        }
        return n;
    }

    /**
     * The same Intent is reused for every broadcast, and its extras are overwritten each time.
     */
    private void broadcastCount() {
        if (currentState.verify()) {
            broadcast.putExtra("WALK_COUNT", stepCount);
            broadcast.putExtra("DURATION", duration);
            broadcast.setAction("com.lorsaria.tau.pedometer.UPDATE_WALK_COUNT");
            context.sendBroadcast(broadcast);
        }
    }

    /**
     * Runs the batch checks and returns 0 as soon as one fails. More than 8 samples must hold a
     * count of at least 3, and jitter must be under 35. The history must also yield a median
     * interval, and no more than 5 gaps may exceed twice that median. Only then is every sample
     * after the first scored with tryAttach, and fewer than 8 credited steps counts as no
     * detection.
     */
    private long detectSegments() {
        if (countLongSegments() <= 8) {
            return 0;
        }
        if (computeJitter() >= 35) {
            return 0;
        }
        long span = medianInterval();
        if (span < 0 || countGaps(span) > 5) {
            return 0;
        }
        // With a median of 250, tryAttach works with a 500 gap against the recent sample and a
        // 1000 window against the older one.
        minGap = span * 2;
        // The recent slots are emptied so scoring starts fresh for this pass.
        segments.clearRecent();
        long detected = 0;
        Iterator<StepSample> iter = segments.iterateSamples();
        StepSample prev = null;
        while (iter.hasNext()) {
            StepSample curr = iter.next();
            // The first sample is marked and seeded into the slot of its kind without being scored
            // or counted, so it can act as the predecessor for the second.
            if (prev == null) {
                curr.marked = true;
                if (curr.isStill()) {
                    segments.setRecentA(curr);
                    prev = curr;
                    continue;
                } else {
                    segments.setRecentB(curr);
                    prev = curr;
                    continue;
                }
            }
            if (tryAttach(curr, prev)) {
                detected++;
            }
            prev = curr;
        }
        // The slots filled during scoring are dropped as well; updateCount then clears the marks.
        if (detected < 8) {
            segments.clearRecent();
            return 0;
        }
        return detected;
    }

    /**
     * Needs more than 12 intervals, that is at least 14 samples, or else returns -1. The value
     * taken is the upper median, so 14 sorted intervals give the one at index 7.
     */
    private long medianInterval() {
        ArrayList<Long> gaps = collectIntervals();
        int size = gaps.size();
        if (size <= 12) {
            return -1;
        }
        Collections.sort(gaps);
        return gaps.get(size / 2);
    }

    private long countLongSegments() {
        long n = 0;
        Iterator<StepSample> iter = segments.iterateSamples();
        while (iter.hasNext()) {
            if (iter.next().count >= 3) {
                n++;
            }
        }
        return n;
    }

    /**
     * Sums a score that rises with large axis changes and falls with tilt. Each sample with an
     * absolute tilt above 4 lowers the score by 1, 2 or 3 (above 4, 5 and 6), so a tilt of 7
     * subtracts 3. Axis values queue up, and once more than 13 are queued, each axis of the
     * current sample is compared with the oldest queued value, which is removed.
     */
    private long computeJitter() {
        long score = 0;
        Iterator<StepSample> iter = segments.iterateSamples();
        Queue<Float> history = new LinkedList<Float>();
        int idx = 0;
        while (iter.hasNext()) {
            StepSample s = iter.next();
            for (float a : s.accelAxes) {
                history.add(a);
            }
            if (Math.abs(s.tilt) > 4) {
                score--;
                if (Math.abs(s.tilt) > 5) {
                    score--;
                }
                if (Math.abs(s.tilt) > 6) {
                    score--;
                }
            }
            // Early samples only fill the queue; idx still advances so it keeps tracking the
            // sample index.
            if (history.size() <= 13) {
                idx++;
                continue;
            }
            long fast = 0;
            for (float a : s.accelAxes) {
                float old = history.poll();
                if (Math.max(a, old) - Math.min(a, old) > 3) {
                    fast++;
                }
            }
            // From the eleventh sample onward, fast changes count double, and two or more earn a
            // bonus of 2. For example, two fast axes at idx 12 become 4 and add 6.
            if (idx >= 10) {
                fast *= 2;
            }
            score += fast >= 2 ? (fast + 2) : fast;
            idx++;
        }
        return score;
    }

    /**
     * Returns the n-1 timestamp differences between consecutive samples; zero or one sample gives
     * an empty list.
     */
    private ArrayList<Long> collectIntervals() {
        ArrayList<Long> out = new ArrayList<Long>();
        Iterator<StepSample> iter = segments.iterateSamples();
        StepSample prev = null;
        while (iter.hasNext()) {
            StepSample curr = iter.next();
            if (prev == null) {
                prev = curr;
                continue;
            }
            out.add(curr.timestamp - prev.timestamp);
            prev = curr;
        }
        return out;
    }

    public long getStepCount() {
        return stepCount;
    }

    /**
     * A moving merge keeps the sample with the lower tilt and a still merge keeps the higher one.
     * The time span and the count cover both inputs, and the result is marked if either input was.
     */
    public StepSample mergeSegments(StepSample a, StepSample b, boolean moving) {
        StepSample merged = new StepSample();
        merged.moving = moving;
        merged.startTime = Math.min(a.startTime, b.startTime);
        merged.endTime = Math.max(a.endTime, b.endTime);
        if (moving) {
            if (a.tilt < b.tilt) {
                merged.timestamp = a.timestamp;
                merged.tilt = a.tilt;
                merged.accelAxes = a.accelAxes;
            } else {
                merged.timestamp = b.timestamp;
                merged.tilt = b.tilt;
                merged.accelAxes = b.accelAxes;
            }
        } else {
            if (a.tilt > b.tilt) {
                merged.timestamp = a.timestamp;
                merged.tilt = a.tilt;
                merged.accelAxes = a.accelAxes;
            } else {
                merged.timestamp = b.timestamp;
                merged.tilt = b.tilt;
                merged.accelAxes = b.accelAxes;
            }
        }
        merged.count = a.count + b.count;
        merged.marked = a.marked || b.marked;
        // Every merged sample is flagged as a peak, whatever the inputs held.
        merged.peak = true;
        return merged;
    }

    public void setStepCount(long steps) {
        this.stepCount = steps;
    }

    /**
     * The first segment goes straight into the history. Later ones pass through attachToLast and
     * then processSegment. Either can absorb or park the segment and return null, in which case
     * nothing is appended or broadcast.
     */
    public void addSegment(StepSample segment) {
        StepSample ready = segment;
        if (segments.sampleCount() > 0) {
            ready = attachToLast(segment);
            if (ready == null) {
                return;
            }
            ready = processSegment(ready);
            if (ready == null) {
                return;
            }
        }
        segments.addSample(ready);
        broadcastCount();
    }

    public void setState(StepVerifier state) {
        currentState = state;
    }

    public void setSmoothing(boolean smoothing) {
        this.smoothing = smoothing;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Merges the incoming segment with the last piece of the same kind, still or not still.
     * Without anchors, the newest history sample is replaced by the merge and null is returned.
     * With anchors, the merge partner is the third slot, or the second slot when the third is
     * empty. A different-kind segment is returned unchanged.
     */
    public StepSample attachToLast(StepSample incoming) {
        StepSample result = incoming;
        if (segments.hasAnchors()) {
            StepSample tail = segments.getSecond();
            StepSample backup = segments.getThird();
            if (backup != null) {
                if (backup.isStill() == result.isStill()) {
                    StepSample merged = mergeSegments(backup, result, backup.isMoving());
                    // A merged span under 100 stays parked. For example, a parked piece spanning
                    // 40 to 90 plus an incoming 90 to 130 gives a span of 90, so it stays parked
                    // and null is returned.
                    if (merged.endTime - merged.startTime < 100) {
                        segments.setThird(merged);
                        result = null;
                    } else {
                        segments.setThird(null);
                        result = merged;
                    }
                }
            } else {
                if (tail != null && tail.isStill() == result.isStill()) {
                    StepSample merged = mergeSegments(tail, result, tail.isMoving());
                    if (merged.endTime - merged.startTime < 100) {
                        segments.setSecond(merged);
                        result = null;
                    } else {
                        segments.clearSlots();
                        result = merged;
                    }
                }
            }
        } else {
            StepSample tail = segments.getNewest();
            if (tail.isStill() == result.isStill()) {
                StepSample merged = mergeSegments(tail, result, tail.isMoving());
                segments.removeNewest();
                segments.addSample(merged);
                result = null;
            }
        }
        return result;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Handles short segments (span under 100) around the anchors. With no anchors, a short
     * incoming segment is parked as second, with the newest history sample as first. If the
     * anchors exist but the second slot is empty, the slots are cleared and the segment passes
     * through.
     */
    public StepSample processSegment(StepSample incoming) {
        StepSample result = incoming;
        if (segments.hasAnchors()) {
            StepSample tail = segments.getSecond();
            StepSample backup = segments.getThird();
            StepSample head = segments.getFirst();
            if (tail != null) {
                if (backup != null) {
                    long diff = result.endTime - result.startTime;
                    // A short incoming segment joins second and third into one returned piece.
                    if (diff < 100) {
                        StepSample merged = mergeSegments(tail, backup, tail.isMoving());
                        result = mergeSegments(merged, result, merged.isMoving());
                        segments.clearSlots();
                    } else {
                        long headLen = head.endTime - head.startTime;
                        long maxLen = Math.max(diff, headLen);
                        long minLen = Math.min(diff, headLen);
                        long midLen = (tail.endTime - tail.startTime) + (backup.endTime - backup.startTime);
                        // If one side is longer than the other side plus both short pieces
                        // together, the pieces go to the shorter side. For example, a head of 500,
                        // an incoming 150 and pieces of 40 and 60 give 500 > 250, so the pieces
                        // merge into the incoming segment.
                        if (maxLen > minLen + midLen) {
                            if (diff < headLen) {
                                result = mergeSegments(mergeSegments(tail, backup, tail.isMoving()), result, result.isMoving());
                            } else {
                                StepSample merged = mergeSegments(head, tail, head.isMoving());
                                segments.removeNewest();
                                segments.addSample(mergeSegments(merged, backup, merged.isMoving()));
                            }
                        } else {
                            // Neither side dominates, as with a head of 200, an incoming 180 and
                            // pieces totalling 100, so the head takes second and the incoming
                            // segment takes third.
                            StepSample merged = mergeSegments(head, tail, head.isMoving());
                            segments.removeNewest();
                            segments.addSample(merged);
                            result = mergeSegments(backup, result, result.isMoving());
                        }
                        segments.clearSlots();
                    }
                } else {
                    // With first and second set and no third, a short incoming segment is parked
                    // as third.
                    if (result.endTime - result.startTime < 100) {
                        segments.setThird(result);
                        result = null;
                    } else {
                        // A long incoming segment commits the parked second to history ahead of
                        // itself, which keeps time order. addSegment then appends the incoming
                        // segment and broadcasts again.
                        segments.addSample(tail);
                        segments.clearSlots();
                        broadcastCount();
                    }
                }
            } else {
                segments.clearSlots();
            }
        } else {
            if (result.endTime - result.startTime < 100) {
                StepSample prev = segments.getNewest();
                segments.setSecondAndFirst(result, prev);
                result = null;
            }
        }
        return result;
    }

    public StepVerifier getWalkState() {
        return walkState;
    }

    public void setGapTime(long gap) {
        this.gapTime = gap;
    }

    public StepVerifier getIdleState() {
        return idleState;
    }

    public void setBaseTime(long base) {
        this.baseTime = base;
    }

    /**
     * Drops only the oldest sample, one per call.
     */
    public void clearSegments() {
        segments.removeOldest();
    }

    /**
     * Clears the samples and restores walkState but keeps stepCount, duration, lastEnd and minGap.
     */
    public void reset() {
        segments.clearSamples();
        currentState = walkState;
    }

    public boolean hasEnoughSegments() {
        return segments.sampleCount() >= 20;
    }

    /**
     * Runs a batch detection and adds its count. On failure every mark is cleared, so a later pass
     * or commit starts unmarked.
     */
    public boolean updateCount() {
        long found = detectSegments();
        if (found <= 0) {
            segments.clearMarks();
            return false;
        }
        stepCount += found;
        long extra = 0;
        // Duration grows from the marked time reported by the history to the newest end, but only
        // when both that time and the difference are positive.
        lastEnd = segments.findMarkedTime();
        if (lastEnd > 0) {
            extra = segments.getNewest().endTime - lastEnd;
            if (extra > 0) {
                duration += extra;
            }
        }
        // lastEnd moves to the newest end so commit measures its next increment from here.
        lastEnd = segments.getNewest().endTime;
        if (smoothing) {
            // The helper's first element is added to the steps and its second to the duration.
            long[] shortDelay = PedometerUtils.calculateStepsWithShortDelay(baseTime, gapTime, found, extra);
            stepCount += shortDelay[0];
            duration += shortDelay[1];
        }
        return true;
    }

    /**
     * Scores only the newest sample against the sample at the history's lookback position. On
     * success it adds one step plus the time from lastEnd to the newest end, unless lastEnd is
     * still zero or that time is not positive.
     */
    public boolean commit() {
        StepSample candidate = segments.getNewest();
        StepSample prior = segments.getAtLookback();
        boolean ok = tryAttach(candidate, prior);
        if (ok) {
            stepCount++;
            if (lastEnd != 0) {
                long delta = segments.getNewest().endTime - lastEnd;
                if (delta > 0) {
                    duration += delta;
                }
            }
            lastEnd = segments.getNewest().endTime;
        }
        return ok;
    }

}
