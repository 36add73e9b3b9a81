package net.dradebex.android.forumrunner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.dradebex.android.forumrunner.activity.ForumActivity;
import net.dradebex.android.forumrunner.activity.ForumBrowserActivity;
import net.dradebex.android.forumrunner.data.Thread;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.MD5;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.Forum;

/** Enters forums of the stand-in as the app does, reads their tabs, lists and dialogs, and makes test data. */
public abstract class ForumCase extends AppTest {
	/** These tests' own board, below Kotlin on the vBulletin forum. */
	static final int BOARD = 50;
	/**
	 * Shared by every test in the run, so the thread and post ids made below never repeat.
	 */
	private static int made = 0;

	/** Makes the forum the current one, as picking it does, and opens it; saved credentials when a user is given. */
	ForumActivity open(String key, String user, String password) {
		Forum f = server.forums.get(key);
		app.db.cacheForum(f.id, f.name, f.url());
		DataManager.getInstance(app).setCurrentForumID(f.id);
		if (user != null) {
			// Saved before the activity is built, so the forum finds them when it starts.
			app.db.setForumCredentials(f.id, user, password);
		}
		return Robolectric.buildActivity(ForumActivity.class, new Intent(app, ForumActivity.class)
				.putExtra("forumID", f.id).putExtra("forumName", f.name)).setup().get();
	}

	static List<String> tabs(ForumActivity forum) {
		return texts(forum.findViewById(R.id.bottomMenu));
	}

	static void tab(ForumActivity forum, String key) {
		// Tab buttons are tagged with their menu key, such as "current" or "search".
		forum.findViewById(R.id.bottomMenu).findViewWithTag(key).performClick();
	}

	static ListView list(Activity a) {
		// In ForumActivity the list belongs to the shown tab's embedded activity. Other screens
		// hold it themselves.
		return (ListView) (a instanceof ForumActivity ? ((ForumActivity) a).getCurrentActivity() : a).findViewById(R.id.list);
	}

	/** Waits until the list (of a browser, or of the forum's shown tab) has a row with the text. */
	static void waitRow(Activity a, String text) {
		// For a ForumActivity the tab check runs first. It keeps list() from being reached while
		// no tab activity exists, and a matching row in a non-browser tab does not end the wait.
		waitFor(() -> (!(a instanceof ForumActivity) || ((ForumActivity) a).getCurrentActivity() instanceof ForumBrowserActivity)
				&& rows(list(a)).toString().contains(text));
	}

	static List<Thread> threads(ListView list) {
		// Keeps only thread items, skipping headers, sub-tab rows, boards and ads.
		return IntStream.range(0, list.getAdapter().getCount()).mapToObj(list.getAdapter()::getItem)
				.filter(Thread.class::isInstance).map(Thread.class::cast).collect(Collectors.toList());
	}

	/** Taps the sub-tab or button with the text inside a row. */
	static void tapIn(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built anew with no recycled view. The first touchable whose texts
			// include the text is clicked.
			for (View v : list.getAdapter().getView(i, null, list).getTouchables()) {
				if (texts(v).contains(text)) {
					v.performClick();
					return;
				}
			}
		}
		throw new AssertionError("no " + text + " in " + rows(list));
	}

	/** The shown dialog, unless it is a progress dialog, and its texts. */
	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Progress dialogs and dismissed dialogs count as none, so waits on dialog() pass over
		// loading spinners.
		return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : d;
	}

	static List<String> dialogTexts() {
		return dialog() == null ? List.of() : texts(dialog().getWindow().getDecorView());
	}

	static void press(int button) {
		((AlertDialog) dialog()).getButton(button).performClick();
	}

	/** Fills the login dialog and presses Log In. */
	static void login(String user, String password) {
		((EditText) dialog().findViewById(R.id.username_edit)).setText(user);
		((EditText) dialog().findViewById(R.id.password_edit)).setText(password);
		// The positive button is Log In.
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Hands the finished activity's result to the tab that started it, as the system does. */
	static void result(ForumActivity forum, String tab, int request, Activity done) {
		// The reflective call must match Activity.dispatchActivityResult's parameter list on the
		// SDK the tests run with; otherwise the call fails. The tab key is the embedded activity's
		// id, such as "forums".
		ReflectionHelpers.callInstanceMethod(Activity.class, forum, "dispatchActivityResult", ClassParameter.from(String.class, tab),
				ClassParameter.from(int.class, request), ClassParameter.from(int.class, shadowOf(done).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(done).getResultIntent()), ClassParameter.from(ComponentCaller.class, null),
				ClassParameter.from(String.class, ""));
	}

	/** A new member of the vBulletin forum, password "pw". */
	static Forum.User user(String name) {
		Forum.User u = new Forum.User();
		u.username = name;
		// The forum keeps the MD5 of the password, so logging in with "pw" matches.
		u.md5 = MD5.md5("pw");
		synchronized (vb()) {
			// Ids follow the member count, for example 503 when three members exist. They stay
			// unique only while members are just added. The lock is the one thread() also takes
			// before changing the forum's maps.
			u.id = 500 + vb().users.size();
			vb().users.put(name, u);
		}
		return u;
	}

	/** A one-post thread in these tests' board, posted the given seconds ago. */
	static Forum.Thread thread(String title, String user, int secondsAgo) {
		Forum.Board b = new Forum.Board();
		b.id = BOARD;
		b.parent = 3;
		b.name = "Compose Corner";
		Forum.Thread t = new Forum.Thread();
		Forum.Post p = new Forum.Post();
		// The first call gives thread 5000 and post 50000. Both come from one value of made, which
		// then advances once.
		t.id = p.threadID = 5000 + made;
		p.id = 50000 + made++;
		t.boardID = BOARD;
		t.title = title;
		p.user = vb().user(user);
		p.text = title + ", first post.";
		// A negative age dates the post ahead, for example -30 gives 30 seconds from now.
		p.time = System.currentTimeMillis() - secondsAgo * 1000L;
		t.posts.add(p);
		synchronized (vb()) {
			// The Compose Corner board is created once, and later calls keep the first one.
			vb().boards.putIfAbsent(BOARD, b);
			vb().posts.put(p.id, p);
			vb().threads.put(t.id, t);
		}
		return t;
	}
}
