package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.dradebex.android.forumrunner.activity.EditorActivity;
import net.dradebex.android.forumrunner.activity.ForumActivity;
import net.dradebex.android.forumrunner.utils.DataManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Forum;
import standin.Messages;

/** Opens a forum logged in, with two items a page, and works its messages tab. */
public abstract class MessagesBase extends AppTest {
	protected ForumActivity forum;

	protected void open(String key, int id, String user) {
		app.db.cacheForum(id, key, server.forums.get(key).url());
		DataManager.getInstance(app).setCurrentForumID(id);
		app.db.setForumCredentials(id, user, user + "pass");
		forum = Robolectric.buildActivity(ForumActivity.class, new Intent(app, ForumActivity.class)
				.putExtra("forumID", id).putExtra("forumName", key)).setup().get();
		waitFor(() -> forum.findViewById(R.id.bottomMenu).findViewWithTag("messages") != null);
	}

	/** Taps the messages tab and waits for its list; all on one page, or two items a page. */
	protected void messages(boolean onePage) {
		ForumRunnerApplication.settings.edit().putString("itemsPerPage", onePage ? "50" : "2").commit();
		forum.findViewById(R.id.bottomMenu).findViewWithTag("messages").performClick();
		waitFor(() -> rows(list()).size() > 1);
	}

	protected ListView list() {
		return (ListView) forum.getCurrentActivity().findViewById(R.id.list);
	}

	/** Waits for the loading dialog to go (binding PMActivity's tab row while it loads would reset its page). */
	protected static void loaded() {
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
	}

	protected String shown() {
		shadowOf(Looper.getMainLooper()).idle();
		return rows(list()).toString();
	}

	/** The first laid-out row with that text or holding a view with that id, once the list has drawn it. */
	protected View child(Object textOrId) {
		View[] found = new View[1];
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			for (int i = 0; i < list().getChildCount() && found[0] == null; i++) {
				View v = list().getChildAt(i);
				found[0] = textOrId instanceof Integer ? v.findViewById((Integer) textOrId) : texts(v).toString().contains((String) textOrId) ? v : null;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Long-presses the row with that text and picks the context menu item at that place. */
	protected void contextItem(String row, int item) {
		child(row).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	protected static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Starts the editor with these extras, fills in the empty fields given (id, text pairs), sends, and waits. */
	protected static EditorActivity send(Intent extras, Object... fields) {
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, extras.setClass(RuntimeEnvironment.getApplication(), EditorActivity.class)).setup().get();
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) editor.findViewById((Integer) fields[i])).append((String) fields[i + 1]);
		}
		ShadowAlertDialog.reset();
		editor.findViewById(R.id.send_button).performClick();
		waitFor(() -> editor.isFinishing() || (dialog() != null && !(dialog() instanceof ProgressDialog)));
		return editor;
	}

	protected static List<String> titles(Forum f, String user, boolean sent) {
		List<String> out = new ArrayList<String>();
		for (Messages.PM pm : Messages.folder(f, f.user(user), sent)) {
			out.add(pm.title);
		}
		return out;
	}

	protected static void assertPrompt() {
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unregistered), shadowOf(dialog()).getMessage().toString());
	}
}
