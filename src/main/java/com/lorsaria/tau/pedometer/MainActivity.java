/*
 * Runs the pedometer's main screen: three tabs (day, week, month), each backed by a ViewPager and
 * a DataPagerAdapter that are kept in the parallel lists pagers and adapters, indexed 0 to 2 by
 * currentTab. onCreate resolves the theme, builds the tab strip and popup menu, and reads whether
 * the step service is running. It then registers the broadcast receiver and hourly alarm, and
 * calls loadPagers to build the adapters from repository dates before selecting today. Edits, day
 * changes and settings results rebuild every pager through loadPagers, so page indexes must be
 * re-read afterwards. serviceEnabled is shared state pushed to all adapters by refreshAdapters.
 */
package com.lorsaria.tau.pedometer;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import thirdparty.sdk.core.startup.SdkInitializer;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorsaria.tau.pedometer.data.Interval;
import com.lorsaria.tau.pedometer.data.db.WalkRepository;
import com.lorsaria.tau.pedometer.gui.DataPagerAdapter;
import com.lorsaria.tau.pedometer.gui.cache.DataCache;
import com.lorsaria.tau.pedometer.gui.cache.DefaultCache;
import com.lorsaria.tau.pedometer.gui.editor.EditStepsDialog;
import com.lorsaria.tau.pedometer.gui.history.DayPagerAdapter;
import com.lorsaria.tau.pedometer.gui.month.MonthPagerAdapter;
import com.lorsaria.tau.pedometer.gui.rate.RateHelper;
import com.lorsaria.tau.pedometer.gui.share.ShareController;
import com.lorsaria.tau.pedometer.gui.week.WeekPagerAdapter;
import com.lorsaria.tau.pedometer.service.AlarmReceiver;
import com.lorsaria.tau.pedometer.service.WalkCountReceiver;
import com.lorsaria.tau.pedometer.util.GuiUtil;
import com.lorsaria.tau.pedometer.util.PedometerSettings;
import com.lorsaria.tau.pedometer.util.ServiceStateManager;
import com.lorsaria.tau.pedometer.util.StepDataSummarizer;
import com.lorsaria.tau.pedometer.util.calendar.DateUtils2;
import com.lorsaria.tau.pedometer.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class MainActivity extends android.support.v4.app.FragmentActivity implements View.OnTouchListener {
	/**
	 * Created in registerWalkReceiver and told directly when today's steps are edited; set back to
	 * null in onDestroy so it is unregistered only once.
	 */
	private WalkCountReceiver walkReceiver = null;
	
	private RelativeLayout relativeTabLayout;
	/**
	 * Tab header views in tab order (0 day, 1 week, 2 month); applyTheme and updateTabColors walk
	 * this list, and onTouch maps a touch position to an index in it.
	 */
	private Vector tabViews;
	PopupWindow popupWindow;
	/**
	 * Pixel width of one tab header, (screen width minus settings button width) / 3; onTouch
	 * divides the touch x by it to find the tab.
	 */
	private int tabWidth;
	/**
	 * Shared index into pagers, adapters and tabViews: 0 day, 1 week, 2 month.
	 */
	private int currentTab;
	private int themeIndex;
	/**
	 * Today's steps and walk time, written only by setDateRange and passed to the edit dialog; they
	 * stay 0 until that call.
	 */
	private long todayWalkCount = 0;
	private long todayDuration = 0;
	/**
	 * Date key from DateUtils2.getTodayKey, compared with a fresh key to notice that the day has
	 * changed.
	 */
	private long today;
	private boolean serviceEnabled;
	/**
	 * adapters and pagers are parallel lists: the same index is the same tab, and both are emptied
	 * and refilled together by loadPagers.
	 */
	private ArrayList adapters;
	private ArrayList pagers;
	
	private AdView adView;
	private LinearLayout mainTabLayout;
	private LinearLayout editLayout;
	private LinearLayout shareLayout;
	private LinearLayout settingsLayout;
    
    /// 現在選択されている日付を取得する
    private long getSelectedDate() {
    	// Takes the timestamp of the page shown in the visible tab; a negative value from the
    	// adapter means no date, so today is used instead.
    	ViewPager pager = (ViewPager) pagers.get(currentTab);
		int pagerIndex = pager.getCurrentItem();
		DataPagerAdapter adapter = (DataPagerAdapter) adapters.get(currentTab);
        long selectedDate = adapter.getTimestamp(pagerIndex);
        if (selectedDate < 0)
        	selectedDate = DateUtils2.getTodayKey();

        // On the month tab the date is moved to the first day of its month.
        if (currentTab == 2)
   		    selectedDate = DateUtils2.getMonthFirstDayKey(selectedDate);
   		
   		return selectedDate;
    }
    /// 現在表示されている日付の範囲を取得する
    private long[] getDateBounds() {
		// Always the day adapter's endpoints, whatever tab is shown, so the edit dialog is bounded
		// by the day range.
		return ((DataPagerAdapter) adapters.get(0)).getEndpoints();
    }
    /// メインページの再設定
    private void updatePagerVisibility() {
		ViewPager pager;
		int i;
		int count = pagers.size();
		// Every pager is hidden first, then only the current tab's pager is shown, so exactly one
		// is visible.
		for (i=0; i<count; i++) {
			pager = (ViewPager) pagers.get(i);
			pager.setVisibility(View.GONE);
		}
		
		pager = (ViewPager) pagers.get(currentTab);
		pager.setVisibility(View.VISIBLE);
    }
    /// 指定日付を表示する
    private void selectDay(long date) {
		// Switches to the day tab before looking up the page, because the date is searched only in
		// the day adapter.
		currentTab = 0;
    	updateTabColors();
    	updatePagerVisibility();
		ViewPager pager = (ViewPager) pagers.get(0);
        DataPagerAdapter adapter = (DataPagerAdapter) adapters.get(0);
        int pagerIndex = adapter.findIndex(Long.valueOf(date));
        pager.setCurrentItem(pagerIndex);
    }
    /// 指定範囲の補正
    private int clampIndex(int index) {
		// Any value other than 1 or 2 becomes 0, e.g. -1 or 5 gives the day tab, so nextPage and
		// previousPage never index past the three pagers.
		switch (index) {
	    case 0: /* day */
	    default:
	    	index = 0;
	    	break;
	    case 1: /* week */
	    	index = 1;
	    	break;
	    case 2: /* month */
	    	index = 2;
	    	break;
	    }
	    return index;
    }
    /// 全ページの生成
    private long loadPagers() {
        // Old adapters and pagers are cleared first; without this the lists would grow past three
        // and tab indexes would point at stale pagers.
        clearPagers();
        
        today = DateUtils2.getTodayKey();
        // Today's summed steps and walk time are given to all three adapters; the steps are
        // returned to the caller.
        Interval todayTotals = StepDataSummarizer.summarizeRecords(this, today);
        WalkRepository repository = new WalkRepository(this);
        ArrayList days = repository.getDates();
        ArrayList months = repository.getAllDates();
        
        /// 日ページの生成
        adapters.add(new DayPagerAdapter(getSupportFragmentManager(), serviceEnabled, todayTotals.start, todayTotals.end, today));
        /// 週ページの生成
        adapters.add(new WeekPagerAdapter(getSupportFragmentManager(), serviceEnabled, todayTotals.start, todayTotals.end, today));
        /// 月ページの生成
        adapters.add(new MonthPagerAdapter(getSupportFragmentManager(), serviceEnabled, todayTotals.start, todayTotals.end, today));
    	
        int[] pagerIds = {R.id.pagerDay, R.id.pagerWeek, R.id.pagerMonth};
        DataPagerAdapter adapter;
        ViewPager pager;
        int i;
        for (i=0; i<3; i++) {
        	adapter = (DataPagerAdapter) adapters.get(i);
        	// The day adapter loads the list from getDates, while week and month both load the
        	// list from getAllDates.
        	if (i == 0)
        		adapter.loadItems(this, days);
        	else
        		adapter.loadItems(this, months);
            
            pager = (ViewPager) findViewById(pagerIds[i]);
        	pager.setAdapter(adapter);
        	// Each pager opens on its last page, and is appended to pagers in the same order as
        	// adapters.
        	pager.setCurrentItem(adapter.getCount() - 1);

            pagers.add(pager);
        }
        
        return todayTotals.start;
    }
    
    /// ポップアップメニューの初期化
    private void initPopupMenu() {
    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	LinearLayout body = (LinearLayout)inflater.inflate(R.layout.list_popup, relativeTabLayout, false);

    	TextView text = (TextView) body.findViewById(R.id.tvPopupEdit);
    	// The edit label's measured height sets the size of all three icons, so they are square
    	// and match the text line.
    	text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    	int iconSize = text.getMeasuredHeight();
    	
    	ImageView icon;
    	icon = (ImageView) body.findViewById(R.id.ivPopupEdit);
    	icon.getLayoutParams().height = iconSize;
    	icon.getLayoutParams().width = iconSize;
    	icon = (ImageView) body.findViewById(R.id.ivPopupShare);
    	icon.getLayoutParams().height = iconSize;
    	icon.getLayoutParams().width = iconSize;
    	icon = (ImageView) body.findViewById(R.id.ivPopupSettings);
    	icon.getLayoutParams().height = iconSize;
    	icon.getLayoutParams().width = iconSize;

    	body.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

    	// 15 dp converted to pixels is added to the measured body width to form the popup width.
    	int spacer = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
    	popupWindow = new PopupWindow(this);
    	popupWindow.setFocusable(true);
    	
    	popupWindow.setWidth(body.getMeasuredWidth() + spacer);
    	popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        
    	editLayout = (LinearLayout) body.findViewById(R.id.llPopupEdit);
    	// Each menu row gets a listener holding this activity; onDestroy removes the edit and
    	// settings listeners again.
    	editLayout.setOnClickListener(new EditClickListener(this));

    	shareLayout = (LinearLayout) body.findViewById(R.id.llPopupShare);
    	shareLayout.setOnClickListener(new ShareClickListener(this));

    	settingsLayout = (LinearLayout) body.findViewById(R.id.llPopupSettings);
    	settingsLayout.setOnClickListener(new SettingsClickListener(this));

    	popupWindow.setContentView(body);
    }
    
    /// 歩数通知の受信設定
    private void registerWalkReceiver() {
    	// The hourly alarm is scheduled before the receiver listens for the broadcasts it sends.
    	scheduleHourlyAlarm();
    	walkReceiver = new WalkCountReceiver(this);
    	
    	// App-specific actions plus system time and time-zone changes all go to the single
    	// WalkCountReceiver.
    	IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorsaria.tau.pedometer.UPDATE_WALK_COUNT");
        filter.addAction("com.lorsaria.tau.pedometer.ACTION_HOUR_ACTIVITY");
        filter.addAction("com.lorsaria.tau.pedometer.ALARM_HOUR_ACTION_FROM_SERVICE");
        filter.addAction("com.lorsaria.tau.pedometer.COMPLETE_SERVICE_START");
        filter.addAction("com.lorsaria.tau.pedometer.EDIT_TODAY_COMPLETE");
        filter.addAction("com.lorsaria.tau.pedometer.NOTIFY_SERVICE_STOP");
        filter.addAction(android.content.Intent.ACTION_TIME_CHANGED);
        filter.addAction(android.content.Intent.ACTION_TIMEZONE_CHANGED);
    	registerReceiver(walkReceiver, filter);
    }
    
    /// アラームの設定
    private void scheduleHourlyAlarm() {
    	AlarmReceiver.scheduleAlarm(getApplicationContext());
    	@SuppressWarnings("deprecation")
		AlarmManager am = ((AlarmManager)getSystemService(Context.ALARM_SERVICE));
	    Intent intervalIntent = new Intent("com.lorsaria.tau.pedometer.ACTION_HOUR_ACTIVITY");
	    // Same action, request code 0 and FLAG_UPDATE_CURRENT as in onDestroy, so the
	    // PendingIntent built there matches this one and cancel removes the alarm.
	    PendingIntent sender = PendingIntent.getBroadcast(this, 0, intervalIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    long start = DateUtils2.getTimeMillisAtMinute(0, 0, 60);
	    am.setRepeating(AlarmManager.RTC_WAKEUP, start, AlarmManager.INTERVAL_HOUR, sender );
	}
    
    /// サービス開始状態の通知
    private void refreshAdapters() {
		// Pushes the current serviceEnabled value to every adapter; called after each change of
		// that flag.
		Iterator it = adapters.iterator();
		DataPagerAdapter adapter;
		while (it.hasNext()) {
        	adapter = (DataPagerAdapter)it.next();
        	adapter.setActive(serviceEnabled);
        }
    }
    
    /**
     * 設定画面呼び出し
     */
    final void openSettings() {
		Intent intent = new Intent(this, SettingActivity.class);
		// Request code 1032 is the case handled in onActivityResult.
		startActivityForResult(intent, 1032);
    }
    
    /**
     * 修正ダイアログ呼び出し
     */
    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	final void showDatePicker() {
		long selectedDate = getSelectedDate();
		long[] bounds = getDateBounds();
		// The selected date is clamped to the day adapter's endpoints; a date before bounds[0]
		// becomes bounds[0], one after bounds[1] becomes bounds[1].
		if (selectedDate < bounds[0])
			selectedDate = bounds[0];
		else if (selectedDate > bounds[1])
			selectedDate = bounds[1];
		
		// splitDateKey yields three fields, passed in order to the dialog and to toTimeMillis.
		int[] selectedSpans = DateUtils2.splitDateKey(selectedDate);
    	EditStepsDialog picker = new EditStepsDialog(this, null,
    			selectedSpans[0], selectedSpans[1], selectedSpans[2]);
		picker.setToday(todayWalkCount, todayDuration, today);
    	// setCalendarViewShown and setMaxDate are called only from API 11 on, and the picker's
    	// maximum is set to the last day of the range.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		DatePicker datePicker = picker.getDatePicker();
    		datePicker.setCalendarViewShown(false);
    		int[] todaySpans = DateUtils2.splitDateKey(bounds[1]);
			datePicker.setMaxDate(DateUtils2.toTimeMillis(todaySpans[0], todaySpans[1], todaySpans[2]));
    	}
    	picker.show();
    }
    
    /**
     * シェアダイアログ呼び出し
     */
    final void showShareDialog() {
    	new ShareController(this).showShareDialog();
    }
    
    private void initTabs() {
    	mainTabLayout = (LinearLayout) findViewById(R.id.mainTabayout);
    	LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	float screenRatio = GuiUtil.getScreenRatio(this);
    	int screenWidth = GuiUtil.getScreenSize(this)[0];

    	// Example: a 1080 px screen gives a 135 px settings button and tabs of (1080 - 135) / 3 =
    	// 315 px.
    	int buttonWidth = screenWidth/8;
    	tabWidth = (screenWidth-buttonWidth)/3;

    	int[] titles = {R.string.today,R.string.week,R.string.month};
    	TextView title;
    	tabViews = new Vector();
    	for (int i=0; i<3; i++) {
        	View v = inflater.inflate(R.layout.tab_main, relativeTabLayout, false);
    		mainTabLayout.addView(v, i);
    		v.getLayoutParams().width = tabWidth;
    		title = (TextView) v.findViewById(R.id.tvTabTitle);
        	// Title size and underline height are base pixel values scaled by screenRatio; the
        	// underline is 80% of the tab width.
        	title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(35 * screenRatio));
    		title.setText(titles[i]);
    		View bottomLine = v.findViewById(R.id.bottomView);
    		bottomLine.getLayoutParams().width = Math.round(tabWidth * 0.8f);
    		bottomLine.getLayoutParams().height = Math.round(15 * screenRatio);
    		bottomLine.setBackgroundResource(GuiUtil.getTabColor(themeIndex));
    		
    		tabViews.add(v);
    	}
    	
    	// One touch listener covers the whole strip; onTouch works out which tab, or the area past
    	// the tabs, was pressed.
    	mainTabLayout.setOnTouchListener(this);
    	
    	mainTabLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    	// The settings button is sized to 90% of the strip's measured height and is not clickable
    	// itself, so a touch on that area reaches onTouch and opens the popup.
    	int height = (int) (mainTabLayout.getMeasuredHeight()*0.9);
    	
    	LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(buttonWidth, height);
    	Button settingButton = (Button) findViewById(R.id.btnSetting);
    	settingButton.setLayoutParams(llParams);
    	settingButton.setClickable(false);
    }    
    /**
     * 時間帯毎のテーマ取得
     * @return　テーマ
     */
    private int resolveThemeIndex() {
    	PedometerSettings settings = PedometerSettings.getInstance(this);
        // Writes the result into themeIndex and returns it. Setting 1 picks by hour: 0-4 gives 6,
        // 8 gives 1, 15 gives 3, 20 gives 5 and 23 gives 6. Settings 2-7 map to 7-12, settings
        // 8-14 map to 0-6, and any other value gives 2.
        switch(settings.getTheme()) {
        case 1:
        	int hour = DateUtils2.getCurrentHour();
        	themeIndex = 2;
            if(hour <= 4){
            	themeIndex = 6;
            } else if(hour <= 7){
            	themeIndex = 0;
            } else if(hour <= 9){
            	themeIndex = 1;
            } else if(hour <= 13){
            	themeIndex = 2;
            } else if(hour <= 16){
            	themeIndex = 3;
            } else if(hour <= 18){
            	themeIndex = 4;
            } else if(hour <= 22){
            	themeIndex = 5;
            } else if(hour <= 24){
            	themeIndex = 6;
            }
        	break;
        case 2:
        	themeIndex = 7;
        	break;
	    case 3:
        	themeIndex = 8;
        	break;
        case 4:
        	themeIndex = 9;
        	break;
	    case 5:
        	themeIndex = 10;
        	break;
	    case 6:
        	themeIndex = 11;
        	break;
	    case 7:
        	themeIndex = 12;
        	break;
	    case 8:
        	themeIndex = 0;
        	break;
	    case 9:
        	themeIndex = 1;
        	break;
	    case 10:
        	themeIndex = 2;
        	break;
	    case 11:
        	themeIndex = 3;
        	break;
	    case 12:
        	themeIndex = 4;
        	break;
	    case 13:
        	themeIndex = 5;
        	break;
	    case 14:
        	themeIndex = 6;
        	break;
        default:
        	themeIndex = 2;
        	break;
        }

    	return themeIndex;
    }
    private void applyTheme() {
    	// Reapplies themeIndex to the background and to every tab underline, then invalidates the
    	// strip so it redraws.
    	relativeTabLayout.setBackgroundResource(GuiUtil.getBackgroundDrawable(themeIndex));
    	
    	View bottomLine;
    	Iterator it = tabViews.iterator();
		while (it.hasNext()) {
			View view = (View) it.next();
    		bottomLine = view.findViewById(R.id.bottomView);
    		bottomLine.setBackgroundResource(GuiUtil.getTabColor(themeIndex));
		}
		mainTabLayout.invalidate();
    }
    /**
     * グラフのキャプチャ
     * @return　イメージ
     */
    public Bitmap captureChart(int bottom) {
    	relativeTabLayout.setDrawingCacheEnabled(true);
    	// Copies the drawing cache into its own bitmap before the cache is switched off.
    	Bitmap bitmap = Bitmap.createBitmap(relativeTabLayout.getDrawingCache(true));
    	relativeTabLayout.setDrawingCacheEnabled(false);
    	
    	int cropHeight = mainTabLayout.getHeight();
    	int[] position = new int[2];
    	mainTabLayout.getLocationOnScreen(position);
    	int cropTop = position[1];
    	int adTop;
    	// A positive bottom is used as the lower edge; otherwise the ad view's top on screen is
    	// used.
    	if (bottom > 0) {
    		adTop = bottom; 
    	} else {
	    	adView.getLocationOnScreen(position);
	    	adTop = position[1];
    	}
    	// Example: strip top 200 and ad top 1700 give cropBottom 1500, passed with the strip
    	// height to cropBitmap.
    	int cropBottom = adTop-cropTop;
    	return GuiUtil.cropBitmap(bitmap,cropHeight,cropBottom);
    }
    
    public void onWalkEdited(long date, long curDate) {
    	// The receiver and the running service are told only when the edited date is today and the
    	// service is on; other dates just reload.
    	if (date == today && serviceEnabled) {
    		walkReceiver.onTodayEdited();
    		
    		Intent i = new Intent();
        	i.setAction("com.lorsaria.tau.pedometer.EDIT_TODAY_WALK_COUNT");
    		this.sendBroadcast(i);
    	}
        // Pagers are rebuilt to show the new counts, then the day tab moves to curDate.
        loadPagers();
        selectDay(curDate);
    }
    
    public void setDateRange(long walkCount, long duration, long date) {
    	// changeDate may rebuild the adapters, so it runs before updateRange and the new adapters
    	// receive the counts.
    	changeDate(date);
    	for (Iterator i=adapters.iterator(); i.hasNext(); ) {
    		((DataPagerAdapter) i.next()).updateRange(walkCount, duration);
    	}
    	todayWalkCount = walkCount;
    	todayDuration = duration;
    }

    public boolean changeDate(long date) {
    	// A non-positive date, or one equal to today, returns false without any rebuild.
    	if (date > 0 && date != today)
    		return refreshToday();
    		
    	return false;
    }

    public void nextPage(int tab) {
    	tab = clampIndex(tab);
        ViewPager pager = (ViewPager) pagers.get(tab);
        int i = pager.getCurrentItem() + 1;
		// Does nothing when already on the last page; previousPage stops the same way at page 0.
		if (i < pager.getAdapter().getCount())
			pager.setCurrentItem(i);
    }

    public void previousPage(int tab) {
    	tab = clampIndex(tab);
        ViewPager pager = (ViewPager) pagers.get(tab);
        int i = pager.getCurrentItem() - 1;
		if (i >= 0)
			pager.setCurrentItem(i);
    }

    public void toggleService() {
    	Context context = getApplicationContext();
        // Starts or stops the service through ServiceStateManager, flips the flag, and then
        // updates the adapters.
        if (serviceEnabled) {
        	ServiceStateManager.getInstance(context).stopService(context);
        	serviceEnabled = false;
        } else {
        	ServiceStateManager.getInstance(context).startService(context);
        	serviceEnabled = true;
        }
        
        refreshAdapters();
    }
    
    public void enableService() {
        // Acts only when the state really changes, so adapters are not refreshed twice;
        // disableService follows the same rule.
        if (!serviceEnabled) {
        	serviceEnabled = true;
        	refreshAdapters();
        }
    }
    
    public void disableService() {
        if (serviceEnabled) {
        	serviceEnabled = false;
        	refreshAdapters();
        }
    }
    
    /**
     * 今日の 再表示
     * @return　再表示したか（今日になったか）否か。
     */
    public boolean refreshToday() {
        long date = DateUtils2.getTodayKey();
    	if (date != today) {
    		// The page index is read before loadPagers replaces the pagers, so it can be restored
    		// on the rebuilt pager.
    		int index = ((ViewPager) pagers.get(currentTab)).getCurrentItem();
    		loadPagers();

    		today = date;
    		/// 同じタブの選択済みページを表示する
    		ViewPager pager = (ViewPager) pagers.get(currentTab);
    		int count = pager.getAdapter().getCount();
    		// The old index is capped to the new page count, e.g. index 10 with 8 pages becomes 7.
    		if (index >= count)
    			index = count - 1;

    		pager.setCurrentItem(index);
    		return true;
    	}
    	
    	return false;
    }
    
    public void updateTheme() {
    	int oldTheme = themeIndex;
    	resolveThemeIndex();
    	if (oldTheme != themeIndex) {
			// A switch to or from theme 12 is passed on as isDarkChanged so adapters can redraw
			// their whole range; if the theme is unchanged, only the primary page is refreshed.
			boolean isDarkChanged = oldTheme == 12 || themeIndex == 12;
    		
			applyTheme();
			
        	for (Iterator i=adapters.iterator(); i.hasNext(); ) {
        		DataPagerAdapter adapter = (DataPagerAdapter) i.next();
        		adapter.refreshRange(isDarkChanged);
            }
    	} else {
        	for (Iterator i=adapters.iterator(); i.hasNext(); ) {
        		((DataPagerAdapter) i.next()).refreshPrimary();
            }
    	}
    }
    
    /**
     * タブカラーを変更
     */
    public void updateTabColors() {
    	// Resets every tab to the unselected colour with its underline hidden, then highlights
    	// currentTab; skipped when currentTab is outside tabViews.
    	if (currentTab < tabViews.size()) {
        	for(int i=0; i<tabViews.size(); i++) {
        		((TextView) ((View) tabViews.get(i)).findViewById(R.id.tvTabTitle)).setTextColor(getResources().getColor(R.color.tabNoSelectText));
        		((View) tabViews.get(i)).findViewById(R.id.bottomView).setVisibility(View.GONE);
        	}
    		(((TextView) ((View) tabViews.get(currentTab)).findViewById(R.id.tvTabTitle))).setTextColor(getResources().getColor(R.color.white)); 
    		(((View) tabViews.get(currentTab)).findViewById(R.id.bottomView)).setVisibility(View.VISIBLE);
    	}
    }

    public long[] getSelectedRange() {
    	ViewPager pager = (ViewPager) pagers.get(currentTab);
		int pagerIndex = pager.getCurrentItem();
		DataPagerAdapter adapter = (DataPagerAdapter) adapters.get(currentTab);
        // Returns the adapter's pair for the page shown in the current tab.
        return adapter.getPairAt(pagerIndex);
    }
    public int getThemeIndex() { return themeIndex; }
    
    /**
     * キャッシュをすべてクリア
     */
    public void clearPagers() {
    	// Pager views are removed, and each adapter releases its references through the fragment
    	// manager, before both lists are emptied.
    	for (Iterator i=pagers.iterator(); i.hasNext(); ) {
    		((ViewPager) i.next()).removeAllViews();
    	}
    	for (Iterator i=adapters.iterator(); i.hasNext();) {
    		DataPagerAdapter adapter = (DataPagerAdapter) i.next();
    		adapter.clearReferences(getSupportFragmentManager());
    	}
    	adapters.clear();
    	pagers.clear();
    }

    @Override
    public boolean onTouch(View v, MotionEvent me) {
    	if(me.getAction() == MotionEvent.ACTION_DOWN) {
    		// Example: with 315 px tabs, x 700 gives tab 2, while x 1000 gives 3, past the tabs,
    		// which opens the popup menu.
    		int tab = (int)(me.getX() / tabWidth);
    		if(tab < 3) {
	    		// Touching the tab already shown returns false and changes nothing.
	    		if(currentTab == tab)
	    			return false;
	    		currentTab = tab;
	    		updateTabColors();
	    		updatePagerVisibility();
    		} else {
    			int width = GuiUtil.getScreenSize(this)[0];
    			popupWindow.showAsDropDown(v, width+3000, 0);
    		}
    		return true;
    	}
    	return false;
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1032:
			// All three change flags are read before any branch.
			boolean updateDetector = PedometerSettings.getInstance(this).consumeCoreSettingsChanged();
			boolean themeChanged = PedometerSettings.getInstance(this).consumeThemeChanged();
			boolean isFirstDayChanged = PedometerSettings.getInstance(this).consumeFirstDayChanged();
			
			// An imported configuration is handled like an edit of today: a full reload, with the
			// other flags left aside.
			if (PedometerSettings.getInstance(this).consumeConfigImported()) {
				onWalkEdited(today, today);
				break;
			}
			
			// A first-day change rebuilds all pagers and keeps the current page, capped to the new
			// count; otherwise only listeners are refreshed as flagged. The theme is applied in both.
			if (isFirstDayChanged) {
				int currentPage = ((ViewPager) pagers.get(currentTab)).getCurrentItem();
				loadPagers();
				
				ViewPager pager = (ViewPager) pagers.get(currentTab);
    			int count = pager.getAdapter().getCount();
    			if (currentPage >= count)
    				currentPage = count - 1;
				pager.setCurrentItem(currentPage);
				
			} else {
				if (updateDetector) {
					for (Iterator i=adapters.iterator(); i.hasNext(); ) {
						((DataPagerAdapter) i.next()).refreshListeners();
					}
				}
			}
			if (themeChanged) {
				updateTheme();
			}
			break;
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.activity_main);
    	
        // The lists must exist before loadPagers and the other helpers use them.
        adapters = new ArrayList();
        pagers = new ArrayList();

        PedometerSettings.replaceInstance(this);
        // themeIndex must be set before initTabs colours the underlines.
        resolveThemeIndex();
    	
        initTabs();
        initPopupMenu();
        
    	// relativeTabLayout is only assigned here, after initTabs and initPopupMenu have run.
    	relativeTabLayout = (RelativeLayout) findViewById(R.id.relativeTabLayout);
    	relativeTabLayout.setBackgroundResource(GuiUtil.getBackgroundDrawable(themeIndex));

        // When the service is already running, a broadcast asks it for the day's count.
        serviceEnabled = ServiceStateManager.getInstance(this).isRunning();
        if (serviceEnabled) {
        	Intent i = new Intent();
        	i.setAction("com.lorsaria.tau.pedometer.REQUEST_DAY_WALK_COUNT");
    		this.sendBroadcast(i);
        }
    	registerWalkReceiver();

    	// loadPagers sets today before RateHelper and selectDay use it.
    	long todaySteps = loadPagers();
        
        RateHelper.maybePrompt(this, today, todaySteps);
    	
		selectDay(today);
        // Adapters were built with serviceEnabled, and this call makes sure each holds the current
        // value.
        refreshAdapters();

		adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		 
		//AdMob SDKでの広告取得をリクエスト
		adView.setBackgroundColor(Color.TRANSPARENT);
		adView.loadAd(adRequest);
    	
        //初期化処理
        SdkInitializer.init(this);
    }

    @Override
    protected void onDestroy() {
    	adView.destroy();
        super.onDestroy();

        // Cleanup errors are logged and swallowed, so the alarm cancel and receiver unregistration
        // below still run.
        try {
        	DefaultCache.getInstance().clear();
        	DataCache.getInstance().clear();
        	
        	clearPagers();
        	
        	for (int i=0; i<pagers.size(); i++) {
        		relativeTabLayout.removeView((View) pagers.get(i));
        	}        	

        	pagers.clear();
        	pagers = null;
        	adapters = null;
        	
        	relativeTabLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        	relativeTabLayout.removeAllViews();
        	relativeTabLayout = null;
        	
        	settingsLayout.setOnClickListener(null);
        	editLayout.setOnClickListener(null);
        } catch (Exception ex) {
        	Log.e(this.getClass().getName(), "Exception", ex);
        }
    	
    	// Rebuilt exactly as in scheduleHourlyAlarm so that cancel matches the repeating alarm.
    	Intent intervalIntent = new Intent("com.lorsaria.tau.pedometer.ACTION_HOUR_ACTIVITY");
	    PendingIntent sender = PendingIntent.getBroadcast(this, 0, intervalIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    ((AlarmManager)getSystemService(Context.ALARM_SERVICE)).cancel(sender);
    	// Unregisters only when a receiver was registered, then drops the reference.
    	if (walkReceiver != null)
        	unregisterReceiver(walkReceiver);
    	walkReceiver = null;
    }
    
    @Override
    protected void onPause() {
    	adView.pause();
    	super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }

}
