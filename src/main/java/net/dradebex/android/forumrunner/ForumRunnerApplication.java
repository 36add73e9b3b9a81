/*
 * Holds application-wide state and helpers. On create it loads the default preferences into a
 * static field, lets the forumrunner.url system property replace the central service URL, opens
 * the local database and cookie store, and restores any saved push account. Many helpers read the
 * current forum's session from the DataManager singleton: doLogin stores the platform, version and
 * ad mask that the forum reported, and the platform tests, featureCheck and showAds read them
 * back. AttachmentsActivity and CategoryBrowserActivity reach this object by casting the
 * application context, and they reuse its database, cookie store and attachment list.
 */
package net.dradebex.android.forumrunner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.dradebex.android.forumrunner.activity.RegistrationActivity;
import net.dradebex.android.forumrunner.data.Attachment;
import net.dradebex.android.forumrunner.utils.DataHelper;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.DatabaseCookieStore;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.json.JSONObject;

public class ForumRunnerApplication extends Application {
	/**
	 * Set in onCreate, so it is null until the application object has been created; being static,
	 * activities can read settings without a context.
	 */
	public static SharedPreferences settings;

	/** The central Forum Runner service; the system property forumrunner.url points it elsewhere. */
	public static String FR_URL = "https://www.forumrunner.com/forumrunner/request.php";

	public static final int DEVICE_ANDROID = 2;

	public static final String B_LOGIN_STATE_CHANGED = "net.dradebex.android.forumrunner.LOGIN_STATE_CHANGED";
	public static final String B_EXIT_FORUM = "net.dradebex.android.forumrunner.EXIT_FORUM";
	public static final String B_UPDATE_TABS = "net.dradebex.android.forumrunner.UPDATE_TABS";
	public static final String B_GOTO_TAB = "net.dradebex.android.forumrunner.GOTO_TAB";

	/**
	 * Distinct bits, so several can be ORed into one ads mask, which showAds tests.
	 */
	public static final int FR_SHOWADS_TOPTHREAD = 1;
	public static final int FR_SHOWADS_THREADLIST = 2;
	public static final int FR_SHOWADS_BOTTOMTHREAD = 4;

	public static final int RV_NEED_FORUM_PASSWORD = 5;

	public DataHelper db;
	public DatabaseCookieStore cookieStore;
	/**
	 * Shared by every AttachmentsActivity instance, which creates it when it is still null.
	 */
	public ArrayList<Attachment> attachments;

	public String deviceToken;
	public boolean usingPush;
	public boolean pushVerified;
	public String pushUsername;
	public String pushPassword;

	@Override
	public void onCreate() {
		super.onCreate();

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Read after settings and before anything here uses FR_URL; the compiled URL stays when
		// the property is unset.
		FR_URL = System.getProperty("forumrunner.url", FR_URL);
		db = new DataHelper(this);
		cookieStore = new DatabaseCookieStore(this);

		// There is no token yet, so this only restores the stored push account and contacts no
		// service.
		initPushWithToken(null, false);
	}

	public HashMap<String, Object> getForumData() {
		return db.getForumData(DataManager.getInstance(this).getCurrentForumID());
	}

	private boolean isPlatform(String p) {
		String platform = DataManager.getInstance(this).getFrPlatform();
		return platform != null && platform.startsWith(p);
	}

	public boolean isVB() {
		return isPlatform("vb");
	}

	public boolean isXEN() {
		return isPlatform("xen");
	}

	public boolean isIPB() {
		return isPlatform("ipb");
	}

	public boolean isPHPBB() {
		return isPlatform("phpbb");
	}

	public boolean isMYBB() {
		return isPlatform("mybb");
	}

	/**
	 * True when the forum's Forum Runner version is at least the one given for its platform.
	 */
	public boolean featureCheck(String vb, String xen, String ipb, String phpbb, String mybb) {
		// The first matching prefix wins, in the order vb, xen, ipb, phpbb, mybb; an unknown or
		// null platform gives null and so false.
		String need = isVB() ? vb : isXEN() ? xen : isIPB() ? ipb : isPHPBB() ? phpbb : isMYBB() ? mybb : null;
		String have = DataManager.getInstance(this).getFrVersion();
		if (need == null || have == null) {
			return false;
		}

		String[] n = need.split("\\.");
		String[] h = have.split("\\.");
		// Parts are compared as numbers, and a missing part counts as 0. Have 4.2 against need
		// 4.2.1 differs at the third part, 0 against 1, and returns false; 4.10 beats 4.9.
		for (int i = 0; i < Math.max(n.length, h.length); i++) {
			int a = (i < h.length) ? versionPart(h[i]) : 0;
			int b = (i < n.length) ? versionPart(n[i]) : 0;
			if (a != b) {
				return a > b;
			}
		}
		// Every part is equal, so the version is exactly the required one.
		return true;
	}

	private static int versionPart(String s) {
		// Drops everything from the first non-digit on: 12rc3 gives 12 and beta gives 0.
		String digits = s.replaceAll("[^0-9].*$", "");
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}

	public void doLogin(String platform, String version, int ads, boolean useCMS, int cmsSectionID) {
		DataManager dm = DataManager.getInstance(this);
		// Records what the forum reported at login; the platform tests, featureCheck and showAds
		// read these values later.
		dm.setFrPlatform(platform);
		dm.setFrVersion(version);
		dm.setAds(ads);
		dm.setUseCMS(useCMS);
		dm.setCmsSectionID(cmsSectionID);
		dm.setLoggedIn(true);

		// Credentials are stored under the current forum's ID, and only when both are set.
		if (dm.getUsername() != null && dm.getPassword() != null) {
			db.setForumCredentials(dm.getCurrentForumID(), dm.getUsername(), dm.getPassword());
		}
	}

	public void doLogout(boolean forget) {
		DataManager dm = DataManager.getInstance(this);
		dm.setLoggedIn(false);

		// Without forget, only the logged-in flag is dropped, so the stored credentials stay for
		// the next login.
		if (forget) {
			db.clearForumCredentials(dm.getCurrentForumID());
			dm.setUsername(null);
			dm.setPassword(null);
		}
	}

	/**
	 * The limited edition's upgrade prompt: about a blocked feature, or for the upgrade menu item.
	 */
	public void unregisteredPrompt(final Activity activity, boolean feature) {
		new AlertDialog.Builder(activity)
		.setTitle(R.string.getfulltitle)
		.setMessage(feature ? R.string.unregistered : R.string.getfull)
		.setPositiveButton(R.string.market, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.show();
	}

	public void handleRegisterClick(Context context) {
		if (DataManager.getInstance(this).getAllowRegistration()) {
			context.startActivity(new Intent(context, RegistrationActivity.class));
		} else {
			// When in-app registration is not allowed, the forum's forumURL entry, cast to String,
			// opens in a browser instead.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) getForumData().get("forumURL"))));
		}
	}

	public void showAlert(Context context, String title, String message) {
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(R.string.ok, null)
		.show();
	}

	public String getSignatureText() {
		return getString(R.string.sentfrommy);
	}

	public int getDIP(int dp) {
		// Multiplies by the screen density and rounds, so 10 dp at density 1.5 gives 15 pixels.
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	public String encodeURL(String url) {
		// Turns HTML-escaped ampersands back into & and encodes spaces as %20; no other character
		// is escaped.
		return url.replace("&amp;", "&").replace(" ", "%20");
	}

	public CharSequence parsePost(String text) {
		return text;
	}

	/**
	 * Writes a JPEG copy of the image whose longer side is at most maxSize
	 * (the attachmentQuality setting when maxSize is not given) and returns its path.
	 */
	public String scaleFile(String path, int maxSize) {
		// Zero or negative means use the setting, which must parse as an integer or this throws
		// NumberFormatException.
		if (maxSize <= 0) {
			maxSize = Integer.valueOf(settings.getString("attachmentQuality", "800"));
		}

		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// An image that cannot be decoded is returned as given, unscaled.
		if (bitmap == null) {
			return path;
		}

		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		// Integer division keeps the aspect ratio: 1600x1200 at maxSize 800 gives 800x600. A
		// smaller image is not resized but is still re-encoded as JPEG.
		if (longer > maxSize) {
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSize / longer, bitmap.getHeight() * maxSize / longer, true);
		}

		try {
			// Each call makes a new file in the cache directory at JPEG quality 90; on any failure
			// the original path is returned.
			File out = File.createTempFile("scaled", ".jpg", getCacheDir());
			FileOutputStream os = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
			os.close();
			return out.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return path;
		}
	}

	public static boolean possibleBoolean(Object value) {
		// Accepts the shapes a JSON flag can take: a Boolean, a non-zero number, or the strings 1
		// or true in any case. Anything else, null included, is false.
		if (value instanceof Boolean) {
			return (Boolean) value;
		} else if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		} else if (value instanceof String) {
			return value.equals("1") || ((String) value).equalsIgnoreCase("true");
		}
		return false;
	}

	public boolean showAds(int flag) {
		// True only when every bit of flag is set: a mask of 5 shows TOPTHREAD and BOTTOMTHREAD
		// but not THREADLIST.
		return (DataManager.getInstance(this).getAds() & flag) == flag;
	}

	/**
	 * Keeps the push service's token and takes up the push account saved as forum 0, if any;
	 * with sendToken, tells the central service of the token and takes its verified flag.
	 */
	public void initPushWithToken(String token, boolean sendToken) {
		// The token is kept even when no push account is stored.
		deviceToken = token;
		HashMap<String, String> push = db.getForumCredentials(0);
		// Without a stored username the method returns early and leaves usingPush and the other
		// push fields as they were.
		if (!push.containsKey("username")) {
			return;
		}
		usingPush = true;
		pushUsername = push.get("username");
		pushPassword = push.get("password");

		if (sendToken) {
			// The Handler binds to the calling thread's Looper, so the reply is handled there;
			// pushVerified changes only when the service reports success.
			HttpConnection request = new HttpConnection(new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == HttpConnection.DID_SUCCEED) {
						try {
							JSONObject json = new JSONObject((String) msg.obj);
							if (json.getBoolean("success")) {
								pushVerified = possibleBoolean(json.getJSONObject("data").opt("verified"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, cookieStore);
			request.addParam("cmd", "push");
			request.addParam("username", pushUsername);
			request.addParam("md5_password", pushPassword);
			request.addParam("active", "1");
			request.addParam("token", token);
			request.addParam("type", Integer.toString(DEVICE_ANDROID));
			// Goes to the central service, not to the current forum.
			request.post(FR_URL);
		}
	}

	public void logoutPush() {
		usingPush = false;
		pushVerified = false;
		pushUsername = null;
		pushPassword = null;
		// Deleting forum 0's credentials means the next initPushWithToken finds no account.
		db.clearForumCredentials(0);
	}
}
