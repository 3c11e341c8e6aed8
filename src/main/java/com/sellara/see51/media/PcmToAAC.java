/*
 * Decodes an audio file to PCM through a native helper, encodes the PCM to AAC and pushes it to a
 * MediaStreamer. The constructor creates the native handle and registers this object as its PCM
 * callback. start() launches a thread whose run() sets up the encoder and opens strFilePath, so
 * SetFilePath must be called first. Each chunk passed to OnRecPcmBuffer is encoded and sent on.
 * When the open call returns, run() frees the encoder, notifies the listener and sets bStop back
 * to true.
 */
package com.sellara.see51.media;

import android.content.Context;
import android.util.Log;

import com.ic70.kkplayer.kkplayer.CJniKKPlayer;
import com.ic70.kkplayer.kkplayer.IKKAudioToPcm;
import com.sinaapp.bashell.VoAACEncoder;

import java.io.File;
import java.io.FileOutputStream;

public class PcmToAAC implements Runnable, IKKAudioToPcm {
	private static final String TAG = "PcmToAAC";
	/**
	 * True while no worker thread is running; volatile because run() sets it back to true on the
	 * worker thread while other threads read it.
	 */
	private volatile boolean bStop = true;
	private int nFetchBuf = 2048;
	private int AudioToPcmHandle = 0;

	private int m_nVol = 100;

	private MediaStreamer streamer;

	private Context context;

	FileOutputStream fos;
	INotifyPcmToAAC INotifyPcmToAAC = null;
	private CJniKKPlayer JniKKPlayer;
	private Thread getAudioPCM;
	private String strFilePath;
	VoAACEncoder voAACEncoder;
	File m_testfile = null;
	private Thread feedEncodeAAC;

	public PcmToAAC(MediaStreamer loms, INotifyPcmToAAC IPcmToAAC, Context context) {
		this.context = context;
		streamer = loms;
		JniKKPlayer = new CJniKKPlayer();
		INotifyPcmToAAC = IPcmToAAC;
		AudioToPcmHandle = JniKKPlayer.CreateAudioToPcm();
		JniKKPlayer.SetAudioToPcmCall(AudioToPcmHandle, PcmToAAC.this);

	}

	/**
	 * Returns 1 when the native handle still exists and the volume was passed on, 0 once the
	 * handle has been deleted.
	 */
	public int SetVol(int vol) {
		if (AudioToPcmHandle != 0) {
			JniKKPlayer.AudioToPcmSetVol(AudioToPcmHandle, vol);
			return 1;
		}
		return 0;
	}

	public void SetMediaStreamer(MediaStreamer loms) {
		streamer = loms;
	}

	public void SetInterCom(boolean bset) {
		streamer.resetbInterCom();
		streamer.setInterCom(bset);
	}

	public void SetAudio(boolean bset) {
		streamer.setAudio(bset);
	}

	/**
	 * Loops while the worker runs and a handle remains, pausing and deleting the handle on each
	 * pass. It exits once deletion returns 0 or run() sets bStop, then tries one last delete.
	 */
	public void DelObj() {
		while (true) {
			if (bStop != true && AudioToPcmHandle != 0) {
				JniKKPlayer.AudioToPcmPause(AudioToPcmHandle, 0);
				if (JniKKPlayer.DelAudioToPcm(AudioToPcmHandle) == 0)
					AudioToPcmHandle = 0;
			} else
				break;
		}
		if (AudioToPcmHandle != 0)
			if (JniKKPlayer.DelAudioToPcm(AudioToPcmHandle) == 0)
				AudioToPcmHandle = 0;
	}

	public boolean IsRun() {
		return !bStop;
	}

	public void start() {
		if (bStop != true)
			return;
		bStop = false;
		getAudioPCM = new Thread(this);
		getAudioPCM.start();
	}

	public void Pause(int type) {
		if (AudioToPcmHandle != 0) {
			JniKKPlayer.AudioToPcmPause(AudioToPcmHandle, type);
		}
	}

	public void SetFilePath(String strFile) {
		this.strFilePath = strFile;

	}

	public void run() {
		voAACEncoder = new VoAACEncoder();
		voAACEncoder.Init(16000, 16000, (short) 1, (short) 1);

		JniKKPlayer.AudioToPcmOpenFile(AudioToPcmHandle, strFilePath, 1, 16000);

		Log.d("pcm", "pcm out");

		voAACEncoder.Uninit();
		if (null != INotifyPcmToAAC) {
			INotifyPcmToAAC.OnMp3Over();
		}
		voAACEncoder = null;
		bStop = true;
	}

	public void OnRecPcmBuffer(int obj, int pts, int totalpts, byte[] pcmbuffer) {
		Log.d("pcm", "pcm" + pcmbuffer.length);
		int millsec = 1000;
		// Both positions are integer-divided by 1000 before reporting, so a pts of 2500 is
		// reported as 2.
		INotifyPcmToAAC.handlePcmData(pts / millsec, totalpts / millsec, pcmbuffer.length);
		byte[] ret = voAACEncoder.Enc(pcmbuffer);
		if (ret != null && ret.length > 0) {
			streamer.sendAudioData(ret);
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.i("TestAAC", "NULL");
		}
	}

	public void stop() {
		if (AudioToPcmHandle != 0) {
			JniKKPlayer.AudioToPcmPause(AudioToPcmHandle, 0);
		}
		streamer.stopIntercomm();
		if (getAudioPCM != null)
			getAudioPCM.interrupt();
	}
}
