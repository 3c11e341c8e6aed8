// Stand-in for MPAndroidChart (not on Maven Central): only what StatsActivity calls; keeps what is set, draws next to nothing.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class ChartData<T extends DataSet<?>> {
	private final List<T> sets;

	@SafeVarargs
	public ChartData(T... sets) {
		this.sets = Arrays.asList(sets);
	}

	public int getDataSetCount() { return sets.size(); }
	public T getDataSetByIndex(int i) { return sets.get(i); }
	public T getMaxEntryCountSet() {
		T max = null;
		for (T s : sets)
			if (max == null || s.getEntryCount() > max.getEntryCount())
				max = s;
		return max;
	}
	public void setValueTextSize(float size) { for (T s : sets) s.setValueTextSize(size); }
	public void setValueTextColor(int color) { for (T s : sets) s.setValueTextColor(color); }
}
