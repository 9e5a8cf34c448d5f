package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' banner view. No ad server can be had: an ad with a unit id loads
 * blank (a plain grey view) on the main looper, one without fails with ERROR_CODE_INVALID_REQUEST;
 * a click opens the ad.
 */
public class AdView extends View {
	private String adUnitId = "";
	private AdSize adSize;
	private AdListener listener = new AdListener() {};
	public boolean paused;
	public boolean destroyed;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				listener.onAdOpened();
			}
		});
	}

	public void setAdUnitId(String id) {
		adUnitId = id;
	}

	public void setAdSize(AdSize size) {
		adSize = size;
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public void setAdListener(AdListener l) {
		listener = l;
	}

	public void loadAd(AdRequest request) {
		// A missing ad size is not checked and a missing unit id fails through the listener, where
		// the SDK's loadAd throws IllegalStateException for either.
		load(adUnitId, listener, null);
	}

	static void load(String id, final AdListener listener, final Runnable loaded) {
		final boolean valid = id != null && id.length() != 0;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!valid) {
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
					return;
				}
				if (loaded != null)
					loaded.run();
				listener.onAdLoaded();
			}
		});
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void destroy() {
		destroyed = true;
	}
}
