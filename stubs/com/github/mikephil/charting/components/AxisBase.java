// Stand-in for MPAndroidChart (not on Maven Central): only what StatsActivity calls; keeps what is set, draws next to nothing.
package com.github.mikephil.charting.components;

public abstract class AxisBase {
	private boolean enabled = true;
	private float axisMinimum = Float.NaN, axisMaximum = Float.NaN;

	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public boolean isEnabled() { return enabled; }
	public void setAxisMinimum(float min) { axisMinimum = min; }
	public float getAxisMinimum() { return axisMinimum; }
	public void setAxisMaximum(float max) { axisMaximum = max; }
	public float getAxisMaximum() { return axisMaximum; }
}
