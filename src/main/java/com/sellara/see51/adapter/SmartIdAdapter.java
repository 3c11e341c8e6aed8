package com.sellara.see51.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row per SSID.
 */
public class SmartIdAdapter extends BaseAdapter {
	private ArrayList<String> ssids;
	private Context context;

	public SmartIdAdapter(ArrayList<String> ssids, Context context) {
		this.ssids = ssids;
		this.context = context;
	}

	@Override
	public int getCount() {
		return ssids.size();
	}

	@Override
	public Object getItem(int position) {
		return ssids.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(ssids.get(position));
		return convertView;
	}
}
