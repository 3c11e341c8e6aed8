/*
 * Covers the Wi-Fi setup screens. ScanCodeActivity builds a QR code from a chosen network,
 * GlassListActivity lists device hotspots and joins one, and GuideSetWifi sends the home network
 * to the device. Scan results and connection state are set through Robolectric shadows of
 * WifiManager and ConnectivityManager. The QR image is read back with ZXing and compared as text.
 * The last test runs against LanDeviceStandIn, which records the SSID and password it receives.
 */
package com.sellara.see51.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fgcms.cmsqr.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sellara.see51.guide.GlassListActivity;
import com.sellara.see51.guide.GuideSetWifi;
import com.sellara.see51.guide.ScanCodeActivity;
import com.sellara.see51.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.LanDeviceStandIn;
import standin.StandIns;

/** QR code, device hotspot list, home Wi-Fi sent to the device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceWifiScreensTest {

	/**
	 * Replaces the shadow WifiManager's scan results with one WPA2 result per SSID, all sharing
	 * BSSID, level and frequency, and returns the manager so a test can set more on it. With no
	 * names it clears the results.
	 */
	private WifiManager scan(String... ssids) {
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String s : ssids)
			results.add(ShadowScanResult.newInstance(s, "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2412));
		shadowOf(wm).setScanResults(results);
		return wm;
	}

	/**
	 * Reads every pixel of the image's bitmap into an int array and decodes it as a QR code; it
	 * throws when the image holds no readable code.
	 */
	private static String decode(ImageView image) throws Exception {
		Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}

	/**
	 * Opens the encryption chooser, clicks a row, and checks that a newly built view of that row
	 * is checked, showing that the adapter tracks the choice.
	 */
	private static void pickEncryption(ScanCodeActivity a, int position) {
		a.findViewById(R.id.tableRow3).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.sizeList);
		list.performItemClick(null, position, position);
		View marked = list.getAdapter().getView(position, null, list);
		assertTrue(((CheckedTextView) marked.findViewById(R.id.wifi_text)).isChecked());
	}

	@Test
	public void scanCodeBuildsDecodableQrCode() throws Exception {
		scan("Home", "Office");
		ScanCodeActivity a = Robolectric.buildActivity(ScanCodeActivity.class).setup().get();
		a.findViewById(R.id.btnSelectWifi).performClick();
		ListView wifiList = ShadowDialog.getLatestDialog().findViewById(R.id.wifiListView);
		// Row 1 is built from the adapter to check its text and that a row not yet picked is
		// unchecked.
		View row = wifiList.getAdapter().getView(1, null, wifiList);
		assertEquals("Office", ((TextView) row.findViewById(R.id.wifi_text)).getText().toString());
		assertFalse(((CheckedTextView) row.findViewById(R.id.wifi_text)).isChecked());
		wifiList.performItemClick(null, 0, 0);
		EditText ssid = a.findViewById(R.id.ssidEditText), pwd = a.findViewById(R.id.passwordEditText);
		ImageView image = a.findViewById(R.id.image_code);
		assertEquals("Home", ssid.getText().toString());

		// No image is set when the build is refused.
		a.findViewById(R.id.btn_build).performClick(); // WPA2 with no password
		assertEquals("请填入密码!", ShadowToast.getTextOfLatestToast());
		assertNull(image.getDrawable());

		pickEncryption(a, 1);
		assertEquals("WPA-PSK", ((TextView) a.findViewById(R.id.wpaTx)).getText().toString());
		pwd.setText("abcdefgh");
		a.findViewById(R.id.btn_build).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_showscancode).getVisibility());
		// The decoded text is compared in full, so any change in field order, length or type value
		// shows up here.
		assertEquals("01104Home08abcdefgh01105guest0288", decode(image));

		// btn_nobuild returns to the form before the next build.
		a.findViewById(R.id.btn_nobuild).performClick();
		pickEncryption(a, 3); // open network
		a.findViewById(R.id.btn_build).performClick();
		assertEquals("01104Home081234567801305guest0288", decode(image));

		// An empty SSID still builds a code, with different contents.
		ssid.setText("");
		a.findViewById(R.id.btn_build).performClick();
		assertEquals("01201001001005guest0288", decode(image));

		// then a name again: the chosen type (open) stays; 家 counts 2, as its GBK bytes
		a.findViewById(R.id.btn_nobuild).performClick();
		ssid.setText("家A");
		a.findViewById(R.id.btn_build).performClick();
		assertEquals("01103家A081234567801305guest0288", decode(image));
		a.findViewById(R.id.btn_nobuild).performClick();
		pickEncryption(a, 2);
		pwd.setText(" abcdefgh "); // sent trimmed, with the trimmed length
		a.findViewById(R.id.btn_build).performClick();
		assertEquals("01103家A08abcdefgh01205guest0288", decode(image));
	}

	@Test
	public void glassListConnectsToHotspotThenOpensGuide() {
		// Six SSIDs, one of them empty; the list shows two of them, and three others are later
		// passed on as home networks.
		WifiManager wm = scan("abc123456789", "home-net", "b12345678901", "a12345", "d12345678901", "");
		GlassListActivity a = Robolectric.buildActivity(GlassListActivity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An active Wi-Fi connection makes the refresh rescan.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		a.findViewById(R.id.glassrefreshBtn).performClick(); // a rescan on Wi-Fi
		ListView list = a.findViewById(R.id.glassList);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("b12345678901", list.getAdapter().getItem(1));
		list.performItemClick(null, 0, 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.glassnextBtn).getVisibility());
		a.findViewById(R.id.glassnextBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Next adds a network for the chosen hotspot, with SSID and key in quotes as
		// WifiConfiguration expects, and enables it.
		WifiConfiguration conf = wm.getConfiguredNetworks().get(0);
		assertEquals("\"abc123456789\"", conf.SSID);
		assertEquals("\"12345678\"", conf.preSharedKey);
		assertEquals(conf.networkId, (int) shadowOf(wm).getLastEnabledNetwork().first);

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("\"abc123456789\"");
		shadowOf(wm).setConnectionInfo(info);
		// Once the connection info reports the hotspot's SSID, the activity's check on the looper
		// starts GuideSetWifi within 5 s of simulated time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(GuideSetWifi.class.getName(), next.getComponent().getClassName());
		assertEquals("abc123456789", next.getStringExtra("DeviceId"));
		assertTrue(next.getBooleanExtra("isAp", false) && next.getBooleanExtra("fromGlass", false));
		// The remaining named networks become localwifi, in scan order and without the empty one.
		assertEquals(Arrays.asList("home-net", "a12345", "d12345678901"), next.getStringArrayListExtra("localwifi"));

		// refresh with Wi-Fi off hides the progress bar
		GlassListActivity b = Robolectric.buildActivity(GlassListActivity.class).setup().get();
		wm.setWifiEnabled(false);
		b.findViewById(R.id.glassrefreshBtn).performClick();
		assertEquals(View.GONE, b.findViewById(R.id.glassprogressBar).getVisibility());

		// started with Wi-Fi off: the check 3 s later, Wi-Fi on, shows the hotspots
		scan();
		GlassListActivity c = Robolectric.buildActivity(GlassListActivity.class).setup().get();
		scan("abc123456789");
		// idleFor advances the main looper's clock, so the delayed check runs without real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, ((ListView) c.findViewById(R.id.glassList)).getCount());
		assertEquals(View.GONE, c.findViewById(R.id.glassprogressBar).getVisibility());
	}

	@Test
	public void guideSendsHomeWifiToDevice() throws Exception {
		StandIns.startAll();
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuideSetWifi.class)
				.putStringArrayListExtra("localwifi", new ArrayList<String>(Arrays.asList("home-net", "office-net")))
				.putExtra("DeviceId", "abc123456789").putExtra("isAp", true).putExtra("fromGlass", true);
		GuideSetWifi g = Robolectric.buildActivity(GuideSetWifi.class, intent).setup().get();
		((ListView) g.findViewById(R.id.localWifiList)).performItemClick(null, 1, 1);
		((EditText) g.findViewById(R.id.wifiPwdEdit)).setText("secret-42");
		// Row 1 was picked above, so office-net is the network sent.
		g.findViewById(R.id.setWifiBtn).performClick();
		final TextView result = g.findViewById(R.id.setWifiResultTx);
		// The result text stays empty until the device answers, and waitFor polls up to 15 s for
		// it.
		assertTrue(AccountServerScreensTest.waitFor(() -> result.getText().length() > 0));
		assertEquals("设置成功", result.getText().toString());
		// LanDeviceStandIn keeps the last SSID and password it got in static fields.
		assertEquals("office-net", LanDeviceStandIn.wifiSsid);
		assertEquals("secret-42", LanDeviceStandIn.wifiPassword);
	}
}
