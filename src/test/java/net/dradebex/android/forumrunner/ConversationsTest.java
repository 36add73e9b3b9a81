/*
 * Drives the conversation screens of the forum keyed "xen" through the app and checks each outcome
 * both on screen and in the server's conversation data. Tests log in through the base class's
 * open, show the message list, and then page it, open a conversation in the thread view as thread
 * type 4, reply, leave one or start one in the editor. Robolectric does not route an editor's
 * result back by itself, so returnResult feeds it to the screen that started the editor, and each
 * test then waits for the reload.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import net.dradebex.android.forumrunner.activity.EditorActivity;
import net.dradebex.android.forumrunner.activity.ThreadViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.Forum;
import standin.Messages;

public class ConversationsTest extends MessagesBase {
	/**
	 * Looked up once per test instance; the app posts into this same object, and replies made
	 * through Messages.reply reach the app on its next load.
	 */
	final Forum xen = server.forums.get("xen");

	/**
	 * Returns the first conversation with exactly this title; get() throws NoSuchElementException
	 * when none matches, which fails the test.
	 */
	Messages.Conversation conversation(String title) {
		return xen.conversations.values().stream().filter(c -> c.title.equals(title)).findFirst().get();
	}

	/**
	 * Joins the thread view's row texts into one List.toString string, so a contains check can
	 * match text in any row.
	 */
	static String thread(ThreadViewActivity t) {
		return rows((ListView) t.findViewById(R.id.list)).toString();
	}

	/** Hands the editor's result (request code 2) back to the screen that started it. */
	static void returnResult(Activity screen, EditorActivity editor) {
		// Reflection is needed because onActivityResult is protected; the second 2 is the result
		// code.
		ReflectionHelpers.callInstanceMethod(screen, "onActivityResult", ClassParameter.from(int.class, 2), ClassParameter.from(int.class, 2),
				ClassParameter.from(Intent.class, shadowOf(editor).getResultIntent()));
	}

	@Test
	public void listPagesAndOpensAConversationAsAThread() {
		open("xen", 102, "erin");
		messages(false);
		long listed = xen.conversations.values().stream().filter(c -> c.listed(xen.user("erin"))).count();
		// Pages hold two conversations, so this is ceiling division: five listed gives (5 + 1) / 2
		// = 3 pages.
		assertTrue(shown(), shown().contains("You are on page 1 of " + (listed + 1) / 2));
		child(R.id.pager_lastpage).performClick();
		waitFor(() -> shown().contains("Seed swap"));
		tapRow(list(), "Seed swap");
		Intent open = shadowOf(forum).getNextStartedActivity();
		// Thread type 4 opens a conversation in the thread view; the reply test builds its intent
		// with the same value.
		assertEquals(4, open.getIntExtra("threadType", 0));
		ThreadViewActivity t = Robolectric.buildActivity(ThreadViewActivity.class, open).setup().get();
		// opened at erin's first unread message, on the last of two pages
		waitFor(() -> thread(t).contains("Posted them today."));
		assertTrue(thread(t).contains("dave, erin") && thread(t).contains("You are on page 2 of 2") && !thread(t).contains("Yes please!"));
		// Pager index 0 turns to the first page, where the earlier messages appear.
		t.onPagerClicked(0);
		waitFor(() -> thread(t).contains("Want some bean seeds?") && thread(t).contains("Yes please!"));
	}

	@Test
	public void replyIsANewMessageShownOnReturn() {
		open("xen", 102, "dave");
		Messages.Conversation compost = conversation("Compost tips");
		ThreadViewActivity t = Robolectric.buildActivity(ThreadViewActivity.class, new Intent(app, ThreadViewActivity.class)
				.putExtra("threadID", compost.id).putExtra("threadTitle", compost.title).putExtra("threadType", 4)).setup().get();
		waitFor(() -> thread(t).contains("How often do you turn it?"));
		// what ThreadViewActivity's reply passes in a conversation
		EditorActivity editor = send(new Intent().putExtra("threadID", compost.id).putExtra("forumID", 0).putExtra("canAttach", false)
				.putExtra("editorType", 6), R.id.text, "Every two weeks.");
		// The server already holds the reply before the result is handed back, so later steps
		// check only the reload.
		assertEquals("Every two weeks.", compost.messages.get(compost.messages.size() - 1).text);
		returnResult(t, editor);
		waitFor(() -> thread(t).contains("Every two weeks."));
	}

	@Test
	public void leavingRemovesItAndOnlyAcceptedMessagesBringItBack() {
		open("xen", 102, "erin");
		messages(true);
		Messages.Conversation frost = conversation("Frost dates");
		contextItem("Frost dates", 0);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !shown().contains("Frost dates"));
		// After leaving with the positive button, a new reply from another member lists the
		// conversation again.
		Messages.reply(xen, frost, xen.user("dave"), "Mid May.");
		shadowOf(forum).clickMenuItem(R.id.refresh);
		waitFor(() -> shown().contains("Frost dates"));
		contextItem("Frost dates", 0);
		// After leaving with the neutral button, a new reply no longer lists it for this user.
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(() -> !shown().contains("Frost dates"));
		Messages.reply(xen, frost, xen.user("dave"), "Or later.");
		assertFalse(frost.listed(xen.user("erin")));
	}

	@Test
	public void startedConversationIsInBothLists() {
		open("xen", 102, "dave");
		messages(true);
		// what the start conversation menu item passes; its result comes back to the list
		EditorActivity editor = send(new Intent().putExtra("canAttach", false).putExtra("editorType", 5), R.id.recipients, "erin", R.id.title, "Tool share",
				R.id.text, "Anyone need a spade?");
		assertTrue(editor.isFinishing());
		assertTrue(conversation("Tool share").listed(xen.user("erin")));
		// The result goes to the forum's current tab, which hosts the message list.
		returnResult(forum.getCurrentActivity(), editor);
		waitFor(() -> shown().contains("Tool share") && shown().contains("Anyone need a spade?"));
	}
}
