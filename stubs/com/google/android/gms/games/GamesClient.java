package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play games' client (a sign-in service that can't be had here). Connecting
 * succeeds at once; a submitted score is kept by leaderboard; the leaderboards screen is an
 * Intent with the action "com.google.android.gms.games.VIEW_LEADERBOARDS".
 */
public class GamesClient {
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private boolean connected;
	public final Map<String, Long> scores = new HashMap<String, Long>();

	private GamesClient(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public static class Builder {
		private final GooglePlayServicesClient.ConnectionCallbacks callbacks;

		/**
		 * The context and the failure listener are ignored, so this stub never reports a failed
		 * connection.
		 */
		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks, GooglePlayServicesClient.OnConnectionFailedListener failed) {
			this.callbacks = callbacks;
		}

		public GamesClient create() {
			return new GamesClient(callbacks);
		}
	}

	public void connect() {
		if (!connected) {
			connected = true;
			// Called at once on the caller's thread with a null hint, where Play services connects
			// asynchronously.
			callbacks.onConnected(null);
		}
	}

	public void disconnect() {
		if (connected) {
			connected = false;
			callbacks.onDisconnected();
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public void submitScore(String leaderboardId, long score) {
		if (!connected)
			throw new IllegalStateException("GamesClient must be connected.");
		scores.put(leaderboardId, score);
	}

	public Intent getAllLeaderboardsIntent() {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}
}
