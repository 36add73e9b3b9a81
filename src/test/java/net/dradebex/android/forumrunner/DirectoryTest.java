/*
 * Exercises the forum directory screens: main menu entries and a search intent start
 * CategoryBrowserActivity with a list type, and the tests wait on its list and read it row by row.
 * fromMainMenu builds the main screen, taps an entry and returns the intent it started; load waits
 * until the list has rows or an empty view. The browse test also follows a tapped forum into the
 * stored forum data, the current forum id and a ForumActivity showing that forum's index.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import net.dradebex.android.forumrunner.activity.CategoryBrowserActivity;
import net.dradebex.android.forumrunner.activity.ForumActivity;
import net.dradebex.android.forumrunner.activity.ForumRunnerActivity;
import net.dradebex.android.forumrunner.utils.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The forum directory of the central service: browse, new arrivals, search. */
public class DirectoryTest extends AppTest {
	/**
	 * Each call builds a fresh main screen, so intents started by an earlier call are never
	 * returned here.
	 */
	private Intent fromMainMenu(String entry) {
		ForumRunnerActivity main = Robolectric.buildActivity(ForumRunnerActivity.class).setup().get();
		tapRow((ListView) main.findViewById(R.id.list), entry);
		return shadowOf(main).getNextStartedActivity();
	}

	private ListView load(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() > 0 || list.getEmptyView() != null);
		return list;
	}

	@Test
	public void browseCategoryLoadMoreAndOpenForum() {
		// Two items per page makes the Technology category split and show a load-more row.
		ForumRunnerApplication.settings.edit().putString("itemsPerPage", "2").commit();
		CategoryBrowserActivity top = Robolectric.buildActivity(CategoryBrowserActivity.class, fromMainMenu("Forum Directory")).setup().get();
		assertTrue(rows(load(top)).toString().contains("Technology | Phones, computers and software"));

		// Gardening has no description; its row, reused for a forum, shows the forum's
		tapRow((ListView) top.findViewById(R.id.list), "Hobbies");
		ListView hobbies = load(Robolectric.buildActivity(CategoryBrowserActivity.class, shadowOf(top).getNextStartedActivity()).setup().get());
		List<String> shown = rows(hobbies);
		// Binds the Gardening row first, then passes that view back as convertView for a forum
		// with a description, so the recycled row must bring its description text back into view.
		View reused = hobbies.getAdapter().getView(shown.indexOf("Gardening"), null, hobbies);
		reused = hobbies.getAdapter().getView(shown.indexOf("Photography Corner | An IP.Board community for photographers"), reused, hobbies);
		assertEquals(List.of("Photography Corner", "An IP.Board community for photographers"), texts(reused));

		tapRow((ListView) top.findViewById(R.id.list), "Technology");
		CategoryBrowserActivity tech = Robolectric.buildActivity(CategoryBrowserActivity.class, shadowOf(top).getNextStartedActivity()).setup().get();
		ListView list = load(tech);
		List<String> rows = rows(list);
		assertTrue(rows.toString(), rows.contains("Forum Runner Support | Help with the Forum Runner app"));
		assertEquals(4, rows.size());
		// Position 3 is the fourth and last row, where the load-more button sits; clicking it
		// fetches the next page.
		View loadMore = list.getAdapter().getView(3, null, list);
		loadMore.findViewById(R.id.button).performClick();
		waitFor(() -> rows(list).toString().contains("Linux Help Desk"));
		assertEquals(4, rows(list).size());

		tapRow(list, "Android Developers Lounge");
		// Tapping a directory forum stores its URL under id 101 and makes it the current forum
		// before the forum screen starts.
		assertEquals(server.forums.get("vb").url(), app.db.getForumData(101).get("forumURL"));
		assertEquals(101, DataManager.getInstance(app).getCurrentForumID());
		Intent open = shadowOf(tech).getNextStartedActivity();
		assertEquals(101, open.getIntExtra("forumID", 0));
		ForumActivity forum = Robolectric.buildActivity(ForumActivity.class, open).setup().get();
		waitFor(() -> forum.getCurrentActivity() != null
				&& rows((ListView) forum.getCurrentActivity().findViewById(R.id.list)).toString().contains("General Discussion"));
	}

	@Test
	public void newArrivalsListNewestForumFirst() {
		Intent i = fromMainMenu("New Arrivals");
		// List type 2 selects new arrivals; search results use 3.
		assertEquals(2, i.getIntExtra("listType", 0));
		List<String> rows = rows(load(Robolectric.buildActivity(CategoryBrowserActivity.class, i).setup().get()));
		// Row 0 is skipped; in the search results below it is the Forums heading.
		assertTrue(rows.get(1), rows.get(1).startsWith("Members Only Club"));
		assertTrue(rows.get(2), rows.get(2).startsWith("Garden Growers"));
	}

	@Test
	public void searchIntentListsMatchingForumsAndAnEmptyResult() {
		for (String query : new String[] { "garden", "nothing like this" }) {
			Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
			ForumRunnerActivity main = Robolectric.buildActivity(ForumRunnerActivity.class, search).setup().get();
			// The main screen only forwards a search: it finishes and starts the results browser.
			assertTrue(main.isFinishing());
			Intent results = shadowOf(main).getNextStartedActivity();
			assertEquals(3, results.getIntExtra("listType", 0));
			CategoryBrowserActivity found = Robolectric.buildActivity(CategoryBrowserActivity.class, results).setup().get();
			ListView list = load(found);
			if (query.equals("garden")) {
				assertEquals("[Forums, Garden Growers | A XenForo forum for vegetable and flower gardeners]", rows(list).toString());
			} else {
				// An empty result leaves no rows, shows the list's empty view and leaves no dialog
				// open.
				assertEquals(0, list.getAdapter().getCount());
				assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
			}
		}
	}
}
