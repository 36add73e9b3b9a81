/*
 * Seeds the app database with two cached forums and two favourites, then checks that the
 * favourites screen lists them, opens one and deletes another. Opening the sub-forum favourite
 * must make its forum current and start ForumActivity on that sub-forum's thread list; deleting
 * through the context menu updates the list and the database together.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import net.dradebex.android.forumrunner.activity.FavoritesBrowserActivity;
import net.dradebex.android.forumrunner.activity.ForumActivity;
import net.dradebex.android.forumrunner.utils.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FavoritesTest extends AppTest {
	@Test
	public void favoritesListOpenAndRemove() {
		app.db.cacheForum(101, "Android Developers Lounge", server.forums.get("vb").url());
		app.db.cacheForum(102, "Garden Growers", server.forums.get("xen").url());
		app.db.addFavoriteForum(0, 102, "Garden Growers");
		// The first argument is the forum id: tapping this favourite opens sub-forum 2 of forum
		// 101.
		app.db.addFavoriteForum(101, 2, "Android Apps");

		FavoritesBrowserActivity favorites = Robolectric.buildActivity(FavoritesBrowserActivity.class).setup().get();
		ListView list = (ListView) favorites.findViewById(R.id.list);
		// Forum 101's cached name is listed just before its sub-forum favourite.
		assertEquals("[Garden Growers, Android Developers Lounge, Android Apps]", rows(list).toString());

		tapRow(list, "Android Apps");
		Intent open = shadowOf(favorites).getNextStartedActivity();
		assertEquals(2, open.getIntExtra("subForumID", 0));
		assertEquals(101, DataManager.getInstance(app).getCurrentForumID());
		ForumActivity forum = Robolectric.buildActivity(ForumActivity.class, open).setup().get();
		waitFor(() -> forum.getCurrentActivity() != null
				&& rows((ListView) forum.getCurrentActivity().findViewById(R.id.list)).toString().contains("ListView or RecyclerView?"));

		contextMenu(list, "Garden Growers", "Delete");
		assertEquals("[Android Developers Lounge, Android Apps]", rows(list).toString());
		assertTrue(app.db.getFavorites(0).size() == 1);
	}
}
