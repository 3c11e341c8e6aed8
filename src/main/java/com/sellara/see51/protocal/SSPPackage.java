package com.sellara.see51.protocal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One package of the LAN device protocol, the same frame over TCP and in a UDP datagram:
 * int command, int length + "name=value\n" parameter text (UTF-8), int length + body bytes
 * (big-endian ints). A reply carries the request's command and the parameter "Result".
 */
public class SSPPackage {
	/** Device port, for UDP (search, settings, Wi-Fi) and TCP (streams). */
	public static final int DEVICE_PORT = 8630;

	public static final int CMD_GET_DEVINFO = 1; // reply body: DeviceLocalInfo
	public static final int CMD_SET_DEVINFO = 2; // body: DeviceLocalInfo
	public static final int CMD_INTERCOM = 3; // "Intercom" On/Off
	public static final int CMD_AUDIO_DATA = 4; // body: one audio frame (either way), no reply
	public static final int CMD_VIDEO_FRAME = 5; // from the device, body as MediaStreamer.VideoFrame(byte[])
	public static final int CMD_AUDIO = 6; // "Audio" On/Off: the device sends its audio or stops
	public static final int CMD_PTZ = 10; // "Command_Param" a PTZ_CMD
	public static final int CMD_SEARCH = 20; // UDP, reply body: DeviceLocalInfo
	public static final int CMD_SET_WIFI = 21; // UDP, "Ssid", "Password"

	public static final String RESULT = "Result";
	public static final String OK = "OK";

	public enum PTZ_CMD {
		SET_RFID_CLIENT_SOS_REQ
	}

	private final int command;
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private byte[] body = new byte[0];

	public SSPPackage(int command) {
		this.command = command;
	}

	public int getCommand() {
		return command;
	}

	public void addParam(String name, String value) {
		params.put(name, value);
	}

	public void addParam(String name, Object value) {
		params.put(name, String.valueOf(value));
	}

	public String getParam(String name) {
		return params.get(name);
	}

	public boolean isOK() {
		return OK.equals(params.get(RESULT));
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public void write(OutputStream os) throws IOException {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		byte[] head = text.toString().getBytes("UTF-8");
		DataOutputStream out = new DataOutputStream(os);
		out.writeInt(command);
		out.writeInt(head.length);
		out.write(head);
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}

	public static SSPPackage read(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is);
		SSPPackage pack = new SSPPackage(in.readInt());
		byte[] head = new byte[in.readInt()];
		in.readFully(head);
		for (String line : new String(head, "UTF-8").split("\n")) {
			int i = line.indexOf('=');
			if (i > 0) {
				pack.params.put(line.substring(0, i), line.substring(i + 1));
			}
		}
		pack.body = new byte[in.readInt()];
		in.readFully(pack.body);
		return pack;
	}

	public byte[] toBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			write(bos);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bos.toByteArray();
	}

	public static SSPPackage fromBytes(byte[] buf, int length) throws IOException {
		return read(new ByteArrayInputStream(buf, 0, length));
	}
}
