/*
 * Streams a chosen MP3 file to a device through a LocalMediaStreamer. onCreate takes the device id
 * and host from the app's RemoteInteractionStreamer, then opens the stream with intercom and audio
 * on. It then wraps the stream in a PcmToAAC worker, so createRemoteOperaction must run before
 * that worker is built. The user picks a file through dialog 0, and ivPlayOrPause drives the
 * Stop/Play/Pause state held in PlayerStata. Progress and end-of-file callbacks are posted to
 * mHandler, which updates the time label or resets the state to Stop.
 */
package com.sellara.see51.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.fgcms.cmsqr.R;
import com.ic70.kkplayer.kkplayer.CallbackBundle;
import com.ic70.kkplayer.kkplayer.OpenFileDialog;
import com.sellara.see51.listener.OnIntercomListener;
import com.sellara.see51.media.INotifyPcmToAAC;
import com.sellara.see51.media.LocalMediaStreamer;
import com.sellara.see51.media.PcmToAAC;
import com.sellara.see51.media.RemoteInteractionStreamer;
import com.sellara.see51.service.AppData;
import com.sellara.see51.widget.ToastCommom;

import java.util.HashMap;
import java.util.Map;

public class DevMp3Activity extends SherlockFragmentActivity implements
		OnIntercomListener, INotifyPcmToAAC {
	private AppData appData;
	private LinearLayout btnBack;
	private String strdeviceID;
	private String Strurl;
	private LocalMediaStreamer devInfoMediaStream;
	public ToastCommom toast = new ToastCommom();
	private Button btnFileDirMp3;
	private ImageView ivPlayOrPause;
	private String m_strMp3Path;

	private TextView txt_FileName, txt_Pts_Total, txt_Vol;
	private PcmToAAC m_PcmToAAC;
	/**
	 * Changed only by FunPalyState and by the end-of-file message in mHandler.
	 */
	private EnumPlayerStata PlayerStata;

	/**
	 * Volume percentage, kept between 0 and 150 by onKeyDown.
	 */
	private int m_nVol = 100;

	public enum EnumPlayerStata {
		Stop, Play, Pause;
	}

	@Override
	public void onIntercom() {
		// Re-enables audio whenever the streamer calls back through this listener.
		devInfoMediaStream.setAudio(true);
	}

	@Override
	public void onUnsupported(String error) {
	}

	/**
	 * Opens the stream for strdeviceID at Strurl, both set in onCreate before this runs, and
	 * leaves intercom and audio enabled.
	 */
	private void createRemoteOperaction() {
		Map<String, String> paramp = new HashMap<String, String>();
		paramp.put("UserName", "admin");
		paramp.put("Password", "admin");
		paramp.put("Id", strdeviceID);
		devInfoMediaStream = new LocalMediaStreamer(Strurl, paramp, "1");
		devInfoMediaStream.setOnIntercomListener(this);

		devInfoMediaStream.open();
		devInfoMediaStream.resetbInterCom();
		devInfoMediaStream.setInterCom(true);
		devInfoMediaStream.setAudio(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dev_mp3_acy);
		appData = (AppData) this.getApplication();
		btnBack = (LinearLayout) findViewById(R.id.btn_back);
		txt_FileName = (TextView) findViewById(R.id.txt_FileName);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DevMp3Activity.this.finish();
			}
		});
		RemoteInteractionStreamer XMediaStream = appData
				.getRemoteInteractionStreamer();
		strdeviceID = XMediaStream.getDevId();
		Log.d("devID", strdeviceID);
		Strurl = XMediaStream.GethostAddr();
		Log.d("devurl", Strurl);
		createRemoteOperaction();
		m_PcmToAAC = new PcmToAAC(devInfoMediaStream, this,
				getApplicationContext());
		PlayerStata = EnumPlayerStata.Stop;
		btnFileDirMp3 = (Button) findViewById(R.id.btn_FileDir_mp3);
		ivPlayOrPause = (ImageView) findViewById(R.id.ivPlayOrPause);
		ivPlayOrPause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FunPalyState();

			}

		});
		txt_Vol = (TextView) findViewById(R.id.txt_Vol);
		txt_Pts_Total = (TextView) findViewById(R.id.txt_Pts_Total);

		// 选择mp3文件的按钮
		btnFileDirMp3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(0);
			}
		});
	}

	@Override
	public void OnMp3Over() {
		// Message 0 is the end-of-playback signal; the icon and the state are reset in mHandler
		// rather than here.
		mHandler.sendEmptyMessage(0);
	}

	@Override
	public void handlePcmData(int pts, int PtsTotal, int pcmlen) {
		// pcmlen is dropped; only the position and the total reach the handler.
		Message msg = new Message();
		msg.what = 1;
		msg.arg1 = pts;
		msg.arg2 = PtsTotal;
		mHandler.sendMessage(msg);
	}

	public void finish() {
		// Releases the PcmToAAC worker before the activity closes, both on the back button and on
		// any other finish.
		m_PcmToAAC.DelObj();
		super.finish();
	}

	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ivPlayOrPause.setImageResource(R.drawable.ic_play);
				PlayerStata = EnumPlayerStata.Stop;
				break;
			case 1:
				// Formats position/total as mm:ss/mm:ss by splitting each value with 60: 75 and
				// 200 give 01:15/03:20. Minutes are not capped, so 6000 gives 100:00.
				int i = msg.arg1 / 60;
				int j = msg.arg1 % 60;
				int m = msg.arg2 / 60;
				int n = msg.arg2 % 60;
				String sStr;
				if (i < 10)
					sStr = "0" + i + ":";
				else
					sStr = i + ":";
				if (j < 10)
					sStr += "0" + j + "/";
				else
					sStr += j + "/";
				if (m < 10)
					sStr += "0" + m + ":";
				else
					sStr += m + ":";
				if (n < 10)
					sStr += "0" + n;
				else
					sStr += n;

				txt_Pts_Total.setText(sStr);
			}

		};
	};

	protected void FunPalyState() {

		if (PlayerStata == EnumPlayerStata.Play) {
			ivPlayOrPause.setImageResource(R.drawable.ic_play);
			PlayerStata = EnumPlayerStata.Pause;
			m_PcmToAAC.Pause(2);
		} else if (PlayerStata == EnumPlayerStata.Pause
				|| PlayerStata == EnumPlayerStata.Stop) {
			// Nothing happens until a path longer than two characters has been picked; the state
			// and the icon stay unchanged.
			if (m_strMp3Path == null) {
				return;
			}
			if (m_strMp3Path.length() <= 2) {
				return;
			}
			ivPlayOrPause.setImageResource(R.drawable.ic_pause);
			PlayerStata = EnumPlayerStata.Play;
			// A worker that is not yet running gets the path and is started; one already running
			// is resumed with Pause(1), the counterpart of the Pause(2) call used above.
			if (!m_PcmToAAC.IsRun()) {
				devInfoMediaStream.setInterCom(true);
				devInfoMediaStream.setAudio(true);
				Log.d("mp3", m_strMp3Path);
				m_PcmToAAC.SetFilePath(m_strMp3Path);
				m_PcmToAAC.start();
			} else {
				m_PcmToAAC.Pause(1);
			}
		}
	}

	void OnDevPlayMp3() {
		m_PcmToAAC.start();
	}

	// ---------------显示本地文件夹文件选择Mp3文件---------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		// The managed-dialog mechanism behind showDialog(0) calls this once per id, so the same
		// dialog and icon map are reused on later clicks.
		Dialog dialog = null;
		switch (id) {
		case 0:
			Map<String, Integer> images = new HashMap<String, Integer>();
			// 设置文件类型图标
			images.put("/", R.drawable.filedialog_root); // 根目录图标
			images.put("..", R.drawable.filedialog_folder_up); // 返回上一层的图标
			images.put(".", R.drawable.filedialog_folder); // 文件夹图标
			images.put("wav", R.drawable.filedialog_wavfile); // wav文件图标
			images.put("", R.drawable.filedialog_root); // 其他文件默认使用的图标

			dialog = OpenFileDialog.createDialog(id, this, "选择MP3",
					new CallbackBundle() {
						@Override
						public void callback(Bundle bundle) {
							String filepath = bundle.getString("path");
							setTitle(filepath); // 把文件路径显示在标题上
							m_strMp3Path = filepath;
							// The label shows the part after the last slash: /sdcard/music/a.mp3
							// gives a.mp3, and a path with no slash is shown whole.
							String fName = filepath.trim();
							String fileName = fName.substring(fName
									.lastIndexOf("/") + 1);
							txt_FileName.setText(fileName);
						}
					}, ".mp3;", images);
			break;
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Decodes up to the first zero byte with the default charset: bytes a, b, 0, c give "ab". With
	 * no zero byte, the whole array is used.
	 */
	protected String byteToString(byte[] src) {
		int i = 0;
		for (i = 0; i < src.length; i++) {
			if (src[i] == '\0') {
				break;
			}
		}
		return new String(src, 0, i);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A zero return from SetVol is taken as failure and the step is undone. At 0 the value
		// stays 0 and SetVol(0) is still called. Returning true keeps the key from changing the
		// system volume.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (m_nVol > 0)
				m_nVol--;
			if (m_PcmToAAC.SetVol(m_nVol) == 0)
				m_nVol++;
			else {
				txt_Vol.setText("音量:" + m_nVol + "%");
			}
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// At 150 the key is consumed without calling SetVol.
			if (m_nVol < 150) {
				m_nVol++;
			} else
				return true;

			if (m_PcmToAAC.SetVol(m_nVol) == 0)
				m_nVol--;
			else {
				txt_Vol.setText("音量:" + m_nVol + "%");
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

}
