/*
 * Links one engine-side Facebook object, named by handle, to the Facebook SDK's active session.
 * Login opens that session with UI and statusCallback turns its state changes into LOGIN events;
 * the activity must forward onActivityResult here so the login screen's answer reaches the
 * session. Both dialogs are built on the UI thread through the activity's handler, each with a
 * DialogListener that reports under its own event name. Properties live only in memory.
 */
package com.ralvetro;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.util.HashMap;

/**
 * Facebook: a session for login, a feed dialog for Publish and an app-request dialog for Cheer.
 * Their results reach the engine as events of module "facebook" with the handle, "@I0" when done
 * and "@I1" when cancelled or failed.
 */
public class NLK_Facebook {

	private RalveTroActivity main;
	private long handle;
	/**
	 * Keyed by the engine's property id; GetProperty turns an unknown id into an empty string,
	 * never null.
	 */
	private HashMap<Integer, String> properties = new HashMap<Integer, String>();

	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		public void call(Session session, SessionState state, Exception exception) {
			// Only an opened state or a failed login reports; states such as opening or a plain
			// CLOSED send nothing, so Logout produces no LOGIN event.
			if (state.isOpened())
				main.DoEvent("facebook", "LOGIN", "@I0", handle);
			else if (state == SessionState.CLOSED_LOGIN_FAILED)
				main.DoEvent("facebook", "LOGIN", "@I1", handle);
		}
	};

	public NLK_Facebook(RalveTroActivity _main, long _handle) {
		main = _main;
		handle = _handle;
	}

	/** Opens a cached session, if there is one, without showing anything. */
	public boolean Init() {
		// Opens without UI and without statusCallback, so a session restored from cache sends no
		// LOGIN event; IsLogged is how the engine sees it. Init always returns true.
		Session.openActiveSessionFromCache(main);
		return true;
	}

	public void Login() {
		Session.openActiveSession(main, true, statusCallback);
	}

	public void Logout() {
		Session session = Session.getActiveSession();
		if (session != null)
			session.closeAndClearTokenInformation();
	}

	public boolean IsLogged() {
		Session session = Session.getActiveSession();
		return session != null && session.isOpened();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null)
			session.onActivityResult(main, requestCode, resultCode, data);
	}

	public void FeedDialog(final String title, final String message, final String link_title, final String link_game, final String description, final String picture) {
		final Bundle params = new Bundle();
		params.putString("name", title);
		params.putString("caption", link_title);
		params.putString("description", description);
		params.putString("link", link_game);
		params.putString("picture", picture);
		params.putString("message", message);
		// Dialogs are views and must be built on the UI thread; the active session is read when
		// the runnable runs, not when FeedDialog is called.
		main.mHandler.post(new Runnable() {
			public void run() {
				new WebDialog.FeedDialogBuilder(main, Session.getActiveSession(), params)
					.setOnCompleteListener(new DialogListener("PUBLISH")).build().show();
			}
		});
	}

	public void RequestDialog(final String title, final String message, final String to) {
		final Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("message", message);
		// A null or empty "to" leaves the parameter out entirely, so no recipient is preset.
		if (to != null && to.length() != 0)
			params.putString("to", to);
		main.mHandler.post(new Runnable() {
			public void run() {
				new WebDialog.RequestsDialogBuilder(main, Session.getActiveSession(), params)
					.setOnCompleteListener(new DialogListener("CHEER")).build().show();
			}
		});
	}

	/** Opens the friend's Facebook page. */
	public void FollowDialog(String friendId) {
		main.System_OpenWeb("https://www.facebook.com/" + friendId);
	}

	public void SetProperty(int id, String value) {
		properties.put(id, value);
	}

	public String GetProperty(int id) {
		String value = properties.get(id);
		return value != null ? value : "";
	}

	public void Exit() {
		Session session = Session.getActiveSession();
		// Stops this object's callback from posting further events; the session itself is left
		// open.
		if (session != null)
			session.removeCallback(statusCallback);
	}

	class DialogListener implements WebDialog.OnCompleteListener {
		String event;

		DialogListener(String _event) {
			event = _event;
		}

		public void onComplete(Bundle values, FacebookException error) {
			// values is not read, so nothing from the completed dialog, such as a post id, reaches
			// the engine.
			main.DoEvent("facebook", event, (error == null) ? "@I0" : "@I1", handle);
		}
	}
}
