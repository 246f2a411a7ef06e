/*
 * Shows one pedometer page: a large step count, four derived totals (calories, duration, distance,
 * speed), a step graph, date arrows and a start/stop button. onAttach keeps the MainActivity
 * before onCreateView runs, because every sizing and settings call uses it. onCreateView finds the
 * value views, then sizes all views from the screen ratio and applies the colour theme. Step
 * counts arrive through onStepUpdate, which stores them in stepData and refreshes the totals, and
 * while running also loads the graph range. Touch handling picks the chart's data mode, stored per
 * page in DefaultCache by position and timestamp, and the graph's selected index, stored in
 * DataCache under the same key.
 */
package com.lorsaria.tau.pedometer.gui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsaria.tau.pedometer.MainActivity;
import com.lorsaria.tau.pedometer.R;
import com.lorsaria.tau.pedometer.data.Interval;
import com.lorsaria.tau.pedometer.data.chart.Defaults;
import com.lorsaria.tau.pedometer.gui.cache.DataCache;
import com.lorsaria.tau.pedometer.gui.cache.DefaultCache;
import com.lorsaria.tau.pedometer.util.CalorieCalculator;
import com.lorsaria.tau.pedometer.util.GuiUtil;
import com.lorsaria.tau.pedometer.util.PedometerSettings;

import java.text.DecimalFormat;

public class StepsFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
	protected MainActivity mainActivity;

    private TextView speedTitle,distanceTitle;
    private View startStopButton;
    private LinearLayout upperLayout,bottomLayout;
	
	/**
	 * Step count at which the steps label shrinks once; set in initViews and raised to
	 * Integer.MAX_VALUE after the shrink.
	 */
	private int scaleLimit;

	protected int graphWidth;
	protected int graphHeight;
	/**
	 * Passed to graphView.findIndexAt when a tap on the graph is resolved to an index.
	 */
	protected int graphIndex;

	/**
	 * Passed to graphView.loadRange and compared with the graph's selected index to decide when to
	 * redraw.
	 */
	protected int lastStep;
	protected long timestamp;
	/**
	 * Together with timestamp, the key for this page in both DefaultCache and DataCache, and the
	 * page passed to MainActivity when paging.
	 */
	protected int position;
	/**
	 * Gates the graph part of onStepUpdate; totals are updated either way.
	 */
	protected boolean isRunning;
	protected long elapsedTime;
	
	private View rootView;
	private RelativeLayout dateLayout;
	private ImageView prevDateArrow;
	private ImageView nextDateArrow;
	
	protected TextView dateText;
	protected TextView stepsValue;
	protected TextView kcalValue;
	protected TextView durationValue;
	protected TextView distanceValue;
	protected TextView speedValue;
	protected GraphView graphView;
    protected Interval[] entries;

    /**
     * Reused as a pair: start holds the step total and end holds the duration total that
     * updateTotals stores, read by every update method.
     */
    private Interval stepData = new Interval();
    /**
     * Step count at the last graph redraw in onStepUpdate, so live updates redraw only every 100
     * or more steps.
     */
    protected long lastRedrawSteps = 0;
	
	/**
	 * Added to every step and duration update before it reaches updateTotals, so totals can carry
	 * an earlier amount.
	 */
	protected long baseSteps = 0;
	protected long baseDuration = 0;
	
	/**
	 * When startSteps is above zero, calories and speed split at this offset: steps before it
	 * count with no time and only later steps count against elapsed time.
	 */
	protected long startSteps = 0;
	protected long startDuration = 0;

    private void updateColorTheme() {
        // Theme 7 swaps every text colour, border and icon to blue variants; any other theme
        // restores the white set, so calling this again after a theme change fully reverts it.
        if ( PedometerSettings.getInstance(mainActivity).getTheme() == 7 ) {
            dateText.setTextColor(mainActivity.getResources().getColor(R.color.blue));
            prevDateArrow.setImageResource(R.drawable.ic_arrow_left_blue);
            nextDateArrow.setImageResource(R.drawable.ic_arrow_right_blue);

            // Corner cells are looked up again on each call rather than kept in fields.
            LinearLayout upperLeft = (LinearLayout) rootView.findViewById(R.id.linear_upper_left);
            LinearLayout upperRight = (LinearLayout) rootView.findViewById(R.id.linear_upper_right);
            LinearLayout bottomLeft = (LinearLayout) rootView.findViewById(R.id.linear_bottom_left);
            LinearLayout bottomRight = (LinearLayout) rootView.findViewById(R.id.linear_bottom_right);

            upperLeft.setBackgroundResource(R.drawable.linear_blue_upper_left_border);
            upperRight.setBackgroundResource(R.drawable.linear_blue_upper_right_border);
            bottomLeft.setBackgroundResource(R.drawable.linear_blue_bottom_left_border);
            bottomRight.setBackgroundResource(R.drawable.linear_blue_bottom_right_border);
            stepsValue.setTextColor(mainActivity.getResources().getColor(R.color.blue));
            kcalValue.setTextColor(mainActivity.getResources().getColor(R.color.blue));
            durationValue.setTextColor(mainActivity.getResources().getColor(R.color.blue));
            distanceValue.setTextColor(mainActivity.getResources().getColor(R.color.blue));
            speedValue.setTextColor(mainActivity.getResources().getColor(R.color.blue));

            TextView stepsTitle = (TextView) rootView.findViewById(R.id.tvStepsTitle);
            stepsTitle.setTextColor(mainActivity.getResources().getColor(R.color.blue));

            TextView kcalTitle = (TextView) rootView.findViewById(R.id.tvKcalTitle);
            kcalTitle.setTextColor(mainActivity.getResources().getColor(R.color.blue));

            distanceTitle.setTextColor(mainActivity.getResources().getColor(R.color.blue));
            speedTitle.setTextColor(mainActivity.getResources().getColor(R.color.blue));

            ImageView stepsIcon = (ImageView) rootView.findViewById(R.id.ivStepsIcon);
            ImageView kcalIcon = (ImageView) rootView.findViewById(R.id.ivKcalIcon);
            ImageView durationIcon = (ImageView) rootView.findViewById(R.id.ivDurationIcon);
            ImageView distanceIcon = (ImageView) rootView.findViewById(R.id.ivDistanceIcon);
            ImageView speedIcon = (ImageView) rootView.findViewById(R.id.ivSpeedIcon);

            stepsIcon.setImageResource(R.drawable.ic_footstamp_blue);
            kcalIcon.setImageResource(R.drawable.ic_kcal_blue);
            durationIcon.setImageResource(R.drawable.ic_time_blue);
            distanceIcon.setImageResource(R.drawable.ic_distance_blue);
            speedIcon.setImageResource(R.drawable.ic_km_h_blue);

        } else {
            dateText.setTextColor(mainActivity.getResources().getColor(R.color.white));
            prevDateArrow.setImageResource(R.drawable.ic_arrow_left);
            nextDateArrow.setImageResource(R.drawable.ic_arrow_right);

            LinearLayout upperLeft = (LinearLayout) rootView.findViewById(R.id.linear_upper_left);
            LinearLayout upperRight = (LinearLayout) rootView.findViewById(R.id.linear_upper_right);
            LinearLayout bottomLeft = (LinearLayout) rootView.findViewById(R.id.linear_bottom_left);
            LinearLayout bottomRight = (LinearLayout) rootView.findViewById(R.id.linear_bottom_right);

            upperLeft.setBackgroundResource(R.drawable.linear_upper_left_border);
            upperRight.setBackgroundResource(R.drawable.linear_upper_right_border);
            bottomLeft.setBackgroundResource(R.drawable.linear_bottom_left_border);
            bottomRight.setBackgroundResource(R.drawable.linear_bottom_right_border);
            stepsValue.setTextColor(mainActivity.getResources().getColor(R.color.white));
            kcalValue.setTextColor(mainActivity.getResources().getColor(R.color.white));
            durationValue.setTextColor(mainActivity.getResources().getColor(R.color.white));
            distanceValue.setTextColor(mainActivity.getResources().getColor(R.color.white));
            speedValue.setTextColor(mainActivity.getResources().getColor(R.color.white));

            TextView stepsTitle = (TextView) rootView.findViewById(R.id.tvStepsTitle);
            stepsTitle.setTextColor(mainActivity.getResources().getColor(R.color.white));

            TextView kcalTitle = (TextView) rootView.findViewById(R.id.tvKcalTitle);
            kcalTitle.setTextColor(mainActivity.getResources().getColor(R.color.white));

            distanceTitle.setTextColor(mainActivity.getResources().getColor(R.color.white));
            speedTitle.setTextColor(mainActivity.getResources().getColor(R.color.white));

            ImageView stepsIcon = (ImageView) rootView.findViewById(R.id.ivStepsIcon);
            ImageView kcalIcon = (ImageView) rootView.findViewById(R.id.ivKcalIcon);
            ImageView durationIcon = (ImageView) rootView.findViewById(R.id.ivDurationIcon);
            ImageView distanceIcon = (ImageView) rootView.findViewById(R.id.ivDistanceIcon);
            ImageView speedIcon = (ImageView) rootView.findViewById(R.id.ivSpeedIcon);

            stepsIcon.setImageResource(R.drawable.ic_footstamp);
            kcalIcon.setImageResource(R.drawable.ic_kcal);
            durationIcon.setImageResource(R.drawable.ic_time);
            distanceIcon.setImageResource(R.drawable.ic_distance);
            speedIcon.setImageResource(R.drawable.ic_km_h);
        }
    }

	private void updateKcal(){
		float calories;
		// With no start offset, all steps are weighed against the whole duration in one call.
		if ( startSteps <= 0 ) {
			calories = CalorieCalculator.getCalories(
				mainActivity,
				stepData.start,
				stepData.end
			);
		} else {
			// Otherwise the calories are a sum: the first startSteps steps with a duration of 0,
			// plus the remaining steps over the duration measured from startDuration.
			calories = CalorieCalculator.getCalories(
				mainActivity,
				startSteps,
				0
			) + CalorieCalculator.getCalories(
				mainActivity,
				stepData.start - startSteps,
				stepData.end - startDuration
			);
		}
		String value = PedometerSettings.oneDecimalFormat.format(calories);
		kcalValue.setText(value);
	}
	
	private void updateDuration(){
		// The duration is divided by 1000 into whole seconds, then split. For example 3725000
		// gives 3725 seconds, 1 hour, 62 % 60 = 2 minutes and 5 seconds, formatted as 01:02:05
		// with twoDigitFormat. Hours are not wrapped at 24.
		long seconds = (stepData.end / 1000);
		long minutes = (seconds / 60) % 60;
		long hours = (seconds / 3600);
		seconds = seconds % 60;
		DecimalFormat formatter = PedometerSettings.twoDigitFormat;
		String value = formatter.format(hours) + ":" + formatter.format(minutes) + ":" + formatter.format(seconds);
		durationValue.setText(value);
	}
	
	private long updateDistance(){
		// The raw distance from the step total is both shown and returned, so updateSpeed can
		// reuse it without recomputing.
		long distance = CalorieCalculator.getDistance(mainActivity, stepData.start);
		String value;
		if ( PedometerSettings.getInstance(mainActivity).isDistanceUnitMetric() ) {
			value = PedometerSettings.wholeNumberFormat.format(distance);
		}
		else {
			// In non-metric mode the value is divided by 100 and shown with two decimals, so 153
			// shows as 1.53.
			value = PedometerSettings.twoDecimalFormat.format((float)distance / 100);
		}
		distanceValue.setText(value);
		return distance;
	}
	
	private void updateSpeed(long distance) {
		// After a start offset, speed uses only the steps and time since the start. Otherwise the
		// distance passed in is used, and it is divided by stepData.end minus a startDuration
		// of 0.
		if ( startSteps > 0 ) {
			// Only the steps after startSteps are converted back to a distance here.
			distance = CalorieCalculator.getDistance(mainActivity, stepData.start - startSteps);
		}
		float speed = CalorieCalculator.getSpeed(
				mainActivity,
				distance,
				stepData.end - startDuration
		);
		String value = PedometerSettings.oneDecimalFormat.format(speed);
		speedValue.setText(value);
	}
	
	private void initViews(View view) {
		rootView = view;
		// Every size below is a base pixel value times this ratio, rounded; resolution[0] is used
		// as the screen width.
		float ratio = GuiUtil.getScreenRatio(mainActivity);
		int[] resolution = GuiUtil.getScreenSize(mainActivity);
		// The value views (stepsValue and the others) are set in onCreateView before this runs, so
		// they must be found before initViews is called.
		int textSize = Math.round(55 * ratio);
		// Date Layout
		dateText = (TextView) view.findViewById(R.id.tvDateTop);
		dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		prevDateArrow = (ImageView) view.findViewById(R.id.ivPrevDate);
		nextDateArrow = (ImageView) view.findViewById(R.id.ivNextDate);
		prevDateArrow.getLayoutParams().height = Math.round(46 * ratio);
		prevDateArrow.getLayoutParams().width = Math.round(35 * ratio);
		nextDateArrow.getLayoutParams().height = Math.round(46 * ratio);
		nextDateArrow.getLayoutParams().width = Math.round(35 * ratio);
		View line = view.findViewById(R.id.lineView);
		line.getLayoutParams().width = Math.round(resolution[0] * 0.95f);

		dateLayout = (RelativeLayout) view.findViewById(R.id.relativeLayoutDate);
		// The date row, the three value rows and the graph all share onTouch, which tells them
		// apart by view id.
		dateLayout.setOnTouchListener(this);

		// main view ll_steps layout
		LinearLayout ll = (LinearLayout)view.findViewById(R.id.linearLayoutTvSteps);
		// The row's width is fixed at 85% of the screen, so the weight of 1 does not decide its
		// width.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		params.width = Math.round(resolution[0]*0.85f);
		int rowMarginBottom = Math.round(10 * ratio);
		params.setMargins(0, 0, 0, rowMarginBottom);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		ll.setLayoutParams(params);
		
		LinearLayout linearLayoutSteps = (LinearLayout) view.findViewById(R.id.linearSteps);
		upperLayout = (LinearLayout) view.findViewById(R.id.linearUpper);
		bottomLayout = (LinearLayout) view.findViewById(R.id.linearBottom);

		linearLayoutSteps.setOnTouchListener(this);
		upperLayout.setOnTouchListener(this);
		bottomLayout.setOnTouchListener(this);

		linearLayoutSteps.setMinimumHeight(Math.round(175 * ratio));
		int minHeight = Math.round(77 * ratio);
		upperLayout.setMinimumHeight(minHeight);
		bottomLayout.setMinimumHeight(minHeight);
		// Text views
		int stepsTextSize = Math.round(145 * ratio);
		// Shrink the steps text once it reaches six digits
		scaleLimit = 100000;
		// Checks whether about 80% of the steps row fits 3.75 glyphs of stepsTextSize. For example, at
		// ratio 1 on a 1080 px screen the row is 918 px, and 918 * 0.8 / 145 is about 5.06, so the
		// shrink waits until seven digits.
		if(params.width * 0.8f / stepsTextSize >= 3.75f) {
			// Wide enough to shrink only at seven digits
			scaleLimit = 1000000;
		}
		stepsValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, stepsTextSize);

		// Secondary values scale with the steps text: at ratio 1, 145 / 3.2 is 45.3, rounded to 45
		// px.
		textSize = Math.round(stepsTextSize / 3.2f);
		kcalValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		durationValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		distanceValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		speedValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// Remove extra space between the number and text
		stepsValue.setIncludeFontPadding(false);
		kcalValue.setIncludeFontPadding(false);
		durationValue.setIncludeFontPadding(false);
		distanceValue.setIncludeFontPadding(false);
		speedValue.setIncludeFontPadding(false);

		textSize = Math.round(30 * ratio);
		TextView stepsTitle = (TextView) view.findViewById(R.id.tvStepsTitle);
		stepsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		TextView kcalTitle = (TextView) view.findViewById(R.id.tvKcalTitle);
		distanceTitle = (TextView) view.findViewById(R.id.tvDistanceTitle);
		speedTitle = (TextView) view.findViewById(R.id.tvSpeedTitle);
		kcalTitle.setIncludeFontPadding(false);
		distanceTitle.setIncludeFontPadding(false);
		speedTitle.setIncludeFontPadding(false);
		kcalTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		distanceTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		speedTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// Only the non-metric labels are set here; the metric labels come from the layout until
		// refreshUnits sets them.
		if ( ! PedometerSettings.getInstance(mainActivity).isDistanceUnitMetric()) {
			distanceTitle.setText(mainActivity.getString(R.string.mile));
			speedTitle.setText(mainActivity.getString(R.string.mph));
		}

		ImageView stepsIcon = (ImageView) view.findViewById(R.id.ivStepsIcon);
		ImageView kcalIcon = (ImageView) view.findViewById(R.id.ivKcalIcon);
		ImageView durationIcon = (ImageView) view.findViewById(R.id.ivDurationIcon);
		ImageView distanceIcon = (ImageView) view.findViewById(R.id.ivDistanceIcon);
		ImageView speedIcon = (ImageView) view.findViewById(R.id.ivSpeedIcon);

		stepsIcon.getLayoutParams().height = Math.round(86 * ratio);
		stepsIcon.getLayoutParams().width = Math.round(62 * ratio);
		kcalIcon.getLayoutParams().height = Math.round(52 * ratio);
		kcalIcon.getLayoutParams().width = Math.round(38 * ratio);
		durationIcon.getLayoutParams().height = Math.round(52 * ratio);
		durationIcon.getLayoutParams().width = Math.round(38 * ratio);
		distanceIcon.getLayoutParams().height = Math.round(49 * ratio);
		distanceIcon.getLayoutParams().width = Math.round(68 * ratio);
		speedIcon.getLayoutParams().height = Math.round(49 * ratio);
		speedIcon.getLayoutParams().width = Math.round(68 * ratio);
		
		// graphView
		graphWidth = Math.round(resolution[0] * 0.95f);
		graphHeight = Math.round(420 * ratio);
		// The graph gets an explicit size of 95% of screen width by 420 times the ratio, centred,
		// with a larger bottom margin than top.
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 17);
		params.width = graphWidth;
		params.height = graphHeight;
		params.gravity = Gravity.CENTER;
		int marginTop = Math.round(10 * ratio);
		int marginBottom = Math.round(20 * ratio);
		params.setMargins(0, marginTop, 0, marginBottom);
		graphView.setLayoutParams(params);
		graphView.setOnTouchListener(this);

        // Runs last because updateColorTheme uses the arrows and the distance and speed titles,
        // all assigned earlier in this method.
        if ( PedometerSettings.getInstance(mainActivity).getTheme() == 7 ) {
            updateColorTheme();
        }
	}
	
	private void initStartButton(View view) {
		startStopButton = view.findViewById(R.id.btnStartStop);

        int[] resolution = GuiUtil.getScreenSize(mainActivity);
        // The button height is 90 times the ratio and its text and icon are 60% of that, so at
        // ratio 1 the sizes are 90 and 54 px.
        int height = Math.round(GuiUtil.getScreenRatio(mainActivity) * 90);
        int size = Math.round(height * 0.6f);

        startStopButton.getLayoutParams().width = Math.round(resolution[0] * 0.85f);
        startStopButton.getLayoutParams().height = height;
        ((TextView) startStopButton.findViewById(R.id.btnStartStopText)).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        ImageView btnImage = (ImageView) startStopButton.findViewById(R.id.btnStartStopImage);
        btnImage.getLayoutParams().height = size;
        btnImage.getLayoutParams().width = size;

        startStopButton.setOnClickListener(this);
	}
	
	public void refreshDisplay() {
		// updateDistance must run before updateSpeed, which takes the distance it returns.
		updateKcal();
		updateDuration();
		long distance = updateDistance();
		updateSpeed(distance);
	}
	
	public void toggleTracking() {
 		mainActivity.toggleService();
	}
	
	public long getElapsedTime() {
		return elapsedTime;
	}
	
	public long getSteps() {
		// This is the total including baseSteps, as stored by updateTotals.
		return stepData.start;
	}
	
	public long getButtonScreenY() {
		// Gives the button's top edge in screen coordinates, which is only meaningful once the
		// view has been laid out.
		int[] location = new int[2];
		startStopButton.getLocationOnScreen(location);
		return location[1];
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, container, false);

		stepsValue = (TextView) view.findViewById(R.id.tvStepsValue);
		kcalValue = (TextView) view.findViewById(R.id.tvKcalValue);
		durationValue = (TextView) view.findViewById(R.id.tvDurationValue);
		distanceValue = (TextView) view.findViewById(R.id.tvDistanceValue);
		speedValue = (TextView) view.findViewById(R.id.tvSpeedValue);
		graphView = (GraphView) view.findViewById(R.id.graphStep);
		// startStopButton is looked up again in initStartButton.
		startStopButton = view.findViewById(R.id.btnStartStop);

        // initViews relies on the value views found above.
        initViews(view);
        initStartButton(view);
        
        return view;
	}
	
	public void refreshUnits() {
		if ( PedometerSettings.getInstance(mainActivity).isDistanceUnitMetric()) {
			distanceTitle.setText(mainActivity.getString(R.string.meter));
			speedTitle.setText(mainActivity.getString(R.string.speed));
		}
		else {
			distanceTitle.setText(mainActivity.getString(R.string.mile));
			speedTitle.setText(mainActivity.getString(R.string.mph));
		}

		// The stored data mode for this page is reloaded along with the new units.
		int chartType = DefaultCache.getInstance().get(position, timestamp);
		boolean isMetric = PedometerSettings.getInstance(mainActivity).isDistanceUnitMetric();

		graphView.loadData(mainActivity, isMetric, chartType);
		refreshDisplay();
	}

	public void setValue(int chartType) {
		// The cache is written and the graph redrawn only when the mode changes, so tapping the
		// row already selected does nothing.
		if(DefaultCache.getInstance().get(position, timestamp) != chartType) {
			DefaultCache.getInstance().put(position, timestamp, chartType);
			graphView.setDataMode(mainActivity, chartType);
			graphView.invalidate();
		}
	}
	
	protected void updateTotals(long steps, long duration) {
		stepData.start = steps;
		stepData.end = duration;

        // Shrink the steps label once the value reaches the threshold
		if(steps >= scaleLimit) {
			// The limit is raised so the shrink happens once per view; the label is not enlarged
			// again if later totals fall below the old limit.
			scaleLimit = Integer.MAX_VALUE;
			float ratio = GuiUtil.getScreenRatio(mainActivity);
			int size = Math.round(120 * ratio);
			stepsValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}

		stepsValue.setText(PedometerSettings.wholeNumberFormat.format(steps));
		refreshDisplay();
	}
	
	public void refreshGraph(long steps, long duration, boolean animate) {

        if ( animate ) {
            updateColorTheme();
        }

		// Colours follow the activity's current theme index on every call; the full view recolour
		// runs only when animate is true.
		graphView.applyColors(mainActivity.getThemeIndex());
		graphView.invalidate();
	}

	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		// The cast requires the host activity to be a MainActivity; other hosts throw a
		// ClassCastException here.
		mainActivity = (MainActivity)activity;
	}

	public void setButtonState(boolean started) {
		TextView btnText = (TextView) startStopButton.findViewById(R.id.btnStartStopText);
		ImageView btnImage = (ImageView) startStopButton.findViewById(R.id.btnStartStopImage);

		// The button shows stop while tracking has started and start otherwise.
		if ( started ) {
			btnText.setText(R.string.btn_stop);
			btnImage.setImageResource(R.drawable.ic_stop);
		} else {
			btnText.setText(R.string.btn_start);
			btnImage.setImageResource(R.drawable.ic_walking);
		}

	}
	
	protected void hideArrows(boolean left, boolean right) {
		// Each arrow is only disabled and hidden when its flag is true; a false flag leaves that
		// arrow as it was.
		if ( left ) {
			prevDateArrow.setEnabled(false);
			prevDateArrow.setVisibility(View.INVISIBLE);
		}
		
		if ( right ) {
			nextDateArrow.setEnabled(false);
			nextDateArrow.setVisibility(View.INVISIBLE);
		}
	}
	
	public boolean onGraphTouch(MotionEvent event){
		// A non-negative index becomes the page's selection in DataCache; -2 clears the selection;
		// any other negative result changes nothing. Only a stored selection returns true.
		int index = graphView.findIndexAt(event.getX(), event.getY(), graphIndex);
		if ( index >= 0 ){
			DataCache.getInstance().put(position, timestamp, index);
			graphView.invalidate();
			return true;
		} else if ( index == -2 ) {
			DataCache.getInstance().remove(position, timestamp);
			graphView.invalidate();
		}
		return false;
	}

	public void onStepUpdate(long steps, long duration) {				
		// Totals include the base offsets, while the graph below is given the raw steps and
		// duration.
		updateTotals(baseSteps + steps, baseDuration + duration);
		if (isRunning) {
            int chartType = DefaultCache.getInstance().get(position, timestamp);
            graphView.loadRange(mainActivity, steps, duration, lastStep, chartType);

            int currentIndex = DataCache.getInstance().get(position, timestamp);
            // Redraws when the selected index is at or past lastStep, or after more than 100 new
            // steps since the last redraw.
            if((currentIndex >= 0 && currentIndex >= lastStep) || steps > lastRedrawSteps + 100) {
                // For example, with lastRedrawSteps at 200, an update of 301 steps redraws and
                // moves the mark to 301, while 300 does not.
                lastRedrawSteps = steps;
                graphView.invalidate();
			} else if (steps == 0){
                // Resetting at zero steps lets a restarted count redraw again after 100 steps
                // instead of waiting to pass the old mark.
                lastRedrawSteps = 0;
            }
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the start/stop button registers this listener, so any click toggles the tracking
		// service through MainActivity.
		toggleTracking();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean touchResult = false; 
		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
			// Returning true on ACTION_DOWN keeps the later events of the gesture, including
			// ACTION_UP, coming to this listener.
			touchResult = true;
		} else if ( event.getAction() == MotionEvent.ACTION_UP ) {
			switch(v.getId()) {
				case R.id.relativeLayoutDate:
					int width = dateLayout.getWidth();
					// The date row is split in thirds: at a width of 900, taps at x up to 300 go
					// back, taps at 600 or more go forward, and the middle does nothing.
					int divider = width / 3;
					if ( event.getX() <= divider ) {
						mainActivity.previousPage(position);
					} else if ( event.getX() >= (width - divider) ){
						mainActivity.nextPage(position);
					}

					
					break;
				case R.id.graphStep:
					onGraphTouch(event);
					break;

				case R.id.linearSteps:
					setValue(Defaults.TYPE_TIMESTAMP);
					break;
				case R.id.linearUpper:
					// The upper row is split in half, with steps on the left and distance on the
					// right.
					if ( event.getX() <= (upperLayout.getWidth() / 2) ) {
						setValue(Defaults.TYPE_STEPS);
					} else {
						setValue(Defaults.TYPE_DISTANCE);
					}
					break;
				case R.id.linearBottom:
					// The bottom row is split the same way, with duration on the left and calories
					// on the right.
					if ( event.getX() <= (bottomLayout.getWidth() / 2) ) {
						setValue(Defaults.TYPE_DURATION);
					} else {
						setValue(Defaults.TYPE_CALORIES);
					}
					break;
			}
			// Reports the click, as Android expects of views that handle touch themselves;
			// ACTION_UP still returns false.
			v.performClick();
		}
		
		return touchResult;
	}

}
