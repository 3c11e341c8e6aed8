package com.sellara.see51.ui;

import android.content.Context;
import android.widget.Toast;

import com.sellara.see51.data.Device;
import com.sellara.see51.data.DeviceList;
import com.sellara.see51.data.DeviceLocalInfo;
import com.sellara.see51.service.AppData;

public class GeneralInfoAcy {

	public static void showToast(int resId, Context context) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * After a save: the saved info becomes the device's info, on the device being set and on the
	 * same camera in the LAN list.
	 */
	public static void refreshDeviceInfo(DeviceLocalInfo info) {
		LocalSettingActivity.mDevice.setLocalInfo(info);
		DeviceList list = ((AppData) AppData.mcontext).getLocalList();
		synchronized (list) {
			Device dev = list.getDevice(info.getCamSerial());
			if (dev != null) {
				dev.setLocalInfo(info);
			}
		}
	}
}
