/*
 * Checks the cloud HTTP paths end to end under Robolectric. It covers HttpUtil's token,
 * cloud-status, order and GPS calls, PayCloudListAcy's plan list and Alipay order,
 * RechargeActivity's web page, and StatsActivity's charts and refresh timer. Before each test
 * StandIns.startAll brings up the servers these calls reach. Results are awaited with waitFor,
 * which sleeps in steps and drains the main looper so that messages posted to handlers get
 * delivered. reply turns a call that answers through a Handler into a returned value, and login
 * puts the token that later calls pass on into CloudTemp.
 */
package com.sellara.see51.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.fgcms.cmsqr.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.sellara.see51.data.AccountInfo;
import com.sellara.see51.data.CloudTemp;
import com.sellara.see51.data.database.bean.DeviceGps;
import com.sellara.see51.protocal.GvapXmlParser2;
import com.sellara.see51.service.AppData;
import com.sellara.see51.ui.HttpUtil;
import com.sellara.see51.ui.PayCloudListAcy;
import com.sellara.see51.ui.RechargeActivity;
import com.sellara.see51.ui.StatsActivity;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;
import standin.StatsStandIn;

/** Cloud storage, payment, recharge and statistics over HTTP, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class CloudStatsTest {
	/**
	 * The application Robolectric builds from the manifest. These tests need it to be the app's
	 * AppData.
	 */
	private final AppData app = (AppData) RuntimeEnvironment.getApplication();

	@Before
	public void startStandIns() {
		StandIns.startAll();
	}

	/**
	 * Polls up to 320 times at 25 ms, about 8 s in all, idling the main looper after each sleep so
	 * that posted handler work runs. It returns the final check rather than failing, so callers
	 * can also assert that nothing happened (see the assertFalse near the end of the stats test).
	 */
	private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 320 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}

	/** What the call hands to its handler. */
	public static Object reply(Consumer<Handler> call) throws InterruptedException {
		// An AtomicReference carries the handler's message object back to this thread. A reply
		// whose obj is null looks like no reply, and then null is returned after the full wait.
		final AtomicReference<Object> got = new AtomicReference<Object>();
		call.accept(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.set(msg.obj);
			}
		});
		waitFor(() -> got.get() != null);
		return got.get();
	}

	/** Logs in as the stand-in's account through HttpUtil.requestToken; the token CloudTemp got. */
	private String login() throws Exception {
		// The token is cleared first so the wait sees the token from this request, not one left
		// over from an earlier test.
		CloudTemp.instance().setCloudToken(null);
		app.setAccountInfo(new AccountInfo("demo", "demo123"));
		// A null handler: success is seen only through CloudTemp, which requestToken fills.
		HttpUtil.requestToken(null, app);
		assertTrue(waitFor(() -> CloudTemp.instance().getCloudToken() != null));
		return CloudTemp.instance().getCloudToken();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void httpUtilTokenCloudStatusOrdersAndGps() throws Exception {
		final String token = login();
		// The token returned is 32 characters long.
		assertEquals(32, token.length());

		// d8100001 has cloud storage on and d8100002 has it off. Every field comes back as a
		// String, and the off reply carries expiretime but no usedspace.
		Map<String, Object> on = (Map<String, Object>) reply(h -> HttpUtil.checkStatus(app, "d8100001", token, h));
		assertEquals("1", on.get("cloudstatus"));
		assertEquals("128", on.get("totalspace"));
		assertEquals("2048", on.get("usedspace"));
		Map<String, Object> off = (Map<String, Object>) reply(h -> HttpUtil.checkStatus(app, "d8100002", token, h));
		assertEquals("0", off.get("cloudstatus"));
		assertEquals("2024-06-14 09:30:00", off.get("expiretime"));
		assertFalse(off.containsKey("usedspace"));

		// An order looked up by its number gives a one-row list of maps.
		ArrayList<HashMap<String, Object>> one = (ArrayList<HashMap<String, Object>>) reply(
				h -> HttpUtil.getOrderInfo("demo", token, "20240502100000001", h));
		assertEquals(1, one.size());
		assertEquals("十年卡", one.get(0).get("shopname"));
		assertEquals("2034-04-30 10:00:00", one.get(0).get("endtime"));
		// Orders by day give two rows for this date; the second has status "0".
		ArrayList<HashMap<String, Object>> day = (ArrayList<HashMap<String, Object>>) reply(
				h -> HttpUtil.getOrderInfoByDay("demo", token, "2024-05-15", h));
		assertEquals(2, day.size());
		assertEquals("0", day.get(1).get("status"));

		DeviceGps gps = new DeviceGps();
		gps.setLongitude("116.397428");
		gps.setLatitude("39.90923");
		// The static flag is reset so the wait sees this call's success, not an earlier one.
		GvapXmlParser2.gpsSucc = false;
		HttpUtil.changeGps(null, gps);
		assertTrue(waitFor(() -> GvapXmlParser2.gpsSucc));
		// changeGps writes the converted coordinates back into the same DeviceGps object. They are
		// compared with a tolerance of 1e-5 degrees.
		assertEquals(116.410044, Double.parseDouble(gps.getLongitude()), 1e-5);
		assertEquals(39.916973, Double.parseDouble(gps.getLatitude()), 1e-5);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void payCloudListsPlansAndAlipayOrderStaysUnpaid() throws Exception {
		final String token = login();
		Intent in = new Intent().putExtra("id", "d8100003").putExtra("token", token).putExtra("username", "demo");
		// setup() runs create, start and resume. The extras give the device, token and user that
		// the plan request uses.
		PayCloudListAcy a = Robolectric.buildActivity(PayCloudListAcy.class, in).setup().get();
		ListView list = a.findViewById(R.id.list_cloud);
		// The adapter is set only once the plan reply has arrived, so its presence marks the list
		// as loaded.
		assertTrue(waitFor(() -> list.getAdapter() != null));
		assertEquals(3, list.getAdapter().getCount());
		// getView builds the row for position 1, the second plan, whose name and price fill the
		// dialog texts checked below.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("年卡", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
		assertEquals("100", ((TextView) row.findViewById(R.id.textView2)).getText().toString());

		// A row click opens the payment dialog. Both payment options show the same name and price.
		list.performItemClick(row, 1, 1);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("(年卡 100元)", ((TextView) d.findViewById(R.id.text_ali)).getText().toString());
		assertEquals("(年卡 100元)", ((TextView) d.findViewById(R.id.text_wechat)).getText().toString());
		d.findViewById(R.id.rel_wechat).performClick();
		// The WeChat choice only shows a toast, and no order request is checked for it.
		assertEquals("微信支付尚未开通！", ShadowToast.getTextOfLatestToast());

		// The order reply reaches the screen's handler, which hands orderinfo to PayTask.payV2.
		final Handler screen = a.mHandler;
		final AtomicReference<Message> order = new AtomicReference<Message>();
		// The wrapper replaces the screen's handler. Message.obtain(msg) copies the message
		// because the looper recycles the original once handleMessage returns. Passing the message
		// on to the old handler keeps the screen's own handling.
		a.mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				order.set(Message.obtain(msg));
				screen.handleMessage(msg);
			}
		};
		d.findViewById(R.id.rel_ali).performClick();
		// Choosing Alipay dismisses the dialog before the order reply comes.
		assertFalse(d.isShowing());
		assertTrue(waitFor(() -> order.get() != null));
		assertEquals(2, order.get().what);
		Map<String, Object> m = (Map<String, Object>) order.get().obj;
		String sn = (String) m.get("ordersn"), orderinfo = (String) m.get("orderinfo");
		assertTrue(orderinfo.contains("method=alipay.trade.app.pay"));
		// The order number and amount sit URL-encoded inside orderinfo. A price of 100 is sent as
		// "100.00".
		assertTrue(orderinfo.contains(URLEncoder.encode("\"out_trade_no\":\"" + sn + "\"", "UTF-8")));
		assertTrue(orderinfo.contains(URLEncoder.encode("\"total_amount\":\"100.00\"", "UTF-8")));

		// No Alipay app, no network: Alipay's own PayTask does not pay, the order stays unpaid.
		Thread.sleep(1000);
		// The real sleep plus four simulated seconds let the screen's own handling of the order
		// message finish before the test calls payV2 itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Map<String, String> r = new PayTask(a).payV2(orderinfo, true);
		assertEquals("4000", r.get("resultStatus"));
		// The order is then looked up again by its number. The server recorded the device and pay
		// type, and the status is still "0".
		ArrayList<HashMap<String, Object>> o = (ArrayList<HashMap<String, Object>>) reply(h -> HttpUtil.getOrderInfo("demo", token, sn, h));
		assertEquals("2", o.get(0).get("paytype"));
		assertEquals("d8100003", o.get(0).get("deviceid"));
		assertEquals("0", o.get(0).get("status"));
	}

	@Test
	public void rechargeLoadsPageForIccidAndBackCloses() {
		RechargeActivity a = Robolectric.buildActivity(RechargeActivity.class,
				new Intent().putExtra("iccid", "89860012345")).setup().get();
		WebView w = a.findViewById(R.id.webview);
		assertEquals("https://h5.flowshop.example/wx/scalePkg/toFlowIndexPage?iccid=89860012345&operator=1",
				shadowOf(w).getLastLoadedUrl());
		// The user-agent string is the WebView default with this suffix appended.
		assertTrue(w.getSettings().getUserAgentString().endsWith(" micromessenger/4.5.255"));
		assertTrue(w.getSettings().getJavaScriptEnabled());
		assertNotNull(shadowOf(w).getWebViewClient()); // links stay in the app
		a.findViewById(R.id.back_layout).performClick();
		assertTrue(a.isFinishing());
	}

	/**
	 * Flattens one data set into pairs, x of entry i at 2i and y at 2i+1. For example, two entries
	 * at (4,1) and (6,2) give [4, 1, 6, 2].
	 */
	private static float[] xy(ChartData<?> data, int set) {
		DataSet<?> s = data.getDataSetByIndex(set);
		float[] r = new float[s.getEntryCount() * 2];
		for (int i = 0; i < s.getEntryCount(); i++) {
			r[2 * i] = s.getEntryForIndex(i).getX();
			r[2 * i + 1] = s.getEntryForIndex(i).getY();
		}
		return r;
	}

	@Test
	public void statsChartsFromServerRefreshedAndEmptyWhenDown() throws Exception {
		StatsActivity a = Robolectric.buildActivity(StatsActivity.class).setup().get();
		PieChart pie = a.findViewById(R.id.TotalPieChart);
		BarChart bar = a.findViewById(R.id.TotalBarChart);
		LineChart line = a.findViewById(R.id.mInOutChar);
		// All three charts load from separate replies, so the test waits until each has its data.
		assertTrue(waitFor(() -> pie.getData() != null && bar.getData() != null && line.getData() != null));
		Map<String, Float> slices = new HashMap<String, Float>();
		for (int i = 0; i < pie.getData().getDataSet().getEntryCount(); i++) {
			PieEntry e = pie.getData().getDataSet().getEntryForIndex(i);
			slices.put(e.getLabel(), e.getValue());
		}
		// A TreeMap sorts the slices by label, so the text compared does not depend on HashMap
		// order.
		assertEquals("{牛=5.0, 羊=22.0}", new java.util.TreeMap<String, Float>(slices).toString());
		assertEquals(6, bar.getData().getDataSetCount());
		// The y value of the first entry in each of the six data sets, one set per subtype.
		int[] perSubtype = { 3, 12, 2, 4, 2, 3 };
		for (int s = 0; s < 6; s++)
			assertEquals(perSubtype[s], xy(bar.getData(), s)[1], 0);
		assertEquals("绵羔", bar.getData().getDataSetByIndex(1).getLabel());
		// The left axis stops at 12, the largest of the bar values above.
		assertEquals(12f, bar.getAxisLeft().getAxisMaximum(), 0);
		assertEquals(2 * 1.46f, bar.getXAxis().getAxisMaximum(), 1e-3); // 山羔 in two pens: two groups
		// out: 2 one day ago, 1 three days ago; in: 2 five days ago, 4 two days ago (x = 7 - days ago)
		assertEquals("[4.0, 1.0, 6.0, 2.0]", java.util.Arrays.toString(xy(line.getData(), 0)));
		assertEquals("[2.0, 2.0, 5.0, 4.0]", java.util.Arrays.toString(xy(line.getData(), 1)));
		// The line chart's left axis stops at 10.
		assertEquals(10f, line.getAxisLeft().getAxisMaximum(), 0);

		// The timer asks again for the pie and the lines (first after 3 s), not for the bars.
		Object pieData = pie.getData(), lineData = line.getData(), barData = bar.getData();
		assertTrue(waitFor(() -> pie.getData() != pieData && line.getData() != lineData));
		// The bar data object is the same one as at first load, so the timer did not reload it.
		assertSame(barData, bar.getData());

		// once the screen is gone, its timer asks no more
		ActivityController<StatsActivity> gone = Robolectric.buildActivity(StatsActivity.class).setup();
		LineChart goneLine = gone.get().findViewById(R.id.mInOutChar);
		assertTrue(waitFor(() -> goneLine.getData() != null));
		Object goneData = goneLine.getData();
		// The screen runs through pause, stop and destroy, so its timer is stopped before the
		// wait.
		gone.pause().stop().destroy();
		// assertFalse passes only after the whole ~8 s wait shows no new line data.
		assertFalse(waitFor(() -> goneLine.getData() != goneData));

		// The statistics server is stopped for the rest of the test. The finally block starts it
		// again so later tests find it running.
		StatsStandIn.stop();
		try {
			StatsActivity down = Robolectric.buildActivity(StatsActivity.class).setup().get();
			// Twenty 50 ms steps give the failing requests about a second to finish before the
			// charts are checked.
			for (int i = 0; i < 20; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertNull(((PieChart) down.findViewById(R.id.TotalPieChart)).getData());
			assertNull(((BarChart) down.findViewById(R.id.TotalBarChart)).getData());
			assertNull(((LineChart) down.findViewById(R.id.mInOutChar)).getData());
			// With every request failed, each chart keeps null data and the pie shows its no-data
			// text.
			assertEquals("无数据", ((PieChart) down.findViewById(R.id.TotalPieChart)).getNoDataText());
		} finally {
			StatsStandIn.start();
		}
	}
}
