package tv.ouya.console.api;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OUYA controller library (the console and its SDK can't be had here). The
 * first event from a device makes it player 0's controller; every event handed in is kept.
 */
public class OuyaController {
	private static OuyaController player0;
	public static final List<String> received = new ArrayList<String>();
	private final int deviceId;

	private OuyaController(int deviceId) {
		this.deviceId = deviceId;
	}

	public static OuyaController getControllerByPlayer(int player) {
		// Only player 0 exists in this stub; the OUYA SDK maps up to four controllers to players 0
		// to 3.
		return player == 0 ? player0 : null;
	}

	public int getDeviceId() {
		return deviceId;
	}

	private static boolean receive(String what, int deviceId) {
		if (player0 == null)
			player0 = new OuyaController(deviceId);
		received.add(what);
		// Always true, so every event counts as handled, whatever device sent it.
		return true;
	}

	public static boolean onKeyDown(int keyCode, KeyEvent event) {
		return receive("down " + keyCode, event.getDeviceId());
	}

	public static boolean onKeyUp(int keyCode, KeyEvent event) {
		return receive("up " + keyCode, event.getDeviceId());
	}

	public static boolean onGenericMotionEvent(MotionEvent event) {
		return receive("motion " + event.getAction(), event.getDeviceId());
	}
}
