/*
 * An Activity that lists the SSIDs from the "localwifi" extra and fills the SSID field from the
 * tapped row. On the button it sends that SSID and the typed password through the application's
 * LocalService. The result arrives through a listener set just before sending. showResult posts it
 * to the UI thread, and onDestroy clears the listener.
 */
package com.sellara.see51.guide;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fgcms.cmsqr.R;
import com.sellara.see51.adapter.SmartIdAdapter;
import com.sellara.see51.data.DeviceLocalInfo;
import com.sellara.see51.service.AppData;
import com.sellara.see51.service.LocalService;

import java.util.ArrayList;

/**
 * Opened by GlassListActivity once the phone is on the device's hotspot: the user picks the home
 * network (extra "localwifi") and types its password, which are sent to the device over the LAN.
 */
public class GuideSetWifi extends Activity {
	private TextView ssidTx, resultTx;
	private EditText pwdEdit;
	private AppData appData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_setwifi);
		appData = (AppData) getApplication();
		// May be null when the extra is absent. The list then gets no adapter, so no row can be
		// tapped.
		final ArrayList<String> localwifi = getIntent().getStringArrayListExtra("localwifi");
		((TextView) findViewById(R.id.deviceIdTx)).setText(getIntent().getStringExtra("DeviceId"));
		ssidTx = (TextView) findViewById(R.id.wifiSsidTx);
		pwdEdit = (EditText) findViewById(R.id.wifiPwdEdit);
		resultTx = (TextView) findViewById(R.id.setWifiResultTx);
		ListView list = (ListView) findViewById(R.id.localWifiList);
		if (localwifi != null) {
			list.setAdapter(new SmartIdAdapter(localwifi, this));
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the same list that the adapter shows.
				ssidTx.setText(localwifi.get(position));
			}
		});
		((Button) findViewById(R.id.setWifiBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendWifi();
			}
		});
	}

	private void sendWifi() {
		String ssid = ssidTx.getText().toString();
		// An SSID must be picked from the list first; the password may be empty.
		if (ssid.equals("")) {
			Toast.makeText(this, "请选择网络", Toast.LENGTH_SHORT).show();
			return;
		}
		LocalService localService = appData.getLocalService();
		// The listener is set before the request goes out, so it is in place when the answer comes
		// back.
		localService.setListener(new LocalService.OnSetDeviceListener() {
			@Override
			public void onSetDeviceSucess(DeviceLocalInfo info) {
				showResult("设置成功");
			}

			@Override
			public void onSetDeviceFailed(DeviceLocalInfo info) {
				showResult("设置失败");
			}
		});
		localService.setDeviceWifi(ssid, pwdEdit.getText().toString());
	}

	private void showResult(final String msg) {
		// Lets the listener callbacks run on any thread, since views can only be changed on the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resultTx.setText(msg);
				Toast.makeText(GuideSetWifi.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Drops the listener so the service no longer calls into this finished activity.
		appData.getLocalService().setListener(null);
		super.onDestroy();
	}
}
