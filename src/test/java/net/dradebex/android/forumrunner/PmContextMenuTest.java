/*
 * Drives the vb forum's private-message list and detail screens as the user carol. The full
 * edition is switched on before each test and the limited edition is restored after it, so gated
 * menu actions run. Each test opens the inbox or a detail screen and acts through a context menu
 * or the options menu. It then checks either the messages the server holds for each user or the
 * intent the activity started.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import net.dradebex.android.forumrunner.activity.PMActivity;
import net.dradebex.android.forumrunner.activity.PMDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Forum;

/** The PM list's context menu and a message's reply: their gates sit in the methods the menus call, so these run as the full edition. */
public class PmContextMenuTest extends MessagesBase {
	/**
	 * Looked up once per test instance and passed to titles() to read a user's messages on the
	 * server after an action.
	 */
	final Forum vb = server.forums.get("vb");

	@Before
	public void fullEdition() {
		// Branding.IS_LIMITED is a static flag, so the @After method must put it back, or every
		// later test would also run as the full edition.
		Branding.IS_LIMITED = false;
	}

	@After
	public void limitedEdition() {
		Branding.IS_LIMITED = true;
	}

	void carolsInbox() {
		open("vb", 101, "carol");
		messages(true);
	}

	@Test
	public void deleteRemovesOnlyThatCopy() {
		carolsInbox();
		loaded();
		// on the turned screen the list still has its context menu
		PMActivity turned = Robolectric.buildActivity(PMActivity.class).setup(saved(forum.getCurrentActivity())).get();
		ListView list = (ListView) turned.findViewById(R.id.list);
		contextMenu(list, "Old news", "Delete");
		// Both parts of the condition are needed: the deleted row must be gone and another row
		// must still be there, so a list that is empty or still loading does not pass.
		waitFor(() -> !rows(list).toString().contains("Old news") && rows(list).toString().contains("Thanks"));
		// Carol's copy is gone, while alice's copy, read with the other flag, still has the title,
		// so a delete only touches the copy it was made on.
		assertFalse(titles(vb, "carol", false).contains("Old news"));
		assertTrue(titles(vb, "alice", true).contains("Old news"));
	}

	@Test
	public void replyQuotesAndForwardReachesTypedRecipients() {
		carolsInbox();
		contextItem("Thanks", 0);
		Intent reply = shadowOf(forum).getNextStartedActivity();
		// Context item 0 starts a reply whose body quotes the sender's text and whose recipient is
		// the sender.
		assertEquals("[QUOTE=\"bob\"]Thanks for the tip.[/QUOTE]\n\n", reply.getStringExtra("body"));
		assertEquals("bob", reply.getStringExtra("recipients"));
		contextItem("Thanks", 1);
		Intent forward = shadowOf(forum).getNextStartedActivity();
		// Forwarding with two typed names delivers the message to both, each under a title
		// prefixed with "Fwd: ".
		assertTrue(send(forward, R.id.recipients, "alice, bob").isFinishing());
		assertEquals("Fwd: Thanks", titles(vb, "alice", false).get(0));
		assertEquals("Fwd: Thanks", titles(vb, "bob", false).get(0));
	}

	@Test
	public void aMessageThatCouldNotBeLoadedHasNothingToReplyTo() {
		open("vb", 101, "carol");
		// The message ID is one the server does not have, so loading fails and a dialog shows, and
		// after that the reply item must start no activity.
		PMDetailActivity detail = Robolectric.buildActivity(PMDetailActivity.class, new Intent(app, PMDetailActivity.class).putExtra("pmID", 9999)).setup().get();
		waitFor(() -> dialog() != null && dialog().isShowing());
		shadowOf(detail).clickMenuItem(R.id.reply);
		assertEquals(null, shadowOf(detail).getNextStartedActivity());
	}
}
