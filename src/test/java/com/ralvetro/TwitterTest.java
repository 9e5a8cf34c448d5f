/*
 * Runs the activity's Twitter flow against a local TwitterServer that twitter4j is pointed at.
 * Init needs the consumer key and secret as system properties, login goes through a WebView page
 * whose approval redirect is fed back to the page's client, and the stored access token lets a
 * second handle publish and log out. Results reach the engine as twitter events from other
 * threads, so await polls frames for them.
 */
package com.ralvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import twitter.TwitterServer;

public class TwitterTest extends Host {

	/** Frames until the engine has had that many events of the prefix, on threads of their own. */
	private List<String> await(String prefix, int count) throws InterruptedException {
		// Gives up after 10 seconds and returns what the last frame gives, so a missing event ends
		// as a failed assertion rather than a hang.
		long end = System.currentTimeMillis() + 10000;
		while (frame(prefix).size() < count && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return frame(prefix);
	}

	@Test
	public void logsInThroughThePagePublishesAndLogsOut() throws Exception {
		TwitterServer server = new TwitterServer("consumer");
		server.configureTwitter4j();
		try {
			start();
			NLK_Twitter twitter = act.Twitter_New(8);
			assertFalse(act.Twitter_Init(twitter));
			System.setProperty("twitter4j.oauth.consumerKey", "consumer");
			System.setProperty("twitter4j.oauth.consumerSecret", "consumer-secret");
			assertTrue(act.Twitter_Init(twitter));
			assertFalse(act.Twitter_IsLogged(twitter));
			act.Twitter_Login(twitter);
			long end = System.currentTimeMillis() + 10000;
			while (views(WebView.class).isEmpty() && System.currentTimeMillis() < end)
				frame("");
			WebView page = views(WebView.class).get(0);
			// Fetches the page's URL without following redirects, so the Location header holds the
			// callback the page would have been sent to.
			HttpURLConnection approval = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
			approval.setInstanceFollowRedirects(false);
			String callback = approval.getHeaderField("Location");
			assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
			assertEquals(Arrays.asList("event twitter LOGIN @I0 8"), await("event twitter LOGIN", 1));
			assertTrue(views(WebView.class).isEmpty());

			// A new handle is expected to be logged in at once, from the token the first login
			// stored.
			NLK_Twitter again = act.Twitter_New(9);
			assertTrue(act.Twitter_Init(again));
			assertTrue(act.Twitter_IsLogged(again));
			act.Twitter_Publish(again, "Level 3!", "http://127.0.0.1/game", "");
			assertEquals(Arrays.asList("event twitter PUBLISH @I0 9"), await("event twitter PUBLISH", 1));
			assertEquals(Arrays.asList("Level 3! http://127.0.0.1/game"), server.statuses);
			act.Twitter_Logout(again);
			assertFalse(act.Twitter_IsLogged(again));
			assertEquals("", act.Registry_GetKey("TWITTER_ACCESS_TOKEN"));
			act.Twitter_Publish(again, "Gone", "", "");
			// Publishing after logout is expected to report @I1, unlike the @I0 of the earlier
			// publish.
			assertEquals("event twitter PUBLISH @I1 9", await("event twitter PUBLISH", 2).get(1));
			act.Twitter_Exit(again);
		} finally {
			server.stop();
			System.clearProperty("twitter4j.oauth.consumerKey");
			System.clearProperty("twitter4j.oauth.consumerSecret");
		}
	}
}
