/*
 * Walks the MP3 screen end to end: search finds the LAN device, its settings screen opens
 * DevMp3Activity, and a picked MP3 is played to the device. Progress is read from
 * LanDeviceStandIn.audioBytes and from the time label, which waitFor samples into labels on every
 * poll so short-lived values are not missed. The checks cover play with no file, pause and resume,
 * exact byte totals, restart after the end, the volume range, and that leaving the screen stops
 * volume changes. tearDown releases the local service the test starts.
 */
package com.sellara.see51.mp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fgcms.cmsqr.R;
import com.sellara.see51.service.AppData;
import com.sellara.see51.ui.DevMp3Activity;
import com.sellara.see51.ui.LocalSettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.LanDeviceStandIn;
import standin.StandIns;

/** Sending an MP3 to the LAN stand-in device from DevMp3Activity. */
@RunWith(RobolectricTestRunner.class)
public class DevMp3JobTest {
	private AppData app;
	private DevMp3Activity acy;
	/**
	 * Every value the time label showed while waitFor was polling.
	 */
	private final Set<String> labels = new HashSet<String>();

	@After
	public void tearDown() {
		app.getLocalService().release();
	}

	/**
	 * Polls every 20 ms until done holds or ms have passed, idling the main looper each time so
	 * posted UI updates run. The do-while makes at least one pass, and a done that stays false
	 * turns it into a plain wait of ms that still pumps the looper.
	 */
	private boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (acy != null)
				labels.add(text(R.id.txt_Pts_Total));
			Thread.sleep(20);
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
		return done.getAsBoolean();
	}

	private String text(int id) {
		return ((TextView) acy.findViewById(id)).getText().toString();
	}

	private boolean icon(int res) {
		ImageView iv = (ImageView) acy.findViewById(R.id.ivPlayOrPause);
		// Drawables loaded from the same resource share a constant state, which is how the play or
		// pause icon is told apart.
		return iv.getDrawable().getConstantState() == acy.getDrawable(res).getConstantState();
	}

	private void play() {
		acy.findViewById(R.id.ivPlayOrPause).performClick();
	}

	private void key(int code, int times) {
		for (int i = 0; i < times; i++)
			acy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void playsAnMp3ToTheDevice() throws Exception {
		app = (AppData) RuntimeEnvironment.getApplication();
		StandIns.startAll();
		app.initLocalService();
		app.getLocalService().search();
		assertTrue(waitFor(() -> app.getLocalList().getDevice(LanDeviceStandIn.SERIAL) != null, 3000));
		LocalSettingActivity ls = Robolectric.buildActivity(LocalSettingActivity.class,
				new Intent(app, LocalSettingActivity.class).putExtra("device",
						app.getLocalList().getDevice(LanDeviceStandIn.SERIAL))).setup().get();
		ls.findViewById(R.id.btn_dev_mp3).performClick();
		acy = Robolectric.buildActivity(DevMp3Activity.class, shadowOf(ls).getNextStartedActivity()).setup().get();
		// audioBytes is static and keeps counting across plays, so only differences from this
		// value are checked.
		long before = LanDeviceStandIn.audioBytes;

		// no file picked: play does nothing
		play();
		// A false result means no audio reached the device within 300 ms.
		assertFalse(waitFor(() -> LanDeviceStandIn.audioBytes > before, 300));
		assertTrue(icon(R.drawable.ic_play));

		Files.copy(Paths.get(Mp3RulesTest.MP3), new File(Environment.getExternalStorageDirectory(), "tone.mp3").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		acy.findViewById(R.id.btn_FileDir_mp3).performClick();
		// The file dialog's rows are maps, and the one whose "name" is tone.mp3 is clicked.
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		for (int i = 0; i < lv.getCount(); i++)
			if ("tone.mp3".equals(((Map<?, ?>) lv.getItemAtPosition(i)).get("name")))
				lv.performItemClick(null, i, i);
		assertEquals("tone.mp3", text(R.id.txt_FileName));

		// play, pause, resume, and the whole file (2.56 s of 16 kHz mono PCM) reaches the device
		play();
		assertTrue(icon(R.drawable.ic_pause));
		assertTrue(waitFor(() -> text(R.id.txt_Pts_Total).equals("00:01/00:02"), 5000));
		play();
		assertTrue(icon(R.drawable.ic_play));
		// The first wait lets playback settle after pause; the second checks that no bytes arrive
		// over 400 ms.
		waitFor(() -> false, 300);
		long paused = LanDeviceStandIn.audioBytes;
		waitFor(() -> false, 400);
		assertEquals(paused, LanDeviceStandIn.audioBytes);
		play();
		assertTrue(icon(R.drawable.ic_pause));
		assertTrue(waitFor(() -> icon(R.drawable.ic_play), 10000));
		// 2.56 s × 16000 samples/s × 2 bytes = 81920 bytes, so the device must get the whole file
		// exactly once.
		assertTrue(waitFor(() -> LanDeviceStandIn.audioBytes - before == 81920, 3000));
		assertTrue(labels.containsAll(java.util.Arrays.asList("00:00/00:02", "00:01/00:02", "00:02/00:02")));

		// after the end, play starts it again
		play();
		assertTrue(icon(R.drawable.ic_pause));
		assertTrue(waitFor(() -> LanDeviceStandIn.audioBytes - before > 81920, 3000));

		// volume keys step 0..150
		key(KeyEvent.KEYCODE_VOLUME_UP, 51);
		// The press counts exceed the range, so each end is reached and the label must hold at
		// 150% and then at 0%.
		assertEquals("音量:150%", text(R.id.txt_Vol));
		key(KeyEvent.KEYCODE_VOLUME_DOWN, 152);
		assertEquals("音量:0%", text(R.id.txt_Vol));

		// leaving stops and releases the converter: the volume can no longer be set
		acy.findViewById(R.id.btn_back).performClick();
		assertTrue(acy.isFinishing());
		key(KeyEvent.KEYCODE_VOLUME_UP, 1);
		assertEquals("音量:0%", text(R.id.txt_Vol));
	}
}
