package com.sellara.see51.media;

import com.sellara.see51.data.DeviceLocalInfo;
import com.sellara.see51.listener.OnSetDevInfoListener;
import com.sellara.see51.protocal.SSPPackage;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The stream to one device that reads and sets its settings. The param "Id" is the device's id.
 */
public class RemoteInteractionStreamer extends LocalMediaStreamer
{
	private OnSetDevInfoListener mOnSetDevInfoListener;
	private transient BlockingQueue<DeviceLocalInfo> devInfos = new ArrayBlockingQueue<DeviceLocalInfo>(1);

	public RemoteInteractionStreamer(String url, Map<String, String> params)
	{
		super(url, params, "0");
	}

	public String getDevId()
	{
		return paramMap.get("Id");
	}

	public void setOnSetDevInfoListener(OnSetDevInfoListener l)
	{
		mOnSetDevInfoListener = l;
	}

	/** The device's answer calls onSetDevInfoSuccess or onSetDevInfoFailed. */
	public void setDevInfo(DeviceLocalInfo info)
	{
		SSPPackage pack = new SSPPackage(SSPPackage.CMD_SET_DEVINFO);
		pack.setBody(info.toBytes());
		send(pack);
	}

	/** Asks the device for its current settings and waits for them; null after timeOut ms. */
	public DeviceLocalInfo getDevInfo(int timeOut)
	{
		devInfos.clear();
		send(new SSPPackage(SSPPackage.CMD_GET_DEVINFO));
		try {
			return devInfos.poll(timeOut, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	@Override
	protected void onPackage(SSPPackage pack) throws IOException
	{
		OnSetDevInfoListener l = mOnSetDevInfoListener;
		if (pack.getCommand() == SSPPackage.CMD_GET_DEVINFO) {
			devInfos.offer(DeviceLocalInfo.fromBytes(pack.getBody()));
		} else if (pack.getCommand() == SSPPackage.CMD_SET_DEVINFO) {
			if (l == null)
				return;
			if (pack.isOK())
				l.onSetDevInfoSuccess();
			else
				l.onSetDevInfoFailed();
		} else {
			super.onPackage(pack);
		}
	}
}
