/*
 * Holds the app's settings and session state for the current forum as one Serializable object,
 * which DataManager writes whole into shared preferences after each change and reads back when it
 * starts.
 */
package net.dradebex.android.forumrunner.utils;

import java.io.Serializable;
import java.util.HashMap;

public class Data implements Serializable {
	public int currentForumID;
	public String frVersion;
	public String frPlatform;
	public boolean loggedIn;
	public int ads;
	public String adMobPublisherID;
	public String viglinkSubID;
	public String viglinkAPIKey;
	public boolean useCMS;
	public int cmsSectionID;
	public boolean allowRegistration;
	public String googleAnalyticsID;
	
	public String username;
	public String subCount;
	public String pmCount;
	public String password;
	public String deviceToken;
	public boolean usingPush;
	public String pushUsername;
	public String pushPassword;
	public boolean pushVerified;
	
	public String headerColor;
	
	public HashMap<Number, String> forumFavoriteForums;
	public HashMap<Number, String> favoriteForums;
	
	public Data() {
		loggedIn = false;

		usingPush = false;
		pushVerified = false;
	}
	
	/**
	 * Must stay fixed for saved objects to deserialize. If it changes, DataManager cannot read the
	 * stored data and starts from a new Data.
	 */
	private static final long serialVersionUID = 19877710L;	
}
