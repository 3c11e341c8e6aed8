/*
 * Holds fixed ports and host lists for two servers, plus a control-server URL read once from the
 * see51.iocServerUrl system property, with a built-in default.
 */
package com.sellara.see51.serviceconfig;

public class ServiceConfig {
	public static final int REG_SERVER_PORT = 5560;
	public static final int USER_SERVER_PORT = 5590;

	public static final String IocServerUrl = System.getProperty("see51.iocServerUrl", "http://203.0.113.10:2000");
	public static final String[] USER_SERVER_ADDR = { "reg.hostone.example",};
	public static final String[] REG_SERVER_ADDR = {"reg.hostone.example",};
}
