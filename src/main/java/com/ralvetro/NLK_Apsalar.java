/*
 * Thin static layer over Apsalar's session and event calls. Init is the only place a session
 * starts, and it starts none when either setting is empty.
 */
package com.ralvetro;

import com.apsalar.sdk.Apsalar;

/**
 * Apsalar statistics. The key and secret come from the engine's settings SP_APSALAR_KEY and
 * SP_APSALAR_SECRET.
 */
public class NLK_Apsalar {

	public static boolean Init(RalveTroActivity main) {
		String key = main.RalveTroGetString("system", "SP_APSALAR_KEY");
		String secret = main.RalveTroGetString("system", "SP_APSALAR_SECRET");
		if (key.length() == 0 || secret.length() == 0) {
			RalveTroActivity.DebugLog("Apsalar KEY and/or SECRET are empty");
			return false;
		}
		Apsalar.startSession(main, key, secret);
		return true;
	}

	public static void Exit() {
		Apsalar.endSession();
	}

	public static void Event(String name) {
		Apsalar.event(name);
	}
}
