/*
 * Opens forums of the test server through ForumCase.open and checks what a user sees: login from
 * saved credentials, the login dialog, the tab bar, the forum index, sub-forum lists with
 * load-more pages, password forums, ad rows, marking read and favourites. Each test waits on rows
 * or dialogs with waitRow and waitFor before asserting. Assertions read both the screen and stored
 * state, such as the app database's credentials or a server user's read set.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import net.dradebex.android.forumrunner.activity.FavoritesBrowserActivity;
import net.dradebex.android.forumrunner.activity.ForumActivity;
import net.dradebex.android.forumrunner.activity.ForumBrowserActivity;
import net.dradebex.android.forumrunner.activity.OnlineActivity;
import net.dradebex.android.forumrunner.activity.ThreadViewActivity;
import net.dradebex.android.forumrunner.data.Thread;
import net.dradebex.android.forumrunner.data.WebAd;
import net.dradebex.android.forumrunner.dialog.LoginDialog;
import net.dradebex.android.forumrunner.utils.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.Forum;

/** Entering a forum, logging in and out, and browsing its forums (issue 5, jobs 1 to 6). */
public class ForumBrowseTest extends ForumCase {
	/**
	 * Rows of the vb forum's index in order, checked after the first load and again after backing
	 * out of a sub-forum.
	 */
	static final List<String> INDEX = Arrays.asList("Main", "General Discussion", "Show and Tell", "Development", "Android Apps", "Staff Lounge");

	@Test
	public void savedCredentialsLogInByThemselvesAndGotoTabSwitchesTabs() {
		ForumActivity forum = open("vb", "bob", "bobpass");
		waitRow(forum, "General Discussion");
		assertTrue(DataManager.getInstance(app).getLoggedIn());
		assertEquals(Arrays.asList("Forums", "Current", "Messages", "Subscribed", "News", "Search", "Profile", "Online"), tabs(forum));
		// Tab 1 is the second in the bar, Current, whose first row holds its three sub-tabs.
		app.sendBroadcast(new Intent(ForumRunnerApplication.B_GOTO_TAB).putExtra("tab", 1));
		waitRow(forum, "Last 3 Days | Since Last Visit | Participated");
	}

	@Test
	public void aForumThatRequiresLoginShowsTheLoginDialogThenTheTabsOfTheMenuOrder() {
		// The tab bar follows this order; this forum shows no News tab, so four of the five keys
		// appear.
		ForumRunnerApplication.settings.edit().putString("menuOrder", "online,messages,news,forums,search").commit();
		ForumActivity forum = open("private", null, null);
		waitFor(() -> dialog() instanceof LoginDialog);
		// No tabs appear until the required login succeeds; then the first tab in the order,
		// Online, is shown.
		assertTrue(tabs(forum).isEmpty());
		login("henry", "henrypass");
		waitFor(() -> forum.getCurrentActivity() instanceof OnlineActivity);
		assertEquals(Arrays.asList("Online", "Messages", "Forums", "Search"), tabs(forum));
	}

	@Test
	public void loginDialogLogsInAndOutAndShowsTheForumsMessageOnAWrongPassword() {
		ForumActivity forum = open("vb", null, null);
		waitRow(forum, "General Discussion");
		forum.getCurrentActivity().findViewById(R.id.login_button).performClick();
		login("bob", "wrong");
		// The server's message for a wrong password is shown in a dialog, and the login button
		// must be pressed again.
		waitFor(() -> dialogTexts().contains("You have entered an invalid username or password."));
		forum.getCurrentActivity().findViewById(R.id.login_button).performClick();
		login("bob", "bobpass");
		waitFor(() -> tabs(forum).contains("Messages"));
		assertEquals("bobpass", app.db.getForumCredentials(101).get("password"));
		shadowOf(forum).clickMenuItem(R.id.logout);
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> !tabs(forum).contains("Messages"));
		// Logging out removes the stored username for forum 101.
		assertFalse(app.db.getForumCredentials(101).containsKey("username"));
	}

	@Test
	public void indexSubForumLoadMoreBackAndThreadsAndAnnouncementsOpenTheThreadView() {
		// At two items per page General Discussion needs a Load More Threads row; after one load
		// the list holds four threads.
		ForumRunnerApplication.settings.edit().putString("itemsPerPage", "2").commit();
		ForumActivity forum = open("vb", null, null);
		waitRow(forum, "Staff Lounge");
		assertEquals(INDEX, rows(list(forum)));
		tapRow(list(forum), "General Discussion");
		waitRow(forum, "Load More Threads");
		assertEquals("Threads | Stickies | Announcements", rows(list(forum)).get(0));
		tapIn(list(forum), "Load More Threads");
		waitFor(() -> threads(list(forum)).size() == 4);
		Thread first = threads(list(forum)).get(0);
		tapRow(list(forum), first.threadTitle);
		Intent started = shadowOf(forum).getNextStartedActivity();
		assertEquals(ThreadViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(first.threadID, started.getIntExtra("threadID", 0));

		tapIn(list(forum), "Announcements");
		tapRow(list(forum), "Welcome to the lounge");
		started = shadowOf(forum).getNextStartedActivity();
		// Announcements open in the thread view as type 3, with announcementID set.
		assertEquals(3, started.getIntExtra("threadType", 0));
		assertEquals(1, started.getIntExtra("announcementID", 0));
		// Back from a sub-forum must restore the index rows.
		forum.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(INDEX, rows(list(forum)));
	}

	@Test
	public void refreshAfterLoadMoreAndARestartKeepTheSubForumsAndEveryPage() {
		ForumRunnerApplication.settings.edit().putString("itemsPerPage", "1").commit();
		// thread() also creates the Compose Corner board under board 3; moving the thread to 3
		// lets the test check that the sub-forum row survives alongside the paged threads.
		thread("Kotlin flows", "carol", 400000).boardID = 3;
		// Makes vb current as ForumCase.open does, but opens board 3 in the browser directly.
		app.db.cacheForum(vb().id, vb().name, vb().url());
		DataManager.getInstance(app).setCurrentForumID(vb().id);
		Intent kotlin = new Intent(app, ForumBrowserActivity.class).putExtra("forumID", 3).putExtra("forumName", "Kotlin");
		ForumBrowserActivity browser = Robolectric.buildActivity(ForumBrowserActivity.class, kotlin).setup().get();
		waitRow(browser, "Load More Threads");
		tapIn(list(browser), "Load More Threads");
		waitFor(() -> threads(list(browser)).size() == 2);
		shadowOf(browser).clickMenuItem(R.id.refresh);
		waitFor(() -> threads(list(browser)).size() == 2 && rows(list(browser)).contains("Compose Corner"));

		// started again after the process was gone, it loads the forum with both pages
		ForumBrowserActivity again = Robolectric.buildActivity(ForumBrowserActivity.class, kotlin).setup(saved(browser)).get();
		waitFor(() -> threads(list(again)).size() == 2 && rows(list(again)).contains("Compose Corner"));
	}

	@Test
	public void aForumWithAdsShowsOneAdInARecycledAdRow() {
		ForumActivity forum = open("ipb", null, null);
		waitRow(forum, "Cameras");
		tapRow(list(forum), "Cameras");
		waitRow(forum, "First mirrorless camera");
		assertOneAdWhenRecycled(list(forum));
		// Any thread of the ipb forum will do; the first key of its thread map is used.
		Intent thread = new Intent(app, ThreadViewActivity.class).putExtra("threadID", server.forums.get("ipb").threads.keySet().iterator().next());
		ThreadViewActivity t = Robolectric.buildActivity(ThreadViewActivity.class, thread).setup().get();
		waitFor(() -> rows(list(t)).toString().contains("Which one would you buy?"));
		assertOneAdWhenRecycled(list(t));
	}

	/**
	 * Finds the first ad row, builds it once, then rebinds it into that same view as convertView;
	 * the recycled row must still hold exactly one child, not a second ad on top. Fails when the
	 * list has no ad row.
	 */
	static void assertOneAdWhenRecycled(ListView list) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof WebAd) {
				ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
				assertEquals(1, ((ViewGroup) list.getAdapter().getView(i, row, list)).getChildCount());
				return;
			}
		}
		throw new AssertionError("no ad row in " + rows(list));
	}

	@Test
	public void aPasswordForumAsksAgainAfterAWrongPasswordThenOpens() {
		ForumActivity forum = open("vb", null, null);
		waitRow(forum, "Staff Lounge");
		tapRow(list(forum), "Staff Lounge");
		waitFor(() -> dialog() instanceof LoginDialog);
		assertEquals("Forum Password", dialogTexts().get(0));
		// The forum password uses the login dialog with an empty user name; a wrong password
		// brings the dialog back instead of opening the forum.
		login("", "guess");
		waitFor(() -> dialog() instanceof LoginDialog);
		login("", "letmein");
		waitRow(forum, "Moderator notes");
	}

	@Test
	public void markReadClearsTheUnreadFlagsOfTheForumAndItsSubForums() {
		Forum.User reader = user("reader5");
		ForumActivity forum = open("vb", "reader5", "pw");
		waitRow(forum, "Android Apps");
		tapRow(list(forum), "Android Apps");
		waitRow(forum, "Kotlin");
		assertTrue(threads(list(forum)).get(0).hasNewPosts);
		shadowOf(forum).clickMenuItem(R.id.markread);
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "Forum marked as read.".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> threads(list(forum)).size() > 0 && threads(list(forum)).stream().noneMatch(t -> t.hasNewPosts));
		// Marking Android Apps (board 2) read must reach board 3 and BOARD beneath it and nothing
		// else: each thread's read state must equal whether its board is one of those three.
		for (Forum.Thread t : vb().threads.values()) {
			assertEquals(t.title, Arrays.asList(2, 3, BOARD).contains(t.boardID), reader.read.contains(t.id));
		}
	}

	@Test
	public void favouritesAddedAndRemovedFromTheMenuShowInFavorites() {
		ForumActivity forum = open("vb", null, null);
		waitRow(forum, "Android Apps");
		// The item toggles: at the index it adds the whole forum, inside a sub-forum it adds that
		// sub-forum, and a second press there removes it.
		shadowOf(forum).clickMenuItem(R.id.favorite);
		tapRow(list(forum), "Android Apps");
		waitRow(forum, "Kotlin");
		shadowOf(forum).clickMenuItem(R.id.favorite);
		FavoritesBrowserActivity favorites = Robolectric.buildActivity(FavoritesBrowserActivity.class).setup().get();
		assertEquals(Arrays.asList("Android Developers Lounge", "Android Apps"), rows((ListView) favorites.findViewById(R.id.list)));
		shadowOf(forum).clickMenuItem(R.id.favorite);
		assertEquals("Subforum removed from your favorites.", ShadowToast.getTextOfLatestToast());
		favorites = Robolectric.buildActivity(FavoritesBrowserActivity.class).setup().get();
		assertEquals(Arrays.asList("Android Developers Lounge"), rows((ListView) favorites.findViewById(R.id.list)));
	}
}
