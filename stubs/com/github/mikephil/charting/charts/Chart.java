// Stand-in for MPAndroidChart (not on Maven Central): only what StatsActivity calls; keeps what is set, draws next to nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;

/**
 * Extends View, whereas the library's Chart extends ViewGroup.
 */
public abstract class Chart<T extends ChartData<?>> extends View {
	private T data;
	/**
	 * Empty by default here; the library starts with the no-data text "No chart data available."
	 */
	private String noDataText = "";
	private Description description = new Description();
	private final Legend legend = new Legend();
	private final float[] extraOffsets = new float[4];
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Chart(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(32);
	}

	public void setData(T data) { this.data = data; }
	public T getData() { return data; }
	public void setNoDataText(String text) { noDataText = text; }
	public String getNoDataText() { return noDataText; }
	public Description getDescription() { return description; }
	public void setDescription(Description description) { this.description = description; }
	public Legend getLegend() { return legend; }

	/** left, top, right, bottom */
	public void setExtraOffsets(float left, float top, float right, float bottom) {
		extraOffsets[0] = left; extraOffsets[1] = top; extraOffsets[2] = right; extraOffsets[3] = bottom;
	}
	public void setExtraLeftOffset(float offset) { extraOffsets[0] = offset; }
	public void setExtraRightOffset(float offset) { extraOffsets[2] = offset; }
	public float[] getExtraOffsets() { return extraOffsets.clone(); }

	/** Plain rendering: the no-data text, or the description and the number of data sets. */
	@Override
	protected void onDraw(Canvas canvas) {
		String s = data == null ? noDataText
				: (description.isEnabled() ? description.getText() + " " : "") + data.getDataSetCount();
		canvas.drawText(s, 10, getHeight() / 2f, paint);
	}
}
