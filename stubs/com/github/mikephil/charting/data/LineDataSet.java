// Stand-in for MPAndroidChart (not on Maven Central): only what StatsActivity calls; keeps what is set, draws next to nothing.
package com.github.mikephil.charting.data;

import java.util.List;

/** The look setters are accepted and ignored: the stand-in draws no lines. */
public class LineDataSet extends DataSet<Entry> {
	public LineDataSet(List<Entry> entries, String label) {
		super(entries, label);
	}

	public void setCircleColor(int color) {}
	public void setLineWidth(float width) {}
	public void setCircleRadius(float radius) {}
	public void setDrawCircleHole(boolean enabled) {}
	public void setDrawFilled(boolean enabled) {}
	public void setFormLineWidth(float width) {}
	public void setFormSize(float size) {}
	public void setFillColor(int color) {}
}
