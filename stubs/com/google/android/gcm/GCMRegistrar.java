package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Stand-in for GCM's client helper (no registry serves GCM's client library). register sends the
 * registration request to the push service as the real one does; the registration id is the one
 * that GCMBaseIntentService stores from the push service's answer, "" until then.
 */
public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";

	private GCMRegistrar() {
	}

	/** Every device that runs this build has the push service's stand-in. */
	public static void checkDevice(Context context) {
	}

	/** The manifest's GCM receiver and service are not checked here. */
	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		// The library sends a PendingIntent as app; this sends the package name.
		intent.putExtra("app", context.getPackageName());
		intent.putExtra("sender", String.join(",", senderIds));
		context.startService(intent);
	}

	public static String getRegistrationId(Context context) {
		// Unlike the library, an app update doesn't clear this id.
		return preferences(context).getString("regId", "");
	}

	/** GCMBaseIntentService stores the id that the push service answers a registration with. */
	public static void setRegistrationId(Context context, String regId) {
		preferences(context).edit().putString("regId", regId).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
