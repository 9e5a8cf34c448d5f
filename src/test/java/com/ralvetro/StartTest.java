/*
 * Checks how the activity starts the native engine and feeds it each frame: init arguments,
 * orientation and overlay after start, finishing under a foreign package name, and per-frame
 * delivery that puts actions before events before touches, waits while the activity's lock is
 * held, and closes only once.
 */
package com.ralvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;

import ralvetro_jni.Engine;

public class StartTest extends Host {

	@Test
	public void startInitsTheEngineTurnsToLandscapeAndHidesTheOverlay() {
		// Set before start because the expected orientation and the 800x480 resolution call both
		// follow from this value.
		Engine.settings.put("system.SP_SCREENROT", "1");
		start();
		ApplicationInfo info = act.getApplicationInfo();
		String obb = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/com.ralvetro.toymatters/main.1.com.ralvetro.toymatters.obb";
		assertEquals("init " + info.sourceDir + " " + info.dataDir + "/ " + obb + " 320x470 0 1", Engine.calls("init").get(0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
		assertEquals(View.INVISIBLE, act.mainView.getVisibility());
		assertEquals("[resolution 800x480]", Engine.calls("resolution").toString());
	}

	@Test
	public void anotherPackageNameFinishes() {
		RalveTroActivity.ONLY_WITH_BUNDLE_NAME = "com.ralvetro.other";
		start();
		assertTrue(act.isFinishing());
	}

	@Test
	public void framesDeliverActionsThenEventsThenTouchesAndCloseOnce() throws Exception {
		start();
		frame("");
		// Drops the calls made by start and the first frame, so the next frame returns only what
		// is queued below.
		Engine.calls.clear();
		act.DoTouchEvent(0, 1, 2, 3, 1);
		act.DoEvent("m", "E", "p", 7);
		act.DoAction("a");
		assertEquals(Arrays.asList("action a", "event m E p 7", "touch 0 1 2 3 1"), frame(""));
		// Queued from the UI thread while the GL thread's drain holds the activity: they wait for it.
		Thread action = new Thread(() -> act.DoAction("b"));
		Thread event = new Thread(() -> act.DoEvent("m", "F"));
		synchronized (act) {
			action.start();
			event.start();
			action.join(300);
			event.join(300);
			assertTrue(action.isAlive() && event.isAlive());
		}
		action.join();
		event.join();
		assertEquals(Arrays.asList("action b", "event m F  0"), frame("").subList(3, 5));
		Engine.calls.clear();
		Engine.close = true;
		// Two frames after close, yet only one APP_CLOSE and one exit are expected, so the second
		// frame must send nothing.
		act.onDrawFrame(null);
		act.onDrawFrame(null);
		assertEquals(Arrays.asList("event system APP_CLOSE  0", "exit"), Engine.calls);
		assertTrue(act.isFinishing());
	}
}
