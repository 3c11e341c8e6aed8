/*
 * Checks the rules of PcmToAAC and OpenFileDialog directly, without a screen around them. The
 * first test runs PcmToAAC on the test MP3 with an Events counter. It checks that a second start
 * during a run is ignored, and that DelObj stops a run and frees the handle so SetVol returns 0,
 * also for an object never started. The second test builds the file dialog over a new folder tree
 * and checks ordering, suffix filtering, the image given to each row, moving up and down, and the
 * callback when a file is picked.
 */
package com.sellara.see51.mp3;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;

import com.fgcms.cmsqr.R;
import com.ic70.kkplayer.kkplayer.CallbackBundle;
import com.ic70.kkplayer.kkplayer.OpenFileDialog;
import com.sellara.see51.media.INotifyPcmToAAC;
import com.sellara.see51.media.LocalMediaStreamer;
import com.sellara.see51.media.PcmToAAC;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class Mp3RulesTest {
	/**
	 * Path of the test MP3, relative to the project directory; DevMp3JobTest copies it too.
	 */
	static final String MP3 = "src/test/resources/mp3/tone.mp3";

	/** Counts what a PcmToAAC run reports. */
	static class Events implements INotifyPcmToAAC {
		/**
		 * Written by the decoding thread and read by the test thread, hence volatile.
		 */
		volatile int overs, buffers;
		volatile long bytes;

		public void OnMp3Over() {
			overs++;
		}

		public void handlePcmData(int pts, int total, int len) {
			buffers++;
			bytes += len;
		}
	}

	@Before
	public void setUp() {
		StandIns.startAll();
	}

	private static void waitStop(PcmToAAC p) throws InterruptedException {
		// Polls up to 500 × 20 ms = 10 s for the run to end.
		for (int i = 0; i < 500 && p.IsRun(); i++)
			Thread.sleep(20);
		assertFalse(p.IsRun());
	}

	@Test
	public void pcmToAacStartsOnceAndDelObjReleases() throws Exception {
		LocalMediaStreamer streamer = new LocalMediaStreamer("127.0.0.1", new HashMap<String, String>(), "1");
		Events ev = new Events();
		PcmToAAC p = new PcmToAAC(streamer, ev, null);
		p.SetFilePath(MP3);
		p.start();
		assertTrue(p.IsRun());
		// A second start while running; the counts below show that it started no second run.
		p.start();
		waitStop(p);
		// Lets any late callbacks land before the counts are read.
		Thread.sleep(200);
		// one run only: 2.56 s of 16 kHz mono 16-bit PCM, one end
		assertEquals(1, ev.overs);
		assertEquals(81920, ev.bytes);
		// SetVol returns 1 while the handle is still held.
		assertEquals(1, p.SetVol(50));

		// DelObj while running stops the decoding and releases the handle
		p.start();
		// ev.buffers counts across both runs, so waiting on it puts DelObj during the second run.
		for (int i = 0; i < 500 && ev.buffers < 43; i++)
			Thread.sleep(10);
		p.DelObj();
		assertEquals(0, p.SetVol(50));
		waitStop(p);
		// A run stopped by DelObj still reports its end once, making two in all, and its bytes
		// stay below a second full file.
		assertEquals(2, ev.overs);
		assertTrue(ev.bytes < 2 * 81920);

		// stop, and DelObj, on one never started: DelObj releases it too
		PcmToAAC idle = new PcmToAAC(streamer, ev, null);
		idle.stop();
		idle.DelObj();
		assertEquals(0, idle.SetVol(50));
	}

	@SuppressWarnings("unchecked")
	private static List<String> names(ListView lv) {
		// Reads the "name" entry of each adapter row map, in display order.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			names.add((String) ((Map<String, Object>) lv.getAdapter().getItem(i)).get("name"));
		return names;
	}

	private static void click(ListView lv, String name) {
		int i = names(lv).indexOf(name);
		// The name is the assertion message, so a missing row is reported by its name.
		assertTrue(name, i >= 0);
		lv.performItemClick(null, i, i);
	}

	@Test
	public void fileDialogGoesUpAndDownAndFiltersBySuffix() throws Exception {
		File music = new File(Environment.getExternalStorageDirectory(), "music");
		new File(music, "sub").mkdirs();
		Files.copy(Paths.get(MP3), new File(music, "a.mp3").toPath(), StandardCopyOption.REPLACE_EXISTING);
		new File(music, "b.txt").createNewFile();
		new File(music, "c.wav").createNewFile();
		Map<String, Integer> images = new HashMap<String, Integer>();
		images.put("/", R.drawable.filedialog_root);
		images.put("..", R.drawable.filedialog_folder_up);
		images.put(".", R.drawable.filedialog_folder);
		images.put("wav", R.drawable.filedialog_wavfile);
		images.put("", R.drawable.filedialog_root);
		final List<String> picked = new ArrayList<String>();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The suffix list is separated by semicolons, and only .mp3 and .wav files are listed.
		Dialog dialog = OpenFileDialog.createDialog(0, activity, "选择MP3", new CallbackBundle() {
			public void callback(Bundle bundle) {
				picked.add(bundle.getString("path"));
			}
		}, ".mp3;.wav;", images);
		dialog.show();
		ListView lv = (ListView) dialog.findViewById(android.R.id.list);
		assertTrue(names(lv).contains("music"));
		click(lv, "music");
		// The root and up entries come first, then folders, then files; b.txt is filtered out.
		assertEquals(java.util.Arrays.asList("/", "..", "sub", "a.mp3", "c.wav"), names(lv));
		Map<?, ?> wav = (Map<?, ?>) lv.getAdapter().getItem(4), mp3 = (Map<?, ?>) lv.getAdapter().getItem(3);
		assertEquals(R.drawable.filedialog_wavfile, wav.get("img"));
		// mp3 has no key in images, and its row gets filedialog_root, the same drawable given for
		// "" and "/".
		assertEquals(R.drawable.filedialog_root, mp3.get("img"));
		assertEquals(R.drawable.filedialog_folder, ((Map<?, ?>) lv.getAdapter().getItem(2)).get("img"));
		click(lv, "sub");
		// An empty folder still lists "/" and "..".
		assertEquals(java.util.Arrays.asList("/", ".."), names(lv));
		click(lv, "..");
		// Two steps up from sub lead out of music into the storage folder that lists it.
		click(lv, "..");
		assertTrue(names(lv).contains("music"));
		click(lv, "/");
		// At the root there is no up entry.
		assertFalse(names(lv).contains(".."));
		// Folder clicks never call the callback.
		assertTrue(picked.isEmpty());
		// back down from the root to the file, and pick it
		for (String part : music.getPath().substring(1).split("/"))
			click(lv, part);
		// The loop above walked down from the root into music one path part at a time;
		// substring(1) drops the leading slash, so split gives no empty first part.
		click(lv, "a.mp3");
		// Picking a file passes its full path under "path" and closes the dialog.
		assertEquals(new File(music, "a.mp3").getPath(), picked.get(0));
		assertFalse(dialog.isShowing());
	}
}
