/*
 * Pager adapter base that keeps one timestamp per page and fans updates out to the fragments it
 * tracks. Today's step count and duration are cached and pushed to the day, week and month
 * fragments held in three weak references. The listeners list holds weak references to
 * StepsFragment pages, which receive button state, graph and unit refreshes. Each broadcast over
 * listeners skips and then prunes references whose fragment has been collected. Subclasses fill
 * pages through loadItems, and getCount reports the count field as is.
 */
package com.lorsaria.tau.pedometer.gui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.lorsaria.tau.pedometer.gui.history.DayFragment;
import com.lorsaria.tau.pedometer.gui.month.MonthPageFragment;
import com.lorsaria.tau.pedometer.gui.week.WeekPageFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class DataPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * Raw lists: timestamps holds Long values and listeners holds WeakReference objects wrapping
	 * StepsFragment instances, and the casts below rely on this.
	 */
	protected ArrayList timestamps;
	protected ArrayList listeners;
	/**
	 * These are cast to DayFragment, WeekPageFragment and MonthPageFragment in that order, and
	 * being weak they let those fragments be collected while the adapter lives.
	 */
	protected WeakReference primaryRef;
	protected WeakReference secondaryRef;
	protected WeakReference tertiaryRef;
    protected boolean active;
    protected long today, todayWalkCount, todayDuration;
	protected int count;
	    
	public DataPagerAdapter(FragmentManager fm, boolean isRunning, long todayWalkCount, long todayDuration, long today){
		super(fm);
		active = isRunning;
		this.todayWalkCount = todayWalkCount;
		this.todayDuration = todayDuration;
		this.today = today;
		timestamps = new ArrayList();
		listeners = new ArrayList();
	}

	/**
	 * Compares by value after unboxing; a null or unmatched stamp falls back to the last page,
	 * which is -1 when there are no timestamps.
	 */
	public int findIndex(Object object) {
    	int len = timestamps.size();		
    	Long stamp = (Long) object;
    	
    	if(stamp == null){
    		return len - 1;//set to last fragment
    	}
    	long timeStamp = stamp;
		
    	for(int i=0;i < len;i++){
			if(timeStamp == (Long) timestamps.get(i)){//mark position if timeStamp is found	
			    return i;
			}
		}	
		
		return len - 1;//set to last fragment
	}

	/**
	 * Caches today's totals, then pushes them to whichever of the three tracked fragments are
	 * still alive.
	 */
	public void updateRange(long todayWalkCount, long todayDuration){
		this.todayWalkCount = todayWalkCount;
		this.todayDuration = todayDuration;
		
		if(primaryRef != null){
			DayFragment dayFragment = (DayFragment) primaryRef.get();
			
			if(dayFragment != null){
				dayFragment.onStepUpdate(todayWalkCount, todayDuration);
			}
		}
		
		if(secondaryRef != null){
			WeekPageFragment weekFragment = (WeekPageFragment) secondaryRef.get();
			
			if(weekFragment != null){
				weekFragment.onStepUpdate(todayWalkCount, todayDuration);
			}
		}
		
		if(tertiaryRef != null){
			MonthPageFragment monthFragment = (MonthPageFragment) tertiaryRef.get();
			
			if(monthFragment != null){
				monthFragment.onStepUpdate(todayWalkCount, todayDuration);
			}
		}
	}

	abstract public void loadItems(Context context, ArrayList timestamps);

	/**
	 * Drops every listener and tracked fragment, so later broadcasts reach nothing until new
	 * references are stored; any exception is logged, not thrown.
	 */
	public void clearReferences(FragmentManager fm){
        try {
        	listeners.clear();
			primaryRef = null;
			secondaryRef = null;
			tertiaryRef = null;
		} catch (Exception e) {
			Log.e(getClass().getName(), "Exception", e);
		}
	}
	
	public void setActive(boolean state){
		active = state;
		// Dead references are collected and removed after the loop, because removing from
		// listeners while iterating it would throw ConcurrentModificationException.
		List removables = new ArrayList();
		
		for(Object object : listeners){
			WeakReference weakRef = (WeakReference) object;
			StepsFragment listener = (StepsFragment) weakRef.get();
		
			if(listener == null){
				removables.add(weakRef);
			}else{
				listener.setButtonState(state);
			}
		}
			
		listeners.removeAll(removables);
	}
	
	@Override
	public int getCount() {
		return count;
	}
	
	public void refreshRange(boolean animate) {
		List removables = new ArrayList();
		
		for(Object object : listeners){	
			WeakReference weakRef = (WeakReference) object;
			StepsFragment listener = (StepsFragment) weakRef.get();

			if(listener == null){
				removables.add(weakRef);
			}else{
				listener.refreshGraph(todayWalkCount, todayDuration, animate);
			}
		}
		
		listeners.removeAll(removables);
	}
	
	public long getTimestamp(int index){
		// An index past the end yields -1; a negative index throws from ArrayList.get.
		return index < timestamps.size() ? (Long) timestamps.get(index): -1;
	}
	
	public void refreshListeners() {
		List removables = new ArrayList();
		
		for(Object object : listeners){
			WeakReference weakRef = (WeakReference) object;
			StepsFragment listener = (StepsFragment) weakRef.get();
			
			if(listener == null){
				removables.add(weakRef);
			}else{
				listener.refreshUnits();
			}
		}
		
		listeners.removeAll(removables);
	}
	
	public void refreshPrimary() {
		if(primaryRef != null){
			DayFragment fragment = (DayFragment) primaryRef.get();
			
			if(fragment != null){
				fragment.refreshGraph(todayWalkCount, todayDuration, false);
			}
		}
	}

	/**
	 * Returns {steps, buttonScreenY} of the live listener whose elapsed time equals the page's
	 * timestamp. If several match, the last one wins. It returns {0, 0} when none matches or the
	 * index is out of range. Unlike the broadcasts, it leaves dead references in place.
	 */
	public long[] getPairAt(int index){		
		long[] pair = new long[2];
		long timestamp = getTimestamp(index);
		
		if(timestamp != -1){
			for(Object listener : listeners){
				WeakReference weakRef = (WeakReference) listener;
				StepsFragment fragment = (StepsFragment) weakRef.get();

				if(fragment != null && timestamp == fragment.getElapsedTime()){
					pair[0] = fragment.getSteps();
					pair[1] = fragment.getButtonScreenY();
				}
			}
		}
		
		return pair;
	}
	
	public long[] getEndpoints(){
		// Needs at least one timestamp; an empty list throws IndexOutOfBoundsException.
		long[] pair = {(Long) timestamps.get(0), (Long) timestamps.get(timestamps.size() - 1)};
		return pair;
	}
}
