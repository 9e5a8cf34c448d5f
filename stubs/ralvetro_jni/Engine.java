package ralvetro_jni;

import com.ralvetro.RalveTroActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the native game engine, the library ralvetro_jni, which is not rebuilt here: a
 * Robolectric shadow of RalveTroActivity's native methods. (The static block's
 * System.loadLibrary does nothing under Robolectric, which stands in for it.) It keeps every call
 * it receives as one line in calls (and prints it), answers the getters from settings that the
 * start or a test puts there under "module.key" (an advertiser's under "advertising<adver>.key"),
 * 0 or "" when unset, and answers RalveTroInit true and RalveTroUpdate false until close is set.
 */
@Implements(RalveTroActivity.class)
public class Engine extends ShadowActivity {

	public static final List<String> calls = new ArrayList<String>();
	public static final Map<String, String> settings = new HashMap<String, String>();
	public static boolean close = false;
	private static long env = 0;

	/** Forgets the calls and settings of an earlier run. */
	public static void reset() {
		calls.clear();
		settings.clear();
		close = false;
		env = 0;
	}

	/** The calls whose line starts with prefix. */
	public static List<String> calls(String prefix) {
		List<String> found = new ArrayList<String>();
		for (String call : new ArrayList<String>(calls))
			if (call.startsWith(prefix))
				found.add(call);
		return found;
	}

	private static synchronized void keep(String call) {
		calls.add(call);
		System.out.println("engine: " + call);
	}

	@Implementation
	protected boolean RalveTroInit(String sourceDir, String dataDir, String dataExpansionFile, int resX, int resY, int debugMode, int extractPakEnabled) {
		keep("init " + sourceDir + " " + dataDir + " " + dataExpansionFile + " " + resX + "x" + resY + " " + debugMode + " " + extractPakEnabled);
		return true;
	}

	@Implementation
	protected boolean RalveTroUpdate() {
		return close;
	}

	@Implementation
	protected void RalveTroExit() {
		keep("exit");
	}

	@Implementation
	protected void RalveTroInputTouchEvent(int action, int x, int y, long time, int id) {
		keep("touch " + action + " " + x + " " + y + " " + time + " " + id);
	}

	@Implementation
	protected void RalveTroInputAccelerometer(float x, float y, float z) {
		keep("accelerometer " + x + " " + y + " " + z);
	}

	@Implementation
	protected int RalveTroDoAction(String action) {
		keep("action " + action);
		return 0;
	}

	@Implementation
	protected int RalveTroDoEvent(String module, String event, String params, long handle) {
		keep("event " + module + " " + event + " " + params + " " + handle);
		return 0;
	}

	@Implementation
	protected String RalveTroGetString(String module, String key) {
		String value = settings.get(module + "." + key);
		return value != null ? value : "";
	}

	@Implementation
	protected int RalveTroGetInt(String module, String key) {
		String value = settings.get(module + "." + key);
		return value != null ? Integer.parseInt(value) : 0;
	}

	@Implementation
	protected int RalveTroAdvertisingGetInt(long adver, String key) {
		return RalveTroGetInt("advertising" + adver, key);
	}

	@Implementation
	protected String RalveTroAdvertisingGetString(long adver, String key) {
		return RalveTroGetString("advertising" + adver, key);
	}

	@Implementation
	protected void RalveTroSetENV(long value) {
		keep("env " + value);
		env = value;
	}

	@Implementation
	protected long RalveTroGetENV() {
		return env;
	}

	@Implementation
	protected void RalveTroSetResolution(int width, int height) {
		keep("resolution " + width + "x" + height);
	}
}
