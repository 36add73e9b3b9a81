/*
 * Builds the preferences screen from the settings XML, shows each list preference's current choice
 * as its summary, and removes or wires entries depending on branding flags and the platform
 * version. Change events from most preferences go to onPreferenceChange, which refreshes summaries
 * and reacts to theme and push changes; the days preference has its own validating listener. Click
 * handlers open sub-screens, clear the image cache, or clear stored logins through the application
 * object in the static mainApp, which onCreate sets before any handler can run.
 */
package net.dradebex.android.forumrunner.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;

import java.io.File;
import java.text.MessageFormat;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.Theme;

public class ForumRunnerSettingsActivity extends PreferenceActivity implements 
		Preference.OnPreferenceChangeListener {
	public final static int FR_JUMP_TO_LAST_POST = 0;
	public final static int FR_JUMP_TO_FIRST_PAGE = 1;
	public final static int FR_JUMP_TO_LAST_PAGE = 2;
	public final static int FR_PREVIEW_TYPE_FIRST = 1;
	public final static int FR_PREVIEW_TYPE_LAST = 2;
	private static volatile ForumRunnerApplication mainApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Theme.getTheme());
		super.onCreate(savedInstanceState);
		mainApp=(ForumRunnerApplication)getApplicationContext();
		addPreferencesFromResource(R.xml.settings);
		
		ListPreference itemsPerPagePref = (ListPreference)findPreference("itemsPerPage");
		// Unlike the other lists, this summary is formatted from the stored value itself, not from
		// the matching entry label.
		itemsPerPagePref.setSummary(MessageFormat.format(getString(R.string.itemsperpageformat), itemsPerPagePref.getValue()));
		itemsPerPagePref.setOnPreferenceChangeListener(this);
		
		ListPreference attachmentQualityPref = (ListPreference)findPreference("attachmentQuality");
		// Shows the label whose value matches the stored one as the summary.
		setDefaultListValue(attachmentQualityPref);
		attachmentQualityPref.setOnPreferenceChangeListener(this);
		
		ListPreference jumpToWherePref = (ListPreference)findPreference("jumpToWhere");
		setDefaultListValue(jumpToWherePref);
		jumpToWherePref.setOnPreferenceChangeListener(this);
		
		ListPreference previewTypePref = (ListPreference)findPreference("previewType");
		setDefaultListValue(previewTypePref);
		previewTypePref.setOnPreferenceChangeListener(this);
		
		// When branding ignores color schemes, themeColor is removed from the display options
		// category and never gets a listener.
		if (Branding.options.get("FR_IGNORE_COLOR_SCHEME") != null) {
			PreferenceCategory cat = (PreferenceCategory) this
					.getPreferenceScreen().findPreference(
							"displayOptionsCategory");
			cat.removePreference(this.findPreference("themeColor"));
		} else {
			ListPreference themeColorPref = (ListPreference) findPreference("themeColor");
			setDefaultListValue(themeColorPref);
			themeColorPref.setOnPreferenceChangeListener(this);
		}
		
		ListPreference fontSizePref = (ListPreference)findPreference("fontSize");
		setDefaultListValue(fontSizePref);
		fontSizePref.setOnPreferenceChangeListener(this);
		
		EditTextPreference days = (EditTextPreference)findPreference("daysForCurrent");
		days.setSummary(days.getText());
		days.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				try {
					// Only integers 1 to 30 are accepted: "7" is saved and becomes the summary,
					// while "0", "31" or "abc" (its parse exception is caught) return false so
					// nothing is saved.
					int val = Integer.valueOf((String)newValue);
					if (val < 1 || val > 30) {
						return false;
					}
					
				} catch (Exception ex) {
					return false;
				}
				preference.setSummary((String)newValue);
				return true;
			}
		});
		
		// Build.VERSION.SDK is a string, so it is parsed. On SDK below 8, or limited or branded
		// builds, a branded build that doesn't hide push keeps the on/off switch (wired to
		// onPreferenceChange) and loses the link; every other build in this branch loses the whole
		// push category. Full builds on SDK 8 or later keep the link to
		// NotificationSettingsActivity and drop the switch.
		if (Integer.valueOf(android.os.Build.VERSION.SDK) < 8 || Branding.IS_LIMITED || Branding.IS_BRANDED) {
			PreferenceCategory cat = (PreferenceCategory)this.getPreferenceScreen().findPreference("pushPreferenceCategory");
			if (Branding.IS_BRANDED && Branding.options.get("FR_HIDE_PUSH_NOTIFICATIONS") == null) {
				cat.removePreference(this.findPreference("pushPreference"));
				this.findPreference("enablePushNotifications").setOnPreferenceChangeListener(this);
			} else {
				this.getPreferenceScreen().removePreference((PreferenceCategory)this.findPreference("pushPreferenceCategory"));
			}
		} else {		
			PreferenceCategory cat = (PreferenceCategory)this.getPreferenceScreen().findPreference("pushPreferenceCategory");
			cat.removePreference(this.findPreference("enablePushNotifications"));
			Preference push = this.findPreference("pushPreference");
			push.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(preference.getContext(), NotificationSettingsActivity.class);
					startActivity(i);
					return true;
				}
			});
		}
		
		Preference reorderMenu = this.findPreference("reorderMenu");
		reorderMenu.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(preference.getContext(), MenuReorderActivity.class);
				startActivity(i);
				
				return true;
			}
		});
		
		Preference clearImageCache = this.findPreference("clearImageCache");
		clearImageCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Deletes only the files directly under the "forumrunner" cache directory,
				// ignoring failed deletes, then clears the in-memory bitmaps too.
				File dir = new File(getCacheDir(), "forumrunner");
				File[] files = dir.listFiles();
				// listFiles() returns null when the cache directory doesn't exist yet
				if (files != null) {
					for (File file : files) {
						if (! file.delete()) {
							
						}
					}
				}
				ImageLoader.get(preference.getContext()).removeAllBitmaps();

				Toast.makeText(preference.getContext(), getString(R.string.imagecachecleared), Toast.LENGTH_SHORT).show();
				
				return true;
			}
		});
		
		Preference clearLogins = this.findPreference("clearLogins");
		clearLogins.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clears stored credentials, then cookies, then logs out.
				mainApp.db.clearAllForumCredentials();
				mainApp.cookieStore.clear();
				mainApp.doLogout(true);

				Toast.makeText(preference.getContext(), getString(R.string.loginscleared), Toast.LENGTH_SHORT).show();
				
				return true;
			}
		});
		
		EditTextPreference sendSignatureText = (EditTextPreference)this.findPreference("sendSignatureText");
		// A null or empty signature is replaced by the application's default text before it is
		// shown as the summary.
		if (sendSignatureText.getText() == null || (sendSignatureText.getText() != null && sendSignatureText.getText().length() == 0)) {
			sendSignatureText.setText(mainApp.getSignatureText());
		}
		sendSignatureText.setSummary(sendSignatureText.getText());
		sendSignatureText.setOnPreferenceChangeListener(this);
	}
	

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Every path returns true, so each change is saved; this method only updates summaries and
		// side effects.
		String name = preference.getKey();
		if (name.equals("themeColor")) {
			Toast.makeText(this, getString(R.string.schemechanged), Toast.LENGTH_SHORT).show();
		} else if (name.equals("enablePushNotifications")) {
			// Only turning push off unregisters; turning it on just shows the notice.
			if (! ((Boolean)newValue)) {
				mainApp.logoutPush();
			}
			Toast.makeText(this, getString(R.string.pushnotificationschanged), Toast.LENGTH_LONG).show();
		}
		
		if (name.equals("itemsPerPage")) {
			preference.setSummary(MessageFormat.format(getString(R.string.itemsperpageformat), newValue));
		} else if (name.equals("attachmentQuality") || 
				name.equals("jumpToWhere") ||
				name.equals("previewType") ||
				name.equals("themeColor") ||
				name.equals("fontSize")) {
			
			// Shows the label matching the new value: with values {"10","20"} and entries
			// {"Ten","Twenty"}, newValue "20" sets the summary to "Twenty". With no match the
			// summary stays as it was.
			ListPreference listPref = (ListPreference)preference;
			CharSequence[] entries = listPref.getEntries(); 
			CharSequence[] values  = listPref.getEntryValues();
			
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(newValue)) {
					preference.setSummary(entries[i]);
					return true;
				}
			}
			return true;
		} else if (name.equals("sendSignatureText")) {
			// A blank entry shows the default signature in the summary, but the untrimmed text
			// typed is still what gets saved.
			String data = ((String)newValue).trim();
			if (data.length() == 0) {
				data = mainApp.getSignatureText();
			}
			preference.setSummary(data);
		}
		
		return true;
	}
	
	/**
	 * Leaves the summary untouched when no value matches, including when nothing is stored yet,
	 * since equals(null) is false.
	 */
	private void setDefaultListValue(ListPreference pref) {
		CharSequence[] entries = pref.getEntries();
		CharSequence[] values = pref.getEntryValues();
		
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(pref.getValue())) {
				pref.setSummary(entries[i]);
			}
		}
	}
	
}
