/*
 * Checks the Google Play Games, Facebook and statistics wrappers against classes that record their
 * calls. Sign-in follows the activity's stop and restart, results come back through
 * onActivityResult, and dialogs are completed or cancelled by hand. Analytics sessions open at
 * launch and close on stop or destroy. Facebook events carry the id 6 given to Facebook_New as
 * their last field.
 */
package com.ralvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.apsalar.sdk.Apsalar;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.games.GamesClient;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ralvetro_jni.Engine;

public class SocialTest extends Host {

	@Test
	public void googlePlayGamesSignsInPublishesAndShowsScores() throws Exception {
		start();
		assertTrue(act.GooglePlay_Init());
		// The client is a private field of the games activity, read through LifecycleTest.field.
		GamesClient client = (GamesClient) LifecycleTest.field(act.mGooglePlayGamesActivity, "mGamesClient");
		assertTrue(client.isConnected());
		assertTrue(act.GooglePlay_PublishScore("board", 42));
		// Published scores are kept per board in the client.
		assertEquals(Long.valueOf(42), client.scores.get("board"));
		assertTrue(act.GooglePlay_ShowScores());
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(act).getNextStartedActivityForResult().intent.getAction());
		// Stopping disconnects the client, and restarting connects it again.
		controller.pause().stop();
		assertFalse(client.isConnected());
		controller.restart();
		assertTrue(client.isConnected());
		client.disconnect();
		// A successful sign-in result reconnects a client that was dropped by hand.
		act.onActivityResult(NLK_GooglePlayGames.RC_SIGN_IN, Activity.RESULT_OK, null);
		assertTrue(client.isConnected());
		act.GooglePlay_Exit();
		assertFalse(client.isConnected());
	}

	@Test
	public void facebookLogsInPublishesCheersAndFollows() {
		start();
		NLK_Facebook facebook = act.Facebook_New(6);
		assertTrue(act.Facebook_Init(facebook));
		assertFalse(act.Facebook_IsLogged(facebook));
		act.Facebook_Login(facebook);
		assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, shadowOf(act).getNextStartedActivityForResult().requestCode);
		// An authorize result carrying an access token logs the session in.
		act.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, new Intent().putExtra("access_token", "token"));
		assertTrue(act.Facebook_IsLogged(facebook));
		act.Facebook_Publish(facebook, "Title", "Message", "Link", "http://127.0.0.1/game", "About", "http://127.0.0.1/p.png");
		idle();
		WebDialog feed = (WebDialog) ShadowDialog.getLatestDialog();
		// Publish opens a feed dialog whose link is the fourth string argument.
		assertEquals("feed http://127.0.0.1/game", feed.action + " " + feed.parameters.getString("link"));
		// Completing the feed reports PUBLISH 0, and cancelling the next one reports PUBLISH 1.
		feed.complete(new Bundle());
		act.Facebook_Publish(facebook, "Title", "Message", "Link", "http://127.0.0.1/game", "About", "http://127.0.0.1/p.png");
		idle();
		ShadowDialog.getLatestDialog().cancel();
		act.Facebook_Cheer(facebook, "Cheer", "Go");
		idle();
		WebDialog request = (WebDialog) ShadowDialog.getLatestDialog();
		// Cheer opens an app request dialog that uses its second argument as the message.
		assertEquals("apprequests Go", request.action + " " + request.parameters.getString("message"));
		request.complete(new Bundle());
		act.Facebook_Follow(facebook, "friend");
		idle();
		// Follow opens the profile page for the given name.
		assertEquals("https://www.facebook.com/friend", shadowOf(act).getNextStartedActivity().getDataString());
		act.Facebook_SetProperty(facebook, 1, "one");
		assertEquals("one", act.Facebook_GetProperty(facebook, 1));
		// An unset property reads as empty.
		assertEquals("", act.Facebook_GetProperty(facebook, 2));
		assertEquals(Arrays.asList("event facebook LOGIN @I0 6", "event facebook PUBLISH @I0 6", "event facebook PUBLISH @I1 6", "event facebook CHEER @I0 6"),
			frame("event facebook"));
		act.Facebook_Logout(facebook);
		assertFalse(act.Facebook_IsLogged(facebook));
		act.Facebook_Exit(facebook);
		// Calling init again after exit does not bring back the login.
		act.Facebook_Init(facebook);
		assertFalse(act.Facebook_IsLogged(facebook));
	}

	@Test
	public void statisticsSessionsFollowTheGame() throws Exception {
		Engine.settings.put("system.SP_FLURRY_KEY", "flurry");
		Engine.settings.put("system.SP_APSALAR_KEY", "apsalar");
		Engine.settings.put("system.SP_APSALAR_SECRET", "secret");
		start();
		// Both sessions open at launch, using the keys in settings.
		assertTrue(FlurryAgent.inSession && Apsalar.inSession);
		assertEquals("flurry apsalar secret", FlurryAgent.apiKey + " " + Apsalar.apiKey + " " + Apsalar.secret);
		FlurryAgent.events.clear();
		Apsalar.events.clear();
		// A single stat action goes to both services.
		call("System_RegisterStatAction", "LEVEL_UP");
		assertEquals(Arrays.asList("LEVEL_UP"), FlurryAgent.events);
		assertEquals(Arrays.asList("LEVEL_UP"), Apsalar.events);
		// Stop ends the Flurry session and restart opens it again; both sessions close on a
		// finishing destroy.
		controller.pause().stop();
		assertFalse(FlurryAgent.inSession);
		controller.restart();
		assertTrue(FlurryAgent.inSession);
		act.finish();
		controller.pause().stop().destroy();
		assertFalse(FlurryAgent.inSession || Apsalar.inSession);
		Engine.settings.remove("system.SP_APSALAR_SECRET");
		// Without the secret, Apsalar init fails.
		assertFalse(act.Apsalar_Init());
	}
}
