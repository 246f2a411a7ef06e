/*
 * Describes one candidate step segment: its timing, tilt, sample count, three-axis acceleration
 * and peak/marked/moving flags. It also scores that segment. Each scoring method returns an
 * integer penalty or bonus. Five of them compare this sample with a reference peak, often against
 * a stepping period. Each of those five returns a fixed value when the peak is null and never
 * reads its fields.
 */
package com.lorsaria.tau.pedometer.data;

public class StepSample {
	public float tilt;
	public int count;
	public long timestamp;
	public long startTime;
	public long endTime;
	public boolean peak;
	public boolean marked;
	public boolean moving;	
	public float[] accelAxes;
	
	public StepSample()
	{
		marked = false;
		peak = false;
	}
	public boolean isMoving()
	{
		return moving;
	}
	public boolean isStill()
	{
		return !moving;
	}
	/**
	 * Fewer samples cost more. A count of 5 or more scores 0, 3 to 4 scores 10, 1 to 2 scores 30,
	 * and 0 or a negative count scores 50.
	 */
	public int countScore()
	{	
		int score = 50;
		if (count>=5)
		{
			score = 0;
		}
		else if (count>=3)
		{
			//could be more 
			score = 10;
		}
		else if (count>=1)
		{
			//could be more 
			score = 30;
		}
		return score;
	}
	/**
	 * Example with steppingPeriod 500: a duration from 100 to 600 scores 0, under 100 scores 50,
	 * and over 600 scores 70. The short test runs first.
	 */
	public int durationScore(long steppingPeriod)
	{	
		long duration = endTime - startTime; 
		if (duration<(steppingPeriod/5))
		{
			//shorter
			return 50;
		}
		if (duration>(100+steppingPeriod))
		{
			//bad long
			return 70;
		}
		return 0;
	}
	/**
	 * The gap runs from the peak's end to this sample's start. With a period of 1000, a gap of up
	 * to 50 scores 0, 51 to 100 scores 20, 101 to 200 scores 50, and anything longer scores 80. An
	 * overlap, which gives a negative gap, scores 0.
	 */
	public int gapScore(StepSample peak, long steppingPeriod)
	{
		int score = 0;
		if (peak!=null)
		{
			long gap= (startTime - peak.endTime);
			if (gap>(steppingPeriod/20))
			{
				if (gap<=(steppingPeriod/10))
				{
					//start dt = period/10 from end dt
					score = 20; //could be more
				}
				else if (gap<=(steppingPeriod/5))
				{
					//start dt = period/5 from end dt
					score = 50; //could be more
				}
				else
				{
					score = 80; //very bad
				}
			}
		}
		return score;
	}
	public int peakScore()
	{
		int score = 0;
		if (peak)
		{
			//very good
			score = 100;
		}
		return score;
	}
	//peak score 100 0
	
	public int tiltScore()
	{
		// The sign of the tilt is ignored. A magnitude of 0.6 or more scores 0, 0.3 up to 0.6
		// scores 40, and below 0.3 scores 110.
		float absTilt = Math.abs(tilt);
		if (absTilt>=0.6f)
		{
			return 0; //OK 
		}
		if (absTilt>=0.3f)
		{
			//could be more
			return 40;
		}
		
		return 110; //very bad
	}
	
	/**
	 * The three deviations are summed and then multiplied by weight. Without a peak the penalty is
	 * a flat 20 with no weighting.
	 */
	public int timingPenalty(StepSample peak, long steppingPeriod, int weight)
	{
		int wrong;
		if (peak!=null)
		{			
			// one penalty point per tenth of the period off
			double tolerance = steppingPeriod/10;
			wrong = 0;
			// The compound assignment converts each term back to int, so fractions are truncated
			// term by term. With a period of 1000 (tolerance 100), a start offset of 1150 adds 1,
			// not 1.5.
			wrong += Math.abs( (startTime-peak.startTime)- steppingPeriod)/tolerance;
			wrong += Math.abs( (endTime-peak.endTime)- steppingPeriod)/tolerance;
			wrong += Math.abs( (timestamp-peak.timestamp)- steppingPeriod)/tolerance;
			wrong *= weight;
		}
		else
		{
			wrong = 20;
		}
		return wrong;
	}
	/**
	 * Returns 100 when at least two of start, end and timestamp lie within 100 of the peak's
	 * values, otherwise 0.
	 */
	public int proximityScore(StepSample peak)
	{	
		if (peak!=null)
		{
			// alignment in some peak 100 0
			int points = 0;
			
			if (Math.abs(startTime-peak.startTime)<=100)
			{			
				points++;
			}
			
			if (Math.abs(endTime-peak.endTime)<=100)
			{			
				points++;
			}
			if (Math.abs(timestamp-peak.timestamp)<=100)
			{			
				points++;
			}
			
			if (points>=2)
			{
				//at least 2 well aligned
				return 100;
			}
		}
		return 0;
	}
	// axis closeness 0 110
	public int axisScore(StepSample peak)
	{	
		if (peak!=null)
		{
			int score = 0;			
			int differentAxes = 0;
			
			// Counts the axes whose values differ by more than 3. Zero such axes scores 0, one
			// scores 10, two score 70 and three score 110. Both accelAxes arrays need at least
			// three entries.
			int threshold = 3;
			for (int i=0; i<3; i++)
			{
				float difference = Math.abs(this.accelAxes[i] - peak.accelAxes[i]);
				if (difference>threshold)
				{
					differentAxes ++;
				}				
			}
			if (differentAxes<=1)
			{
				score = differentAxes* 10; //0 ,or 10
			}
			else if (differentAxes==2)
			{
				score = 70;
			}		
			else
			{
				score = 110; //bad
			}
			return score;
		}
		return 35;
	}
	/**
	 * Awards 250 when this sample and the peak are both moving or both still.
	 */
	public int stateMatchScore(StepSample peak)
	{
		if (peak!=null)
		{
			if (this.isMoving() == peak.isMoving())
			{
				return 250;
			}
		}		
		return 0;		
	}

}
