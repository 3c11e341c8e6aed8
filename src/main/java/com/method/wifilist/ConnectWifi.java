/*
 * Wraps a WifiManager to join a network. connect turns Wi-Fi on if it is off, adds a configuration
 * that createConfig builds for the chosen cipher type, then enables that network.
 */
package com.method.wifilist;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins a Wi-Fi network by SSID and password.
 */
public class ConnectWifi {
	public enum WifiCipherType {
		WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS
	}

	private WifiManager wifiManager;

	public ConnectWifi(WifiManager wifiManager) {
		this.wifiManager = wifiManager;
	}

	/** Adds the network and enables it, asking to connect. Returns false when either step fails. */
	public boolean connect(String ssid, String password, WifiCipherType type) {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		int netId = wifiManager.addNetwork(createConfig(ssid, password, type));
		// addNetwork returns -1 on failure, and the short-circuit then skips enableNetwork. A true
		// second argument asks the system to connect to this network, disabling the others.
		return netId != -1 && wifiManager.enableNetwork(netId, true);
	}

	private WifiConfiguration createConfig(String ssid, String password, WifiCipherType type) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration takes a plain-text SSID or key wrapped in double quotes, so home
		// becomes "home".
		config.SSID = "\"" + ssid + "\"";
		switch (type) {
		case WIFICIPHER_WEP:
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		case WIFICIPHER_WPA:
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			break;
		// WIFICIPHER_NOPASS: an open network with no key, and the password is ignored.
		default:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		}
		return config;
	}
}
