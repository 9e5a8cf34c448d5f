package com.tapjoy;

/** Stand-in for Tapjoy's notifier of that name (Tapjoy's SDK can't be had here): TapjoyConnect calls it. */
public interface TapjoyVideoNotifier {
	void videoComplete();
	void videoError(int statusCode);
	void videoStart();
}
