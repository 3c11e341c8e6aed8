package com.sellara.see51.data;

/**
 * The cloud server's login token and the time it was received.
 */
public class CloudTemp {
	private static final CloudTemp instance = new CloudTemp();
	private volatile long recordTime;
	private volatile String cloudToken;

	public static CloudTemp instance() {
		return instance;
	}

	public void setRecordTime(long recordTime) {
		this.recordTime = recordTime;
	}

	public String getCloudToken() {
		return cloudToken;
	}

	public void setCloudToken(String cloudToken) {
		this.cloudToken = cloudToken;
	}
}
