/*
 * Stand-in for Google Analytics for Android (com.google.android.apps.analytics):
 * records nothing outside the app; it keeps the account id and the page views
 * in memory until dispatch() drops them.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;

public class GoogleAnalyticsTracker {
	private static GoogleAnalyticsTracker instance;

	private String accountId;
	private final ArrayList<String> pageViews = new ArrayList<String>();

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	public synchronized void startNewSession(String accountId, Context context) {
		this.accountId = accountId;
		pageViews.clear();
	}

	public synchronized void trackPageView(String path) {
		pageViews.add(path);
	}

	public synchronized boolean dispatch() {
		pageViews.clear();
		return true;
	}
}
