/*
 * Talks to a LAN camera over one TCP socket using two threads. open starts a sender thread that
 * connects, starts a reader thread on the same socket, then writes the queued packages from outbox
 * until stopped. The reader turns each incoming package into a queued video frame, a queued audio
 * packet or an intercom callback. Consumers pull these with getOneVideoFrame and getOneAudioPack.
 * A failed connect or a broken link while running is reported to dataListener as CONN_DISCONNECT.
 * The pan, tilt, zoom, preset and alarm methods do nothing here.
 */
package com.sellara.see51.media;

import android.util.Log;

import com.sellara.see51.listener.OnIntercomListener;
import com.sellara.see51.protocal.SSPPackage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A stream to a LAN camera over TCP, speaking SSPPackage. A URL without a port uses the device's
 * own port. open() connects on a worker thread, so it may be called on the UI thread; requests
 * made before the connection is up wait in a queue and go out in order.
 */
public class LocalMediaStreamer extends MediaStreamer
{
	private static final String TAG = "LocalMediaStreamer";
	/**
	 * Capacity of the video queue and of the audio queue.
	 */
	public static final int MAX_CACHED_FRAMES = 16;

	protected String channel;
	private OnIntercomListener mOnIntercomListener;
	private transient Socket socket;
	private transient Thread sendThread;
	/**
	 * Unbounded, so send never blocks or drops, and packages queued before the socket connects are
	 * written once it is up.
	 */
	private transient BlockingQueue<SSPPackage> outbox = new LinkedBlockingQueue<SSPPackage>();
	private transient BlockingQueue<VideoFrame> videoFrames = new ArrayBlockingQueue<VideoFrame>(MAX_CACHED_FRAMES);
	private transient BlockingQueue<byte[]> audioFrames = new ArrayBlockingQueue<byte[]>(MAX_CACHED_FRAMES);
	/**
	 * Starts true so the first open launches the threads. Once set again, it tells the loops and
	 * error handlers that a stop was asked.
	 */
	private volatile boolean bStop = true;
	/** Set by setInterCom(true); audio data is sent only while it is set. */
	private volatile boolean enableIntercomm;

	/**
	 * channel: the stream channel asked for (DevMp3Activity passes "1").
	 */
	public LocalMediaStreamer(String url, Map<String, String> params, String channel)
	{
		super(url, params);
		// A port of 0 means the URL named none, so the device port from SSPPackage is used.
		if (port == 0)
			port = SSPPackage.DEVICE_PORT;
		this.channel = channel;
	}

	@Override
	public boolean open()
	{
		// A second open while running does nothing. open reports true even when the later connect
		// fails; that failure goes to dataListener instead.
		if (!bStop)
			return true;
		bStop = false;
		sendThread = new Thread(new Runnable() {
			@Override
			public void run()
			{
				sendLoop();
			}
		}, TAG);
		sendThread.start();
		return true;
	}

	private void sendLoop()
	{
		try {
			final Socket s = new Socket(hostAddr, port);
			socket = s;
			// Reading gets its own thread because the sender spends its time blocked in
			// outbox.take().
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					readLoop(s);
				}
			}, TAG + "-read").start();
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			while (!bStop) {
				// take blocks until a package is queued. close interrupts this thread to end the
				// wait with InterruptedException.
				outbox.take().write(out);
			}
		} catch (IOException e) {
			Log.e(TAG, "connection to " + hostAddr + ":" + port, e);
			// An error after close comes from the closed socket, so it is not reported.
			if (!bStop && dataListener != null)
				dataListener.OnMediaDataException(MediaEvent.CONN_DISCONNECT);
		} catch (InterruptedException e) {
			// closed
		}
		// Reached on every exit, so a connection error also leaves bStop set and the socket
		// closed.
		close();
	}

	private void readLoop(Socket s)
	{
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			// Ends when bStop is set or when read throws, which happens once close shuts the
			// socket.
			while (!bStop) {
				onPackage(SSPPackage.read(in));
			}
		} catch (IOException e) {
			if (!bStop && dataListener != null)
				dataListener.OnMediaDataException(MediaEvent.CONN_DISCONNECT);
		}
	}

	/** Handles one package from the device; called on the reading thread. */
	protected void onPackage(SSPPackage pack) throws IOException
	{
		// Commands not listed here are ignored. RemoteInteractionStreamer overrides this method
		// and passes the commands it doesn't handle on to it.
		switch (pack.getCommand()) {
		// With 16 frames waiting, the offer fails. The queue is then cleared and the new frame is
		// dropped too, so the consumer resumes with the next frame.
		case SSPPackage.CMD_VIDEO_FRAME:
			// a full queue is emptied, as TutkMediaStreamer does
			if (!videoFrames.offer(new VideoFrame(pack.getBody())))
				videoFrames.clear();
			break;
		case SSPPackage.CMD_AUDIO_DATA:
			// When 16 packets are waiting, the new audio packet is dropped and the queued ones are
			// kept.
			audioFrames.offer(pack.getBody());
			break;
		case SSPPackage.CMD_INTERCOM:
			// Read once into a local so that a concurrent setOnIntercomListener can't change it
			// between the null check and the call.
			OnIntercomListener l = mOnIntercomListener;
			// A refusal clears enableIntercomm, so sendAudioData stops queueing audio.
			if (!pack.isOK()) {
				enableIntercomm = false;
				if (l != null)
					l.onUnsupported(String.valueOf(pack.getParam(SSPPackage.RESULT)));
			} else if ("On".equals(pack.getParam("Intercom")) && l != null) {
				l.onIntercom();
			}
			break;
		}
	}

	protected void send(SSPPackage pack)
	{
		// Safe to call from any thread; packages go out in the order they were queued.
		outbox.offer(pack);
	}

	@Override
	public void close()
	{
		// bStop is set first so the loops and error handlers see the stop before the interrupt and
		// socket close wake them.
		bStop = true;
		enableIntercomm = false;
		if (sendThread != null)
			sendThread.interrupt();
		try {
			// socket is still null if close runs before the connect finishes. The sender then
			// connects, sees bStop, skips its loop and calls close itself.
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close", e);
		}
	}

	/** timeOut in ms; a negative one waits until a frame comes. Null on timeout. */
	@Override
	public VideoFrame getOneVideoFrame(int timeOut)
	{
		try {
			// A timeOut of zero checks once without waiting, and an interrupt also gives null.
			return timeOut < 0 ? videoFrames.take() : videoFrames.poll(timeOut, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	@Override
	public byte[] getOneAudioPack(int timeOut)
	{
		try {
			// Same timeout rules as getOneVideoFrame, applied to the audio queue.
			return timeOut < 0 ? audioFrames.take() : audioFrames.poll(timeOut, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	/**
	 * Sends one package carrying name=On or name=Off; setAudio(true), for example, sends Audio=On.
	 */
	private void sendSwitch(int command, String name, boolean enable)
	{
		SSPPackage pack = new SSPPackage(command);
		pack.addParam(name, enable ? "On" : "Off");
		send(pack);
	}

	@Override
	public void setAudio(boolean enable)
	{
		sendSwitch(SSPPackage.CMD_AUDIO, "Audio", enable);
	}

	/** The device's answer calls onIntercom (started) or onUnsupported. */
	@Override
	public void setInterCom(boolean enable)
	{
		// Set before the request is queued. A refusal from the device clears it again in
		// onPackage.
		enableIntercomm = enable;
		sendSwitch(SSPPackage.CMD_INTERCOM, "Intercom", enable);
	}

	@Override
	public void resetbInterCom()
	{
		// Only stops local audio sending; nothing is sent to the device.
		enableIntercomm = false;
	}

	@Override
	public void sendAudioData(byte[] audioData)
	{
		// Audio given while intercom is off is dropped, not buffered.
		if (!enableIntercomm)
			return;
		SSPPackage pack = new SSPPackage(SSPPackage.CMD_AUDIO_DATA);
		pack.setBody(audioData);
		send(pack);
	}

	@Override
	public void stopIntercomm()
	{
		// Also clears enableIntercomm at once, so audio stops without waiting for the device's
		// answer.
		setInterCom(false);
	}

	@Override
	public void setOnIntercomListener(OnIntercomListener l)
	{
		mOnIntercomListener = l;
	}

	@Override
	public void setVideo(boolean enable) {}

	/**
	 * Pan, tilt, zoom, focus, flip, scan, preset, SOS, alarm and definition requests are all
	 * ignored by this streamer.
	 */
	@Override
	public void turnLeft() {}

	@Override
	public void turnRight() {}

	@Override
	public void rollUp() {}

	@Override
	public void rollDown() {}

	@Override
	public void SetPrePos(int position) {}

	@Override
	public void GotoPrePos(int position) {}

	@Override
	public void DelPrePos(int preset) {}

	@Override
	public void zoomIn() {}

	@Override
	public void zoomOut() {}

	@Override
	public void focusIn() {}

	@Override
	public void focusOut() {}

	@Override
	public void flipH() {}

	@Override
	public void flipV() {}

	@Override
	public void scanH() {}

	@Override
	public void scanV() {}

	@Override
	public void scanStop() {}

	@Override
	public void restPtz() {}

	@Override
	public void zoomInPosition(int x, int y) {}

	@Override
	public void SendSos(int type) {}

	@Override
	public void setAlarmEnable() {}

	@Override
	public void getAlarmEnable() {}

	@Override
	public void setDefinition() {}
}
