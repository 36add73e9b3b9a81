/*
 * Holds the edition settings and the tab setup for the plain app as static members that other code
 * reads directly. getTabOrder gives the default tab keys, and getTabCaption and getTabIcon turn a
 * key into its string and drawable resources. validTab and tabIntent give a brand no tabs of its
 * own here, and tabCaption and tabIcon just pass through to the getters.
 */
package net.dradebex.android.forumrunner;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * The edition: the free, limited edition of the plain (unbranded) app.
 */
public class Branding {
	/**
	 * These flags are static but not final, so any code can change them at runtime and every later
	 * read sees the new value.
	 */
	public static boolean IS_FREE = true;
	public static boolean IS_LIMITED = true;
	public static boolean IS_BRANDED = false;
	public static boolean IS_AMAZON = false;
	public static boolean DEBUGGING = false;

	public static final String FR_VERSION = "1.0";

	public static final String INTENT_LAUNCHFORUM = "net.dradebex.android.forumrunner.LAUNCHFORUM";
	public static final String INTENT_MAINMENU = "net.dradebex.android.forumrunner.MAINMENU";

	/** Per-brand options; the plain app sets none. */
	public static Map<String, Object> options = new HashMap<String, Object>();

	/**
	 * A new array is built on each call, so a caller can reorder or change it without affecting
	 * later calls.
	 */
	public static String[] getTabOrder() {
		return new String[] { "forums", "current", "messages", "subscribed", "news", "search", "profile", "online" };
	}

	/**
	 * Keys are matched exactly with equals, so case matters. Any unknown key, including "forums",
	 * falls through to the Forums caption, and a null key throws NullPointerException.
	 */
	public static int getTabCaption(String tab) {
		if (tab.equals("current")) return R.string.Current;
		if (tab.equals("messages")) return R.string.Messages;
		if (tab.equals("subscribed")) return R.string.Subscribed;
		if (tab.equals("news")) return R.string.News;
		if (tab.equals("search")) return R.string.Search;
		if (tab.equals("profile")) return R.string.Profile;
		if (tab.equals("online")) return R.string.Online;
		return R.string.Forums;
	}

	/**
	 * Uses the same keys and fallback as getTabCaption, so an unknown key gets the forums icon.
	 */
	public static int getTabIcon(String tab) {
		if (tab.equals("current")) return R.drawable.tabcurrent;
		if (tab.equals("messages")) return R.drawable.tabmessages;
		if (tab.equals("subscribed")) return R.drawable.tabsubscribed;
		if (tab.equals("news")) return R.drawable.tabnews;
		if (tab.equals("search")) return R.drawable.tabsearch;
		if (tab.equals("profile")) return R.drawable.tabprofile;
		if (tab.equals("online")) return R.drawable.tabonline;
		return R.drawable.tabforums;
	}

	/** Tabs of a brand's own; the plain app has none. */
	public static boolean validTab(String tab) {
		return false;
	}

	/**
	 * Returns null for every key, so a caller gets no Intent to start.
	 */
	public static Intent tabIntent(String tab, Context context) {
		return null;
	}

	/**
	 * Delegates to getTabCaption, so both names give the same resource for a key.
	 */
	public static int tabCaption(String tab) {
		return getTabCaption(tab);
	}

	public static int tabIcon(String tab) {
		return getTabIcon(tab);
	}
}
