package com.sellara.see51.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fgcms.cmsqr.R;
import com.sellara.see51.data.CloudTemp;
import com.sellara.see51.data.Device;
import com.sellara.see51.data.DeviceLocalInfo;
import com.sellara.see51.data.DeviceSee51Info;
import com.sellara.see51.media.RemoteInteractionStreamer;
import com.sellara.see51.service.AppData;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of one device, opened with the Device as the Serializable extra "device". The
 * statics are what OtherSettingsActivity works on; the message arrays are indexed by its
 * whichItem (1: other settings).
 */
public class LocalSettingActivity extends Activity {
	public static Device mDevice;
	/** Found on the LAN (set through LocalService), not through the account (set through mediastream). */
	public static boolean isLocal;
	public static boolean mb3gdevice;
	public static RemoteInteractionStreamer mediastream;
	public static int[] settingParaMsg = { R.string.lan_setting_dev, R.string.lan_setting_other };
	public static int[] setParaSuccessMsg = { R.string.lan_set_dev_success, R.string.lan_set_other_success };
	public static int[] setParaFailedMsg = { R.string.lan_set_dev_failed, R.string.lan_set_other_failed };

	private Button btnOther;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_setting);
		mDevice = (Device) getIntent().getSerializableExtra("device");
		isLocal = mDevice.getSee51Info() == null;
		mb3gdevice = mDevice.getLocal3GInfo() != null;

		Map<String, String> params = new HashMap<String, String>();
		params.put("Id", mDevice.getID());
		final RemoteInteractionStreamer stream = new RemoteInteractionStreamer(mDevice.getPlayURL(), params);
		stream.open();
		mediastream = stream;
		((AppData) getApplication()).setRemoteInteractionStreamer(stream);

		btnOther = (Button) findViewById(R.id.btn_other_settings);
		btnOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LocalSettingActivity.this, OtherSettingsActivity.class).putExtra("whichItem", 1));
			}
		});
		findViewById(R.id.btn_dev_mp3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LocalSettingActivity.this, DevMp3Activity.class));
			}
		});

		// OtherSettingsActivity edits mDevice's local info: a device reached through its stream
		// gets it from the device first.
		btnOther.setEnabled(mDevice.getLocalInfo() != null);
		if (!isLocal) {
			// a device of the account: its cloud storage plans and its SIM card's top-up
			final DeviceSee51Info see51 = mDevice.getSee51Info();
			Button btnCloud = (Button) findViewById(R.id.btn_cloud);
			btnCloud.setVisibility(View.VISIBLE);
			btnCloud.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(LocalSettingActivity.this, PayCloudListAcy.class).putExtra("id", see51.getDiviceID())
							.putExtra("token", CloudTemp.instance().getCloudToken())
							.putExtra("username", ((AppData) getApplication()).getAccountInfo().getUsername()));
				}
			});
			Button btnRecharge = (Button) findViewById(R.id.btn_recharge);
			btnRecharge.setVisibility(View.VISIBLE);
			btnRecharge.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(LocalSettingActivity.this, RechargeActivity.class).putExtra("iccid", see51.getSimid()));
				}
			});
			new Thread(new Runnable() {
				@Override
				public void run() {
					final DeviceLocalInfo info = stream.getDevInfo(10 * 1000);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (info == null) {
								GeneralInfoAcy.showToast(R.string.lan_read_failed, getApplicationContext());
								return;
							}
							mDevice.setLocalInfo(info);
							btnOther.setEnabled(true);
						}
					});
				}
			}).start();
		}
	}
}
