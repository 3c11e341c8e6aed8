// Stand-in for MPAndroidChart (not on Maven Central): only what StatsActivity calls; keeps what is set, draws next to nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;

public class LineChart extends AxisChart<LineData> {
	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
