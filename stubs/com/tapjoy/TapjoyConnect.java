package com.tapjoy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for Tapjoy's connection (Tapjoy's SDK and server can't be had here). Connecting keeps
 * the app id and key; a display ad is a blank view, a full-screen ad is answered at once, both on
 * the main looper; the offers wall is an activity started with the action "com.tapjoy.OFFERS".
 */
public class TapjoyConnect {
	private static TapjoyConnect instance;
	private final Context context;
	public final String appId;
	public final String secretKey;
	public String displayAdSize;
	public boolean displayAdAutoRefresh;
	public int fullScreenAdRequests;
	public TapjoyVideoNotifier videoNotifier;
	public TapjoyEarnedPointsNotifier earnedPointsNotifier;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private TapjoyConnect(Context context, String appId, String secretKey) {
		this.context = context;
		this.appId = appId;
		this.secretKey = secretKey;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		instance = new TapjoyConnect(context, appId, secretKey);
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void getDisplayAd(final TapjoyDisplayAdNotifier notifier) {
		// Always answers with a blank view and never calls getDisplayAdResponseFailed, which the
		// Tapjoy SDK calls when no ad can be had.
		handler.post(new Runnable() {
			public void run() {
				View ad = new View(context);
				ad.setBackgroundColor(Color.LTGRAY);
				notifier.getDisplayAdResponse(ad);
			}
		});
	}

	public void setDisplayAdSize(String size) {
		displayAdSize = size;
	}

	public void enableDisplayAdAutoRefresh(boolean enable) {
		displayAdAutoRefresh = enable;
	}

	public void setVideoNotifier(TapjoyVideoNotifier notifier) {
		videoNotifier = notifier;
	}

	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
		earnedPointsNotifier = notifier;
	}

	public void showOffers() {
		context.startActivity(new Intent("com.tapjoy.OFFERS"));
	}

	public void getFullScreenAd(final TapjoyFullScreenAdNotifier notifier) {
		fullScreenAdRequests++;
		// Always reports success, fetches and shows nothing; only the request count is kept.
		handler.post(new Runnable() {
			public void run() {
				notifier.getFullScreenAdResponse();
			}
		});
	}
}
