/*
 * Works the private messages tab of the vb forum through MessagesBase and compares the list with
 * the server's folders, read through titles and pm. open logs a user in, and messages switches to
 * the tab. The tests page through folders and switch between them, open a message and recreate its
 * screen, and reply with a quote. They also send a new message whose recipient list is refused the
 * first time. Sends go through send, which fills the editor and waits until it finishes or shows a
 * dialog.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;

import net.dradebex.android.forumrunner.activity.EditorActivity;
import net.dradebex.android.forumrunner.activity.PMDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Forum;
import standin.Messages;

public class MessagesTest extends MessagesBase {
	final Forum vb = server.forums.get("vb");

	/**
	 * Finds a message by title in that user's inbox on the server, or returns null when none
	 * matches; sent folders are not searched.
	 */
	Messages.PM pm(String user, String title) {
		for (Messages.PM pm : Messages.folder(vb, vb.user(user), false)) {
			if (pm.title.equals(title)) {
				return pm;
			}
		}
		return null;
	}

	@Test
	public void foldersListInboxAndSentWithPager() {
		open("vb", 101, "bob");
		messages(false);
		List<String> inbox = titles(vb, "bob", false);
		// With two items a page the count rounds up: five inbox messages give (5 + 1) / 2 = 3
		// pages, and four give 2.
		assertTrue(shown(), shown().contains("You are on page 1 of " + (inbox.size() + 1) / 2));
		assertTrue(shown().contains(inbox.get(0)) && shown().contains(inbox.get(1)) && !shown().contains(inbox.get(2)));
		child(R.id.pager_nextpage).performClick();
		// loaded() comes before each read, so the rows checked are those of the new page.
		loaded();
		assertTrue(shown(), shown().contains(inbox.get(2)) && shown().contains("You are on page 2 of"));
		child(R.id.pager_page).performClick();
		AlertDialog jump = dialog();
		((EditText) jump.findViewById(R.id.page_edit)).setText("1");
		jump.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		loaded();
		assertTrue(shown().contains(inbox.get(0)) && shown().contains("You are on page 1 of"));
		((TabHost) child(R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		loaded();
		List<String> sent = titles(vb, "bob", true);
		assertTrue(shown(), shown().contains(sent.get(0)) && !shown().contains(inbox.get(0)));
	}

	@Test
	public void openPmShowsSenderDateBodyAndImage() {
		open("vb", 101, "bob");
		messages(true);
		String row = rows(list()).stream().filter(r -> r.contains("Screenshot")).findFirst().get();
		tapRow(list(), "Screenshot");
		PMDetailActivity detail = Robolectric.buildActivity(PMDetailActivity.class, shadowOf(forum).getNextStartedActivity()).setup().get();
		waitFor(() -> ((TextView) detail.findViewById(R.id.postusername)).getText().length() > 0);
		assertEquals("alice", ((TextView) detail.findViewById(R.id.postusername)).getText().toString());
		// Row texts are joined with " | ", so field 1 of the listed row is the date the detail
		// screen must repeat.
		assertEquals(row.split(" \\| ")[1], ((TextView) detail.findViewById(R.id.postdate)).getText().toString());
		ViewGroup body = (ViewGroup) detail.findViewById(R.id.posttext);
		assertTrue(texts(body).contains("Here is the crash:"));
		// The body's second child holds the image, tagged with its full URL on the forum.
		assertEquals(vb.url() + "/images/crash.png", ((ViewGroup) body.getChildAt(1)).getChildAt(0).getTag());
		assertEquals(0, pm("bob", "Screenshot").state);
		detail.findViewById(R.id.quote).performClick();
		assertPrompt();

		// Recreating from the saved state of detail must restore the title and sender without
		// another tap.
		PMDetailActivity turned = Robolectric.buildActivity(PMDetailActivity.class).setup(saved(detail)).get();
		waitFor(() -> texts(turned.findViewById(R.id.posttext)).contains("Here is the crash:"));
		assertEquals(List.of("Screenshot", "alice"), List.of(((TextView) turned.findViewById(R.id.title_left)).getText().toString(),
				((TextView) turned.findViewById(R.id.postusername)).getText().toString()));
	}

	@Test
	public void replyWithQuoteArrivesInInboxAndSentFolder() {
		open("vb", 101, "alice");
		Messages.PM lunch = pm("alice", "Lunch?");
		// what PMDetailActivity's reply and quote pass
		EditorActivity editor = send(new Intent().putExtra("pmID", lunch.id).putExtra("editorType", 2).putExtra("title", "Re: Lunch?")
				.putExtra("recipients", "carol").putExtra("body", "[QUOTE=\"carol\"]Lunch at noon?[/QUOTE]\n\n"), R.id.text, "Noon is fine.");
		assertTrue(editor.isFinishing());
		Messages.PM arrived = pm("carol", "Re: Lunch?");
		// The quoted BBCode body must arrive converted to a blockquote, followed by the typed
		// text.
		assertEquals("<blockquote>carol said: Lunch at noon?</blockquote><br /><br />Noon is fine.", arrived.text);
		assertEquals(1, arrived.state);
		assertEquals("Re: Lunch?", titles(vb, "alice", true).get(0));
		// Replying also changes the original message's state, checked on the object fetched before
		// the send.
		assertEquals(2, lunch.state);
	}

	@Test
	public void newPmToAnUnknownUserFailsThenReachesTwoUsers() {
		open("vb", 101, "carol");
		// Recipients are split on semicolons. One unknown name refuses the whole send, so alice
		// gets nothing and the editor stays open.
		EditorActivity editor = send(new Intent().putExtra("editorType", 2), R.id.recipients, "alice; nobody", R.id.title, "Plugin update",
				R.id.text, "Version 2 is out.");
		assertEquals("The following users were not found: nobody", shadowOf(dialog()).getMessage().toString());
		assertFalse(editor.isFinishing() || titles(vb, "alice", false).contains("Plugin update"));
		((EditText) editor.findViewById(R.id.recipients)).setText("alice; bob");
		// Clearing the recorded dialogs keeps the earlier error from counting as the result of
		// this send.
		ShadowAlertDialog.reset();
		editor.findViewById(R.id.send_button).performClick();
		waitFor(editor::isFinishing);
		assertEquals("Plugin update", titles(vb, "alice", false).get(0));
		assertEquals("Plugin update", titles(vb, "bob", false).get(0));
		assertEquals("Plugin update", titles(vb, "carol", true).get(0));
	}
}
