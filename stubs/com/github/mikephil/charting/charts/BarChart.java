// Stand-in for MPAndroidChart (not on Maven Central): only what StatsActivity calls; keeps what is set, draws next to nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;

public class BarChart extends AxisChart<BarData> {
	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BarData getBarData() { return getData(); }

	/**
	 * Moves the bars into groups: entry i of every set goes into group i, which starts at
	 * fromX + i * group width; within a group the sets follow one another.
	 */
	public void groupBars(float fromX, float groupSpace, float barSpace) {
		BarData data = getData();
		int n = data.getDataSetCount();
		float barWidth = data.getBarWidth();
		float groupWidth = n * (barWidth + barSpace) + groupSpace;
		for (int s = 0; s < n; s++) {
			BarDataSet set = data.getDataSetByIndex(s);
			for (int i = 0; i < set.getEntryCount(); i++)
				set.getEntryForIndex(i).setX(fromX + i * groupWidth + groupSpace / 2
						+ s * (barWidth + barSpace) + (barSpace + barWidth) / 2);
		}
	}
}
