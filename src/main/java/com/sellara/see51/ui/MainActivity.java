package com.sellara.see51.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.fgcms.cmsqr.R;
import com.sellara.see51.data.AccountInfo;
import com.sellara.see51.data.DeviceTree;
import com.sellara.see51.guide.GlassListActivity;
import com.sellara.see51.guide.ScanCodeActivity;
import com.sellara.see51.protocal.GvapCommand;
import com.sellara.see51.protocal.GvapPackage;
import com.sellara.see51.protocal.GvapXmlParser2;
import com.sellara.see51.service.AppData;
import com.sellara.see51.service.GvapEvent;
import com.sellara.see51.ui.fragment.AboutFragment;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The start: sets the application's services going and opens the screens that need no device.
 */
public class MainActivity extends SherlockFragmentActivity implements GvapEvent.GvapEventListener {
	public static Button searchBtn;
	private AppData appData;
	private HomeReceiver homeReceiver = new HomeReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		appData = (AppData) getApplication();
		appData.setMainActivity(this);
		NetworkInfo net = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		appData.setNetStatus(net != null && net.isConnected());
		appData.init();
		appData.getGVAPService().addGvapEventListener(this);
		registerReceiver(homeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		searchBtn = (Button) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appData.getLocalService().search();
			}
		});
		findViewById(R.id.btn_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFragment(new ChangeAccAcy());
			}
		});
		findViewById(R.id.btn_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFragment(new AboutFragment(MainActivity.this));
			}
		});
		setOpens(R.id.btn_server, AboutActivity.class);
		setOpens(R.id.btn_scancode, ScanCodeActivity.class);
		setOpens(R.id.btn_glass, GlassListActivity.class);
		setOpens(R.id.btn_stats, StatsActivity.class);
	}

	private void showFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	}

	private void setOpens(int id, final Class<?> screen) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, screen));
			}
		});
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(homeReceiver);
		appData.getGVAPService().removeGvapEventListener(this);
		super.onDestroy();
	}

	@Override
	public void onGvapEvent(GvapEvent event) {
		// device-list replies fill the account's tree, whose top level then refills its list
		AccountInfo account = appData.getAccountInfo();
		DeviceTree tree = account.GetDeviceTree();
		Object reply = event.getAttachment();
		GvapCommand command = event.getCommandID();
		if (event == GvapEvent.HTTP_DEVLIST) {
			GvapXmlParser2.parseDevInfo((JSONObject) reply, tree);
		} else if (event != GvapEvent.REQUEST_OK) {
			return;
		} else if (command == GvapCommand.CMD_GET_ALLDEV) {
			GvapXmlParser2.parseDevInfo(((GvapPackage) reply).getBody(), tree);
		} else if (command == GvapCommand.CMD_GET_DEVSTATUS || command == GvapCommand.CMD_GET_AllOnlineDev) {
			GvapXmlParser2.parseDevUpdateInfo(((GvapPackage) reply).getBody(), tree, new ArrayList<String>());
		} else {
			return;
		}
		tree.GetDeviceList("", account.getDevList());
	}
}
