/*
 * Exercises small widgets and helpers under Robolectric: NewSwitch's state and look, the values
 * that DayStyle, CoordinateConversion, CountPieValueFormatter and SharedPreferencesUtil compute,
 * COs_KKHander's message delivery and what DialogMy draws. The handler and redraw checks come only
 * after the main looper is idled, because posted work runs only then.
 */
package com.sellara.see51.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;

import com.baidu.mapapi.overlayutil.SharedPreferencesUtil;
import com.fgcms.cmsqr.R;
import com.ic70.kkplayer.kkplayer.COs_KKHander;
import com.sellara.see51.custom.CountPieValueFormatter;
import com.sellara.see51.widget.CoordinateConversion;
import com.sellara.see51.widget.DayStyle;
import com.sellara.see51.widget.DialogMy;
import com.sellara.see51.widget.NewSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Widgets and helpers as their callers use them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * Checks three parts of the look together: the text, the gravity (CENTER_VERTICAL combined
	 * with the expected horizontal one) and the drawable resource that the background was created
	 * from, read through its shadow.
	 */
	private static void assertLook(NewSwitch sw, String text, int gravity, int background) {
		assertEquals(text, sw.getText().toString());
		assertEquals(Gravity.CENTER_VERTICAL | gravity, sw.getGravity());
		assertEquals(background, shadowOf(sw.getBackground()).getCreatedFromResId());
	}

	@Test
	public void newSwitchFollowsItsState() {
		// Built with the one-argument constructor; heard collects the checked value from each
		// listener call, in order.
		NewSwitch sw = new NewSwitch(RuntimeEnvironment.getApplication());
		final List<Boolean> heard = new ArrayList<Boolean>();
		sw.setOnCheckedChangeListener((b, checked) -> heard.add(checked));
		// setChecked(true) and the later setChecked(false) each reach the listener, which gives
		// the two entries counted at the end.
		sw.setChecked(true);
		assertTrue(sw.isChecked());
		assertLook(sw, "开", Gravity.LEFT, R.drawable.phone_my_setting_switch_selected_new);
		sw.setChecked(false);
		assertLook(sw, "关", Gravity.RIGHT, R.drawable.phone_my_setting_switch_new);
		// Flips the switch from unchecked back to checked and restyles it the same way
		// setChecked(true) does.
		sw.toggleUI();
		assertTrue(sw.isChecked());
		assertLook(sw, "开", Gravity.LEFT, R.drawable.phone_my_setting_switch_selected_new);
		assertEquals(2, heard.size()); // toggleUI tells no listener

		// The two-argument constructor reads android:checked from the attribute set, so the switch
		// starts out checked and styled that way.
		NewSwitch declared = new NewSwitch(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.checked, "true").build());
		assertTrue(declared.isChecked()); // checked in a layout
		assertLook(declared, "开", Gravity.LEFT, R.drawable.phone_my_setting_switch_selected_new);
	}

	@Test
	public void helpersComputeTheirValues() {
		// With a second argument of 2, indexes 0 to 5 map to 2 to 7 and index 6 wraps to 1; with
		// 1, index 3 gives 4; an unsupported second argument such as 3 yields -1.
		assertEquals(2, DayStyle.getWeekDay(0, 2));
		assertEquals(7, DayStyle.getWeekDay(5, 2));
		assertEquals(1, DayStyle.getWeekDay(6, 2));
		assertEquals(4, DayStyle.getWeekDay(3, 1));
		assertEquals(-1, DayStyle.getWeekDay(3, 3));

		// The first argument is latitude and the second is longitude, as the second call's results
		// show; at 0,0 the output is just the fixed offsets, 0.0065 on longitude and 0.006 on
		// latitude.
		HashMap<String, Object> origin = CoordinateConversion.google_bd_encrypt(0, 0);
		assertEquals(0.0065, (Double) origin.get("bd_lon"), 1e-9);
		assertEquals(0.006, (Double) origin.get("bd_lat"), 1e-9);
		// Checked to within 2e-3 degrees; at this point both coordinates move by about 0.006.
		HashMap<String, Object> tiananmen = CoordinateConversion.google_bd_encrypt(39.90865, 116.39751);
		assertEquals(116.4040, (Double) tiananmen.get("bd_lon"), 2e-3);
		assertEquals(39.9149, (Double) tiananmen.get("bd_lat"), 2e-3);

		// Labels drop the fraction toward zero, so 3.7 gives 3 and -2.5 gives -2 rather than -3;
		// null is passed for the other arguments.
		CountPieValueFormatter f = new CountPieValueFormatter(null);
		assertEquals("3", f.getPieLabel(3.7f, null));
		assertEquals("-2", f.getPieLabel(-2.5f, null));

		// On fresh preferences the getters return defaults: 0 for the int and empty strings for
		// both addresses.
		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals(0, SharedPreferencesUtil.GetPlayeint(ctx));
		assertEquals("", SharedPreferencesUtil.GetDeviceip(ctx));
		assertEquals("", SharedPreferencesUtil.GetRegisterip(ctx));
		// Each value is read back through its matching getter; the register setter is spelled
		// setRegisterip, with a lowercase s.
		SharedPreferencesUtil.SetPlayeint(ctx, 7);
		SharedPreferencesUtil.SetDeviceip(ctx, "dev.example");
		SharedPreferencesUtil.setRegisterip(ctx, "reg.example");
		assertEquals(7, SharedPreferencesUtil.GetPlayeint(ctx));
		assertEquals("dev.example", SharedPreferencesUtil.GetDeviceip(ctx));
		assertEquals("reg.example", SharedPreferencesUtil.GetRegisterip(ctx));
	}

	@Test
	public void handlerAndDrawingWidgets() throws Exception {
		// handed records the what code of each delivered message, in delivery order.
		final List<Integer> handed = new ArrayList<Integer>();
		// The lambda given to the constructor receives the messages that are checked below.
		COs_KKHander h = new COs_KKHander(msg -> handed.add(msg.what));
		h.sendEmptyMessage(COs_KKHander.MSG_LoadFile);
		h.sendMessage(Message.obtain(h, COs_KKHander.MSG_CancelWaitPop));
		// Delivery happens only once the main looper is idled, so both messages are checked after
		// this call, and the second one sent arrives second.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, handed.size());
		assertEquals(COs_KKHander.MSG_CancelWaitPop, (int) handed.get(1));

		// each draw shows the count, one less every time
		DialogMy dialog = new DialogMy(RuntimeEnvironment.getApplication(), null);
		final List<String> texts = new ArrayList<String>();
		// drawText is overridden to record strings instead of painting them, so the test can read
		// what DialogMy draws.
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		};
		// Two draws on the same dialog record the count before and after one decrement.
		dialog.draw(canvas);
		dialog.draw(canvas);
		assertEquals(Arrays.asList("5", "4"), texts);

		// made in code, its redraw a second later is not drawn from its own thread
		final List<Thread> drawers = new ArrayList<Thread>();
		// The anonymous subclass records the thread that each onDraw runs on; the instance itself
		// is not kept.
		new DialogMy(RuntimeEnvironment.getApplication()) {
			@Override
			protected void onDraw(Canvas c) {
				drawers.add(Thread.currentThread());
			}
		};
		// Sleeping 1.5 s of real time lets a redraw planned one second ahead come due before the
		// looper is idled.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// Each recorded draw must have run on the main looper's thread.
		for (Thread t : drawers)
			assertSame(Looper.getMainLooper().getThread(), t);
	}
}
