/*
 * Base class for the activity tests. Each test gets a fresh engine record, launches the activity
 * through Robolectric with its GL callbacks driven by hand, and is torn down with the static
 * feature flags put back. Subclasses must call start first, because act and controller stay null
 * until then and frame, views, foreground and call all read act. frame is the only helper that
 * runs onDrawFrame, so input that the activity queues reaches the engine record only through it.
 */
package com.ralvetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ralvetro_jni.Engine;

/** Plays the host for the tests: starts the activity as Android and the GL thread do. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
	protected ActivityController<RalveTroActivity> controller;
	protected RalveTroActivity act;

	@Before
	public void resetEngine() {
		// Runs before every test, ahead of any setting that a test puts into Engine.settings.
		Engine.reset();
	}

	/** Launches with the given extras (name, value, ...), then creates and sizes the surface. */
	protected RalveTroActivity start(String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RalveTroActivity.class);
		// Extras come in name, value pairs, so an odd count throws at extras[i + 1].
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		// setup() takes the activity through create, start, resume and visible, so state set up by
		// the lifecycle exists before the surface callbacks run.
		controller = Robolectric.buildActivity(RalveTroActivity.class, intent).setup();
		act = controller.get();
		// Both GL arguments are null, so these callbacks must not use the GL10 or EGLConfig they
		// are given; the surface is 800 by 480.
		act.onSurfaceCreated(null, null);
		act.onSurfaceChanged(null, 800, 480);
		// Runs whatever these callbacks posted to the main looper.
		idle();
		return act;
	}

	@After
	public void finishActivity() {
		// These flags are static and tests change them, so they are put back here or the next test
		// would launch with them.
		RalveTroActivity.OUYA_ENABLED = false;
		RalveTroActivity.TAPJOY_ENABLED = false;
		RalveTroActivity.ALARM_WAKEUP_ALWAYS_STARTS_APPLICATION = false;
		RalveTroActivity.ONLY_WITH_BUNDLE_NAME = "com.ralvetro.toymatters";
		// Tests that already destroyed the activity themselves skip this step.
		if (act != null && !act.isDestroyed()) {
			act.finish();
			controller.destroy();
		}
	}

	/** The game's process gets that importance, as isAppOnForeground reads it. */
	protected void foreground(int importance) {
		// This is the only process listed, and it carries the game's package name, so its
		// importance alone decides the foreground check.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.ralvetro.toymatters", 1, null);
		process.importance = importance;
		shadowOf((ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The UI thread's posts run, then a frame drains the queues into the engine. */
	protected List<String> frame(String prefix) {
		idle();
		act.onDrawFrame(null);
		return Engine.calls(prefix);
	}

	/** The views of that class in the activity's window. */
	protected <T extends View> List<T> views(Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(act.getWindow().getDecorView(), type, found);
		return found;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, found);
	}

	/** Calls a method of the activity that the engine calls, private ones too. */
	protected Object call(String name, Object... args) throws Exception {
		// Matches by name and argument count only, so the first declared match wins. Boxed
		// arguments are unboxed by invoke, and inherited methods are not searched.
		for (Method m : RalveTroActivity.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(act, args);
			}
		throw new NoSuchMethodException(name);
	}
}
