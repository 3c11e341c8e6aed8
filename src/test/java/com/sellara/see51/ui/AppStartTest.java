/*
 * Follows the app from its launcher intent. WelcomeAcy starts MainActivity after three seconds of
 * main-looper time, unless Back is pressed during the splash; MainActivity then gets the GVAP
 * service running, and logins through the account dialog are checked with the demo user. Finally
 * the window's decor view is rendered and written as a PNG under target/screens.
 */
package com.sellara.see51.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sellara.see51.screens.AccountServerScreensTest;
import com.sellara.see51.service.AppData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandIns;

/** The start, as the launcher does it, and the login; also the README's start command, which saves a picture of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void launcherOpensWelcomeThenMain() throws Exception {
		StandIns.startAll();
		AppData app = (AppData) RuntimeEnvironment.getApplication();
		// The launch intent is resolved from the package's manifest, so this checks that
		// WelcomeAcy is the launcher entry.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(WelcomeAcy.class.getName(), launch.getComponent().getClassName());
		WelcomeAcy welcome = Robolectric.buildActivity(WelcomeAcy.class, launch).setup().get();
		// Nothing starts at once; the switch to MainActivity comes only after the looper is
		// advanced by 3 s.
		assertEquals(null, shadowOf(welcome).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		// A second splash that is left with Back and then torn down must start nothing, even after
		// the same 3 s.
		ActivityController<WelcomeAcy> left = Robolectric.buildActivity(WelcomeAcy.class, launch).setup();
		left.get().onBackPressed(); // Back during the splash: no main screen later
		left.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertEquals(null, shadowOf(left.get()).getNextStartedActivity());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		System.out.println("Showing: " + main.getClass().getSimpleName());
		// Waits up to 50 x 100 ms of real time for the GVAP service to report that it is running.
		for (int i = 0; i < 50 && !app.getGVAPService().isRunning(); i++)
			Thread.sleep(100);
		assertTrue(app.getGVAPService().isRunning());

		// the device list shows; logging in with the README's account fills it
		ListView list = MainScreenTest.deviceList(main);
		// An empty password and a wrong one each end with their own message, and the list stays
		// empty until the correct login.
		assertEquals("输入不能为空", MainScreenTest.login(main, "demo", ""));
		assertEquals("登录失败", MainScreenTest.login(main, "demo", "wrong"));
		assertEquals(0, list.getCount());
		assertEquals("登录成功", MainScreenTest.login(main, "demo", "demo123"));
		// Both account devices must appear as rows before the screen is captured.
		assertTrue(AccountServerScreensTest.waitFor(() -> MainScreenTest.row(list, "d8100005") >= 0 && MainScreenTest.row(list, "d8100006") >= 0));
		View v = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and draw renders the whole window into
		// it.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// mkdirs creates the folder when it is missing; the PNG is written at quality 100, and
		// try-with-resources closes the stream.
		new File("target/screens").mkdirs();
		try (FileOutputStream o = new FileOutputStream("target/screens/MainActivity.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// Releases the app's services at the end of the test.
		app.release();
	}
}
