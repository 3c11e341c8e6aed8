// Stand-in for MPAndroidChart (not on Maven Central): only what StatsActivity calls; keeps what is set, draws next to nothing.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
	public enum YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

	private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
	private int labelCount = 6;
	private boolean forceLabels;
	private float spaceTop = 10f;

	public void setLabelCount(int count, boolean force) { labelCount = count; forceLabels = force; }
	public int getLabelCount() { return labelCount; }
	public boolean isForceLabelsEnabled() { return forceLabels; }
	public void setPosition(YAxisLabelPosition position) { this.position = position; }
	public YAxisLabelPosition getLabelPosition() { return position; }
	public void setSpaceTop(float percent) { spaceTop = percent; }
	public float getSpaceTop() { return spaceTop; }
}
