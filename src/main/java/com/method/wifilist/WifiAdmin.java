package com.method.wifilist;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Reads the current Wi-Fi connection.
 */
public class WifiAdmin {
	private WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/** The SSID of the current connection, possibly in double quotes; "" when there is none. */
	public String getSSID() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return (info == null || info.getSSID() == null) ? "" : info.getSSID();
	}

	public int getNetworkId() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info == null ? -1 : info.getNetworkId();
	}
}
