/*
 * Checks two ways of opening a forum. The Support entry of the main list opens forum 1 as a guest,
 * with its forum list and bottom tabs. A forum ID the directory does not list closes its screen
 * and shows a toast.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import net.dradebex.android.forumrunner.activity.ForumActivity;
import net.dradebex.android.forumrunner.activity.ForumBrowserActivity;
import net.dradebex.android.forumrunner.activity.ForumRunnerActivity;
import net.dradebex.android.forumrunner.utils.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SupportTest extends AppTest {
	@Test
	public void supportOpensForumOneAsGuestWithTabs() {
		ForumRunnerActivity main = Robolectric.buildActivity(ForumRunnerActivity.class).setup().get();
		tapRow((ListView) main.findViewById(R.id.list), "Support");
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ForumActivity.class.getName(), started.getComponent().getClassName());
		// Tapping Support sets the current forum to 1 before the forum screen starts.
		assertEquals(1, DataManager.getInstance(app).getCurrentForumID());

		// Robolectric only records the started intent, so the test builds the forum activity from
		// it by hand.
		ForumActivity forum = Robolectric.buildActivity(ForumActivity.class, started).setup().get();
		waitFor(() -> forum.getCurrentActivity() instanceof ForumBrowserActivity
				&& rows((ListView) forum.getCurrentActivity().findViewById(R.id.list)).size() > 0);
		assertTrue(texts(forum.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Forums", "Current", "Search", "Online")));
		assertTrue(rows((ListView) forum.getCurrentActivity().findViewById(R.id.list)).toString().contains("Help"));
		// The forum opens without logging in.
		assertEquals(false, DataManager.getInstance(app).getLoggedIn());
	}

	@Test
	public void aForumTheServiceDoesNotKnowClosesWithItsMessage() {
		// Forum 999 is cached locally with a known forum's URL, so the only thing that fails is
		// the directory lookup.
		app.db.cacheForum(999, "Unlisted", server.forums.get("phpbb").url());
		DataManager.getInstance(app).setCurrentForumID(999);
		ForumActivity forum = Robolectric.buildActivity(ForumActivity.class, new Intent(app, ForumActivity.class).putExtra("forumID", 999)).setup().get();
		waitFor(forum::isFinishing);
		assertEquals("This forum is not in the Forum Runner directory.", ShadowToast.getTextOfLatestToast());
	}
}
