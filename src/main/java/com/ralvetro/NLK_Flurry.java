/*
 * Keeps the activity and key in static fields so the activity's lifecycle hooks can start and end
 * Flurry sessions without holding an instance. key stays null until an Init succeeds, which makes
 * onStart and onStop do nothing before then; Event has no such guard.
 */
package com.ralvetro;

import com.flurry.android.FlurryAgent;

/**
 * Flurry statistics. The key comes from the engine's setting SP_FLURRY_KEY; the session follows
 * the activity's onStart/onStop once Init has run.
 */
public class NLK_Flurry {

	private static RalveTroActivity main = null;
	private static String key = null;

	public static boolean Init(RalveTroActivity _main) {
		String _key = _main.RalveTroGetString("system", "SP_FLURRY_KEY");
		if (_key.length() == 0) {
			RalveTroActivity.DebugLog("Flurry KEY is empty");
			return false;
		}
		main = _main;
		key = _key;
		FlurryAgent.onStartSession(main, key);
		return true;
	}

	public static void onStart() {
		if (key != null)
			FlurryAgent.onStartSession(main, key);
	}

	public static void onStop() {
		if (key != null)
			FlurryAgent.onEndSession(main);
	}

	public static void Event(String name) {
		FlurryAgent.logEvent(name);
	}
}
