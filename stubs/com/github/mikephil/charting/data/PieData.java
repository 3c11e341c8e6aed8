// Stand-in for MPAndroidChart (not on Maven Central): only what StatsActivity calls; keeps what is set, draws next to nothing.
package com.github.mikephil.charting.data;

public class PieData extends ChartData<PieDataSet> {
	public PieData(PieDataSet set) {
		super(set);
	}

	public PieDataSet getDataSet() { return getDataSetByIndex(0); }
}
