package com.sellara.see51.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sellara.see51.data.Device;
import com.sellara.see51.data.DeviceList;
import com.sellara.see51.service.AppData;

import java.util.ArrayList;
import java.util.List;

/**
 * Device list screen: the account's devices, then those found on the LAN; a tap opens the device's
 * settings. GVAPService resets its refresh-reply counter before each list request.
 */
public class FavoriteFragment extends Fragment {
	public static int refreshCallBackNum = 0;
	private final List<Device> devices = new ArrayList<Device>();
	private ArrayAdapter<String> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(getActivity(), LocalSettingActivity.class).putExtra("device", devices.get(position)));
			}
		});
		// the account screen hides the search entry; the device list brings it back
		MainActivity.searchBtn.setVisibility(View.VISIBLE);
		refresh();
		return list;
	}

	@Override
	public void onDestroyView() {
		adapter = null;
		super.onDestroyView();
	}

	/** Redraws the rows from the lists, while the list shows. */
	public void refresh() {
		if (adapter == null)
			return;
		AppData appData = (AppData) getActivity().getApplication();
		devices.clear();
		adapter.clear();
		add(appData.getAccountInfo().getDevList());
		add(appData.getLocalList());
	}

	private void add(DeviceList list) {
		synchronized (list) {
			for (Device dev : list) {
				String name = dev.getSee51Info() != null ? dev.getSee51Info().getDeviceName() : dev.getID();
				devices.add(dev);
				adapter.add(name + "  " + dev.getID());
			}
		}
	}
}
