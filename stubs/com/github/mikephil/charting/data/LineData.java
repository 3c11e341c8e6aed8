// Stand-in for MPAndroidChart (not on Maven Central): only what StatsActivity calls; keeps what is set, draws next to nothing.
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {
	public LineData(LineDataSet... sets) {
		super(sets);
	}
}
