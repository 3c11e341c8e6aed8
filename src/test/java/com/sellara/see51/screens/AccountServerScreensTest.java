/*
 * Drives the account, server-address and home-key behaviour through MainActivity, AboutActivity
 * and their fragments, with StandIns.startAll serving the registration server and the LAN device.
 * The account test registers a new user, logs in, and changes the password and email through the
 * account forms. It checks both the app's AccountInfo and GvapStandIn. pickAndEditServers is
 * shared by the activity and fragment about screens: it checks the server list dialog, what
 * picking a row stores, and editing a row's address. The last test sends the close-system-dialogs
 * broadcast and checks that the GVAP service goes down and comes back once the activity is
 * resumed.
 */
package com.sellara.see51.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.overlayutil.SharedPreferencesUtil;
import com.fgcms.cmsqr.R;
import com.sellara.see51.data.AccountInfo;
import com.sellara.see51.data.database.bean.ServerBean;
import com.sellara.see51.service.AppData;
import com.sellara.see51.ui.AboutActivity;
import com.sellara.see51.ui.FavoriteFragment;
import com.sellara.see51.ui.MainActivity;
import com.sellara.see51.ui.MainScreenTest;
import com.sellara.see51.ui.WelcomeAcy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.GvapStandIn;
import standin.LanDeviceStandIn;
import standin.StandIns;

/** Account, server address, HomeReceiver. */
@RunWith(RobolectricTestRunner.class)
public class AccountServerScreensTest {

	/**
	 * Polls up to 150 times, idling the main looper and sleeping 100 ms each time, for about 15 s
	 * at most. The last idle lets callbacks posted during the final sleep run before the result is
	 * read. It is public so DeviceWifiScreensTest can reuse it.
	 */
	public static boolean waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 150 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return done.call();
	}

	@Test
	public void accountChangesReachRegistrationServer() throws Exception {
		StandIns.startAll();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final AppData app = (AppData) main.getApplication();
		// The nanoTime suffix makes the user name unique on every run, so register never meets an
		// existing account.
		final String user = "alice" + System.nanoTime();
		app.getGVAPService().register(new AccountInfo(user, "pw1", "a@mail.example"));
		assertTrue(waitFor(() -> GvapStandIn.email(user) != null));
		assertEquals("登录成功", MainScreenTest.login(main, user, "pw1"));
		// This one AccountInfo object is read after each change, so the waits expect the app to
		// update it in place.
		final AccountInfo account = app.getAccountInfo();

		main.findViewById(R.id.btn_account).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.ll_changpwd).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View ok = main.findViewById(R.id.btn_commit);
		EditText first = (EditText) main.findViewById(R.id.et_new), again = (EditText) main.findViewById(R.id.et_again);
		// Empty fields, then two different values, are each rejected with their own toast before
		// the matching pair is sent.
		ok.performClick();
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
		first.setText("pw2");
		again.setText("pw3");
		ok.performClick();
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		again.setText("pw2");
		ok.performClick();
		// The change completes asynchronously, so the test waits for the stored password before
		// reading the toast.
		assertTrue(waitFor(() -> "pw2".equals(account.getPassword())));
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

		// the email form (the server takes it only with the new password)
		main.getSupportFragmentManager().beginTransaction()
				.remove(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).commit();
		// The current form is removed and the transaction executed at once, before ll_changemail
		// is clicked.
		main.getSupportFragmentManager().executePendingTransactions();
		main.findViewById(R.id.ll_changemail).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View form = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
		// The email form uses the password form's fields, with the repeat field hidden.
		assertEquals(View.GONE, form.findViewById(R.id.et_again).getVisibility());
		((EditText) form.findViewById(R.id.et_new)).setText("b@mail.example");
		form.findViewById(R.id.btn_commit).performClick();
		assertTrue(waitFor(() -> "b@mail.example".equals(account.getEmail())));
		// The registration server now holds the new address as well.
		assertEquals("b@mail.example", GvapStandIn.email(user));

		// back shows the device list, with the search entry that the account screen hid
		assertEquals(View.GONE, MainActivity.searchBtn.getVisibility());
		// searchBtn is a static field of MainActivity, left hidden by the account screen.
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, MainActivity.searchBtn.getVisibility());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FavoriteFragment);
		// Only the device list is left in content_frame.
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.content_frame)).getChildCount());
		// the new password logs in, once a relaunch asks for the login again
		MainActivity relaunched = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A new MainActivity asks for the login again, and it passes only with pw2.
		assertEquals("登录成功", MainScreenTest.login(relaunched, user, "pw2"));
		app.release();
	}

	/** Pick + OK stores the register address, editing a row the device address. */
	private void pickAndEditServers(Activity host, View screen, String... rows) {
		Context ctx = RuntimeEnvironment.getApplication();
		screen.findViewById(R.id.deivice_rl).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.server_list);
		// rows lists the expected addresses in order, starting with the default entry.
		assertEquals(rows.length, list.getAdapter().getCount());
		for (int i = 0; i < rows.length; i++)
			assertEquals(rows[i], ((ServerBean) list.getAdapter().getItem(i)).getIp());
		dialog.findViewById(R.id.dialogOk).performClick();
		// OK with no row picked shows a toast and leaves the dialog open.
		assertEquals("请选择服务器地址", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		list.performItemClick(null, 1, 1);
		dialog.findViewById(R.id.dialogOk).performClick();
		assertEquals(rows[1], SharedPreferencesUtil.GetRegisterip(ctx));
		// Storing the register address relaunches the app at WelcomeAcy.
		Intent relaunch = shadowOf(host).getNextStartedActivity();
		assertEquals(WelcomeAcy.class.getName(), relaunch.getComponent().getClassName());

		screen.findViewById(R.id.deivice_rl).performClick();
		dialog = ShadowDialog.getLatestDialog();
		list = dialog.findViewById(R.id.server_list);
		list.performItemClick(null, 0, 0);
		dialog.findViewById(R.id.dialogOk).performClick();
		// Picking row 0, the default entry, stores an empty register address.
		assertEquals("", SharedPreferencesUtil.GetRegisterip(ctx));

		// The row view is built from the adapter, so its edit control can be clicked without a
		// laid-out list.
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.et_tv).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		EditText text = edit.findViewById(R.id.edittext);
		assertEquals(rows[1], text.getText().toString());
		text.setText("");
		edit.findViewById(R.id.dialogOk).performClick();
		// An empty address is rejected with a toast.
		assertEquals("地址不能为空", ShadowToast.getTextOfLatestToast());
		text.setText("edited.server.example");
		edit.findViewById(R.id.dialogOk).performClick();
		// The edited address is stored as the device address and replaces the row's value in the
		// list.
		assertEquals("edited.server.example", SharedPreferencesUtil.GetDeviceip(ctx));
		assertEquals("edited.server.example", ((ServerBean) list.getAdapter().getItem(1)).getIp());
	}

	@Test
	public void aboutActivityStoresChosenServer() {
		// The saved device address shows up as the third row of the list.
		SharedPreferencesUtil.SetDeviceip(RuntimeEnvironment.getApplication(), "saved.server.example");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.stringversion)).getText().toString());
		pickAndEditServers(about, about.getWindow().getDecorView(), "默认地址", "user.hosttwo.example", "saved.server.example");
	}

	@Test
	public void aboutFragmentStoresChosenServer() {
		ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup();
		turned.get().findViewById(R.id.btn_about).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// recreate destroys and rebuilds the activity, and the about button is clicked again to
		// show the fragment in the new one.
		MainActivity main = turned.recreate().get(); // e.g. a rotation re-creates the fragment
		main.findViewById(R.id.btn_about).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View screen = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
		assertEquals("1.0", ((TextView) screen.findViewById(R.id.stringversion)).getText().toString());
		// Here the list has two rows, so row 1 is the one picked and edited.
		pickAndEditServers(main, screen, "默认地址", "203.0.113.1");
	}

	@Test
	public void homeBroadcastReleasesServicesAndComingBackStartsThem() throws Exception {
		StandIns.startAll();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		AppData app = (AppData) main.get().getApplication();
		assertTrue(app.getGVAPService().isInit());
		// The app handles this broadcast by releasing the GVAP service, as isInit shows.
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.getGVAPService().isInit());
		// Running the activity back to resumed starts the service again, and search finds the LAN
		// device once more.
		main.pause().stop().restart().start().resume();
		assertTrue(waitFor(() -> app.getGVAPService().isRunning()));
		MainActivity.searchBtn.performClick();
		assertTrue(waitFor(() -> app.getLocalList().getDevice(LanDeviceStandIn.SERIAL) != null));
		app.release();
	}
}
