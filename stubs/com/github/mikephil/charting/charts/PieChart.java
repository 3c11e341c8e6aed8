// Stand-in for MPAndroidChart (not on Maven Central): only what StatsActivity calls; keeps what is set, draws next to nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

/** The look setters are accepted and ignored: this stand-in draws no slices. */
public class PieChart extends Chart<PieData> {
	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUsePercentValues(boolean enabled) {}
	public void setDragDecelerationFrictionCoef(float coef) {}
	public void setDrawHoleEnabled(boolean enabled) {}
	public void setHoleColor(int color) {}
	public void setTransparentCircleColor(int color) {}
	public void setTransparentCircleAlpha(int alpha) {}
	public void setHoleRadius(float percent) {}
	public void setTransparentCircleRadius(float percent) {}
	public void setDrawCenterText(boolean enabled) {}
	public void setRotationAngle(float angle) {}
	public void setRotationEnabled(boolean enabled) {}
	public void setHighlightPerTapEnabled(boolean enabled) {}
	public void setEntryLabelColor(int color) {}
}
