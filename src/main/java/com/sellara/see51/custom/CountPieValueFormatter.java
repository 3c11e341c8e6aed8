/*
 * Formats pie chart slice values as whole-number text.
 */
package com.sellara.see51.custom;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;

public class CountPieValueFormatter {
    private PieChart pieChart;

    public CountPieValueFormatter(final PieChart pieChart) {
        this.pieChart = pieChart;
    }
    public String getPieLabel(float value, PieEntry pieEntry) {
        // The cast truncates toward zero, so 3.9 is shown as "3" and -2.7 as "-2".
        return String.valueOf((int)value);
    }
}
