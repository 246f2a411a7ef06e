/*
 * Custom View that pairs a chart data source with a renderer and draws them in onDraw. init picks
 * the pair from dataType, reads the size from the layout params and applies the theme colours.
 * Until init has run, ready stays false and onDraw draws nothing. The other public methods forward
 * to the data source or the renderer, so they need init first.
 */
package com.lorsaria.tau.pedometer.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.lorsaria.tau.pedometer.data.Interval;
import com.lorsaria.tau.pedometer.data.chart.DailyData;
import com.lorsaria.tau.pedometer.data.chart.Defaults;
import com.lorsaria.tau.pedometer.data.chart.DataSource;
import com.lorsaria.tau.pedometer.data.chart.MonthlyData;
import com.lorsaria.tau.pedometer.R;

public class GraphView extends View {
	private boolean ready = false;

	private GraphRenderer renderer;
	private Defaults data;
	private int width;
	private int height;
	
	public GraphView(Context context) {
		super(context);
	}
	
	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// returns {textColor, alpha, lineColor, fillColor} for the given theme position
	private int[] getColors(int position){
		// Themes 0 to 3 and the default keep alpha 102 and the graph text colour; themes 4 to 12
		// use alpha 180, and only theme 12 changes the fill colour.
		int[] colors = new int[4];
		int alpha = 102, fillColor = getResources().getColor(R.color.graphBackground);
		int textColor, lineColor;		
		
		switch (position) {
        case 0:
        	textColor = getResources().getColor(R.color.graphText);
    		lineColor=  getResources().getColor(R.color.tabBottomSunrise2);
            break;
        case 1:
            textColor = getResources().getColor(R.color.graphText);
    		lineColor=  getResources().getColor(R.color.tabBottomSunrise1);
            break;
        case 2:
            textColor = getResources().getColor(R.color.graphText);
    		lineColor=  getResources().getColor(R.color.tabBottomSeiten1);
            break;
        case 3:
        	textColor = getResources().getColor(R.color.graphText);
    		lineColor=  getResources().getColor(R.color.tabBottomSeiten2);
            break;
        case 4:
        	textColor = getResources().getColor(R.color.graphBackground);
        	lineColor =  getResources().getColor(R.color.tabBottomYuyake);
        	alpha = 180;
            break;
        case 5:
        	textColor = getResources().getColor(R.color.graphBackground);
        	lineColor =  getResources().getColor(R.color.tabBottomYugure);
        	alpha = 180;
            break;
        case 6:
        	textColor = getResources().getColor(R.color.graphBackground);
        	lineColor =  getResources().getColor(R.color.tabBottomYozora);
        	alpha = 180;
            break;
        case 7:
        	textColor = getResources().getColor(R.color.white);
        	lineColor =  getResources().getColor(R.color.tabBottomMan1);
        	alpha = 180;
        	
            break;
        case 8:
            textColor = getResources().getColor(R.color.white);
        	lineColor =  getResources().getColor(R.color.tabBottomMan2);
        	alpha = 180;
            break;
        case 9:
            textColor = getResources().getColor(R.color.white);
        	lineColor =  getResources().getColor(R.color.tabBottomMan3);
        	alpha = 180;
            break;
        case 10:
        	textColor = getResources().getColor(R.color.white);
        	lineColor =  getResources().getColor(R.color.tabBottomWoman1);
        	alpha = 180;
            break; 
        case 11:
        	textColor = getResources().getColor(R.color.white);
        	lineColor =  getResources().getColor(R.color.tabBottomWoman2);
        	alpha = 180;
            break;
        case 12:
        	textColor = getResources().getColor(R.color.blue);
    		lineColor=  getResources().getColor(R.color.tabBottomSimple);
    		fillColor = getResources().getColor(R.color.graphBackground2);
            alpha = 180;
            break;
        default:
        	textColor = getResources().getColor(R.color.graphText);
    		lineColor=  getResources().getColor(R.color.tabBottomSeiten1);
        }	
		
		colors[0] = textColor;
		colors[1] = alpha;
		colors[2] = lineColor;
		colors[3] = fillColor;
		
		return colors;
	}

	public int findIndexAt(float x, float y, int last){
		// Passes on the renderer's result: -1 for a miss, -2 for a cleared selection, otherwise
		// the selected index; only the bar renderer applies last.
		return renderer.findIndexAt(x, y, data, last);
	}
	
	public void applyColors(int position){
		int[] colors = getColors(position);
		// The theme's line colour becomes the renderer's selected colour, while the plain line
		// keeps the white set in GraphRenderer.init.
		renderer.setColors(colors[3], colors[0], colors[1], colors[2]);
	}
	
	public void setDataMode(Context context, int chartType){
		data.updateValues(context, chartType);
		renderer.setChartType(chartType);
	}
	
	public void init(Context context, int dataType, Interval[] intervals, int themeIndex, long startTime, int chartType, int startIndex){
		// The size comes straight from the layout params, so they must hold explicit pixel sizes;
		// MATCH_PARENT or WRAP_CONTENT would give negative values.
		width = getLayoutParams().width;
		height = getLayoutParams().height;
		
		// 0 draws a line graph, 1 and 2 draw bar graphs
		if(dataType == 0){
			data = new DailyData();
			renderer = new GraphRenderer();
		}else if(dataType == 1){
			data = new MonthlyData();
			renderer = new BarGraphRenderer();
		}else if(dataType == 2){
			data = new DataSource();
			renderer = new BarGraphRenderer();
		}
		
		// A dataType outside 0 to 2 leaves data and renderer as they were, which is null on a
		// first call.
		data.init(context, intervals, startTime, chartType, startIndex);
		
		int[] colors = getColors(themeIndex);		
		renderer.init(width, height, colors[3], colors[0], colors[1], colors[2], chartType);
		// Set only after both objects are built, so onDraw skips drawing until then.
		ready = true;
	}

	public void loadRange(Context context, long steps, long duration, int entryNo, int chartType){
		data.updateRecord(context, steps, duration, entryNo, chartType);
	}
	
	public void loadData(Context context, boolean isMetric, int chartType){
		data.refreshDecimals(context, isMetric, chartType);
	}

	public void setSelected(int index){
		renderer.select(data, index);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(ready){
			renderer.draw(canvas, data);
		}
	}
}
