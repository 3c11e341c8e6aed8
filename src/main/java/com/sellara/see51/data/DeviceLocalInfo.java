/*
 * Holds a LAN camera's three strings and eleven numeric settings. It turns them into a flat byte
 * form with DataOutputStream and reads them back with DataInputStream. equals and hashCode both
 * work on that byte form, so two objects are equal exactly when all fields encode alike. clone is
 * a field-by-field copy, which is enough because every field is a String or a primitive.
 */
package com.sellara.see51.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A LAN camera's identity and settings, as the device reports them. toBytes/fromBytes are its
 * encoding in the LAN protocol (the body of an SSPPackage), for both the app and the device.
 */
public class DeviceLocalInfo implements Serializable, Cloneable {
	/**
	 * The strings start as "" and must stay non-null, since writeUTF throws NullPointerException
	 * on null. A null here would break toBytes, equals and hashCode.
	 */
	private String camSerial = "";
	private String deviceIP = "";
	private String wiFiIP = "";
	private byte deviceTriggerFCC;
	private byte deviceShowCrossTarget;
	private byte deviceShowGlobalTemp;
	private byte devicePalletteType;
	private byte compensition;
	private byte deviceTiltXThresh;
	private byte deviceTiltYThresh;
	private byte deviceLowTemThresh;
	/**
	 * This is the only two-byte field. It is written last, after the ten single bytes, not in
	 * declaration order.
	 */
	private short deviceHighTemThresh;
	private byte deviceLowHumThresh;
	private byte deviceHighHumThresh;

	public DeviceLocalInfo() {
	}

	public DeviceLocalInfo(String camSerial) {
		this.camSerial = camSerial;
	}

	/**
	 * Layout: camSerial, deviceIP and wiFiIP as writeUTF strings (a 2-byte big-endian length, then
	 * modified UTF-8), then ten single bytes, then deviceHighTemThresh as a big-endian short. With
	 * all strings empty this is 3*2 + 10 + 2 = 18 bytes.
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			out.writeUTF(camSerial);
			out.writeUTF(deviceIP);
			out.writeUTF(wiFiIP);
			// The order must match fromBytes: the two humidity bytes follow deviceLowTemThresh,
			// and the high temperature threshold goes to the end.
			out.write(new byte[] { deviceTriggerFCC, deviceShowCrossTarget, deviceShowGlobalTemp,
					devicePalletteType, compensition, deviceTiltXThresh, deviceTiltYThresh,
					deviceLowTemThresh, deviceLowHumThresh, deviceHighHumThresh });
			out.writeShort(deviceHighTemThresh);
		} catch (IOException e) {
			// Writing to a ByteArrayOutputStream raises no I/O error, but writeUTF throws
			// UTFDataFormatException (an IOException) for a string whose encoding exceeds 65535
			// bytes, and that lands here.
			throw new IllegalStateException(e);
		}
		return bos.toByteArray();
	}

	/**
	 * Reads fields in exactly the order toBytes writes them. A buffer shorter than that layout
	 * throws EOFException, and any bytes past the end are ignored.
	 */
	public static DeviceLocalInfo fromBytes(byte[] buf) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
		DeviceLocalInfo info = new DeviceLocalInfo(in.readUTF());
		info.deviceIP = in.readUTF();
		info.wiFiIP = in.readUTF();
		info.deviceTriggerFCC = in.readByte();
		info.deviceShowCrossTarget = in.readByte();
		info.deviceShowGlobalTemp = in.readByte();
		info.devicePalletteType = in.readByte();
		info.compensition = in.readByte();
		info.deviceTiltXThresh = in.readByte();
		info.deviceTiltYThresh = in.readByte();
		info.deviceLowTemThresh = in.readByte();
		info.deviceLowHumThresh = in.readByte();
		info.deviceHighHumThresh = in.readByte();
		info.deviceHighTemThresh = in.readShort();
		return info;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		// Every field, including all thresholds, takes part in the comparison, and each call
		// encodes both objects afresh.
		return o instanceof DeviceLocalInfo && Arrays.equals(toBytes(), ((DeviceLocalInfo) o).toBytes());
	}

	@Override
	public int hashCode() {
		// Matches equals because both come from the same encoding. An object changed after being
		// used as a hash key will hash differently.
		return Arrays.hashCode(toBytes());
	}

	public String getCamSerial() {
		return camSerial;
	}

	public void setCamSerial(String camSerial) {
		this.camSerial = camSerial;
	}

	public String getDeviceIP() {
		return deviceIP;
	}

	public void setDeviceIP(String deviceIP) {
		this.deviceIP = deviceIP;
	}

	public String getWiFiIP() {
		return wiFiIP;
	}

	public void setWiFiIP(String wiFiIP) {
		this.wiFiIP = wiFiIP;
	}

	public byte getDeviceTriggerFCC() {
		return deviceTriggerFCC;
	}

	public void setDeviceTriggerFCC(byte value) {
		deviceTriggerFCC = value;
	}

	public byte getDeviceShowCrossTarget() {
		return deviceShowCrossTarget;
	}

	public void setDeviceShowCrossTarget(byte value) {
		deviceShowCrossTarget = value;
	}

	public byte getDeviceShowGlobalTemp() {
		return deviceShowGlobalTemp;
	}

	public void setDeviceShowGlobalTemp(byte value) {
		deviceShowGlobalTemp = value;
	}

	public byte getDevicePalletteType() {
		return devicePalletteType;
	}

	public void setDevicePalletteType(byte value) {
		devicePalletteType = value;
	}

	/** 0..255, as the screen shows it; the byte is stored with a cast. */
	public int GetCompensition() {
		// Masking undoes sign extension: a stored (byte) 200 is -56 and comes back as 200.
		return compensition & 0xFF;
	}

	/**
	 * Takes the raw byte, so a screen value of 255 passed with a cast is stored as -1 and read
	 * back as 255.
	 */
	public void SetCompensition(byte value) {
		compensition = value;
	}

	public byte getDeviceTiltXThresh() {
		return deviceTiltXThresh;
	}

	public void setDeviceTiltXThresh(byte value) {
		deviceTiltXThresh = value;
	}

	public byte getDeviceTiltYThresh() {
		return deviceTiltYThresh;
	}

	public void setDeviceTiltYThresh(byte value) {
		deviceTiltYThresh = value;
	}

	public byte getDeviceLowTemThresh() {
		return deviceLowTemThresh;
	}

	public void setDeviceLowTemThresh(byte value) {
		deviceLowTemThresh = value;
	}

	public short getDeviceHighTemThresh() {
		return deviceHighTemThresh;
	}

	public void setDeviceHighTemThresh(short value) {
		deviceHighTemThresh = value;
	}

	public byte getDeviceLowHumThresh() {
		return deviceLowHumThresh;
	}

	public void setDeviceLowHumThresh(byte value) {
		deviceLowHumThresh = value;
	}

	public byte getDeviceHighHumThresh() {
		return deviceHighHumThresh;
	}

	public void setDeviceHighHumThresh(byte value) {
		deviceHighHumThresh = value;
	}
}
