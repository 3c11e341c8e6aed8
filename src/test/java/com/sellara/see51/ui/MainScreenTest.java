/*
 * Drives the main screen's device list with StandIns running. A device found by the LAN search and
 * an account device each open LocalSettingActivity; account devices also reach cloud plans, a
 * payment order and SIM top-up pages; and choosing another server in AboutActivity relaunches
 * through WelcomeAcy with a new GVAPService. The static helpers login, deviceList and row are also
 * used by AppStartTest.
 */
package com.sellara.see51.ui;

import static com.sellara.see51.screens.AccountServerScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.ListView;

import com.fgcms.cmsqr.R;
import com.sellara.see51.cloud.CloudStatsTest;
import com.sellara.see51.data.CloudTemp;
import com.sellara.see51.service.AppData;
import com.sellara.see51.service.GVAPService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.LanDeviceStandIn;
import standin.StandIns;

/** The device list and a relaunch, from the main screen, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** Logs in through the account entry's dialog; the message it ends with. */
	public static String login(MainActivity main, String user, String password) throws Exception {
		// The toast count taken before the click lets the wait detect this login's toast rather
		// than an older one.
		int shown = ShadowToast.shownToastCount();
		main.findViewById(R.id.btn_account).performClick();
		// The account button opens a dialog, and the most recent dialog is the one just shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_username)).setText(user);
		((EditText) dialog.findViewById(R.id.et_password)).setText(password);
		dialog.findViewById(R.id.dialogOk).performClick();
		// waitFor polls until a new toast appears; the text returned is that of the latest toast.
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	public static ListView deviceList(MainActivity main) {
		// Idling runs pending fragment work, so the list view exists before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// the support library wraps a fragment's view in a frame
		ViewGroup shown = (ViewGroup) ((ViewGroup) main.findViewById(R.id.content_frame)).getChildAt(0);
		// The list is the first child of that wrapper.
		return (ListView) shown.getChildAt(0);
	}

	/** The row of the device with this id, or -1. */
	public static int row(ListView list, String id) {
		// Returns the first row whose item text ends with a space followed by the id, so the id
		// matches only as the final word.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).toString().endsWith(" " + id))
				return i;
		return -1;
	}

	private static LocalSettingActivity open(MainActivity main, ListView list, String id) {
		// Clicks the row, then builds LocalSettingActivity from the intent that MainActivity
		// started and runs it through setup.
		list.performItemClick(null, row(list, id), 0);
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(LocalSettingActivity.class, next).setup().get();
	}

	@Test
	public void devicesOfTheSearchAndTheAccountOpenTheirSettings() throws Exception {
		StandIns.startAll();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppData app = (AppData) main.getApplication();
		ListView list = deviceList(main);
		// searchBtn is a static field of MainActivity; the search runs asynchronously, so the test
		// waits until AppData's local list holds the LAN device.
		MainActivity.searchBtn.performClick();
		assertTrue(waitFor(() -> app.getLocalList().getDevice(LanDeviceStandIn.SERIAL) != null));
		// Advancing the looper by SEARCH_ANSWER_MS lets the screen show the search answer before
		// the row is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(MainActivity.SEARCH_ANSWER_MS, TimeUnit.MILLISECONDS);
		LocalSettingActivity ls = open(main, list, LanDeviceStandIn.SERIAL);
		// isLocal is a static flag: true after opening the LAN device, false after opening an
		// account device.
		assertTrue(LocalSettingActivity.isLocal);
		// a camera found on the LAN has no cloud storage or top-up entry
		assertFalse(ls.findViewById(R.id.btn_cloud).isShown() || ls.findViewById(R.id.btn_recharge).isShown());
		// Both buttons start their screen by intent; only the class that is started is checked.
		ls.findViewById(R.id.btn_other_settings).performClick();
		assertEquals(OtherSettingsActivity.class.getName(), shadowOf(ls).getNextStartedActivity().getComponent().getClassName());
		ls.findViewById(R.id.btn_dev_mp3).performClick();
		assertEquals(DevMp3Activity.class.getName(), shadowOf(ls).getNextStartedActivity().getComponent().getClassName());

		// an account device: its settings are read from the device at its play URL
		assertEquals("登录成功", login(main, "demo", "demo123"));
		assertTrue(waitFor(() -> row(list, "d8100005") >= 0));
		LocalSettingActivity remote = open(main, list, "d8100005");
		assertFalse(LocalSettingActivity.isLocal);
		// The settings load asynchronously, and the enabled button shows they have arrived; the
		// static mDevice's local info then carries the LAN device's serial.
		assertTrue(waitFor(() -> remote.findViewById(R.id.btn_other_settings).isEnabled()));
		assertEquals(LanDeviceStandIn.SERIAL, LocalSettingActivity.mDevice.getLocalInfo().getCamSerial());
		app.release();
	}

	/** The page that the device screen's top-up entry loads. */
	private static String topUpPage(LocalSettingActivity ls) {
		assertTrue(ls.findViewById(R.id.btn_recharge).isShown());
		ls.findViewById(R.id.btn_recharge).performClick();
		RechargeActivity top = Robolectric.buildActivity(RechargeActivity.class, shadowOf(ls).getNextStartedActivity()).setup().get();
		return shadowOf((WebView) top.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	/** An account device's screen opens its cloud storage plans, paid with the login's cloud token, and its SIM top-up. */
	@SuppressWarnings("unchecked")
	@Test
	public void accountDevicesOpenCloudStorageAndTopUp() throws Exception {
		StandIns.startAll();
		// Clearing the token first makes the wait below prove that this login set a new one.
		CloudTemp.instance().setCloudToken(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = deviceList(main);
		assertEquals("登录成功", login(main, "demo", "demo123"));
		assertTrue(waitFor(() -> row(list, "d8100006") >= 0 && CloudTemp.instance().getCloudToken() != null));
		// d8100005 is the device whose cloud plans and order are checked.
		LocalSettingActivity gate = open(main, list, "d8100005");
		assertTrue(gate.findViewById(R.id.btn_cloud).isShown());
		gate.findViewById(R.id.btn_cloud).performClick();
		PayCloudListAcy pay = Robolectric.buildActivity(PayCloudListAcy.class, shadowOf(gate).getNextStartedActivity()).setup().get();
		ListView plans = pay.findViewById(R.id.list_cloud);
		// Plans arrive asynchronously, and a set adapter shows they have loaded; there must be
		// three of them, with the third named as asserted.
		assertTrue(waitFor(() -> plans.getAdapter() != null));
		assertEquals(3, plans.getCount());
		assertEquals("十年卡", ((Map<String, Object>) plans.getItemAtPosition(2)).get("name"));

		// The screen's handler is replaced by one that captures each message's map as the order
		// and forwards the message to the original handler, so the screen still reacts to it.
		final Handler screen = pay.mHandler;
		final AtomicReference<Map<String, Object>> order = new AtomicReference<Map<String, Object>>();
		pay.mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				order.set((Map<String, Object>) msg.obj);
				screen.handleMessage(msg);
			}
		};
		// Picking the first plan opens a payment dialog; choosing rel_ali there leads to the order
		// map reaching the handler.
		plans.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.rel_ali).performClick();
		assertTrue(waitFor(() -> order.get() != null));
		// The order is looked up with its ordersn and the login's cloud token; its first entry
		// must name d8100005, the first plan and status 0.
		Map<String, Object> o = ((List<Map<String, Object>>) CloudStatsTest.reply(
				h -> HttpUtil.getOrderInfo("demo", CloudTemp.instance().getCloudToken(), (String) order.get().get("ordersn"), h))).get(0);
		assertEquals("d8100005 月卡 0", o.get("deviceid") + " " + o.get("shopname") + " " + o.get("status"));

		// Each account device's top-up page carries its own iccid in the query.
		assertTrue(topUpPage(gate).contains("?iccid=460005&"));
		assertTrue(topUpPage(open(main, list, "d8100006")).contains("?iccid=460006&"));
		((AppData) main.getApplication()).release();
	}

	/**
	 * Counts live threads whose stack is inside GVAPService.run, so any service thread that has
	 * not stopped is still counted.
	 */
	private static long gvapThreads() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
				e -> e.getClassName().equals(GVAPService.class.getName()) && e.getMethodName().equals("run"))).count();
	}

	@Test
	public void aNewServerAddressRelaunchesWithFreshServices() throws Exception {
		StandIns.startAll();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppData app = (AppData) main.getApplication();
		GVAPService first = app.getGVAPService();
		// Baseline count of GVAP threads, taken once the first service is running.
		assertTrue(waitFor(first::isRunning));
		long threads = gvapThreads();
		assertEquals("登录成功", login(main, "demo", "demo123"));

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// deivice_rl opens a server dialog; item 1 is picked and confirmed, and AboutActivity then
		// starts WelcomeAcy.
		about.findViewById(R.id.deivice_rl).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((ListView) dialog.findViewById(R.id.server_list)).performItemClick(null, 1, 1);
		dialog.findViewById(R.id.dialogOk).performClick();
		WelcomeAcy welcome = Robolectric.buildActivity(WelcomeAcy.class, shadowOf(about).getNextStartedActivity()).setup().get();
		// Three seconds of looper time let the splash start MainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		// The relaunch must use a new GVAPService instance, and logging in must still work with
		// it.
		assertNotSame(first, app.getGVAPService());
		assertEquals("登录成功", login(again, "demo", "demo123"));
		// The old service's thread must end, bringing the count back to the baseline or below.
		assertTrue(waitFor(() -> gvapThreads() <= threads));
		app.release();
	}
}
