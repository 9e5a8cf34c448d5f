package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' banner sizes, in dp; the smart banner is full width (-1) and of
 * automatic height (-2).
 */
public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
	public static final AdSize FULL_BANNER = new AdSize(468, 60);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);
	public static final AdSize SMART_BANNER = new AdSize(-1, -2);

	/**
	 * Public fields here; the SDK exposes these through getWidth and getHeight.
	 */
	public final int width;
	public final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
