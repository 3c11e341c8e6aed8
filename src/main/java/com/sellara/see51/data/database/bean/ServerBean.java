package com.sellara.see51.data.database.bean;

/**
 * One server address row of the About screens.
 */
public class ServerBean {
	private String ip;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
}
