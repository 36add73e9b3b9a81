package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dradebex.android.forumrunner.activity.ForumActivity;
import net.dradebex.android.forumrunner.activity.ProfileActivity;
import net.dradebex.android.forumrunner.utils.DataManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Forum;

/** Opens the vBulletin forum as a user would and reads its screens; bob's subscriptions are {2, 6} in each test. */
public abstract class PeopleBase extends AppTest {
	final Forum.User bob = vb().user("bob"), carol = vb().user("carol");
	private Set<Integer> subscribed;

	@Before
	public void ownData() {
		subscribed = new HashSet<Integer>(bob.subscribed);
		bob.subscribed.clear();
		bob.subscribed.addAll(List.of(2, 6));
	}

	@After
	public void restore() {
		bob.subscribed.clear();
		bob.subscribed.addAll(subscribed);
		bob.avatar = null;
		carol.bannedUntil = 0;
	}

	/** The vB forum, logged in with the saved credentials (or as a guest), showing the given tab. */
	protected ForumActivity open(String user, String tab) {
		app.db.cacheForum(101, "Android Developers Lounge", vb().url());
		DataManager.getInstance(app).setCurrentForumID(101);
		if (user != null) {
			app.db.setForumCredentials(101, user, user + "pass");
		}
		ForumActivity forum = Robolectric.buildActivity(ForumActivity.class, new Intent(app, ForumActivity.class)
				.putExtra("forumID", 101).putExtra("forumName", "Android Developers Lounge")).setup().get();
		if (tab != null) {
			waitFor(() -> forum.getWindow().getDecorView().findViewWithTag(tab) != null);
			forum.getWindow().getDecorView().findViewWithTag(tab).performClick();
		}
		return forum;
	}

	/** A user's profile opened on its own, as from a post's avatar or the online list. */
	protected ProfileActivity profile(Intent intent) {
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent.setClass(app, ProfileActivity.class)).setup().get();
		waitFor(() -> rows(list(profile)).size() > 0 || message() != null);
		return profile;
	}

	/** The next activity the host started, which must be of the given class. */
	protected static Intent started(Activity host, Class<?> type) {
		Intent i = shadowOf(host).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	/** The message of the alert showing last (not a progress dialog), or null. */
	protected static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		TextView m = d != null && d.isShowing() && !(d instanceof ProgressDialog) ? (TextView) d.findViewById(android.R.id.message) : null;
		return m != null && m.getVisibility() == View.VISIBLE ? m.getText().toString() : null;
	}

	/** The alert showing last, once it holds the given view. */
	protected static AlertDialog dialogWith(int id) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(id) != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	/** Taps the Threads (0) or Forums (1) sub-tab of the subscriptions list. */
	protected static void subTab(ListView list, int which) {
		((TabHost) child(list, "Forums").findViewById(R.id.tabhost)).getTabWidget().getChildAt(which).performClick();
	}

	/** The laid-out row showing the text (frames run first, so that the list lays out its rows). */
	protected static View child(ListView list, String text) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (String.join(" | ", texts(list.getChildAt(i))).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row with " + text + " in " + rows(list));
	}
}
