package net.dradebex.android.forumrunner.threads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.Predicate;

import net.dradebex.android.forumrunner.AppTest;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.activity.ForumActivity;
import net.dradebex.android.forumrunner.activity.ForumBrowserActivity;
import net.dradebex.android.forumrunner.activity.ThreadViewActivity;
import net.dradebex.android.forumrunner.utils.DataManager;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Forum;

/** Opens vb threads as the forum's lists do; finds rows, menus and dialogs on a screen tall enough for every row. */
@Config(qualifiers = "w480dp-h4000dp")
public abstract class ThreadTestBase extends AppTest {
	/**
	 * Set by login(); tests use its current tab's list.
	 */
	ForumActivity forum;

	/**
	 * Matches by title among vb's threads. Titles are taken as unique, and the first match wins.
	 */
	static Forum.Thread thread(String title) {
		for (Forum.Thread t : vb().threads.values()) {
			if (t.title.equals(title)) {
				return t;
			}
		}
		throw new AssertionError("no thread " + title);
	}

	/** Opens the vb forum as the user (null: a guest), whom the app logs in with the saved password. */
	void login(String user) {
		// The current forum ID must match the forumID extra below.
		app.db.cacheForum(101, "Android Developers Lounge", vb().url());
		DataManager.getInstance(app).setCurrentForumID(101);
		if (user != null) {
			// Saved as the user name plus "pass", which must match the vb account for the login to
			// succeed.
			app.db.setForumCredentials(101, user, user + "pass");
		}
		forum = Robolectric.buildActivity(ForumActivity.class, new Intent(app, ForumActivity.class).putExtra("forumID", 101)
				.putExtra("forumName", "Android Developers Lounge")).setup().get();
		waitFor(() -> forum.getCurrentActivity() instanceof ForumBrowserActivity);
	}

	<T extends Activity> T open(Class<T> type, Intent extras, String text) {
		// setClass points the intent at the type, so callers pass extras only.
		T a = Robolectric.buildActivity(type, extras.setClass(app, type)).setup().get();
		// Returns only once the text shows; "" returns after the first check.
		waitShown(a, text);
		return a;
	}

	/** A thread, opened with the extras a tap on its row in the forum list passes. */
	ThreadViewActivity open(String title, String text) {
		return open(ThreadViewActivity.class, new Intent().putExtra("threadID", thread(title).id).putExtra("threadTitle", title), text);
	}

	static String shown(Activity a) {
		// The texts joined by List.toString, as in "[a, b]", so contains can match across
		// neighbouring texts joined by ", ".
		return texts(a.getWindow().getDecorView()).toString();
	}

	static void waitShown(Activity a, String text) {
		waitFor(() -> shown(a).contains(text));
	}

	static View row(Activity a, String text) {
		ListView list = (ListView) a.findViewById(R.id.list);
		// Only children that are laid out are searched, which is why the screen is 4000dp tall.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).toString().contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row with " + text + " in " + shown(a));
	}

	/** Long-presses the row: tells whether its context menu offers the item, and picks it when asked. */
	static boolean contextMenu(Activity a, String rowText, int item, boolean pick) {
		row(a, rowText).performLongClick();
		// The context menu is the latest AlertDialog, and its adapter items are MenuItems.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getItemId() == item) {
				if (pick) {
					shadowOf(menu).clickOnItem(i);
				}
				return true;
			}
		}
		return false;
	}

	/** Picks an item of the latest list dialog. */
	static void choose(String item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// indexOf gives -1 when the item is not in the dialog.
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(item));
	}

	static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives "" when no dialog has been shown, so waits can call it before any dialog appears.
		return d == null ? "" : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
	}

	static void assertUpgradePrompt() {
		assertEquals("Forum Runner Full Version: This feature is only available in the full version of Forum Runner.", alert());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	static View find(View v, Predicate<View> match) {
		// Depth first. The loop stops as soon as v itself matches, so a matching parent wins over
		// its children.
		for (int i = 0; !match.test(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return match.test(v) ? v : null;
	}

	/** The view (a link, a button) that shows exactly this text. */
	static View labelled(View v, String text) {
		// An exact match, so "FAQ" finds only the view whose whole text is FAQ.
		return find(v, x -> x instanceof TextView && ((TextView) x).getText().toString().equals(text));
	}
}
