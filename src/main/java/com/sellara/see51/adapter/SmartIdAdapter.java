/*
 * Shows each SSID in the list as one text row using the platform's simple one-line layout.
 */
package com.sellara.see51.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * One row per SSID.
 */
public class SmartIdAdapter extends ArrayAdapter<String> {

	public SmartIdAdapter(ArrayList<String> ssids, Context context) {
		super(context, android.R.layout.simple_list_item_1, ssids);
	}
}
