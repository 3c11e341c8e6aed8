// Stand-in for MPAndroidChart (not on Maven Central): only what StatsActivity calls; keeps what is set, draws next to nothing.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
	/**
	 * Only two positions here; the library's enum also has BOTH_SIDED, TOP_INSIDE and
	 * BOTTOM_INSIDE.
	 */
	public enum XAxisPosition { TOP, BOTTOM }

	private XAxisPosition position = XAxisPosition.TOP;
	private boolean drawGridLines = true, centerAxisLabels;
	private float granularity, labelRotationAngle;

	public void setPosition(XAxisPosition position) { this.position = position; }
	public XAxisPosition getPosition() { return position; }
	public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
	public boolean isDrawGridLinesEnabled() { return drawGridLines; }
	public void setGranularity(float granularity) { this.granularity = granularity; }
	public float getGranularity() { return granularity; }
	public void setCenterAxisLabels(boolean enabled) { centerAxisLabels = enabled; }
	public boolean isCenterAxisLabelsEnabled() { return centerAxisLabels; }
	public void setLabelRotationAngle(float angle) { labelRotationAngle = angle; }
	public float getLabelRotationAngle() { return labelRotationAngle; }
}
