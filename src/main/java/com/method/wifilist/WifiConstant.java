package com.method.wifilist;

/**
 * Wi-Fi state kept across the device-setup screens.
 */
public class WifiConstant {
	/** Wi-Fi was off when the setup started and was turned on by it. */
	public static boolean constant_WIFI_OFF = false;
	/** The phone has switched to a device hotspot. */
	public static boolean constant_WIFI_CHENGED = false;
	/** Network id and SSID in use before switching to a device hotspot. */
	public static int constant_NETWORK_ID = -1;
	public static String constant_SSID = null;
}
