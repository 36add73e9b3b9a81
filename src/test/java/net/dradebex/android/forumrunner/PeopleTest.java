/*
 * Runs the issue-8 screens on the vb forum as bob, alice or a guest, and checks them against the
 * server's user and board data. Each test opens ForumActivity on one tab through PeopleBase.open
 * and waits for the embedded screen's list. It then taps rows or menu items and reads either the
 * next started intent or the server objects the action changed. The Gallery provider below
 * supplies the picked image for the avatar upload.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.dradebex.android.forumrunner.activity.*;
import net.dradebex.android.forumrunner.data.Favorite;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 8: subscriptions, favourite sub-forums, profiles, who's online and news, as a user runs them. */
public class PeopleTest extends PeopleBase {
	@Test
	public void subscriptionsGroupedPagedOpenedAndUnsubscribed() {
		// One item a page splits bob's two subscriptions, threads 2 and 6, over two pages, each
		// grouped under its forum's name.
		ForumRunnerApplication.settings.edit().putString("itemsPerPage", "1").commit();
		ForumActivity forum = open("bob", "subscribed");
		waitFor(() -> rows(list(forum.getCurrentActivity())).toString().contains("Hello from Berlin"));
		ListView list = list(forum.getCurrentActivity());
		assertTrue(rows(list).toString(), rows(list).toString().contains("You are on page 1 of 2") && rows(list).contains("General Discussion"));

		// The pager buttons live in the footer row, so that row is found by its page text first.
		child(list, "page 1 of 2").findViewById(R.id.pager_nextpage).performClick();
		waitFor(() -> rows(list).contains("Android Apps"));
		assertFalse(rows(list).toString().contains("Hello from Berlin"));
		tapRow(list, "ListView or RecyclerView?");
		// Thread 6 is the one on page 2, and tapping it starts the thread view with its id.
		assertEquals(6, started(forum, ThreadViewActivity.class).getIntExtra("threadID", 0));

		child(list, "page 2 of 2").findViewById(R.id.pager_firstpage).performClick();
		waitFor(() -> rows(list).toString().contains("Hello from Berlin"));
		// Unsubscribing thread 2 leaves only thread 6, which fits on one page, so the footer and
		// its page count go away.
		contextMenu(list, "Hello from Berlin", "Unsubscribe");
		waitFor(() -> rows(list).toString().contains("ListView or RecyclerView?"));
		assertEquals(List.of(6), List.copyOf(bob.subscribed));
		assertFalse(rows(list).toString().contains("page 1 of"));
	}

	@Test
	public void favouriteForumsOpenRemoveAndReorder() {
		ForumActivity forum = open("bob", "subscribed");
		for (int id : new int[] { 2, 1, 3 }) {
			// The rows below come out as Android Apps (2), General Discussion (1) and Kotlin (3),
			// after the tab row.
			app.db.addFavoriteForum(101, id, vb().boards.get(id).name);
		}
		waitFor(() -> rows(list(forum.getCurrentActivity())).size() > 1);
		ListView list = list(forum.getCurrentActivity());
		subTab(list, 1);
		waitFor(() -> rows(list).size() == 4);
		assertEquals(List.of("Threads | Forums", "Android Apps", "General Discussion", "Kotlin"), rows(list));
		waitFor(() -> ((ImageView) child(list, "Kotlin").findViewById(R.id.forumicon)).getDrawable() != null);
		tapRow(list, "Kotlin");
		assertEquals(3, started(forum, ForumBrowserActivity.class).getIntExtra("forumID", 0));

		contextMenu(list, "General Discussion", "Unfavorite");
		waitFor(() -> rows(list).size() == 3);
		View from = child(list, "Kotlin"), dragger = from.findViewById(R.id.dragger);
		// x falls inside the drag handle, and y is the handle's position in list coordinates: the
		// row's top plus the handle's top plus 5. to is one pixel below the top of the first
		// favourite, so releasing there puts Kotlin first.
		int x = dragger.getLeft() + 5, y = from.getTop() + dragger.getTop() + 5, to = child(list, "Android Apps").getTop() + 1;
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, y }, { MotionEvent.ACTION_MOVE, to }, { MotionEvent.ACTION_UP, to } }) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], x, e[1], 0));
		}
		assertEquals(List.of("Threads | Forums", "Kotlin", "Android Apps"), rows(list));
		List<Favorite> favs = app.db.getFavorites(101);
		// The new order is written back, with Kotlin (3) stored before Android Apps (2).
		assertEquals(List.of(3, 2), List.of(favs.get(0).subForumID, favs.get(1).subForumID));
	}

	/** The gallery: answers the picked image's file path. */
	public static class Gallery extends ContentProvider {
		/**
		 * The file path that every query returns; the test sets it before the provider is
		 * registered.
		 */
		static String path;

		public boolean onCreate() { return true; }
		/**
		 * Returns a single row holding path, so it suits a query for one column.
		 */
		public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] { path });
			return c;
		}
		public String getType(Uri u) { return "image/png"; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void ownProfileShowsFieldsAndUploadsAScaledAvatar() throws Exception {
		ForumActivity forum = open("bob", "profile");
		waitFor(() -> forum.getCurrentActivity() instanceof ProfileActivity && rows(list(forum.getCurrentActivity())).size() > 0);
		Activity profile = forum.getCurrentActivity();
		assertEquals("bob", text(profile, R.id.username));
		assertTrue(text(profile, R.id.posts).matches("Posts: \\d+") && text(profile, R.id.joindate).matches("Join Date: \\w+ \\d+, \\d{4}"));
		ImageView avatar = (ImageView) profile.findViewById(R.id.avatar);
		waitFor(() -> avatar.getDrawable() != null);

		avatar.performClick();
		// Choosing item 1 of the avatar dialog must start a pick from the external image store for
		// a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(forum).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		File picture = new File(app.getCacheDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A 200 by 100 PNG is written to the cache folder as the picked image.
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Gallery.path = picture.getPath();
		// The provider is registered under the authority of the content URI delivered below.
		Robolectric.buildContentProvider(Gallery.class).create("people.gallery");
		java.lang.reflect.Method result = Activity.class.getDeclaredMethod("dispatchActivityResult", String.class, int.class, int.class, Intent.class, android.app.ComponentCaller.class, String.class);
		result.setAccessible(true);
		// The non-public dispatchActivityResult is called through reflection with the who value
		// "profile", request code 1 and RESULT_OK. This makes the picked URI reach the embedded
		// profile screen inside the forum host.
		result.invoke(forum, "profile", 1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://people.gallery/images/1")), null, "picked");

		waitFor(() -> bob.avatar != null);
		java.awt.image.BufferedImage stored = ImageIO.read(new java.io.ByteArrayInputStream(bob.avatar));
		// The stored avatar keeps its aspect ratio: the 200-wide side is scaled to 80, a factor of
		// 0.4, so the 100-high side becomes 40.
		assertEquals(List.of(80, 40), List.of(stored.getWidth(), stored.getHeight()));
		waitFor(() -> avatar.getDrawable() != null && avatar.getDrawable().getIntrinsicWidth() == 80);
	}

	@Test
	public void anotherUsersProfileFindsThreadsAndPostsAndStartsAMessage() {
		open("bob", "forums");
		ProfileActivity profile = profile(new Intent().putExtra("userID", carol.id));
		assertEquals("carol", text(profile, R.id.username));
		// Recreating from the saved state must show carol's name and options again.
		ProfileActivity turned = Robolectric.buildActivity(ProfileActivity.class).setup(saved(profile)).get();
		waitFor(() -> text(turned, R.id.username).equals("carol") && rows(list(turned)).size() > 1);
		assertEquals(List.of("Show Threads", "Show Posts", "Send Private Message"), rows(list(profile)));
		waitFor(() -> ((ImageView) profile.findViewById(R.id.avatar)).getDrawable() != null);

		tapRow(list(profile), "Show Threads");
		ForumBrowserActivity threads = Robolectric.buildActivity(ForumBrowserActivity.class, started(profile, ForumBrowserActivity.class)).setup().get();
		waitFor(() -> rows(list(threads)).toString().contains("Best IDE themes"));
		assertFalse(rows(list(threads)).toString().contains("Which phone"));
		tapRow(list(profile), "Show Posts");
		ForumBrowserActivity posts = Robolectric.buildActivity(ForumBrowserActivity.class, started(profile, ForumBrowserActivity.class)).setup().get();
		waitFor(() -> rows(list(posts)).toString().contains("Hi all, I just joined."));
		assertFalse(rows(list(posts)).toString().contains("Welcome, carol!"));

		tapRow(list(profile), "Send Private Message");
		Intent pm = started(profile, EditorActivity.class);
		// Send Private Message opens the editor with the same editorType 2 that the messages tests
		// use, with carol filled in as the recipient.
		assertEquals(List.of(2, "carol"), List.of(pm.getIntExtra("editorType", 0), pm.getStringExtra("recipients")));
	}

	@Test
	public void moderatorBansAUser() {
		open("alice", "forums");
		// Alice's login offers Ban User on carol's profile, while bob's, in PeopleRulesTest, finds
		// no such row.
		tapRow(list(profile(new Intent().putExtra("userID", carol.id))), "Ban User");
		AlertDialog ban = dialogWith(R.id.banwheretomove);
		assertEquals("Ban carol from this forum:", ((TextView) ban.findViewById(R.id.banusertext)).getText().toString());
		((Spinner) ban.findViewById(R.id.banwheretomove)).setSelection(1);
		((Spinner) ban.findViewById(R.id.banliftwhen)).setSelection(1);
		((TextView) ban.findViewById(R.id.banreason)).setText("Spam");
		// Option 1 is chosen in both spinners and a reason is typed; a second alert then asks
		// again before anything is sent.
		ban.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Are you sure you want to ban this user?".equals(message()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> carol.bannedUntil > 0);
		assertEquals(List.of(9, "Spam"), List.of(carol.banGroup, carol.banReason));
		// The ban is checked on the server: group 9, the reason as typed, and an end one day
		// (86400000 ms) from now, within a minute's leeway.
		assertEquals(System.currentTimeMillis() + 86400000L, carol.bannedUntil, 60000);
	}

	@Test
	public void whosOnlineListsUsersWithAvatarsAndOpensAProfile() {
		ForumActivity forum = open("bob", "online");
		waitFor(() -> forum.getCurrentActivity() instanceof OnlineActivity && rows(list(forum.getCurrentActivity())).contains("bob"));
		ListView list = list(forum.getCurrentActivity());
		String title = text(forum.getCurrentActivity(), R.id.title_left);
		// The title counts the listed users, singular or plural: with three rows it must read like
		// "3 users and 5 guests online".
		assertTrue(title, title.matches(rows(list).size() + " users? and \\d+ guests? online"));
		waitFor(() -> ((ImageView) child(list, "bob").findViewById(R.id.avatar)).getDrawable() != null);
		tapRow(list, "bob");
		assertEquals("bob", text(profile(started(forum, ProfileActivity.class)), R.id.username));
	}

	@Test
	public void newsLoadsMoreChangesSectionAndOpensAnArticle() {
		ForumRunnerApplication.settings.edit().putString("itemsPerPage", "1").commit();
		// A guest with one article a page sees the Front Page's first article followed by its
		// footer.
		ForumActivity forum = open(null, "news");
		waitFor(() -> forum.getCurrentActivity() instanceof NewsActivity && rows(list(forum.getCurrentActivity())).size() == 2);
		Activity news = forum.getCurrentActivity();
		ListView list = list(news);
		assertEquals("Front Page", text(news, R.id.title_left));
		assertTrue(rows(list).toString(), rows(list).get(0).startsWith("Lounge turns one | A year of Android talk."));
		// The footer joins the page count, the category's article total and the Load More button.
		assertEquals("You are on page 1 of 2 | There are 2 articles in this category. | Load More Articles", rows(list).get(1));
		child(list, "Load More").findViewById(R.id.button).performClick();
		// Loading page 2 of 2 adds the second article and removes the footer, leaving two rows.
		waitFor(() -> rows(list).size() == 2 && rows(list).get(1).startsWith("New Kotlin forum"));

		shadowOf(forum).clickMenuItem(R.id.sections);
		AlertDialog sections = dialogWith(R.id.section);
		((Spinner) sections.findViewById(R.id.section)).setSelection(1);
		sections.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(list).toString().contains("Your first ListView"));
		assertEquals("Tutorials", text(news, R.id.title_left));
		// After switching to Tutorials, the footer sits third and reports page 2 of 3.
		assertTrue(rows(list).get(2), rows(list).get(2).startsWith("You are on page 2 of 3 |"));

		// turned, the screen shows these rows alone, and Load More and Refresh still know its page
		NewsActivity turned = Robolectric.buildActivity(NewsActivity.class).setup(saved(news)).get();
		assertEquals(rows(list), rows(list(turned)));
		child(list(turned), "Load More").findViewById(R.id.button).performClick();
		// Menus in depth is the last Tutorials article, so the footer is gone and three rows
		// remain; Refresh must reload the same three.
		waitFor(() -> rows(list(turned)).size() == 3 && rows(list(turned)).get(2).startsWith("Menus in depth"));
		shadowOf(turned).clickMenuItem(R.id.refresh);
		waitFor(() -> rows(list(turned)).size() == 3 && rows(list(turned)).get(2).startsWith("Menus in depth"));
		Map<Integer, String> sectionsKept = new LinkedHashMap<Integer, String>(vb().cmsSections);
		// The server's sections are empty only while the sections dialog is confirmed. They are
		// put back before the original screen's Load More, which must still reach Menus in depth.
		vb().cmsSections.clear();
		shadowOf(turned).clickMenuItem(R.id.sections);
		dialogWith(R.id.section).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		vb().cmsSections.putAll(sectionsKept);
		child(list, "Load More").findViewById(R.id.button).performClick();
		waitFor(() -> rows(list).size() == 3 && rows(list).get(2).startsWith("Menus in depth"));
		tapRow(list, "Your first ListView");
		Intent article = started(forum, ThreadViewActivity.class);
		// The article opens in the thread view with thread id 3 and thread type 2.
		assertEquals(List.of(3, 2), List.of(article.getIntExtra("threadID", 0), article.getIntExtra("threadType", 0)));
	}
}
