package com.google.android.gms.common;

import android.app.Activity;

/**
 * Stand-in for Google Play services' failed connection: one that needs sign-in has a resolution,
 * the sign-in screen, started for a result.
 */
public class ConnectionResult {
	public static final int SIGN_IN_REQUIRED = 4;
	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public boolean hasResolution() {
		// This stub decides by the error code alone; the Play services class answers by whether it
		// holds a pending intent.
		return errorCode == SIGN_IN_REQUIRED;
	}

	public void startResolutionForResult(Activity activity, int requestCode) {
		activity.startActivityForResult(new android.content.Intent("com.google.android.gms.games.SIGN_IN"), requestCode);
	}
}
