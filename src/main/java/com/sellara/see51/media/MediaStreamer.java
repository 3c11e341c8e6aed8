/*
 * Abstract, serializable base for one device media connection. The constructor parses a
 * "host:port" address, and subclasses supply open/close, timed video and audio fetches, and
 * camera, alarm, SOS and definition controls. VideoFrame wraps either a TUTK AVFrame or a raw
 * header-plus-payload packet. Intercom, audio pipe and listener hooks have empty defaults so a
 * subclass overrides only what it supports. A registered MediaEventListener is kept in
 * dataListener for subclasses to report timeouts and disconnects.
 */
package com.sellara.see51.media;

import com.sellara.see51.listener.OnAVQSetListener;
import com.sellara.see51.listener.OnAlarmEnableListener;
import com.sellara.see51.listener.OnIntercomListener;
import com.sellara.see51.listener.OnPipeIOExceptionListener;
import com.tutk.IOTC.AVFrame;

import java.io.PipedOutputStream;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Map;

abstract public class MediaStreamer implements Serializable
{
	public static enum MediaEvent
	{
		CONN_TIME_OUT("time out"), CONN_DISCONNECT("disconnected");
		private String what;
		private MediaEvent(String str)
		{
			what = str;
		}
		public String toString()
		{
			return what;
		}
	}

	public interface MediaEventListener
	{
		public void OnMediaDataException(MediaEvent e);
	}

	public class VideoFrame
	{
		private String szVersion;
		private boolean keyFrame;
		private boolean alarmFrame;
		private int dataSize;
		private int frameRate;
		private long timeStamp;
		private int videoCap;
		private byte[] dataBuf;

		public VideoFrame(AVFrame avFrame)
		{
			// A null frame leaves every field at its default (false, 0, null); alarmFrame and
			// videoCap are never set from an AVFrame.
			if (avFrame != null)
			{
				keyFrame = avFrame.isIFrame();
				dataSize = avFrame.getFrmSize();
				timeStamp = avFrame.getTimeStamp();
				dataBuf = avFrame.getFrmData();
				frameRate = avFrame.getFrameRate();
			}

		}

		/**
		 * Reads a 28-byte header of seven big-endian ints (ByteBuffer's default order) before the
		 * payload. The first int's low byte gives the key-frame flag and its next byte the alarm
		 * flag, followed by a reserved int, size, frame rate, timestamp, video cap and another
		 * reserved int. A buffer shorter than the header makes getInt itself throw
		 * BufferUnderflowException.
		 */
		public VideoFrame(byte[] buf)
		{
			if (buf != null){
				ByteBuffer byteBuffer = ByteBuffer.wrap(buf);
				int nTmp = byteBuffer.getInt();
				keyFrame = (nTmp & 0x000000FF) != 0;
				alarmFrame = (nTmp & 0x0000FF00) != 0;
				byteBuffer.getInt(); //预留
				dataSize = byteBuffer.getInt();
				frameRate = byteBuffer.getInt();
				// Masks to an unsigned value, so a raw -1 becomes 4294967295 rather than a
				// negative long.
				timeStamp = byteBuffer.getInt() & 0xFFFFFFFFL;
				videoCap = byteBuffer.getInt();
				byteBuffer.getInt(); //预留
				// Rejects a negative size or one larger than the bytes left, e.g. 100 declared
				// with 60 remaining, before allocating; the exception goes to the caller.
				if (dataSize < 0 || dataSize > byteBuffer.remaining())
					throw new BufferUnderflowException();
				dataBuf = new byte[dataSize];
				byteBuffer.get(dataBuf);
			}
		}

		public String getSzVersion()
		{
			return szVersion;
		}

		public boolean isKeyFrame()
		{
			return keyFrame;
		}

		public int getDataSize()
		{
			return dataSize;
		}

		public int getFrameRate()
		{
			return frameRate;
		}

		public long getTimeStamp()
		{
			return timeStamp;
		}

		public int getVideoCap()
		{
			return videoCap;
		}
		
		public boolean isAlarmFrame()
		{
			return alarmFrame;
		}
		
		public byte[] getFrameData()
		{
			return dataBuf;
		}
	}

	public String GethostAddr()
	{
		return hostAddr;
	}

	public int m_nDefinitionCurrent;
	public int m_bAlarmEnable;

	final int DATA_BUFFER_SIZE = 9792000;

	protected Map<String, String> paramMap; // param map for constructor
	protected String hostAddr;
	protected int port;
	protected MediaEventListener dataListener;

	public MediaStreamer(String url, Map<String, String> param)
	{
		String[] arrayStr = url.split(":");
		hostAddr = arrayStr[0];
		if (arrayStr.length > 1)
			port = Integer.parseInt(arrayStr[1]);
		paramMap = param;
	}

	abstract public boolean open();
	
	abstract public void close();

	abstract public VideoFrame getOneVideoFrame(int timeOut);

	/**
	 * Passes -1 as timeOut; its meaning is left to the subclass, as is that of getOneAudioPack().
	 */
	public VideoFrame getOneVideoFrame()
	{
		return getOneVideoFrame(-1);
	};

	abstract public byte[] getOneAudioPack(int timeOut);

	public byte[] getOneAudioPack()
	{
		return getOneAudioPack(-1);
	};

	abstract public void setAudio(boolean enable);

	abstract public void setVideo(boolean enable);

	abstract public void setInterCom(boolean enable); // 打开或关闭对讲功能

	abstract public void resetbInterCom(); // 重置对讲状态

	abstract public void turnLeft(); // 转向左

	abstract public void turnRight(); // 转向右
	
	abstract public void rollUp(); // 转向上

	abstract public void rollDown();  // 转向下

	abstract public void SetPrePos(int position); // 设置预置点

	abstract public void GotoPrePos(int position); // 跳转到对应预置点
	
	abstract public void DelPrePos(int preset); // 删除对应预置点
	
	abstract public void zoomIn(); //放大

	abstract public void zoomOut(); //缩小

	abstract public void focusIn(); //前后焦距

	abstract public void focusOut(); //前后焦距

	abstract public void flipH(); //左右翻转

	abstract public void flipV(); //上下翻转

	abstract public void scanH(); //水平扫描

	abstract public void scanV(); //垂直扫描

	public abstract void scanStop(); //停止扫描

	abstract public void restPtz();//全部重置
	
	abstract public void zoomInPosition(int x, int y);//小区域放大
	
	abstract public void SendSos(int type);//发送sos信号
	
	abstract public void setAlarmEnable();//Alarm硬件报警
	
	abstract public void getAlarmEnable();//获取alarm状态

	abstract public void setDefinition();//高清标清码流切换

	public void setMediaDataListener(MediaEventListener listener)
	{
		dataListener = listener;
	}

	public void sendAudioData(byte [] audioData){};
	public void stopIntercomm(){};
	public void createAudioStream(){};
	/**
	 * The default returns null, so a caller must handle null when the subclass does not override
	 * it.
	 */
	public PipedOutputStream getAudioStream(){return null;};
	public void closeAudioStream(){};
	public void setOnIntercomListener(OnIntercomListener mOnIntercomListener) {};
	public void setOnAlarmEnableListener(OnAlarmEnableListener mOnAlarmEnalbeListener) {};
	public void setOnAVQSetListener(OnAVQSetListener mOnAVQSetListener) {};
	public void setOnPipeIOExceptionListener(OnPipeIOExceptionListener l) {};
}
