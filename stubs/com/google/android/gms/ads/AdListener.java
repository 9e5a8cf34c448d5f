package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' listener (the ad service can't be had here): AdView and
 * InterstitialAd of this folder call it.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdLeftApplication() {
	}

	public void onAdClosed() {
	}
}
