package com.sellara.see51.data;

import java.io.Serializable;

/**
 * One pushed alarm: the device it came from, the device's name, the three message fields in the
 * order AppData.OnMsgFun hands them on, and the device's play URL.
 */
public class AlarmInfo implements Serializable {

	private String deviceId;
	private String deviceName;
	private String info1;
	private String info2;
	private String info3;
	private String dataUrl;

	public AlarmInfo(String deviceId, String deviceName, String info1, String info2, String info3, String dataUrl) {
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		this.info1 = info1;
		this.info2 = info2;
		this.info3 = info3;
		this.dataUrl = dataUrl;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
