/*
 * Keeps one Data object in memory and mirrors it to the default shared preferences as a serialized
 * string under the key "data". getInstance creates the shared instance on its first call; later
 * calls return that instance and ignore the context passed in. Each setter changes one field and
 * then saves the whole object synchronously. The password is encrypted with the install key when
 * set and decrypted when read.
 */
package net.dradebex.android.forumrunner.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DataManager {

	private static DataManager instanceSingleton = null;

	private Context mainApp;
	private Data data;

	public DataManager(Context c) {
		// Stores the application context rather than the one passed in, since the shared instance
		// outlives the caller.
		mainApp = c.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainApp);

		if (prefs.contains("data")) {
			try {
				// If the stored string fails to deserialize, for example after Data's
				// serialVersionUID changes, the app continues with default values. The unreadable
				// string stays in preferences until the next save.
				data = (Data)ObjectSerializer.deserialize(prefs.getString("data", ""));
			}
			catch (Exception e) {
				data = new Data();
				e.printStackTrace();
			}
		}
		else {
			data = new Data();
		}
	}

	public static DataManager getInstance(Context c) {
		if (instanceSingleton == null) {
			instanceSingleton = new DataManager(c);
		}

		return instanceSingleton;
	}

	private void save() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainApp);
		SharedPreferences.Editor editor = prefs.edit();

		try {
			// Serializes the whole object on every save. If serialization throws, the commit still
			// runs but leaves the previous "data" string in place.
			editor.putString("data", ObjectSerializer.serialize(data));
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// commit writes synchronously, so the change is on disk when a setter returns.
		editor.commit();
	}

	public void clearData() {
		// Replaces every field with Data's defaults and saves them, which also removes the stored
		// password.
		data = new Data();
		save();
	}
	
	public int getCurrentForumID() {
		return data.currentForumID;
	}

	public void setCurrentForumID(int id) {
		data.currentForumID = id;
		save();
	}
	
	public String getFrVersion() {
		return data.frVersion;
	}

	public void setFrVersion(String v) {
		data.frVersion = v;
		save();
	}
	
	public String getFrPlatform() {
		return data.frPlatform;
	}

	public void setFrPlatform(String p) {
		data.frPlatform = p;
		save();
	}
	
	public boolean getLoggedIn() {
		return data.loggedIn;
	}

	public void setLoggedIn(boolean li) {
		data.loggedIn = li;
		save();
	}

	public int getAds() {
		return data.ads;
	}

	public void setAds(int ads) {
		data.ads = ads;
		save();
	}

	public boolean getUseCMS() {
		return data.useCMS;
	}

	public void setUseCMS(boolean uc) {
		data.useCMS = uc;
		save();
	}

	public boolean getAllowRegistration() {
		return data.allowRegistration;
	}

	public void setAllowRegistration(boolean ar) {
		data.allowRegistration = ar;
		save();
	}

	public int getCmsSectionID() {
		return data.cmsSectionID;
	}

	public void setCmsSectionID(int csid) {
		data.cmsSectionID = csid;
		save();
	}

	public String getUsername() {
		return data.username;
	}

	public void setUsername(String un) {
		data.username = un;
		save();
	}

	public String getSubCount() {
		return data.subCount;
	}

	public void setSubCount(String sc) {
		data.subCount = sc;
		save();
	}

	public String getPmCount() {
		return data.pmCount;
	}

	public void setPmCount(String pmc) {
		data.pmCount = pmc;
		save();
	}

	public String getPassword() {
		String p = data.password;
		try {
			// Decrypts with the install key; if that throws, the stored string is returned
			// unchanged.
			p = Crypt.decrypt(Crypt.installKey(mainApp), p);
		}
		catch (Exception e) { }
		return p;
	}

	public void setPassword(String p) {
		try {
			// If encryption throws, the text is stored as given.
			p = Crypt.encrypt(Crypt.installKey(mainApp), p);
		}
		catch (Exception e) { }
		data.password = p;
		save();
	}

	public String getDeviceToken() {
		return data.deviceToken;
	}

	public void setDeviceToken(String dt) {
		data.deviceToken = dt;
		save();
	}

	public boolean getUsingPush() {
		return data.usingPush;
	}

	public void setUsingPush(boolean up) {
		data.usingPush = up;
		save();
	}

	public String getPushUsername() {
		return data.pushUsername;
	}

	public void setPushUsername(String pu) {
		data.pushUsername = pu;
		save();
	}

	public String getPushPassword() {
		return data.pushPassword;
	}

	public void setPushPassword(String pp) {
		data.pushPassword = pp;
		save();
	}
	
	public boolean getPushVerified() {
		return data.pushVerified;
	}

	public void setPushVerified(boolean pv) {
		data.pushVerified = pv;
		save();
	}

	public String getHeaderColor() {
		return data.headerColor;
	}
	
	public void setHeaderColor(String hc) {
		data.headerColor = hc;
		save();
	}
	
	public String getAdMobPublisherID() {
		return data.adMobPublisherID;
	}
	
	public void setAdMobPublisherID(String amPID) {
		data.adMobPublisherID = amPID;
		save();
	}
	
	public String getViglinkSubID() {
		return data.viglinkSubID;
	}
	
	public void setViglinkSubID(String vlSubID) {
		data.viglinkSubID = vlSubID;
		save();
	}
	
	public String getViglinkAPIKey() {
		return data.viglinkAPIKey;
	}
	
	public void setViglinkAPIKey(String vlAPIKey) {
		data.viglinkAPIKey = vlAPIKey;
		save();
	}
	
	public String getGoogleAnalyticsID() {
		return data.googleAnalyticsID;
	}
	
	public void setGoogleAnalyticsID(String gaID) {
		data.googleAnalyticsID = gaID;
		save();
	}
}
