package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Flurry's analytics agent (Flurry's SDK and server can't be had here): it keeps the
 * session's key and whether it is open, and the events logged.
 */
public final class FlurryAgent {
	public static String apiKey;
	public static boolean inSession;
	public static final List<String> events = new ArrayList<String>();

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String key) {
		apiKey = key;
		inSession = true;
	}

	public static void onEndSession(Context context) {
		inSession = false;
	}

	public static void logEvent(String eventId) {
		events.add(eventId);
	}
}
