/*
 * Drives the app's main screen and the storage behind it through Robolectric. Each test either
 * builds ForumRunnerActivity or writes through app.db and DataManager, then checks what is shown
 * and what lands in the database or preferences. The menu tests read list rows and the latest
 * alert. The push test runs from broadcast to notification, then to the tap, then to the forum
 * launch that the main screen forwards. The storage tests check that a password reads back
 * correctly while its stored form does not hold it in plain text.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.Arrays;

import net.dradebex.android.forumrunner.activity.ForumRunnerActivity;
import net.dradebex.android.forumrunner.utils.Crypt;
import net.dradebex.android.forumrunner.utils.Data;
import net.dradebex.android.forumrunner.utils.DataHelper;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.ObjectSerializer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public class MainMenuTest extends AppTest {
	@Test
	public void mainMenuListsEntriesAndVersion() {
		ForumRunnerActivity main = Robolectric.buildActivity(ForumRunnerActivity.class).setup().get();
		// The order of the rows is part of the check, with the upgrade entry last.
		assertEquals(Arrays.asList("Favorites", "Forum Directory", "New Arrivals", "Search Forums", "Settings", "Support", "Get the Full Version"),
				rows((ListView) main.findViewById(R.id.list)));
		assertTrue(texts(main.findViewById(R.id.version)).get(0).contains("1.0"));
	}

	@Test
	public void getFullVersionShowsTheUpgradePromptAndTheEditionStaysLimited() {
		ForumRunnerActivity main = Robolectric.buildActivity(ForumRunnerActivity.class).setup().get();
		tapRow((ListView) main.findViewById(R.id.list), "Get the Full Version");
		ShadowAlertDialog prompt = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Forum Runner Full Version", prompt.getTitle());
		assertEquals(main.getString(R.string.getfull), prompt.getMessage());
		// Showing the prompt does not change the edition; the limited flag is still set
		// afterwards.
		assertTrue(Branding.IS_LIMITED);
	}

	@Test
	public void aPushedMessageNotifiesAndItsTapOpensTheForum() throws Exception {
		app.db.cacheForum(101, "Android Developers Lounge", server.forums.get("vb").url());
		// The package is set so the broadcast reaches only this app's receivers. The forum id
		// travels as the string "101" and must come back below as the int extra forumID.
		app.sendBroadcast(new android.content.Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("forumid", "101").putExtra("message", "1 new private message"));
		waitFor(() -> true);
		android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("1 new private message", shadowOf(n).getContentText());
		android.content.Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// Building the main screen with the notification's saved intent must make it start the
		// launch intent checked next.
		ForumRunnerActivity main = Robolectric.buildActivity(ForumRunnerActivity.class, tap).setup().get();
		android.content.Intent launch = shadowOf(main).getNextStartedActivity();
		assertEquals(Branding.INTENT_LAUNCHFORUM, launch.getAction());
		assertEquals(101, launch.getIntExtra("forumID", 0));
		assertEquals(net.dradebex.android.forumrunner.activity.ForumActivity.class.getName(),
				app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
	}

	@Test
	public void savedPasswordComesBackButIsNotStoredPlain() throws Exception {
		app.db.setForumCredentials(101, "bob", "bobpass");
		assertEquals("bobpass", app.db.getForumCredentials(101).get("password"));
		android.database.Cursor c = app.db.db.rawQuery("SELECT password FROM logins WHERE forumID = 101", null);
		c.moveToFirst();
		// The stored column must not contain the clear password, yet the key kept in the "crypt"
		// preferences must still decrypt it.
		assertFalse(c.getString(0).contains("bobpass"));
		String key = app.getSharedPreferences("crypt", 0).getString("key", null);
		assertEquals("bobpass", Crypt.decrypt(key, c.getString(0)));
		c.close();

		// one saved with the former built-in key comes back after the upgrade
		String oldKey = ReflectionHelpers.getStaticField(DataHelper.class, "OLD_KEY");
		app.db.db.execSQL("UPDATE logins SET password = ? WHERE forumID = 101", new Object[] { Crypt.encrypt(oldKey, "bobpass") });
		// With the row encrypted under OLD_KEY and the database version set back to 8, only the
		// freshly built DataHelper can turn it back into bobpass.
		app.db.db.setVersion(8);
		assertEquals("bobpass", new DataHelper(app).getForumCredentials(101).get("password"));
	}

	@Test
	public void dataManagerStateSurvivesANewInstance() throws Exception {
		DataManager.getInstance(app).setCurrentForumID(101);
		DataManager.getInstance(app).setUsername("bob");
		DataManager.getInstance(app).setPassword("bobpass");
		// A new DataManager, not the singleton, shows that the values were written to preferences
		// rather than only held in memory.
		DataManager fresh = new DataManager(app);
		assertEquals(101, fresh.getCurrentForumID());
		assertEquals("bob", fresh.getUsername());
		assertEquals("bobpass", fresh.getPassword());
		// The saved "data" preference is a serialized Data object, and its password field must not
		// hold the plain text.
		Data stored = (Data) ObjectSerializer.deserialize(PreferenceManager.getDefaultSharedPreferences(app).getString("data", ""));
		assertFalse(stored.password.contains("bobpass"));
	}
}
