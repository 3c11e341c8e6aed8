// Stand-in for MPAndroidChart (not on Maven Central): only what StatsActivity calls; keeps what is set, draws next to nothing.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
	public BarEntry(float x, float y) {
		super(x, y);
	}
}
