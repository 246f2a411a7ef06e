/*
 * Draws a step chart on a Canvas whose y grows downward, so getTopY is the baseline near the
 * bottom of the view and getBottomY (0) is the top edge. draw recomputes the scale from the data
 * on each call, then paints axis bands and labels, the filled line, point markers and the
 * selection label, so later layers cover earlier ones. selectedIndex is shared state: touches and
 * select change it and every draw reads it. init must run first, since it creates the paints and
 * derives every margin from the width.
 */
package com.lorsaria.tau.pedometer.gui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Typeface;

import com.lorsaria.tau.pedometer.data.chart.Defaults;

public class GraphRenderer {

	/**
	 * selectedIndex -1 means nothing is selected; chartType is the data mode passed through.
	 */
	protected int width, height, padding, selectedIndex, chartType; 
	private int rightMargin;
	private int pointRadius; 
	private int labelOffset;
	/**
	 * gap stays 0 in this class, so line points are spaced by stepX alone; BarGraphRenderer sets
	 * it.
	 */
	protected float stepX, stepY, labelStep, yLabelStep, gap;

	protected Paint selectedPaint, linePaint, labelPaint;
	private Paint textPaint, fillPaint, edgePaint;
	
	public int findIndexAt(float x, float y, Defaults data, int last){
		int index = -1;
		
		if (x < getLeftX() || x > getRightX() 
				|| y < getBottomY() || y > getTopY()) {
			return index;
		}

		// Rounds to the nearest point; e.g. with stepX 50, a touch 74px right of the left edge
		// gives 1.48, so point 1.
		int position = Math.round((x - getLeftX()) / stepX);
		long[] values = data.getBucketValues();

		// Returns -1 outside the plot or past the last value, -2 when the touched point was
		// already selected and is now cleared, otherwise the new index.
		if (position < values.length) {
			if (selectedIndex == position) {
				selectedIndex = -1;
				index = -2;
			}else{
				selectedIndex = position;
				index = selectedIndex;
			}
		}
		
		return index;
	}
	
	public void setChartType(int chartType){
		this.chartType = chartType;
	}
	
	public void setColors(int fillColor, int textColor, int alpha, int selectedColor){
		fillPaint.setColor(fillColor);
		textPaint.setColor(textColor);
		textPaint.setAlpha(alpha);
		labelPaint.setColor(textColor);
		labelPaint.setAlpha(alpha);
		selectedPaint.setColor(selectedColor);
	}

	public void init(int width, int height, int fillColor, int textColor, int alpha, int selectedColor, int chartType) {
		this.width = width;
		this.height = height;
		this.chartType = chartType;
		// Sizes scale with width; e.g. width 1000 gives rightMargin 50, padding 40, pointRadius 12
		// and labelOffset 5, so the plot starts at x = 160. The integer division happens before
		// Math.round, so fractions are dropped.
		rightMargin  = Math.round(width * 0.05f);
		padding = Math.round(width / 25);
		pointRadius = Math.round(width / 80);
		labelOffset = Math.round(width / 200);
		selectedIndex = -1;
		
		fillPaint = new Paint();
		fillPaint.setColor(fillColor);
		
		textPaint = new Paint();
		textPaint.setColor(textColor);
		textPaint.setAlpha(alpha);
		textPaint.setDither(true);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(padding);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextAlign(Align.RIGHT);

		labelPaint = new Paint(textPaint);
		labelPaint.setTextAlign(Align.CENTER);

		selectedPaint = new Paint(labelPaint);
		selectedPaint.setColor(selectedColor);
		
		linePaint = new Paint();
		linePaint.setColor(Color.WHITE);
		linePaint.setDither(true);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(pointRadius / 2);
		
		edgePaint = new Paint(linePaint);
		edgePaint.setAlpha(204);
		edgePaint.setStrokeWidth(pointRadius / 3);
	}
	
	private void drawAxisLabels(Canvas canvas, Defaults data){
		String[] pointLabels = data.getPointLabels();
		String[] axisLabels = data.getAxisLabels();
		int steps1 = pointLabels.length, steps2 = axisLabels.length;
		float x, y, leftX, rightX, baseY;
		leftX = getLeftX();
		rightX = getRightX();
		baseY = getTopY();
		
		for (int i=0; i < steps2; i++) {
			// Each band spans one yLabelStep of values, and labelOffset leaves a thin gap between
			// bands; the right-aligned labels end just left of the plot edge.
			y = baseY - stepY * (i * yLabelStep);
			float nextY = baseY - stepY * ((i + 1) * yLabelStep);
			canvas.drawRect(leftX, nextY + labelOffset, rightX, y, fillPaint);
			float xOff = textPaint.measureText(axisLabels[i]);
			canvas.drawText(axisLabels[i], leftX - xOff / 10, nextY + padding/2, textPaint);
		}
		
		for (int i=0; i < steps1; i++) {
			// Puts a label after every labelStep entries, at the right edge of that group's last
			// slot, before the data source shifts it.
			x = getLeftX() + (stepX + gap) * ((i + 1)* labelStep) - gap;
			x = data.offsetX(x, stepX);
			canvas.drawText(pointLabels[i], x, getTopY() + padding + padding/2, labelPaint);
		}
	}
	
	protected void drawLine(Canvas canvas, Defaults data){
		long[] pointValues = data.getBucketValues();
		float x1;
		float y1;
		float x2;
		float y2;
		float left = getLeftX();
		float baseY = getTopY();
		int count = pointValues.length;
		Path progressPath = new Path();
		// The fill path starts on the baseline, follows every point and drops back to the baseline
		// under the last one, so fillPaint shades the area under the line. With fewer than two
		// values the loop never runs and only the empty path is drawn.
		progressPath.moveTo(left, baseY);	
		
		for(int i=1;i<count;i++){
			x1 = left + stepX * (i - 1);
			x2 = x1 + stepX;
			y1 = valueToY(pointValues[i-1]);
			y2 = valueToY(pointValues[i]);
			
			canvas.drawLine(x1, y1, x2, y2, linePaint);
			progressPath.lineTo(x1, y1);
			
			// Each edge is drawn once: the left vertical with the first segment, and the baseline
			// and right vertical with the last.
			if(i == 1){
				canvas.drawLine(left, baseY, left, y1, edgePaint);
			}
			
			if(i == (count - 1)){
				canvas.drawLine(left, baseY, x2, baseY, edgePaint);
				canvas.drawLine(x2, y2, x2, baseY, edgePaint);
				progressPath.lineTo(x2, y2);	
				progressPath.lineTo(x2, baseY);	
			}
		}

		canvas.drawPath(progressPath, fillPaint);
	}
	
	protected void updateScale(Defaults data) {
		stepX = getPlotWidth() / data.getEntryCount();
		// Subtracting half a padding makes the axis maximum land padding/2 below the top edge,
		// leaving room above for the selection label.
		stepY = (getPlotHeight() - padding * 0.5f) / data.getAxisMax();
		labelStep = data.getGroupSize();
		yLabelStep = data.getAxisMax() / 6;
	}
	
	public void select(Defaults data, int index){
		// Only the upper bound is checked, so passing -1 clears the selection.
		if(index < data.getBucketValues().length){
			selectedIndex = index;
		}
	}
	
	protected void drawPoints(Canvas canvas, Defaults data){
		long[] values = data.getBucketValues();
		float x;
		float y;
		float left = getLeftX();
		int count = values.length;
		
		for(int i=0;i<count;i++){
			x = left + stepX * i;
			y = valueToY(values[i]);
			
			if (i == selectedIndex) {
				canvas.drawCircle(x, y, pointRadius, selectedPaint);
			}else {
				canvas.drawCircle(x, y, pointRadius, linePaint);
			}
		}
	}
	
	protected void drawSelectionLabel(Canvas canvas, Defaults data) {
		if (selectedIndex >= 0) {
			long[] values = data.getBucketValues();

			long selectedValue = values[selectedIndex];
			float leftX = getLeftX(), rightX = getRightX();
			float pixelX = leftX + stepX * selectedIndex;
			float pixelY = valueToY(selectedValue);
			String label = data.formatValue(selectedValue, chartType);

			// Switches to right alignment when a centred label would run past the plot's right
			// edge; the alignment stays set on selectedPaint.
			if (pixelX + padding / 2 > rightX) {
				selectedPaint.setTextAlign(Align.RIGHT);
			}else {
				selectedPaint.setTextAlign(Align.CENTER);
			}
			canvas.drawText(label, pixelX, pixelY - padding/2, selectedPaint);
		}
	}
	
	public void draw(Canvas canvas, Defaults data){
		canvas.drawARGB(0, 0, 0, 0);

		updateScale(data);
		drawAxisLabels(canvas, data);
		drawLine(canvas, data);
		drawPoints(canvas, data);
		drawSelectionLabel(canvas, data);
	}

	protected float valueToY(long value) {
		return getTopY() - stepY * value;
	}

	protected float getPlotWidth() {
		return getRightX() - getLeftX();		
	}

	protected float getPlotHeight() {
		return getTopY() - getBottomY();
	}

	protected float getLeftX() {
		return padding * 4;
	}

	protected float getTopY() {
		return height - padding * 2;
	}

	protected float getRightX() {
		return width - rightMargin;
	}

	protected float getBottomY() {
		return 0;
	}
}
