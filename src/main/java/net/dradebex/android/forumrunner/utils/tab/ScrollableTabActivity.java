package net.dradebex.android.forumrunner.utils.tab;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.dradebex.android.forumrunner.R;

/**
 * Hosts the tabs of a forum: each tab is an embedded activity (started through
 * the LocalActivityManager) shown in contentViewLayout, and the tab buttons sit
 * in a horizontally scrolling bar (bottomMenu) below it.
 */
public class ScrollableTabActivity extends ActivityGroup {
	/** Index and tag of the shown tab. */
	public static int CURRENT_TAB_IDX = 0;
	public static String CURRENT_TAB = "";

	private static final int MAX_SHADE = 8;

	private FrameLayout contentViewLayout;
	private LinearLayout bottomMenu;

	private ArrayList<Tab> tabs = new ArrayList<Tab>();
	private int currentTab = 0;
	private SliderBarActivityDelegate delegate;

	public static abstract class SliderBarActivityDelegate {
		protected void onTabChanged(int tabIndex) {}
	}

	private static class Tab {
		String title;
		String tag;
		int iconRes;
		int offShade;
		int onShade;
		Intent intent;
		View button;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.customslidingtabhost);
		contentViewLayout = (FrameLayout)findViewById(R.id.contentViewLayout);
		bottomMenu = (LinearLayout)findViewById(R.id.bottomMenu);
		View bottomBar = findViewById(R.id.bottomBar);
		bottomBar.setBackgroundResource(R.drawable.bottom_bar);
		// keys belong to the shown tab, not to the bar
		bottomBar.setFocusable(false);

		if (savedInstanceState != null) {
			currentTab = savedInstanceState.getInt("currentTab", 0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("currentTab", currentTab);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Activity current = getCurrentActivity();
		if (current != null) {
			return current.onPrepareOptionsMenu(menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/** The shown tab's activity, or null (what ActivityGroup answers, asked of the manager directly). */
	@Override
	public Activity getCurrentActivity() {
		return getLocalActivityManager().getCurrentActivity();
	}

	public void setDelegate(SliderBarActivityDelegate delegate) {
		this.delegate = delegate;
	}

	public void addTab(String title, String tag, int iconRes, int offShade, int onShade, Intent intent) {
		Tab tab = new Tab();
		tab.title = title;
		tab.tag = tag;
		tab.iconRes = iconRes;
		tab.offShade = offShade;
		tab.onShade = onShade;
		tab.intent = intent;
		tabs.add(tab);
	}

	public void removeAllTabs() {
		contentViewLayout.removeAllViews();
		bottomMenu.removeAllViews();
		for (Tab tab : tabs) {
			getLocalActivityManager().destroyActivity(tab.tag, true);
		}
		tabs.clear();
	}

	/**
	 * Builds the bar from the added tabs and shows the current tab again when it
	 * still exists, else the first one. The flag is not used.
	 */
	public void commit(boolean animated) {
		bottomMenu.removeAllViews();
		for (int i = 0; i < tabs.size(); i++) {
			final int index = i;
			Tab tab = tabs.get(i);

			TextView button = new TextView(this);
			button.setText(tab.title);
			button.setGravity(Gravity.CENTER);
			button.setCompoundDrawablesWithIntrinsicBounds(0, tab.iconRes, 0, 0);
			button.setPadding(12, 4, 12, 4);
			button.setTag(tab.tag);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTab(index);
				}
			});
			tab.button = button;
			bottomMenu.addView(button, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		if (tabs.size() > 0) {
			setCurrentTab((currentTab >= 0 && currentTab < tabs.size()) ? currentTab : 0);
		} else {
			currentTab = 0;
			CURRENT_TAB_IDX = 0;
			CURRENT_TAB = "";
		}
	}

	public void setCurrentTab(int index) {
		if (index < 0 || index >= tabs.size()) {
			return;
		}

		Tab tab = tabs.get(index);
		currentTab = index;
		CURRENT_TAB_IDX = index;
		CURRENT_TAB = (tab.tag != null) ? tab.tag : "";

		for (int i = 0; i < tabs.size(); i++) {
			Tab t = tabs.get(i);
			if (t.button != null) {
				int shade = (i == index) ? t.onShade : t.offShade;
				t.button.setSelected(i == index);
				t.button.setBackgroundResource(R.drawable.bottom_bar_highlight);
				t.button.getBackground().mutate().setAlpha(Math.min(255, shade * 255 / MAX_SHADE));
			}
		}

		Window window = getLocalActivityManager().startActivity(tab.tag, tab.intent);
		contentViewLayout.removeAllViews();
		if (window != null) {
			View view = window.getDecorView();
			if (view.getParent() != null) {
				((ViewGroup)view.getParent()).removeView(view);
			}
			contentViewLayout.addView(view, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// the tab's window gets the focus, so that its activity receives the keys (Back)
			view.setFocusableInTouchMode(true);
			((ViewGroup)view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			view.requestFocus();
		}

		if (delegate != null) {
			delegate.onTabChanged(index);
		}
	}
}
