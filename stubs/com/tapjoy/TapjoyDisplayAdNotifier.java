package com.tapjoy;

import android.view.View;

/** Stand-in for Tapjoy's notifier of that name (Tapjoy's SDK can't be had here): TapjoyConnect calls it. */
public interface TapjoyDisplayAdNotifier {
	void getDisplayAdResponse(View adView);
	void getDisplayAdResponseFailed(String error);
}
