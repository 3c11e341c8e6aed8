// Stand-in for MPAndroidChart (not on Maven Central): only what StatsActivity calls; keeps what is set, draws next to nothing.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class DataSet<E extends Entry> {
	private final List<E> entries;
	private final String label;
	private List<Integer> colors = new ArrayList<Integer>();
	private int valueTextColor;
	private float valueTextSize;

	public DataSet(List<E> entries, String label) {
		this.entries = entries;
		this.label = label;
	}

	public String getLabel() { return label; }
	public int getEntryCount() { return entries.size(); }
	public E getEntryForIndex(int i) { return entries.get(i); }
	public void setColor(int color) { colors = new ArrayList<Integer>(); colors.add(color); }
	public void setColors(List<Integer> colors) { this.colors = colors; }
	public List<Integer> getColors() { return colors; }
	public void setValueTextColor(int color) { valueTextColor = color; }
	public int getValueTextColor() { return valueTextColor; }
	public void setValueTextSize(float size) { valueTextSize = size; }
	public float getValueTextSize() { return valueTextSize; }
	/** Look only: the stand-in draws no icons. */
	public void setDrawIcons(boolean enabled) {}
}
