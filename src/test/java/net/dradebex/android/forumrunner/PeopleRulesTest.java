/*
 * Checks refusals in the people screens of the vb forum, using PeopleBase's open, profile and
 * message helpers and its per-test reset of bob's and carol's data.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import net.dradebex.android.forumrunner.activity.ForumActivity;
import net.dradebex.android.forumrunner.activity.ProfileActivity;
import net.dradebex.android.forumrunner.utils.DataManager;

import org.junit.Test;

/** The rules and error paths the issue-8 screens rest on. */
public class PeopleRulesTest extends PeopleBase {
	@Test
	public void aBannedUserCannotLogIn() {
		// A ban lasting until Long.MAX_VALUE never lapses; restore in PeopleBase clears it after
		// the test.
		carol.bannedUntil = Long.MAX_VALUE;
		ForumActivity forum = open("carol", null);
		waitFor(() -> message() != null);
		assertEquals("You have been banned from Android Developers Lounge.", message());
		assertFalse(DataManager.getInstance(app).getLoggedIn());
		// A refused login leaves no profile tab in the tab row.
		assertNull(forum.getWindow().getDecorView().findViewWithTag("profile"));
	}

	@Test
	public void onlyModeratorsMayBanOnlyTheOwnAvatarUploadsAndUnknownUsersAreRefused() {
		open("bob", "forums");
		ProfileActivity other = profile(new Intent().putExtra("userID", carol.id));
		assertFalse(rows(list(other)).contains("Ban User"));
		assertFalse(other.findViewById(R.id.avatar).hasOnClickListeners());
		// User id 999 is not on the server, so the profile screen shows an error alert instead of
		// rows.
		profile(new Intent().putExtra("userID", 999));
		assertEquals("That user does not exist.", message());
	}

	@Test
	public void noSubscriptionsAndNoFavouritesShowTheirNotes() {
		// Emptying bob's subscriptions is undone by restore after the test.
		bob.subscribed.clear();
		ForumActivity forum = open("bob", "subscribed");
		waitFor(() -> forum.getCurrentActivity() != null && rows(list(forum.getCurrentActivity())).contains("You have no subscribed threads."));
		ListView list = list(forum.getCurrentActivity());
		subTab(list, 1);
		waitFor(() -> rows(list).contains("You have no favorite forums."));
	}
}
