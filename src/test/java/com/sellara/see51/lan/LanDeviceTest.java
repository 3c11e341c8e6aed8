/*
 * Drives LAN discovery and the device settings screens under Robolectric against LanDeviceStandIn.
 * The tests search through AppData's local service, open LocalSettingActivity for a found or a
 * remote device, go on to OtherSettingsActivity and save. They then check what
 * LanDeviceStandIn.settings and the app's Device objects hold. settingsAnswer chooses how the
 * device answers a save, and setUp and tearDown both reset it to ANSWER_OK. tearDown also releases
 * the local service so the next test searches afresh.
 */
package com.sellara.see51.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.fgcms.cmsqr.R;
import com.sellara.see51.data.Device;
import com.sellara.see51.data.DeviceSee51Info;
import com.sellara.see51.service.AppData;
import com.sellara.see51.ui.LocalSettingActivity;
import com.sellara.see51.ui.MainActivity;
import com.sellara.see51.ui.OtherSettingsActivity;
import com.sellara.see51.widget.NewSwitch;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.LanDeviceStandIn;
import standin.StandIns;

/** LAN search, and saving a device's settings on the LAN and through its stream, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class LanDeviceTest {
	/**
	 * The serial the LAN device reports, used to look it up in the local list.
	 */
	private static final String SERIAL = LanDeviceStandIn.SERIAL;
	private AppData app;

	@Before
	public void setUp() {
		StandIns.startAll();
		LanDeviceStandIn.settingsAnswer = LanDeviceStandIn.ANSWER_OK;
		app = (AppData) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		LanDeviceStandIn.settingsAnswer = LanDeviceStandIn.ANSWER_OK;
		app.getLocalService().release();
	}

	/**
	 * Polls every 20 ms until the check holds or ms run out. After the loop it idles once more, so
	 * messages posted in the last step are handled before the final check.
	 */
	private static boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}

	/**
	 * Compares the newest toast with a string resource, so a test can wait for one particular
	 * message.
	 */
	private boolean toastIs(int resId) {
		return app.getString(resId).equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchButtonFindsTheDeviceAndARepeatUpdatesIt() throws Exception {
		// Building MainActivity starts the services and sets the static searchBtn that is clicked
		// next.
		Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity.searchBtn.performClick();
		assertTrue(waitFor(() -> app.getLocalList().getDevice(SERIAL) != null, 3000));
		Device dev = app.getLocalList().getDevice(SERIAL);
		assertEquals(SERIAL, dev.getID());
		// The play URL is the host named by the see51.lanHost system property.
		assertEquals(System.getProperty("see51.lanHost"), dev.getPlayURL());

		// Adding 1 makes the value differ from what the device reported, so the update is visible.
		byte palette = (byte) (dev.getLocalInfo().getDevicePalletteType() + 1);
		LanDeviceStandIn.settings.setDevicePalletteType(palette);
		app.getLocalService().search();
		// The Device fetched before the second search changes in place, and the count below shows
		// that no duplicate entry was added.
		assertTrue(waitFor(() -> dev.getLocalInfo().getDevicePalletteType() == palette, 3000));
		int n = 0;
		for (Device d : app.getLocalList())
			n++;
		assertEquals(1, n);
		app.release();
	}

	private LocalSettingActivity openSettings(Device dev) {
		return Robolectric.buildActivity(LocalSettingActivity.class,
				new Intent(app, LocalSettingActivity.class).putExtra("device", dev)).setup().get();
	}

	/**
	 * Robolectric records the started intent but does not launch it, so the next activity is built
	 * from that intent here.
	 */
	private OtherSettingsActivity openOther(LocalSettingActivity ls) {
		ls.findViewById(R.id.btn_other_settings).performClick();
		Intent next = shadowOf(ls).getNextStartedActivity();
		return Robolectric.buildActivity(OtherSettingsActivity.class, next).setup().get();
	}

	/**
	 * Clears the field, then appends. Appending goes through the field's input filters, so text
	 * they refuse leaves the field empty.
	 */
	private static void type(Activity a, int id, String text) {
		EditText et = a.findViewById(id);
		if (et.length() > 0)
			et.getText().clear();
		et.getText().append(text);
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	@Test
	public void otherSettingsOnALanDevice() throws Exception {
		app.initLocalService();
		app.getLocalService().search();
		assertTrue(waitFor(() -> app.getLocalList().getDevice(SERIAL) != null, 3000));
		LocalSettingActivity ls = openSettings(app.getLocalList().getDevice(SERIAL));
		// A device found by the LAN search opens in local mode.
		assertTrue(LocalSettingActivity.isLocal);
		OtherSettingsActivity other = openOther(ls);
		byte hum = LanDeviceStandIn.settings.getDeviceHighHumThresh();
		// The field is filled from the device's current threshold.
		assertEquals(String.valueOf(hum), text(other, R.id.et_HigHumThresh));

		// the filters refuse values out of range and take those in it
		type(other, R.id.et_HigHumThresh, "100");
		// "100" is refused, so the field stays empty after clearing.
		assertEquals("", text(other, R.id.et_HigHumThresh));
		type(other, R.id.et_HigHumThresh, "66");
		type(other, R.id.et_TiltXThresh, "-91");
		assertEquals("", text(other, R.id.et_TiltXThresh));
		type(other, R.id.et_TiltXThresh, "-90");
		type(other, R.id.et_HigTemThresh, "480");
		type(other, R.id.et_MergeStrength, "200");
		// no low temperature above a byte; a minus only first; a lone minus is not sent
		byte tiltY = LanDeviceStandIn.settings.getDeviceTiltYThresh();
		type(other, R.id.et_LowTemThresh, "128");
		assertEquals("", text(other, R.id.et_LowTemThresh));
		type(other, R.id.et_TiltYThresh, "1");
		((EditText) other.findViewById(R.id.et_TiltYThresh)).getText().append("-");
		assertEquals("1", text(other, R.id.et_TiltYThresh));
		// A lone minus stays in the field, and the tilt-Y check after the successful save shows
		// the device kept its old value.
		type(other, R.id.et_TiltYThresh, "-");

		// back with an unsaved switch asks first
		NewSwitch fcc = other.findViewById(R.id.switch_otherTriggerFCC);
		fcc.setChecked(!fcc.isChecked());
		// onKeyDown returns true and shows a confirm dialog instead of finishing while a switch is
		// unsaved.
		assertTrue(other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertFalse(other.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		LanDeviceStandIn.settingsAnswer = LanDeviceStandIn.ANSWER_FAIL;
		other.findViewById(R.id.saveTx).performClick();
		// A failing answer shows the failure toast, keeps the screen open and leaves the device's
		// setting unchanged.
		assertTrue(waitFor(() -> toastIs(R.string.lan_set_other_failed), 3000));
		assertFalse(other.isFinishing());
		assertEquals(hum, LanDeviceStandIn.settings.getDeviceHighHumThresh());

		LanDeviceStandIn.settingsAnswer = LanDeviceStandIn.ANSWER_NONE;
		long start = System.currentTimeMillis();
		other.findViewById(R.id.saveTx).performClick();
		assertTrue(waitFor(() -> toastIs(R.string.setFail), 8000));
		// With no answer at all, the failure toast appears only after at least 5 s; the wait
		// allows up to 8 s.
		assertTrue(System.currentTimeMillis() - start >= 5000);

		LanDeviceStandIn.settingsAnswer = LanDeviceStandIn.ANSWER_OK;
		other.findViewById(R.id.saveTx).performClick();
		assertTrue(waitFor(other::isFinishing, 3000));
		// A good answer finishes the screen, and every edited value reaches the device. Merge
		// strength is read back through GetCompensition.
		assertTrue(toastIs(R.string.lan_set_other_success));
		assertEquals(66, LanDeviceStandIn.settings.getDeviceHighHumThresh());
		assertEquals(-90, LanDeviceStandIn.settings.getDeviceTiltXThresh());
		assertEquals(tiltY, LanDeviceStandIn.settings.getDeviceTiltYThresh());
		assertEquals(480, LanDeviceStandIn.settings.getDeviceHighTemThresh());
		assertEquals(200, LanDeviceStandIn.settings.GetCompensition());
		assertEquals(fcc.isChecked() ? 1 : 0, LanDeviceStandIn.settings.getDeviceTriggerFCC());
		// Both LocalSettingActivity's static device and the entry in the local list carry the
		// saved value.
		assertEquals(66, LocalSettingActivity.mDevice.getLocalInfo().getDeviceHighHumThresh());
		assertEquals(66, app.getLocalList().getDevice(SERIAL).getLocalInfo().getDeviceHighHumThresh());

		// with nothing edited, back leaves at once
		OtherSettingsActivity again = openOther(ls);
		assertEquals("66", text(again, R.id.et_HigHumThresh));
		assertEquals("200", text(again, R.id.et_MergeStrength));
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(again.isFinishing());
	}

	@Test
	public void otherSettingsThroughTheStream() throws Exception {
		// This device has only remote info, whose data URL is the LAN host, so the settings screen
		// uses the app's remote streamer rather than local mode.
		Device dev = new Device();
		DeviceSee51Info see51 = new DeviceSee51Info("CAM-REMOTE");
		see51.setDataURL(System.getProperty("see51.lanHost"));
		dev.setSee51Info(see51);
		LocalSettingActivity ls = openSettings(dev);
		assertFalse(LocalSettingActivity.isLocal);
		assertSame(LocalSettingActivity.mediastream, app.getRemoteInteractionStreamer());
		// The button is enabled once the device's settings have come through the stream, filling
		// the local info with the LAN serial.
		assertTrue(waitFor(() -> ls.findViewById(R.id.btn_other_settings).isEnabled(), 3000));
		assertEquals(SERIAL, LocalSettingActivity.mDevice.getLocalInfo().getCamSerial());

		OtherSettingsActivity other = openOther(ls);
		// % 100 wraps 99 round to 0, so the new palette value always differs from the current one
		// and stays below 100.
		byte palette = (byte) ((LanDeviceStandIn.settings.getDevicePalletteType() + 1) % 100);
		type(other, R.id.et_PalletteType, String.valueOf(palette));
		other.findViewById(R.id.saveTx).performClick();
		assertTrue(waitFor(other::isFinishing, 3000));
		assertTrue(toastIs(R.string.lan_set_other_success));
		assertEquals(palette, LanDeviceStandIn.settings.getDevicePalletteType());
		assertEquals(palette, LocalSettingActivity.mDevice.getLocalInfo().getDevicePalletteType());
	}
}
