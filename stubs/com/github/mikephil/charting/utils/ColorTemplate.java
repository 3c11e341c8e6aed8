// Stand-in for MPAndroidChart (not on Maven Central): only what StatsActivity calls; keeps what is set, draws next to nothing.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
	/** Android's holo blue (#33B5E5). */
	public static int getHoloBlue() {
		return Color.rgb(51, 181, 229);
	}
}
