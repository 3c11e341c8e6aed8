// Stand-in for MPAndroidChart (not on Maven Central): only what StatsActivity calls; keeps what is set, draws next to nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

/** A chart with an x axis and a left and right y axis. */
public abstract class AxisChart<T extends ChartData<?>> extends Chart<T> {
	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private boolean scaleXEnabled = true, scaleYEnabled = true;

	public AxisChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XAxis getXAxis() { return xAxis; }
	public YAxis getAxisLeft() { return axisLeft; }
	public YAxis getAxisRight() { return axisRight; }
	public void setScaleEnabled(boolean enabled) { scaleXEnabled = scaleYEnabled = enabled; }
	public void setScaleXEnabled(boolean enabled) { scaleXEnabled = enabled; }
	public void setScaleYEnabled(boolean enabled) { scaleYEnabled = enabled; }
	public boolean isScaleXEnabled() { return scaleXEnabled; }
	public boolean isScaleYEnabled() { return scaleYEnabled; }
}
