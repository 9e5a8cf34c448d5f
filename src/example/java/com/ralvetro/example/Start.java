/*
 * Drives the game activity through one short life under Robolectric and turns the outcome into an
 * exit code. main runs this class's single test through JUnitCore, prints each failure's trace and
 * exits 0 only when all tests passed, so a calling build step can fail on it. The test prepares
 * the engine's settings and the billing bind, then creates the activity and plays the GL callbacks
 * in the order a surface delivers them: created, changed, then frames.
 */
package com.ralvetro.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.ralvetro.RalveTroActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralvetro_jni.Engine;

/**
 * The start: Robolectric plays the Android host. It binds the store's billing stand-in, builds and
 * resumes RalveTroActivity, calls onSurfaceCreated, onSurfaceChanged and a few onDrawFrame as the
 * GL thread would, then lets the engine's stand-in ask to close. The stand-in prints each call
 * that reached the engine. Run with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() {
		Engine.reset();
		Engine.settings.put("system.SP_SCREENROT", "1");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
			new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
			new ComponentName("com.android.vending", "InAppBillingService"),
			new InAppBillingService(RuntimeEnvironment.getApplication()));

		// setup() takes the activity through create, start and resume before get() returns it.
		RalveTroActivity activity = Robolectric.buildActivity(RalveTroActivity.class).setup().get();
		activity.onSurfaceCreated(null, null);
		activity.onSurfaceChanged(null, 800, 480);
		for (int frame = 0; frame < 3; frame++) {
			// Idling the main looper first runs work queued on the main thread, so whatever one
			// frame posts is done before the next.
			shadowOf(Looper.getMainLooper()).idle();
			activity.onDrawFrame(null);
		}
		System.out.println("billing supported: " + activity.Billing_Init(1));
		// With close raised, one more frame gives the activity a chance to react; isFinishing is
		// printed, not asserted.
		Engine.close = true;
		activity.onDrawFrame(null);
		System.out.println("finishing: " + activity.isFinishing());
	}
}
