package com.google.ads;

/** Stand-in for the ad service's banner sizes (in dp); the ad service itself is not part of this build. */
public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90);
	final int width;
	final int height;
	
	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
