/*
 * Feeds touch, key, sensor, soft keyboard and controller input into the activity. It then checks
 * what reaches the engine record after a frame, or what reaches the controller class. touch builds
 * multi-pointer events whose event time of 5 shows up in every reported touch. Key events go
 * through dispatchKeyEvent, so the activity's own routing is what gets tested.
 */
package com.ralvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

import ralvetro_jni.Engine;
import tv.ouya.console.api.OuyaController;

public class InputTest extends Host {

	/** A motion event with one pointer (ids 0, 1, ...) at each x, y pair. */
	static MotionEvent touch(int action, int... xy) {
		// Each pointer takes two ints, so an odd trailing value is ignored; pointer ids follow the
		// index.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < props.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Event time 5 becomes the fourth field of each reported touch; the zeros leave meta
		// state, buttons, device, edge flags, source and flags unset.
		return MotionEvent.obtain(0, 5, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void everyPointerIsReportedWithItsIdPlusOne() {
		start();
		act.onTouch(act.mGLSurfaceView, touch(MotionEvent.ACTION_DOWN, 10, 20));
		// Pointer index 1 is shifted into the action, so only the new pointer is reported, with id
		// 1 plus one giving 2.
		act.onTouch(act.mGLSurfaceView, touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
		act.onTouch(act.mGLSurfaceView, touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		act.onTouch(act.mGLSurfaceView, touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41));
		act.onTouch(act.mGLSurfaceView, touch(MotionEvent.ACTION_CANCEL, 12, 22));
		act.onDoubleTap(touch(MotionEvent.ACTION_DOWN, 7, 8));
		// The first field is the reported action: 0 for down, 2 for move (one entry per pointer),
		// 1 for pointer up and cancel, and 3 for a double tap. The last field is the pointer id
		// plus one.
		assertEquals(Arrays.asList("touch 0 10 20 5 1", "touch 0 30 40 5 2", "touch 2 11 21 5 1", "touch 2 31 41 5 2",
			"touch 1 31 41 5 2", "touch 1 12 22 5 1", "touch 3 7 8 5 1"), frame("touch"));
	}

	private void key(int action, int code, int scancode) {
		act.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, 0, scancode));
	}

	@Test
	public void keysReachTheEngineOnceWithTheirCodesAndBackHidesTheWeb() throws Exception {
		start();
		// The web view is added through a post, hence the idle before counting it.
		call("System_ShowWeb", "http://127.0.0.1/", 0, 0, 10, 10);
		idle();
		assertEquals(1, views(WebView.class).size());
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 30);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 30);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 139);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 1);
		// A key down with a character gives CHAR before KEYPRESS, here 97 for A, and presses
		// report the scancode. Back is the exception: it reports KEYPRESS 158 and a CHAR of its
		// key code 4, while menu gives no CHAR.
		assertEquals(Arrays.asList("event input CHAR @I97 0", "event input KEYPRESS @I30 0", "event input KEYRELEASE @I30 0",
			"event input KEYPRESS @I139 0", "event input CHAR @I4 0", "event input KEYPRESS @I158 0", "event input KEYRELEASE @I158 0"),
			frame("event input"));
		// Back closes the web view rather than finishing the activity.
		assertEquals(0, views(WebView.class).size());
		assertFalse(act.isFinishing());
	}

	@Test
	public void accelerometerFollowsPauseAndTheScreensRotation() {
		// Set before start, so the sensor listener is registered at launch.
		Engine.settings.put("system.SP_ACCELEROMETER", "1");
		SensorManager sm = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(sensor);
		start();
		assertTrue(shadowOf(sm).hasListener(act, sensor));
		// Pausing unregisters the activity from every sensor, and resuming registers it again.
		controller.pause();
		assertFalse(shadowOf(sm).hasListener(act));
		controller.resume();
		assertTrue(shadowOf(sm).hasListener(act, sensor));
		float g = SensorManager.GRAVITY_EARTH;
		int[] rotations = { Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270 };
		// Worked example with values (g, 2g, g): rotation 0 gives (-1, -2, 1), 90 gives (2, -1,
		// 1), 180 gives (1, 2, 1) and 270 gives (-2, 1, 1). So values are scaled to units of g, z
		// is kept, and x and y are turned to the screen's axes.
		for (int rotation : rotations) {
			shadowOf(act.mDisplay).setRotation(rotation);
			act.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(1).setValues(new float[] { g, 2 * g, g }).build());
		}
		// Checked without a frame, so sensor values reach the engine record straight from
		// onSensorChanged.
		assertEquals(Arrays.asList("accelerometer -1.0 -2.0 1.0", "accelerometer 2.0 -1.0 1.0", "accelerometer 1.0 2.0 1.0",
			"accelerometer -2.0 1.0 1.0"), Engine.calls("accelerometer"));
	}

	@Test
	public void virtualKeyboardSetsTheInputTypeAndOpensOnce() throws Exception {
		start();
		// A main view 300 pixels tall makes the keyboard height the root height minus 300.
		act.mainView.layout(0, 0, 320, 300);
		// Each pair is a keyboard type passed to the activity and the input type the GL view then
		// reports; type 0 restores 0.
		int[][] types = { { 1, 12290 }, { 2, 2 }, { 3, 3 }, { 0, 0 } };
		for (int[] type : types) {
			call("System_OpenVirtualKeyboard", type[0]);
			// Opening twice in a row must still give one open event per round.
			call("System_OpenVirtualKeyboard", type[0]);
			idle();
			EditorInfo info = new EditorInfo();
			act.mGLSurfaceView.onCreateInputConnection(info);
			assertEquals(type[1], info.inputType);
			call("System_CloseVirtualKeyboard");
		}
		List<String> events = frame("event system VIRTUALKEYBOARD");
		// Four rounds of one open and one close each; the eighth event is the last close, whose
		// argument is empty.
		assertEquals(8, events.size());
		assertEquals("event system VIRTUALKEYBOARD_CLOSED  0", events.get(7));
		assertEquals(act.mainView.getRootView().getHeight() - 300, act.System_GetParamInt("virtualkeyboard_height"));
		assertEquals(0, act.System_GetParamInt("OTHER"));
	}

	@Test
	public void ouyaControllerGetsKeysAndMotion() {
		// Set before start, because the flag is read at launch.
		RalveTroActivity.OUYA_ENABLED = true;
		start();
		OuyaController.received.clear();
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 30);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 30);
		act.onGenericMotionEvent(touch(MotionEvent.ACTION_MOVE, 1, 1));
		// The controller receives the Android key codes and the motion action, while the engine
		// still gets the same input events as it does without the controller.
		assertEquals(Arrays.asList("down 29", "up 29", "motion 2"), OuyaController.received);
		assertEquals(Arrays.asList("event input CHAR @I97 0", "event input KEYPRESS @I30 0", "event input KEYRELEASE @I30 0"),
			frame("event input"));
	}
}
