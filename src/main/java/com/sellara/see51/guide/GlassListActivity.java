/*
 * Scans nearby Wi-Fi networks and splits their SSIDs into device hotspots (12 characters, starting
 * with a, b or c) and all other networks. It lists the hotspots, and when the user picks one and
 * presses next, it joins that hotspot. Once the joined SSID matches the pick, it opens
 * GuideSetWifi with the selected id and the other networks. Turning Wi-Fi on, checking the
 * connection and moving to the next screen run as delayed mGHandler messages (1, 2, 3). The three
 * SSID lists are cleared and refilled on every scan.
 */
package com.sellara.see51.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fgcms.cmsqr.R;
import com.method.wifilist.ConnectWifi;
import com.method.wifilist.WifiAdmin;
import com.method.wifilist.WifiConstant;
import com.sellara.see51.adapter.SmartIdAdapter;

import java.util.ArrayList;
import java.util.List;

public class GlassListActivity extends Activity implements View.OnClickListener{
	public static String TAG = GlassListActivity.class.getSimpleName();
	/**
	 * Static, so it is shared by all instances. It is set from the selected text when next is
	 * pressed, read by connectRunnable, and compared with the current SSID in message 2.
	 */
	public static String GlassId = null;
	private ProgressBar waitProgress;
	private TextView ssidTex; 
	private ListView glassList;
	private ImageButton glassrefreshBtn;
	private ArrayList<String> allSsidList;
	private ArrayList<String> glassSsidList;
	private ArrayList<String> localwifiList;
	private SmartIdAdapter myAdapter;
	private ImageView glassback;
	private Button glassnextBtn;
	private ProgressBar glassProgressBar;
	private WifiManager mWifiManager;
	private Handler glassConnectHandler= null;
	private String curssid =null;
	private int networkid = 0;
	/**
	 * Set when message 3 starts the next screen. onResume then clears the selection and rescans.
	 */
	private boolean isJumped= false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_glass_list);
		allSsidList = new ArrayList<String>();
		glassSsidList = new ArrayList<String>();
		localwifiList = new ArrayList<String>();
		glassConnectHandler = new Handler();
		// findview must run before checkWifi, which may show glassProgressBar. checkWifi must run
		// before getCurWifiInfo and setDevListView because it assigns mWifiManager.
		findview();
		checkWifi();
		getCurWifiInfo();
		setDevListView();
	}
	/**
	 * If Wi-Fi is off, this turns it on and posts message 1 after 3 s. That message repeats this
	 * check until Wi-Fi reports enabled, then builds the list.
	 */
	private void checkWifi() {
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!mWifiManager.isWifiEnabled()) {
			System.out.println("wifi is off");
			WifiConstant.constant_WIFI_OFF = true;
			glassProgressBar.setVisibility(View.VISIBLE);
			mWifiManager.setWifiEnabled(true);
			mGHandler.sendEmptyMessageDelayed(1,3000);
		}
	}
	private void findview(){
		glassback = (ImageView)findViewById(R.id.glassactivityback);
		ssidTex = (TextView)findViewById(R.id.ssidtext);
		glassList = (ListView)findViewById(R.id.glassList);
		glassrefreshBtn = (ImageButton)findViewById(R.id.glassrefreshBtn);
		glassnextBtn = (Button)findViewById(R.id.glassnextBtn);
		glassProgressBar = (ProgressBar)findViewById(R.id.glassprogressBar);
		glassrefreshBtn.setOnClickListener(this);
		glassback.setOnClickListener(this);
		glassnextBtn.setOnClickListener(this);
	}
	Handler mGHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 1:
				if (!mWifiManager.isWifiEnabled()) {
					checkWifi();
				}else{
					setDevListView();
				}
				break;
			case 2:
				WifiAdmin wifiAdmin = new WifiAdmin(getApplicationContext());
				// Strips every double quote, so a quoted "abc" compares equal to the plain abc in
				// GlassId.
				String str = wifiAdmin.getSSID().replace("\"", "");
				if(str.equals(GlassId)){
					Log.i(TAG, "--" + GlassId + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
					WifiConstant.constant_WIFI_CHENGED = true;
					mGHandler.sendMessageDelayed(mGHandler.obtainMessage(3), 3000);
					Log.i(TAG, "--\ufffd\u04f3\ufffd3s");
				}else{
					// Cancels any connect attempt still queued, then clicks next again. That
					// reposts connectRunnable with the current ssidTex text, so attempts repeat
					// about every 2 s until the SSID matches.
					glassConnectHandler.removeCallbacks(connectRunnable);
					glassnextBtn.performClick();
				}
				break;
			case 3:
				isJumped = true;
				glassProgressBar.setVisibility(View.GONE);
				Intent intent = new Intent();
				// Only the non-device networks from the last scan are passed on, together with the
				// selected device id.
				intent.putStringArrayListExtra("localwifi",localwifiList);
				intent.setClass(getApplicationContext(), GuideSetWifi.class);
				String glassID = ssidTex.getText().toString();
				intent.putExtra("DeviceId", glassID);	
				intent.putExtra("isAp", true);
				intent.putExtra("fromGlass", true);
				GlassListActivity.this.finish();
				startActivity(intent);
				break;
			}
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		if (isJumped) {
			isJumped = false;
			ssidTex.setText("");
			refresh();
		}
	}
	public void setDevListView() {
		getGlasswifiList();
		// With no device hotspot found, the previous adapter stays in place, and a visible
		// progress bar stays visible.
		if (glassSsidList.isEmpty())
			return;
		glassProgressBar.setVisibility(View.GONE);
		// A separate copy, so the click listener's positions still match what is shown after later
		// scans clear glassSsidList.
		final ArrayList<String> list = new ArrayList<String>();
		for (String ssid : glassSsidList) {
			list.add(ssid);
		}
		myAdapter = new SmartIdAdapter(list, GlassListActivity.this);
		glassList.setAdapter(myAdapter);
		glassList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ssidTex.setText(list.get(position));
				glassnextBtn.setVisibility(View.VISIBLE);
			}

		});
	}
	public void getGlasswifiList() {
		allSsidList.clear();
		glassSsidList.clear();
		localwifiList.clear();
		mWifiManager.startScan();
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// getScanResults returns the results of the last completed scan, which need not be the one
		// just requested.
		List<ScanResult> mWifiList = mWifiManager.getScanResults();
		if (mWifiList != null) {
			for (ScanResult scan : mWifiList) {
				allSsidList.add(scan.SSID);
			}
		}
		for (int i = 0; i < allSsidList.size(); i++) {
			String flagString = allSsidList.get(i);
			try {
				// Device hotspots: 12 characters starting with a, b or c
				if (((flagString.substring(0, 1).equals("a"))
						   | (flagString.substring(0, 1).equals("b"))
						   | (flagString.substring(0, 1).equals("c")))
						   & (flagString.length() == 12)) {
					glassSsidList.add(flagString);
					Log.i(TAG, "--getSsidList:" + flagString);
				}else{
					localwifiList.add(flagString);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public void getCurWifiInfo() {
		if (mWifiManager.isWifiEnabled()) {
			WifiAdmin wifiAdmin = new WifiAdmin(getApplicationContext());
			curssid = wifiAdmin.getSSID().replace("\"", "");
			networkid = wifiAdmin.getNetworkId();
			// Stores the network the phone was on before joining a device, in WifiConstant's
			// static fields.
			WifiConstant.constant_NETWORK_ID = networkid;
			WifiConstant.constant_SSID = curssid;
		}
	}
	public void refresh() {
		// The list is rebuilt only when Wi-Fi is enabled and the active connected network is
		// Wi-Fi. Otherwise the list is left as it is.
		if (!mWifiManager.isWifiEnabled()) {
			glassProgressBar.setVisibility(View.GONE);
			return;
		}
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = connManager.getActiveNetworkInfo();
		if (netinfo == null || !netinfo.isConnected())
			return;
		int nettype = connManager.getActiveNetworkInfo().getType();
		if (nettype == ConnectivityManager.TYPE_WIFI) {
			setDevListView();
		}
	}
	/**
	 * Posted to a main-thread Handler. After requesting the WPA join, it schedules message 2 two
	 * seconds later to check which SSID is actually connected.
	 */
	private Runnable connectRunnable = new Runnable() {
		@Override
		public void run() {
			ConnectWifi mwifi = new ConnectWifi(mWifiManager);
			mwifi.connect(GlassId, "12345678",
					ConnectWifi.WifiCipherType.WIFICIPHER_WPA);
			mGHandler.sendEmptyMessageDelayed(2,2000);
		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.glassactivityback:
			backMainActivity();
			break;
		case R.id.glassrefreshBtn:
			refresh();
			break;
		case R.id.glassnextBtn:
			glassProgressBar.setVisibility(View.VISIBLE);
			// Stores the chosen SSID in GlassId, where connectRunnable reads it and message 2
			// compares against it.
			GlassId = (String) ssidTex.getText();
			glassConnectHandler.post(connectRunnable);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onDestroy() {
		// Stops the connect attempts and checks still queued for this screen.
		glassConnectHandler.removeCallbacks(connectRunnable);
		mGHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	/**
	 * Closes the screen and plays the system slide-left/slide-right transition.
	 */
	private void backMainActivity(){
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
}
