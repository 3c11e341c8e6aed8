/*
 * Runs the app's main screen: onCreate starts the AppData services, registers this activity for
 * GVAP events and shows FavoriteFragment in content_frame, while the buttons search the LAN, log
 * in or open other activities. The login dialog sends an AccountInfo to the GVAP service and keeps
 * it in loginAccount. onGvapEvent matches the CMD_LOGIN answer against it, and on success onLogin
 * stores the account and asks for the device list and a token. Device-list and status replies are
 * parsed into the account's DeviceTree, whose top level is copied into the account's list before
 * refreshList redraws the fragment.
 */
package com.sellara.see51.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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
 * The start: sets the application's services going, shows the device list and opens the screens
 * that need no device.
 */
public class MainActivity extends SherlockFragmentActivity implements GvapEvent.GvapEventListener {
	/** How long a LAN search waits for the answers before the list is redrawn. */
	static final int SEARCH_ANSWER_MS = 1000;
	/**
	 * Set in every onCreate. Being static, it holds the button of the last MainActivity created
	 * and can be reached from outside the activity.
	 */
	public static Button searchBtn;
	private AppData appData;
	/**
	 * Registered in onCreate for ACTION_CLOSE_SYSTEM_DIALOGS and unregistered in onDestroy, so the
	 * two calls must stay paired.
	 */
	private HomeReceiver homeReceiver = new HomeReceiver();
	/**
	 * The device-list fragment last shown. showDeviceList sets it in onCreate before any click,
	 * which is what lets refreshList and onBackPressed use it without a null check.
	 */
	private FavoriteFragment favorite;
	/** The account of the login this screen sent, until its answer. */
	private volatile AccountInfo loginAccount;
	/**
	 * Created with the activity on the main thread. It delays refreshList after a search and is
	 * handed to HttpUtil.requestToken.
	 */
	private Handler handler = new Handler();
	/** Redraws the device list that shows. */
	private final Runnable refreshList = new Runnable() {
		@Override
		public void run() {
			// Reads the field when it runs, so a post made before showDeviceList swapped in a new
			// fragment redraws the new one.
			favorite.refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		appData = (AppData) getApplication();
		appData.setMainActivity(this);
		// a relaunch (a new server address) starts fresh services on that address
		if (appData.getGVAPService().isInit())
			appData.release();
		startServices();
		// Registered after startServices, so the services exist when the receiver first fires.
		registerReceiver(homeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		searchBtn = (Button) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appData.getLocalService().search();
				// The list is shown before the delayed redraw, so refreshList finds a fragment to
				// refresh. The redraw comes SEARCH_ANSWER_MS (1000 ms) after the search is sent.
				showDeviceList();
				handler.postDelayed(refreshList, SEARCH_ANSWER_MS);
			}
		});
		findViewById(R.id.btn_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A logged-in account opens the account-change fragment in content_frame;
				// otherwise the login dialog opens.
				if (appData.getAccountInfo().isLogined())
					showFragment(new ChangeAccAcy());
				else
					showLoginDialog();
			}
		});
		findViewById(R.id.btn_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFragment(new AboutFragment(MainActivity.this));
			}
		});
		// Each of these four buttons starts its activity with a plain explicit Intent and no
		// extras.
		setOpens(R.id.btn_server, AboutActivity.class);
		setOpens(R.id.btn_scancode, ScanCodeActivity.class);
		setOpens(R.id.btn_glass, GlassListActivity.class);
		setOpens(R.id.btn_stats, StatsActivity.class);
		showDeviceList();
	}

	/** Starts AppData's services unless they run: at the start, and when the home key has released them. */
	private void startServices() {
		// Guards against a second service set: onRestart calls this on every return to the screen.
		if (appData.getGVAPService().isInit())
			return;
		appData.createGVAPService();
		NetworkInfo net = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// The network state is set before init. No active network, or one that is not connected,
		// sets it to false.
		appData.setNetStatus(net != null && net.isConnected());
		appData.init();
		// The listener is added only after init, on the service just created; onDestroy removes it
		// from whatever service then exists.
		appData.getGVAPService().addGvapEventListener(this);
		// a new connection has no session: the user logs in again
		appData.getAccountInfo().setLogined(false);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		startServices();
	}

	/** Back from another screen of content_frame shows the device list again. */
	@Override
	public void onBackPressed() {
		// When another fragment fills content_frame, Back returns to the device list instead of
		// leaving the activity.
		if (favorite.isVisible())
			super.onBackPressed();
		else
			showDeviceList();
	}

	private void showDeviceList() {
		// A visible list is left alone, so repeated searches do not add new fragments. A hidden or
		// missing list is replaced by a fresh instance.
		if (favorite == null || !favorite.isVisible())
			showFragment(favorite = new FavoriteFragment());
	}

	private void showLoginDialog() {
		final Dialog dialog = new Dialog(this, R.style.NobackDialog);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_login, null);
		final EditText name = (EditText) view.findViewById(R.id.et_username);
		final EditText password = (EditText) view.findViewById(R.id.et_password);
		view.findViewById(R.id.dialogOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String user = name.getText().toString().trim();
				String pwd = password.getText().toString().trim();
				// Both fields are trimmed first, so input of only spaces counts as empty. The
				// dialog then stays open for another try.
				if (user.equals("") || pwd.equals("")) {
					Toast.makeText(MainActivity.this, "输入不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				// onGvapEvent treats a CMD_LOGIN answer as this screen's only while loginAccount
				// is set. A second OK before the answer replaces the account that answer is
				// matched to.
				loginAccount = new AccountInfo(user, pwd);
				appData.getGVAPService().login(loginAccount);
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.dialogCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	/** On the UI thread: a login this screen sent has been answered. */
	private void onLogin(AccountInfo account, boolean ok) {
		if (!ok) {
			Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// The account sent, not the one AppData held before, becomes the app's account. It is
		// marked logged in before the device list and token are requested.
		account.setLogined(true);
		appData.setAccountInfo(account);
		Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
		appData.getGVAPService().getDeviceList();
		HttpUtil.requestToken(handler, appData);
	}

	/** Shows the fragment alone in content_frame; this support library's replace() leaves every other one there. */
	private void showFragment(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		// Flushes pending commits so findFragmentById sees what is really in content_frame.
		fm.executePendingTransactions();
		// Each pass removes the fragment found and runs the removal at once, so the next lookup
		// finds the next fragment. The loop ends when none is found or the one found is not added.
		for (Fragment shown; (shown = fm.findFragmentById(R.id.content_frame)) != null && shown.isAdded(); fm.executePendingTransactions())
			fm.beginTransaction().remove(shown).commit();
		fm.beginTransaction().add(R.id.content_frame, fragment).commit();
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
		// Only this activity's hooks are undone here. The services started in startServices are
		// not released.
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
		// An HTTP device list comes as a JSONObject attachment, not a GvapPackage, and is parsed
		// whatever the event's command.
		if (event == GvapEvent.HTTP_DEVLIST) {
			GvapXmlParser2.parseDevInfo((JSONObject) reply, tree);
		} else if (command == GvapCommand.CMD_LOGIN && loginAccount != null) {
			// The account is copied and the field cleared before posting, so a repeated login
			// answer finds it null, falls through to the checks below and returns.
			final AccountInfo sent = loginAccount;
			// Any event other than REQUEST_OK counts as a failed login.
			final boolean ok = event == GvapEvent.REQUEST_OK;
			loginAccount = null;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onLogin(sent, ok);
				}
			});
			return;
		} else if (event != GvapEvent.REQUEST_OK) {
			return;
		} else if (command == GvapCommand.CMD_GET_ALLDEV) {
			GvapXmlParser2.parseDevInfo(((GvapPackage) reply).getBody(), tree);
		} else if (command == GvapCommand.CMD_GET_DEVSTATUS || command == GvapCommand.CMD_GET_AllOnlineDev) {
			// The list of changed device IDs that the parser fills is thrown away here; only the
			// tree update is used.
			GvapXmlParser2.parseDevUpdateInfo(((GvapPackage) reply).getBody(), tree, new ArrayList<String>());
		} else {
			return;
		}
		// The empty ID selects the tree's top level. Its devices and groups go into the account's
		// list before the UI thread redraws the fragment.
		tree.GetDeviceList("", account.getDevList());
		runOnUiThread(refreshList);
	}
}
