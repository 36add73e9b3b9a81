package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.Arrays;

import net.dradebex.android.forumrunner.activity.ForumRunnerActivity;
import net.dradebex.android.forumrunner.utils.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

public class MainMenuTest extends AppTest {
	@Test
	public void mainMenuListsEntriesAndVersion() {
		ForumRunnerActivity main = Robolectric.buildActivity(ForumRunnerActivity.class).setup().get();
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
		assertTrue(Branding.IS_LIMITED);
	}

	@Test
	public void savedPasswordComesBackButIsNotStoredPlain() {
		app.db.setForumCredentials(101, "bob", "bobpass");
		assertEquals("bobpass", app.db.getForumCredentials(101).get("password"));
		android.database.Cursor c = app.db.db.rawQuery("SELECT password FROM logins WHERE forumID = 101", null);
		c.moveToFirst();
		assertFalse(c.getString(0).contains("bobpass"));
		c.close();
	}

	@Test
	public void dataManagerStateSurvivesANewInstance() {
		DataManager.getInstance(app).setCurrentForumID(101);
		DataManager.getInstance(app).setUsername("bob");
		DataManager fresh = new DataManager(app);
		assertEquals(101, fresh.getCurrentForumID());
		assertEquals("bob", fresh.getUsername());
	}
}
