/*
 * Carries a Twitter login through twitter4j's request-token and access-token steps and keeps the
 * access token across runs in the registry. Init must run first: it builds twitter and restores a
 * saved token, after which IsLogged is true without any network call. Login fetches a request
 * token on a worker thread, then posts to the UI thread to show the authorisation page; the web
 * view watches for the callback URL, reads the verifier and trades it for the access token on yet
 * another thread.
 */
package com.ralvetro;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

/**
 * Twitter through twitter4j. The consumer key and secret come from twitter4j's own configuration
 * (twitter4j.properties or system properties); the access token is kept in the registry. Login
 * shows Twitter's authorisation page in a web view over the game. Network calls run on threads of
 * their own; login and publish reach the engine as events of module "twitter" with the handle,
 * "@I0" when done and "@I1" when failed.
 */
public class NLK_Twitter {

	/**
	 * A redirect to a URL starting with this is caught in shouldOverrideUrlLoading and never
	 * loaded.
	 */
	static final String CALLBACK_URL = "ralvetro-twitter://callback";

	private RalveTroActivity main;
	private long handle;
	private Twitter twitter;
	private RequestToken requestToken;
	private AccessToken accessToken;
	private LinearLayout webviewLayout;

	public NLK_Twitter(RalveTroActivity _main, long _handle) {
		main = _main;
		handle = _handle;
	}

	public boolean Init() {
		Configuration conf = ConfigurationContext.getInstance("/");
		// Either consumer credential missing makes Init fail and leaves twitter null.
		if (conf.getOAuthConsumerKey() == null || conf.getOAuthConsumerSecret() == null) {
			RalveTroActivity.DebugLog("Twitter consumer KEY and/or SECRET are empty");
			return false;
		}
		twitter = new TwitterFactory(conf).getInstance();
		String token = main.Registry_GetKey("TWITTER_ACCESS_TOKEN");
		// An empty saved token means no earlier login; the secret is read only when a token
		// exists.
		if (token.length() != 0) {
			accessToken = new AccessToken(token, main.Registry_GetKey("TWITTER_ACCESS_SECRET"));
			twitter.setOAuthAccessToken(accessToken);
		}
		return true;
	}

	public void Login() {
		new Thread(new Runnable() {
			public void run() {
				try {
					requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					main.mHandler.post(new Runnable() {
						public void run() {
							showAuthorization(requestToken.getAuthorizationURL());
						}
					});
				} catch (Exception e) {
					RalveTroActivity.DebugLog("NLK_Twitter :: Login error:" + e.getMessage());
					// Reported from the worker thread, before any page has been shown.
					main.DoEvent("twitter", "LOGIN", "@I1", handle);
				}
			}
		}).start();
	}

	private void showAuthorization(String url) {
		WebView webview = new WebView(main);
		webviewLayout = new LinearLayout(main);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		webviewLayout.addView(webview, params);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any other URL, such as the page's own links, loads normally in the view.
				if (!url.startsWith(CALLBACK_URL))
					return false;
				// The verifier is read from the callback URL before the web view is taken away.
				final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				webviewLayout.removeAllViews();
				webviewLayout = null;
				// The token exchange is a network call, which Android does not allow on the UI
				// thread this callback runs on.
				new Thread(new Runnable() {
					public void run() {
						try {
							accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
							// Saved before the event, so a later Init restores the login even if
							// the engine acts on LOGIN at once.
							main.Registry_SetKey("TWITTER_ACCESS_TOKEN", accessToken.getToken());
							main.Registry_SetKey("TWITTER_ACCESS_SECRET", accessToken.getTokenSecret());
							main.DoEvent("twitter", "LOGIN", "@I0", handle);
						} catch (Exception e) {
							RalveTroActivity.DebugLog("NLK_Twitter :: access token error:" + e.getMessage());
							main.DoEvent("twitter", "LOGIN", "@I1", handle);
						}
					}
				}).start();
				return true;
			}
		});
		main.addContentView(webviewLayout, params);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(url);
		webview.requestFocus();
	}

	public boolean IsLogged() {
		return accessToken != null;
	}

	public void Logout() {
		accessToken = null;
		twitter.setOAuthAccessToken(null);
		// Clearing both registry keys means a later Init finds an empty token and IsLogged stays
		// false.
		main.Registry_DeleteKey("TWITTER_ACCESS_TOKEN");
		main.Registry_DeleteKey("TWITTER_ACCESS_SECRET");
	}

	public void SendTweet(final String text) {
		new Thread(new Runnable() {
			public void run() {
				try {
					twitter.updateStatus(text);
					// PUBLISH @I0 is sent only after updateStatus returns; any exception,
					// including one from a missing token, gives @I1.
					main.DoEvent("twitter", "PUBLISH", "@I0", handle);
				} catch (Exception e) {
					RalveTroActivity.DebugLog("NLK_Twitter :: SendTweet error:" + e.getMessage());
					main.DoEvent("twitter", "PUBLISH", "@I1", handle);
				}
			}
		}).start();
	}

	public void Exit() {
		twitter = null;
	}
}
