/*
 * Represents one device, described by a LAN record, a remote record or both, plus optional DVR, RF
 * and 3G details. getID and the snapshot path prefer the LAN record's camera serial, while
 * getPlayURL prefers the remote record's data URL and otherwise falls back to the play IP. That IP
 * is worked out when the LAN record is set together with the sender's address. The snapshot image
 * is loaded from the working path's snapshot folder, with a drawable resource ID as the default.
 */
package com.sellara.see51.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.fgcms.cmsqr.R;
import com.sellara.see51.protocal.RFPackage;
import com.sellara.see51.service.AppData;

import java.io.File;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class Device implements Serializable {

	private DVRLocalInfo dvrInfo;
	private DeviceSee51Info see51Info;
	private DeviceLocalInfo localInfo;// IPC in lan
	private String playIP;
	private RFPackage rfInfo;
	private Device3GShortParam dev3gInfo;
	private Device3GInfo local3GInfo;
	/**
	 * Not serialized; holds either a Bitmap or an Integer resource ID, and is null after
	 * deserialization until loadSnapImage runs.
	 */
	private transient Object snapImage;
	
	final int DEV_TYPE_LAN=1;
	public Device()
	{		
	}
	
	/**
	 * The LAN serial wins when both records are set; returns null when neither is set.
	 */
	public String getID() {
		String szRet = null;
		if (localInfo != null) {
			szRet = localInfo.getCamSerial();
		} else if (see51Info != null) {
			szRet = see51Info.getDiviceID();
		} 
		return szRet;
	}
	
	
	/**
	 * Uses the opposite order from getID: the remote data URL wins when both records are set.
	 */
	public String getPlayURL() {
		String szRet = null;
		if (see51Info != null)
		{    
			szRet = see51Info.getDataURL();
		} else if (localInfo != null) {
			szRet = getPlayIP();
		} 
		return szRet;
	}


	/**
	 * Has no effect when there is no remote record.
	 */
	public void setDevStatus(int nStatus, String URLString)
	{
		if (see51Info != null) {
			see51Info.setStatus(nStatus);
			see51Info.setDataURL(URLString);
		} 
	}
	
	public DeviceLocalInfo getLocalInfo() {
		return localInfo;
	}
	public void setLocalInfo(DeviceLocalInfo localInfo) {
		this.localInfo = localInfo;
	}
	public DVRLocalInfo getDvrInfo() {
		return dvrInfo;
	}
	public void setDvrInfo(DVRLocalInfo dvrInfo) {
		this.dvrInfo = dvrInfo;
	}	
	
	public RFPackage getRFInfo() {
		return rfInfo;
	}
	public void setRFInfo(RFPackage info) {
		this.rfInfo = info;
	}	
	
	public Device3GShortParam get3GParam() {
		return dev3gInfo;
	}
	public void set3GParam(Device3GShortParam info) {
		this.dev3gInfo = info;
	}
	
	public Device3GInfo getLocal3GInfo() {
		return local3GInfo;
	}
	public void setLocal3GInfo(Device3GInfo local3GInfo) {
		this.local3GInfo = local3GInfo;
	}
	public void setLocal3GInfo(Device3GInfo local3GInfo, SocketAddress addr) {
		this.local3GInfo = local3GInfo;
	}



	/**
	 * The sender address must be an InetSocketAddress, or the cast throws ClassCastException. The
	 * play IP becomes the sender's address when it matches the reported device or WiFi IP, or when
	 * it equals the fixed literal below; otherwise it is taken from the reported device IP string.
	 */
	public void setLocalInfo(DeviceLocalInfo localInfo, SocketAddress addr) {


		this.localInfo = localInfo;

		String szRemouteIP = ((InetSocketAddress)addr).getAddress().getHostAddress();		
		if(this.localInfo.getDeviceIP().equals(szRemouteIP) || this.localInfo.getWiFiIP().equals(szRemouteIP))
		{
			playIP = szRemouteIP;
		}
		else if (szRemouteIP.equals("192.168.100.100"))
		{
			playIP = szRemouteIP;
		}		
		else
		{
			// pull the IPv4 address out of the reported device IP string
			String regexString = ".*?(\\d{1,3}(\\.\\d{1,3}){3}).*";
			playIP = this.localInfo.getDeviceIP().replaceAll(regexString, "$1");
		}
	}

	public DeviceSee51Info getSee51Info() {
		return see51Info;
	}

	public void setSee51Info(DeviceSee51Info see51Info) {
		Log.e("setSee51Info","see51Info:"+see51Info);
		this.see51Info = see51Info;
	}

	private String getPlayIP()
	{
		return playIP;
	}

	/**
	 * Uses the same ID preference as getID but falls back to an empty string, giving a path ending
	 * in "snapshot/.jpg" when neither record is set.
	 */
	public String getImgUrl() {
		String szDeviceId = "";
		if (localInfo != null) {
			szDeviceId = localInfo.getCamSerial();
		} else if (see51Info != null) {
			szDeviceId = see51Info.getDiviceID();
		} 
		return AppData.getWokringPath() + "snapshot" + File.separator + szDeviceId + ".jpg";
	}
	
	/**
	 * Reloads the image from disk on every call rather than reusing the cached value.
	 */
	public Object getSnapImage() {
		loadSnapImage();
		return snapImage;
	}
	public void loadSnapImage() {
		// The default is the drawable's resource ID, autoboxed to an Integer, which callers get
		// whenever no usable file is found.
		Object image = R.drawable.cam_default_icon;
		String snapsPath = AppData.getWokringPath() + "snapshot" + File.separator;
		if (snapsPath != null && snapsPath.length() > 0) {
			String szDeviceId = "";
			if (localInfo != null) {
				szDeviceId = localInfo.getCamSerial();
			} else if (see51Info != null) {
				szDeviceId = see51Info.getDiviceID();
			} 
			String filename = snapsPath + szDeviceId + ".jpg";
	        File f = new File(filename);
	        try {
	        	if (f.exists()) {
	        		BitmapFactory.Options options = new BitmapFactory.Options();
	        		// RGB_565 uses 2 bytes per pixel instead of the 4 used by ARGB_8888, halving
	        		// the bitmap's memory.
	        		options.inPreferredConfig = Bitmap.Config.RGB_565;
	        		options.inPurgeable=true;
	        		options.inInputShareable= true;
					Bitmap bitmap = BitmapFactory.decodeFile(filename,options);
					// decodeFile returns null for a file it cannot decode, in which case the
					// default resource ID is kept.
					if(bitmap != null){
						image = bitmap;
					}
				}	
			}catch (OutOfMemoryError e) {
				image = R.drawable.cam_default_icon;
				e.printStackTrace();
			}
		}
		snapImage = image;
	}
}
