package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's session (a sign-in service whose servers can't be had here).
 * The access token is cached in the app's preferences. Opening with the login screen starts the
 * activity "com.facebook.LOGIN" for a result; the host hands that result to onActivityResult,
 * RESULT_OK with the extra "access_token" opening the session.
 */
public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session active;
	private final Context context;
	private SessionState state = SessionState.CREATED;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	private Session(Context context) {
		this.context = context.getApplicationContext();
	}

	public static Session getActiveSession() {
		return active;
	}

	/** Opens a session from a cached token without any screen; null when none is cached. */
	public static Session openActiveSessionFromCache(Context context) {
		Session session = new Session(context);
		if (session.cache().getString("token", null) == null)
			return null;
		session.state = SessionState.OPENED;
		active = session;
		return session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		session.callbacks.add(callback);
		// The session becomes active and is returned even with no cached token and no login UI,
		// where the SDK returns null and leaves the active session alone.
		active = session;
		if (session.cache().getString("token", null) != null)
			session.setState(SessionState.OPENED, null);
		else if (allowLoginUI)
			activity.startActivityForResult(new Intent("com.facebook.LOGIN"), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
		return session;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE)
			return false;
		String token = data != null ? data.getStringExtra("access_token") : null;
		if (resultCode == Activity.RESULT_OK && token != null) {
			cache().edit().putString("token", token).commit();
			setState(SessionState.OPENED, null);
		} else
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("login cancelled"));
		return true;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public void closeAndClearTokenInformation() {
		cache().edit().remove("token").commit();
		setState(SessionState.CLOSED, null);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
			callback.call(this, newState, exception);
	}

	private SharedPreferences cache() {
		return context.getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
	}
}
