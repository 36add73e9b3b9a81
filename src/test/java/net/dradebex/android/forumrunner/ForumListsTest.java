/*
 * Covers the Current tab's lists, search, registration and posting a new thread on the forum keyed
 * vb, using ForumCase's helpers for opening forums, reading rows and making users and threads.
 * Threads are made at chosen ages, since the Current sub-tabs and page order depend on post time
 * and the user's read set. Forms are filled by setting their EditText views and clicking their
 * buttons, and an editor's result is passed in with result.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Collections;
import java.util.List;

import net.dradebex.android.forumrunner.activity.EditorActivity;
import net.dradebex.android.forumrunner.activity.ForumActivity;
import net.dradebex.android.forumrunner.activity.ForumBrowserActivity;
import net.dradebex.android.forumrunner.activity.ForumRulesActivity;
import net.dradebex.android.forumrunner.activity.RegistrationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Forum;

/** New posts, search, registration and new threads (issue 5, jobs 7 to 10, and the new-posts header mend). */
public class ForumListsTest extends ForumCase {
	@Test
	public void currentTabListsTheLastDaysSinceLastVisitAndParticipated() {
		Forum.User u = user("current5");
		// The user's own thread is five seconds old and marked read with every thread so far; the
		// other is five days old and unread, outside Last 3 Days but inside Since Last Visit.
		thread("Compose previews", "current5", 5);
		u.read.addAll(vb().threads.keySet());
		thread("Compose archive", "carol", 5 * 86400);
		ForumActivity forum = open("vb", "current5", "pw");
		waitRow(forum, "General Discussion");
		tab(forum, "current");
		waitRow(forum, "Compose previews");
		assertEquals("Last 3 Days | Since Last Visit | Participated", rows(list(forum)).get(0));
		assertFalse(rows(list(forum)).toString().contains("Compose archive"));
		tapIn(list(forum), "Since Last Visit");
		waitRow(forum, "Compose archive");
		assertFalse(rows(list(forum)).toString().contains("Compose previews"));
		tapIn(list(forum), "Participated");
		// Participated lists only the user's thread: three rows, that thread last.
		waitFor(() -> rows(list(forum)).size() == 3);
		assertTrue(rows(list(forum)).get(2).startsWith("Compose previews"));
	}

	@Test
	public void loadMoreOnNewPostsDoesNotRepeatTheForumHeader() {
		ForumRunnerApplication.settings.edit().putString("itemsPerPage", "2").commit();
		// dated ahead, so that they are the newest threads whatever other tests posted
		thread("Compose state", "carol", -30);
		// Negative ages date posts ahead: state 30 seconds, themes 20, lists 10, so at two per
		// page the first page is state and themes and Load More brings lists.
		thread("Compose themes", "carol", -20);
		thread("Compose lists", "carol", -10);
		ForumActivity forum = open("vb", null, null);
		waitRow(forum, "General Discussion");
		tab(forum, "current");
		waitRow(forum, "Compose themes");
		tapIn(list(forum), "Load More Threads");
		waitRow(forum, "Compose lists");
		List<String> rows = rows(list(forum));
		// The board heading must appear once across both pages; counting heading, state, themes,
		// lists puts lists three rows below it.
		assertEquals(rows.toString(), 1, Collections.frequency(rows, "Compose Corner"));
		assertTrue(rows.get(rows.indexOf("Compose Corner") + 3).startsWith("Compose lists"));
	}

	@Test
	public void aGuestsCurrentTabHasNoSubTabsNorLockedThreadsAndAnEmptySearchIsRefused() {
		// Board 4's thread is the newer of the two; the guest's list must still start with the
		// Compose Corner heading, with no sub-tab row before it.
		thread("Staff party", "alice", 1).boardID = 4;
		thread("Compose for guests", "carol", 2);
		ForumActivity forum = open("vb", null, null);
		waitRow(forum, "General Discussion");
		tab(forum, "current");
		waitRow(forum, "Compose for guests");
		assertEquals("Compose Corner", rows(list(forum)).get(0));
		tab(forum, "search");
		forum.getCurrentActivity().findViewById(R.id.search_button).performClick();
		// A search with empty fields is refused: the dialog's second text is the badsearch string.
		assertEquals(app.getString(R.string.badsearch), dialogTexts().get(1));
	}

	@Test
	public void searchFormAndSearchIntentListResultsPagedBySearchId() {
		ForumRunnerApplication.settings.edit().putString("itemsPerPage", "2").commit();
		for (int i = 1; i <= 3; i++) {
			// Threads 60, 120 and 180 seconds old; at two per page the results show two of three
			// until Load More adds recipe 3, the oldest.
			thread("Marmalade recipe " + i, "carol", 60 * i);
		}
		ForumActivity forum = open("vb", null, null);
		waitRow(forum, "General Discussion");
		tab(forum, "search");
		Activity form = forum.getCurrentActivity();
		((EditText) form.findViewById(R.id.keywords)).setText("marmalade");
		form.findViewById(R.id.search_button).performClick();
		ForumBrowserActivity results = Robolectric.buildActivity(ForumBrowserActivity.class, shadowOf(forum).getNextStartedActivity()).setup().get();
		waitRow(results, "Viewing 2 of 3 threads.");
		tapIn(list(results), "Load More Threads");
		waitRow(results, "Marmalade recipe 3");
		assertEquals(3, rows(list(results)).size());

		Bundle appData = new Bundle();
		// A search intent carries the forum id in APP_DATA and starts the browser directly,
		// without the form.
		appData.putInt("forumID", 1);
		Intent search = new Intent(app, ForumBrowserActivity.class).setAction(Intent.ACTION_SEARCH)
				.putExtra(SearchManager.QUERY, "berlin").putExtra(SearchManager.APP_DATA, appData);
		ForumBrowserActivity found = Robolectric.buildActivity(ForumBrowserActivity.class, search).setup().get();
		waitRow(found, "Hello from Berlin");
		assertEquals("Search Results", texts(found.findViewById(R.id.title_left)).get(0));
	}

	/**
	 * Parallel arrays: index i puts values[i] into fields[i]; the empty email in the first call
	 * leaves one required field blank.
	 */
	private static void fill(Activity form, String email) {
		String[] values = { "newbie5", "pw5", "pw5", email, "01/02/1990" };
		int[] fields = { R.id.username, R.id.password, R.id.confirmpassword, R.id.email, R.id.birthday };
		for (int i = 0; i < fields.length; i++) {
			((EditText) form.findViewById(fields[i])).setText(values[i]);
		}
		((CheckBox) form.findViewById(R.id.agreeforumrules)).setChecked(true);
		form.findViewById(R.id.registerbutton).performClick();
	}

	@Test
	public void registerShowsTheRulesNamesAMissingFieldAndTheNewMemberCanLogIn() {
		ForumActivity forum = open("vb", null, null);
		waitRow(forum, "General Discussion");
		forum.getCurrentActivity().findViewById(R.id.register_button).performClick();
		RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class, shadowOf(forum).getNextStartedActivity()).setup().get();
		waitFor(() -> form.findViewById(R.id.birthday).isShown());
		form.findViewById(R.id.viewforumrules).performClick();
		ForumRulesActivity rules = Robolectric.buildActivity(ForumRulesActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
		// The rules screen loads the forum's rules HTML into its WebView as data.
		assertEquals("<p>Be kind. No spam.</p>", shadowOf((WebView) rules.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data);
		fill(form, "");
		assertEquals("You must enter a value for: Email", dialogTexts().get(1));
		fill(form, "newbie5@example.com");
		waitFor(form::isFinishing);
		assertEquals("Registration complete. Your account is ready: you can log in with it now.", ShadowToast.getTextOfLatestToast());
		// Opening with the new account's saved credentials must log in, shown by the Profile tab.
		ForumActivity again = open("vb", "newbie5", "pw5");
		waitFor(() -> tabs(again).contains("Profile"));
	}

	@Test
	public void newThreadFromTheMenuIsPostedAndTheForumListsIt() {
		user("poster5");
		ForumActivity forum = open("vb", "poster5", "pw");
		waitRow(forum, "General Discussion");
		tapRow(list(forum), "General Discussion");
		waitRow(forum, "Threads");
		shadowOf(forum).clickMenuItem(R.id.newthread);
		ShadowActivity.IntentForResult started = shadowOf(forum).getNextStartedActivityForResult();
		// The menu starts the editor for a result; its request code is kept so result can route
		// the editor's outcome to the forums tab.
		assertEquals(EditorActivity.EDITOR_NEW_THREAD, started.intent.getIntExtra("editorType", 0));
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, started.intent).setup().get();
		// Item 1 of the editor's list dialog picks the prefix that the listed title later shows as
		// "Question: ".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		press(AlertDialog.BUTTON_POSITIVE);
		((EditText) editor.findViewById(R.id.title)).setText("Poster5 says hello");
		((EditText) editor.findViewById(R.id.text)).setText("My first thread.");
		editor.findViewById(R.id.send_button).performClick();
		waitFor(editor::isFinishing);
		result(forum, "forums", started.requestCode, editor);
		waitRow(forum, "Question: Poster5 says hello");
		Forum.Thread t = vb().threads.values().stream().filter(x -> x.title.equals("Poster5 says hello")).findFirst().get();
		// The server keeps the plain title; the poster and board 1 are checked in one string.
		assertEquals("poster5 in 1", t.first().user.username + " in " + t.boardID);
	}
}
