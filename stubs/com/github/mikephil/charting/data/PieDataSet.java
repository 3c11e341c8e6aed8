// Stand-in for MPAndroidChart (not on Maven Central): only what StatsActivity calls; keeps what is set, draws next to nothing.
package com.github.mikephil.charting.data;

import java.util.List;

/** The look setters are accepted and ignored: the stand-in draws no slices. */
public class PieDataSet extends DataSet<PieEntry> {
	public enum ValuePosition { INSIDE_SLICE, OUTSIDE_SLICE }

	public PieDataSet(List<PieEntry> entries, String label) {
		super(entries, label);
	}

	public void setSliceSpace(float space) {}
	public void setSelectionShift(float shift) {}
	public void setValueLinePart1OffsetPercentage(float percent) {}
	public void setValueLinePart1Length(float length) {}
	public void setValueLinePart2Length(float length) {}
	public void setYValuePosition(ValuePosition position) {}
}
