/*
 * Stand-in for Google's AdMob SDK (com.google.ads.AdSize): the banner size constant.
 */
package com.google.ads;

public class AdSize {
	/**
	 * This BANNER holds no width or height, unlike the AdMob SDK, where BANNER is 320 by 50.
	 */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
