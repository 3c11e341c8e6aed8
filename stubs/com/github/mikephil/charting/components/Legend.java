// Stand-in for MPAndroidChart (not on Maven Central): only what StatsActivity calls; keeps what is set, draws next to nothing.
package com.github.mikephil.charting.components;

/**
 * Unlike the library's Legend, this one extends no ComponentBase, so it carries no enabled flag,
 * offsets, text size or text color.
 */
public class Legend {
	public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }
	public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
	public enum LegendOrientation { HORIZONTAL, VERTICAL }

	private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
	private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
	private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
	private boolean drawInside;
	private float yEntrySpace, formSize = 8f;

	public void setVerticalAlignment(LegendVerticalAlignment a) { verticalAlignment = a; }
	public LegendVerticalAlignment getVerticalAlignment() { return verticalAlignment; }
	public void setHorizontalAlignment(LegendHorizontalAlignment a) { horizontalAlignment = a; }
	public LegendHorizontalAlignment getHorizontalAlignment() { return horizontalAlignment; }
	public void setOrientation(LegendOrientation o) { orientation = o; }
	public LegendOrientation getOrientation() { return orientation; }
	public void setDrawInside(boolean inside) { drawInside = inside; }
	public boolean isDrawInsideEnabled() { return drawInside; }
	public void setYEntrySpace(float space) { yEntrySpace = space; }
	public float getYEntrySpace() { return yEntrySpace; }
	public void setFormSize(float size) { formSize = size; }
	public float getFormSize() { return formSize; }
}
