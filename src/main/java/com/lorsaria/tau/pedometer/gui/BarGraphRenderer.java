/*
 * Draws the chart as one bar per bucket value. It reuses GraphRenderer's scaling, axis bands and
 * labels, but replaces the line with rectangles, drops the point markers and centres the selection
 * label over the chosen bar. updateScale splits the plot width into bars and gaps, and both
 * drawLine and drawSelectionLabel place a bar at its index times stepX plus gap.
 */
package com.lorsaria.tau.pedometer.gui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;

import com.lorsaria.tau.pedometer.data.chart.Defaults;

public class BarGraphRenderer extends GraphRenderer {

	@Override
	public int findIndexAt(float x, float y, Defaults data, int last){
		int index = -1;
		
		if (x < getLeftX() || x > getRightX() || y < getBottomY() || y > getTopY()) {
			return index;
		}

		float touchX = x - getLeftX();
		float graphWidth = getRightX() - getLeftX();
		long[] values = data.getBucketValues();

		// Maps the touch to a bar by splitting the plot width into equal slots, one per value;
		// e.g. a 500px plot with 10 values gives 50px slots, so a touch 120px in lands in slot 2.
		int position = (int) (touchX / (graphWidth / values.length));
		
		// Slots after last return -1 and change nothing; tapping the selected bar again clears it
		// and returns -2.
		if(position < values.length && position <= last){
			if(selectedIndex == position){
				selectedIndex = -1;
				index = -2;
			}else{
				selectedIndex = position;
				index = selectedIndex;
			}
		}

		return index;
	}

	@Override
	protected void drawLine(Canvas canvas, Defaults data){
		long[] pointValues = data.getBucketValues();
		Paint barPaint = new Paint();
		barPaint.setColor(Color.WHITE);
		barPaint.setAlpha(204);
		
		float start = getLeftX(), left, right, bottom = getTopY();
		RectF rect = new RectF();
		int count = pointValues.length;
		
		for(int i=1;i<=count;i++){
			left = start + stepX * (i - 1) + gap * (i - 1);
			right = left + stepX;
			rect.set(left, valueToY(pointValues[i-1]), right, bottom);

			if ((i-1) == selectedIndex) {
				canvas.drawRect(rect, selectedPaint);
			}else{
				canvas.drawRect(rect, barPaint);
			}
		}
	}
	
	@Override
	protected void updateScale(Defaults data) {
		super.updateScale(data);
		
		// gap is a fifth of the step the base class computed, then stepX shrinks so the bars and
		// the gaps between them fill the width exactly; e.g. 500px and 10 entries give gap 10 and
		// stepX (500 - 90) / 10 = 41.
		gap =  stepX * 0.2f;
		stepX = (getPlotWidth() - gap * (data.getEntryCount() - 1)) / data.getEntryCount();
	}
	
	@Override
	protected void drawPoints(Canvas canvas, Defaults data){
	}
	
	@Override
	protected void drawSelectionLabel(Canvas canvas, Defaults data) {
		if (selectedIndex >= 0) {
			long[] values = data.getBucketValues();

			long selectedValue = values[selectedIndex];
			float leftX = getLeftX(), rightX = getRightX();
			float pixelX = leftX + stepX * selectedIndex + gap * selectedIndex + stepX / 2;
			float pixelY = valueToY(selectedValue);
			String label = data.formatValue(selectedValue, chartType);

			if (pixelX + padding / 2 > rightX) {
				selectedPaint.setTextAlign(Align.RIGHT);
			}else {
				selectedPaint.setTextAlign(Align.CENTER);
			}
			canvas.drawText(label, pixelX, pixelY - padding / 2, selectedPaint);
		}
	}
}
