package com.sellara.see51.data.database.bean;

/**
 * A device's position, raw GPS until HttpUtil.changeGps writes the Baidu-converted one.
 */
public class DeviceGps {
	private volatile String longitude;
	private volatile String latitude;

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
}
