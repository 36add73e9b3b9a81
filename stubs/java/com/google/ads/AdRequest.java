/*
 * Stand-in for Google's AdMob SDK (com.google.ads.AdRequest): an empty ad request.
 */
package com.google.ads;

public class AdRequest {
	public AdRequest() {
	}
}
