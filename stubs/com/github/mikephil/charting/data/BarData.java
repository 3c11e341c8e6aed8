// Stand-in for MPAndroidChart (not on Maven Central): only what StatsActivity calls; keeps what is set, draws next to nothing.
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {
	private float barWidth = 0.85f;

	public BarData(BarDataSet... sets) {
		super(sets);
	}

	public void setBarWidth(float width) { barWidth = width; }
	public float getBarWidth() { return barWidth; }
}
