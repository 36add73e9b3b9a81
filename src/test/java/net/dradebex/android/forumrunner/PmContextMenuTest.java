package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Forum;

/** The PM list's context menu: its gate sits in the same method, so these run as the full edition. */
public class PmContextMenuTest extends MessagesBase {
	final Forum vb = server.forums.get("vb");

	@Before
	public void fullEdition() {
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
		contextItem("Old news", 2);
		waitFor(() -> !shown().contains("Old news") && shown().contains("Thanks"));
		assertFalse(titles(vb, "carol", false).contains("Old news"));
		assertTrue(titles(vb, "alice", true).contains("Old news"));
	}

	@Test
	public void replyQuotesAndForwardReachesTypedRecipients() {
		carolsInbox();
		contextItem("Thanks", 0);
		Intent reply = shadowOf(forum).getNextStartedActivity();
		assertEquals("[QUOTE=\"bob\"]Thanks for the tip.[/QUOTE]\n\n", reply.getStringExtra("body"));
		assertEquals("bob", reply.getStringExtra("recipients"));
		contextItem("Thanks", 1);
		Intent forward = shadowOf(forum).getNextStartedActivity();
		assertTrue(send(forward, R.id.recipients, "alice, bob").isFinishing());
		assertEquals("Fwd: Thanks", titles(vb, "alice", false).get(0));
		assertEquals("Fwd: Thanks", titles(vb, "bob", false).get(0));
	}
}
