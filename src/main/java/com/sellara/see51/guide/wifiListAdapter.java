/*
 * An adapter over a string list where every row has the same icon and is a CheckedTextView.
 * isSingleChoice and choiceItem are static, so they apply to every instance at once. A change to
 * them shows only after rows are rebound, for example through notifyDataSetChanged.
 */
package com.sellara.see51.guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.fgcms.cmsqr.R;

import java.util.List;

/**
 * Rows of text with an icon. In single-choice mode row choiceItem is checked. Both statics are
 * read when a row is bound.
 */
public class wifiListAdapter extends BaseAdapter {
	/**
	 * Shared by all instances. When false, rows show no radio mark and none is checked.
	 */
	public static boolean isSingleChoice = false;
	public static int choiceItem = 2; // ScanCodeActivity starts on encryption type 2
	private List<String> items;
	private Context context;
	private int iconRes;

	public wifiListAdapter(List<String> items, Context context, int iconRes) {
		this.items = items;
		this.context = context;
		this.iconRes = iconRes;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so every view below is reset on each bind, not only on
		// inflation.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_wifilist, parent, false);
		}
		((ImageView) convertView.findViewById(R.id.wifi_icon)).setImageResource(iconRes);
		CheckedTextView text = (CheckedTextView) convertView.findViewById(R.id.wifi_text);
		text.setText(items.get(position));
		// Passing 0 removes the radio drawable outside single-choice mode.
		text.setCheckMarkDrawable(isSingleChoice ? android.R.drawable.btn_radio : 0);
		// Setting the state every time clears a check left on a recycled row. With choiceItem 2,
		// only the third row is checked.
		text.setChecked(isSingleChoice && position == choiceItem);
		return convertView;
	}
}
