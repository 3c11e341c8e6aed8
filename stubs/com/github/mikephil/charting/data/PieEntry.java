// Stand-in for MPAndroidChart (not on Maven Central): only what StatsActivity calls; keeps what is set, draws next to nothing.
package com.github.mikephil.charting.data;

/** A slice: its value is the entry's y. */
public class PieEntry extends Entry {
	private final String label;

	public PieEntry(float value, String label) {
		super(0, value);
		this.label = label;
	}

	public float getValue() { return getY(); }
	public String getLabel() { return label; }
}
