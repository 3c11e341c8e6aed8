/*
 * A mutable holder for one device's record as the servers describe it. The id is fixed at
 * construction. Every other field starts null or 0 until its setter is called.
 */
package com.sellara.see51.data;

import java.io.Serializable;

/**
 * A device as the GVAP servers describe it.
 */
public class DeviceSee51Info implements Serializable {

	/**
	 * Final, so a record always stays bound to the id it was created with.
	 */
	private final String deviceID;
	private String deviceName;
	private String hwVersion;
	private String swVersion;
	/**
	 * type and status are 0 until they are set, so a fresh record reads as offline.
	 */
	private int type;
	private String groupid;
	private String remark2;
	private String dataURL;
	private String simid;
	/** 0 is offline. */
	private int status;

	public DeviceSee51Info(String deviceID) {
		this.deviceID = deviceID;
	}

	/**
	 * Returns the id given to the constructor, which never changes.
	 */
	public String getDiviceID() {
		return deviceID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setHwVersion(String hwVersion) {
		this.hwVersion = hwVersion;
	}

	public void setSwVersion(String swVersion) {
		this.swVersion = swVersion;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public void setRemark2(String remark2) {
		this.remark2 = remark2;
	}

	public String getDataURL() {
		return dataURL;
	}

	public void setDataURL(String dataURL) {
		this.dataURL = dataURL;
	}

	public String getSimid() {
		return simid;
	}

	public void setSimid(String simid) {
		this.simid = simid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
