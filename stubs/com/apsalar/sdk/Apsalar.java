package com.apsalar.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Apsalar's analytics SDK (not served, and its server can't be had here): it keeps
 * the session's key and secret and whether it is open, and the events logged.
 */
public final class Apsalar {
	public static String apiKey;
	public static String secret;
	public static boolean inSession;
	public static final List<String> events = new ArrayList<String>();

	private Apsalar() {
	}

	public static void startSession(Context context, String key, String apiSecret) {
		apiKey = key;
		secret = apiSecret;
		inSession = true;
	}

	public static void endSession() {
		inSession = false;
	}

	public static void event(String name) {
		events.add(name);
	}
}
