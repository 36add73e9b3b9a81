/*
 * Maps the "themeColor" and "fontSize" string preferences to styles, drawables, color resources,
 * colors and a text size. The preference is parsed on every call, so a change takes effect at
 * once, and a non-numeric value throws NumberFormatException. A theme value of 1 selects the dark
 * variants and 0 the light ones; most methods treat any other value as light, but getColor returns
 * 0 for it.
 */
package net.dradebex.android.forumrunner.utils;

import android.graphics.Color;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;

public class Theme {

	/**
	 * ForumRunnerApplication.settings must be initialised before any method here is called.
	 */
	private static int style() {
		return Integer.valueOf(ForumRunnerApplication.settings.getString("themeColor", "0"));
	}

	public static int getTheme() {
		int theme;
		switch (style()) {
		case 1:													// DARK
			theme = R.style.DarkTheme;
			break;

		// Placing default before case 0 makes any unknown value fall through to the light theme.
		default:
		case 0:													// LIGHT
			theme = R.style.LightTheme;
			break;
		}

		return theme;
	}
	
	public static int getThumbnailResource() {
		int id;
		switch (style()) {
		case 1:													// DARK
			id = R.drawable.borderdark;
			break;

		default:
		case 0:													// LIGHT
			id = R.drawable.borderlight;
			break;
		}

		return id;
	}
	
	public static int getListBackgroundResource() {
		int id;
		switch (style()) {
		case 1:													// DARK
			id = R.drawable.listbackgrounddark;
			break;

		default:
		case 0:													// LIGHT
			id = R.drawable.listbackgroundlight;
			break;
		}

		return id;
	}
	
	public static int getQuotedBackgroundResource() {
		int id;
		switch (style()) {
		case 0:													// LIGHT
			id = R.drawable.quotedlight;
			break;

		case 1:													// DARK
			id = R.drawable.quoteddark;
			break;

		// Unlike the methods above, an unknown value gives the light list background rather than a
		// quoted one.
		default:
			id = R.drawable.listbackgroundlight;
			break;
		}

		return id;
	}

	public static int getPostHeaderBackgroundColor(boolean selected) {
		int color;
		switch (style()) {
		case 1:													// DARK
			if ( selected )
				color = R.color.threadViewPostHeaderSelectedBackgroundDarkColor;
			else
				color = R.color.threadViewPostHeaderBackgroundDarkColor;
			break;

		case 0:													// LIGHT
			if ( selected )
				color = R.color.threadViewPostHeaderSelectedBackgroundLightColor;
			else
				color = R.color.threadViewPostHeaderBackgroundLightColor;
			break;

		default:
			if ( selected )
				color = R.color.threadViewPostHeaderSelectedBackgroundLightColor;
			else
				color = R.color.threadViewPostHeaderBackgroundLightColor;
			break;
		}

		return color;
	}

	public static int getTabBackgroundColor(boolean selected) {
		int color;
		switch (style()) {
		case 1:													// DARK
			if ( selected )
				color = R.color.tabSelectedBackgroundDarkColor;
			else
				color = R.color.tabUnselectedBackgroundDarkColor;
			break;

		case 0:													// LIGHT
			if ( selected )
				color = R.color.tabSelectedBackgroundLightColor;
			else
				color = R.color.tabUnselectedBackgroundLightColor;
			break;

		default:
			if ( selected )
				color = R.color.tabSelectedBackgroundLightColor;
			else
				color = R.color.tabUnselectedBackgroundLightColor;
			break;
		}

		return color;
	}

	/**
	 * Indexes into the color arrays; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static final int BG = 0;
	public static final int TEXT = 1;

	private static final int[] light_colors = {
		Color.WHITE,
		Color.BLACK
	};
	private static final int[] dark_colors = {
		Color.BLACK,
		Color.WHITE
	};
	/**
	 * For unknown theme values it returns 0, which is transparent black.
	 */
	public static int getColor(int type) {
		switch (style()) {
		case 1:
			return dark_colors[type];
		case 0:
			return light_colors[type];
		}
		return 0;
	}
	
	/**
	 * Size in dip, used by PostParser for all post text. A setting of 0 gives 13, 1 gives 16, 2
	 * gives 19 and any other number 14.
	 */
	public static int getFontSize() {
		int style = Integer.valueOf(ForumRunnerApplication.settings.getString("fontSize", "0"));
		int size;
		switch(style) {
		case 0:
			size = 13;
			break;
		case 1:
			size = 16;
			break;
		case 2:
			size = 19;
			break;
		default:
			size = 14;
			break;
		}
		return size;
	}
}
