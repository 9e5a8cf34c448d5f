package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' full-screen ad. It loads as AdView does; shown, it is a blank
 * full-screen dialog whose dismissal closes the ad.
 */
public class InterstitialAd {
	private final Context context;
	private String adUnitId = "";
	private AdListener listener = new AdListener() {};
	private boolean loaded;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String id) {
		adUnitId = id;
	}

	public void setAdListener(AdListener l) {
		listener = l;
	}

	public void loadAd(AdRequest request) {
		AdView.load(adUnitId, listener, new Runnable() {
			public void run() {
				loaded = true;
			}
		});
	}

	public void show() {
		if (!loaded)
			return;
		loaded = false;
		// Google Mobile Ads shows the ad and calls onAdOpened; this stub shows a blank dialog and
		// never calls onAdOpened.
		Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		View blank = new View(context);
		blank.setBackgroundColor(Color.DKGRAY);
		dialog.setContentView(blank);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				listener.onAdClosed();
			}
		});
		dialog.show();
	}
}
