/*
 * Owns one GamesClient, created and connected in Init and dropped in Exit; while it is null every
 * other call is skipped. This object is both the connection listener and the failure listener: a
 * failure that has a resolution launches it under RC_SIGN_IN, and onActivityResult, which the
 * activity must forward, connects again when that screen returns RESULT_OK.
 */
package com.ralvetro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.GamesClient;

/**
 * Google Play games: signs in with the games client, publishes scores and shows the leaderboards.
 * The connection follows the activity's onStart/onStop once Init has run; a sign-in screen's
 * result connects again.
 */
public class NLK_GooglePlayGames implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Request codes that come back through onActivityResult; only RC_SIGN_IN is acted on, the
	 * leaderboard screen's result is ignored.
	 */
	static final int RC_SIGN_IN = 9001;
	static final int RC_LEADERBOARDS = 9002;

	private RalveTroActivity main;
	private GamesClient mGamesClient;

	public NLK_GooglePlayGames(RalveTroActivity _main) {
		main = _main;
		mGamesClient = null;
	}

	public boolean Init() {
		try {
			mGamesClient = new GamesClient.Builder(main, this, this).create();
			mGamesClient.connect();
		} catch (Exception e) {
			RalveTroActivity.DebugLog("NLK_GooglePlayGames :: Init error:" + e.getMessage());
			// Left null after a failure so the lifecycle hooks and score calls stay inert.
			mGamesClient = null;
			return false;
		}
		return true;
	}

	public void Exit() {
		if (mGamesClient != null) {
			mGamesClient.disconnect();
			mGamesClient = null;
		}
	}

	public void onStart() {
		if (mGamesClient != null)
			mGamesClient.connect();
	}

	public void onStop() {
		if (mGamesClient != null)
			mGamesClient.disconnect();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_OK && mGamesClient != null)
			mGamesClient.connect();
	}

	public void PublishScore(String id, long value) {
		// A score sent while not connected is dropped, not queued.
		if (mGamesClient != null && mGamesClient.isConnected())
			mGamesClient.submitScore(id, value);
	}

	public void ShowScores() {
		if (mGamesClient != null && mGamesClient.isConnected())
			main.startActivityForResult(mGamesClient.getAllLeaderboardsIntent(), RC_LEADERBOARDS);
	}

	public void onConnected(Bundle connectionHint) {
		RalveTroActivity.DebugLog("NLK_GooglePlayGames :: connected");
	}

	public void onDisconnected() {
		RalveTroActivity.DebugLog("NLK_GooglePlayGames :: disconnected");
	}

	public void onConnectionFailed(ConnectionResult result) {
		RalveTroActivity.DebugLog("NLK_GooglePlayGames :: connection failed");
		// Without a resolution the failure is only logged and no retry follows.
		if (result.hasResolution())
			result.startResolutionForResult(main, RC_SIGN_IN);
	}
}
