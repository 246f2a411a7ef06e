/*
 * Keeps an ordered list of StepSample objects, oldest first and newest last, plus two groups of
 * references into that history. The three anchor slots are set and cleared as a group. The
 * recent/older pairs roll forward, so each new value pushes the previous one back. Callers append
 * with addSample and trim from either end. getAtLookback reads a fixed index, so the list must be
 * long enough first. clearMarks and findMarkedTime work on the marked flags that the samples
 * carry.
 */
package com.lorsaria.tau.pedometer.data;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Holds a series of recent samples together with the anchor slots.
 * It defines some convenience methods,
 * but mostly it's just a container of the <code>samples</code>
 * collection and the anchor slots.
 *
 */
public class SampleHistory {
	// Detection Windows
	private final int lookback = 18;

	/**
	 * Anchor slots; hasAnchors reports true as soon as any one of the three is non-null.
	 */
	private StepSample first = null;	
	private StepSample second = null;
	private StepSample third = null;
	
	/**
	 * Each recent slot hands its previous value to the matching older slot when it is replaced
	 * through setRecentA or setRecentB.
	 */
	private StepSample recentA = null;	
	private StepSample recentB = null;
	private StepSample olderA = null;	
	private StepSample olderB = null;
	
	/**
	 * Raw list whose elements are cast to StepSample on every read, so only StepSample objects may
	 * be added.
	 */
	private LinkedList samples = null;
	
	public SampleHistory()
	{
		this.samples = new LinkedList();
		//just in case clear to null
		clearSlots();
		clearRecent();
	}
	
	/**
	 * LinkedList.removeFirst throws NoSuchElementException when the list is empty; removeNewest
	 * and getNewest behave the same way.
	 */
	public void removeOldest()
	{
		samples.removeFirst();
	}
	public void addSample(StepSample sample)
	{
		samples.addLast(sample);
	}
	public void setSecondAndFirst(StepSample second, StepSample first)
	{
		this.second = second;
		this.first = first;
	}
	public void removeNewest()
	{
		samples.removeLast();
	}
	public void setSecond(StepSample second)
	{
		this.second = second;
	}
	public void clearSamples()
	{
		this.samples.clear();
	}
	public void setThird(StepSample third)
	{
		this.third = third;
	}
	public int sampleCount()
	{
		return this.samples.size();
	}
	/**
	 * After two calls with peaks P1 then P2, olderA holds P1 and recentA holds P2.
	 */
	public void setRecentA(StepSample peak)
	{
		olderA = recentA;
		recentA = peak;
	}
	
	public StepSample getNewest()
	{
		return (StepSample)samples.getLast();
	}

	public void setRecentB(StepSample peak)
	{
		olderB = recentB;
		recentB = peak;
	}

	/**
	 * Index 18 is counted from the oldest sample, so at least 19 samples are needed or
	 * LinkedList.get throws IndexOutOfBoundsException.
	 */
	public StepSample getAtLookback()
	{
		return (StepSample)samples.get(lookback);
	}
	
	public void clearMarks()
	{
		for (int i = 0; i < samples.size(); i++) 
			((StepSample)samples.get(i)).marked = false;
	}
	
	/**
	 * Scanning starts at index 1, so the oldest sample is never returned. The result is the
	 * startTime of the first sample that is both marked and still, or 0 if none matches.
	 */
	public long findMarkedTime()
	{
		for (int i = 1; i < samples.size(); i++) 
		{
			if ((((StepSample)samples.get(i)).marked)&&(((StepSample)samples.get(i)).isStill()))
			{
				return ((StepSample)samples.get(i)).startTime;
			}
		}
		return 0;
	}
	
	public Iterator iterateSamples()
	{
		return samples.iterator();
	}
	
	public boolean hasAnchors()
	{
		return (first!=null)||(second!=null)||(third!=null);
	}
	
	public StepSample getSecond()
	{
		return second;
	}
	
	public StepSample getThird()
	{
		return third;
	}	
	
	public StepSample getFirst()
	{
		return first;
	}
	
	public void clearSlots()
	{
		this.first = null;	
		this.second = null;
		this.third = null;
	}
	
	public StepSample getRecentA()
	{
		return recentA;
	}
	public StepSample getRecentB()
	{
		return recentB;
	}
	
	public StepSample getOlderA()
	{
		return olderA;
	}
	
	public StepSample getOlderB()
	{
		return olderB;
	}
	
	public void clearRecent()
	{
		this.recentA = null;
		this.recentB = null;
		this.olderA = null;
		this.olderB = null;
	}
}
