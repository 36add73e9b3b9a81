/*
 * Runs the vb forum's thread screens end to end. It covers paging and jumping between pages,
 * replies with quotes, edits and reports, closed threads, subscriptions, polls, votes, saving
 * images, announcements and articles, attachments, thanks and moderation. Actions gated in the
 * limited edition are first checked for the upgrade prompt. The test then starts the editor with
 * the extras the gated method would have passed. The thanks and moderation tests switch to the
 * full edition, and @After restores the limited one. Results are checked both on screen and in the
 * server's threads, users, reports and attachments.
 */
package net.dradebex.android.forumrunner.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.TreeSet;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.activity.AttachmentsActivity;
import net.dradebex.android.forumrunner.activity.EditorActivity;
import net.dradebex.android.forumrunner.activity.GalleryViewActivity;
import net.dradebex.android.forumrunner.activity.PollActivity;
import net.dradebex.android.forumrunner.activity.ThreadViewActivity;
import net.dradebex.android.forumrunner.data.Post;
import net.dradebex.android.forumrunner.dialog.PagerDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Forum;
import standin.Threads;

public class ThreadsTest extends ThreadTestBase {
	/**
	 * Titles of two vb threads that several tests open.
	 */
	static final String HOME = "Share your home screen", TIPS = "Tips and tricks";

	/** Like and moderation run as the full edition: their gated code sits in the method the menu calls. */
	@After
	public void limitedEdition() {
		// Some tests set the static flag to the full edition, so it is put back after every test.
		Branding.IS_LIMITED = true;
	}

	static void set(String setting, String value) {
		// commit() writes synchronously, so a screen opened on the next line reads the new value.
		ForumRunnerApplication.settings.edit().putString(setting, value).commit();
	}

	/** The editor, started with the extras doReply, doQuote, doEdit or doReport pass behind the upgrade prompt. */
	EditorActivity editor(Intent extras) {
		// An empty text is contained in any screen, so nothing shown is waited for.
		return open(EditorActivity.class, extras, "");
	}

	Intent replyExtras(ThreadViewActivity t) {
		// The thread view's own threadID and forumID are read from its private fields, so the
		// editor posts to the same thread.
		return new Intent().putExtra("threadID", (int) ReflectionHelpers.getField(t, "threadID"))
				.putExtra("forumID", (int) ReflectionHelpers.getField(t, "forumID")).putExtra("canAttach", true);
	}

	static void send(EditorActivity e, String text) {
		((EditText) e.findViewById(R.id.text)).setText(text);
		e.findViewById(R.id.send_button).performClick();
		// The wait ends either when the editor finishes after a good send or when an alert titled
		// Error shows, so a rejected send also ends it.
		waitFor(() -> e.isFinishing() || alert().startsWith("Error"));
	}

	/** Hands the editor's result to the thread view, which then shows the thread's first unread post. */
	static void returnTo(ThreadViewActivity t, EditorActivity e, String text) {
		// The editor's own result code and intent are forwarded, as if the editor had returned to
		// the thread view.
		shadowOf(t).callOnActivityResult(2, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		waitShown(t, text);
	}

	static Post post(ThreadViewActivity t, String text) {
		ListView list = (ListView) t.findViewById(R.id.list);
		// Maps the row's view back to its list position and reads the Post the adapter holds
		// there.
		return (Post) list.getAdapter().getItem(list.getPositionForView(row(t, text)));
	}

	@Test
	public void pagesFromTheFirstUnreadPostThroughQuotesLinksAndTheJumpDialog() {
		set("itemsPerPage", "1");
		// With one item per page, each post gets its own page, so this thread spans three pages.
		login(null);
		ThreadViewActivity t = open(HOME, "Here is mine. Tips at, http://developer.android.com/");
		assertTrue(shown(t), shown(t).contains("You are on page 1 of 3"));
		// A link to another thread starts a thread view with that thread's ID, while the FAQ link
		// in the same post starts nothing.
		labelled(row(t, "the rules"), "the rules").performClick();
		assertEquals(1, shadowOf(t).getNextStartedActivity().getIntExtra("threadID", 0));
		labelled(row(t, "the rules"), "FAQ").performClick();
		assertEquals(null, shadowOf(t).getNextStartedActivity());
		// The next page shows the second post, which quotes the first.
		row(t, "You are on page").findViewById(R.id.pager_nextpage).performClick();
		waitShown(t, "bob said: Here is mine., Nice! Mine:");
		// Reopening now lands on page 3, past the pages already read.
		t = open(HOME, "You are on page 3 of 3");
		row(t, "You are on page").findViewById(R.id.pager_page).performClick();
		PagerDialog jump = (PagerDialog) ShadowDialog.getLatestDialog();
		((EditText) jump.findViewById(R.id.page_edit)).setText("2");
		// The jump dialog goes to the typed page 2, and a refresh stays on that page.
		jump.getButton(PagerDialog.BUTTON_POSITIVE).performClick();
		waitShown(t, "Nice! Mine:");
		shadowOf(t).clickMenuItem(R.id.refresh);
		waitShown(t, "You are on page 2 of 3");
		set("jumpToWhere", "1");
		// After the jumpToWhere change the thread opens on page 1 again, and a postID extra opens
		// the page that holds that post.
		open(HOME, "You are on page 1 of 3");
		open(ThreadViewActivity.class, new Intent().putExtra("threadID", thread(HOME).id).putExtra("postID", thread(HOME).posts.get(2).id), "Clean and simple.");
		// The Moderator notes thread, opened as a guest, gets the server's invalid-thread error.
		Robolectric.buildActivity(ThreadViewActivity.class, new Intent(app, ThreadViewActivity.class).putExtra("threadID", thread("Moderator notes").id)).setup();
		waitFor(() -> alert().equals("Error: Invalid thread specified."));
	}

	@Test
	public void repliesWithAMultiQuote() {
		set("itemsPerPage", "2");
		login("bob");
		ThreadViewActivity t = open("Post your questions here", "How do I start?");
		// Quoting is gated in the limited edition, so picking it only shows the upgrade prompt.
		contextMenu(t, "How do I start?", R.id.quote, true);
		assertUpgradePrompt();
		// The posts are selected out of order, and the quotes are joined below in ascending key
		// order by the TreeSet.
		contextMenu(t, "Ask away.", R.id.select, true);
		contextMenu(t, "How do I start?", R.id.select, true);
		shadowOf(t).clickMenuItem(R.id.reply);
		assertUpgradePrompt();
		String quotes = "";
		for (int id : new TreeSet<Integer>(t.selectedQuotes.keySet())) {
			quotes += t.selectedQuotes.get(id);
		}
		EditorActivity e = editor(replyExtras(t).putExtra("body", quotes));
		// The quoted body already in the editor is kept, and the answer is added after it.
		send(e, ((EditText) e.findViewById(R.id.text)).getText() + "Start with the basics.");
		returnTo(t, e, "Start with the basics.");
		// After sending, the view shows the new last page, 2 of 2, with the quote rendered and
		// stored as a blockquote.
		assertTrue(shown(t), shown(t).contains("You are on page 2 of 2") && shown(t).contains("bob said: Ask away."));
		assertTrue(thread("Post your questions here").last().text.contains("<blockquote>alice said: How do I start?</blockquote>"));
	}

	@Test
	public void editsOwnPostsAndReportsOthers() {
		login("bob");
		ThreadViewActivity t = open(TIPS, "Use adb logcat");
		// Another user's post offers no edit item, while the user's own post does, behind the
		// upgrade prompt.
		assertFalse(contextMenu(t, "Android Studio has a profiler.", R.id.edit, false));
		contextMenu(t, "Use adb logcat", R.id.edit, true);
		assertUpgradePrompt();
		Post own = post(t, "Use adb logcat");
		// The post's editText is passed as the body, so the editor shows the text as it was
		// stored.
		EditorActivity e = editor(new Intent().putExtra("postID", own.postID).putExtra("body", own.editText).putExtra("editorType", 3));
		assertEquals("Use adb logcat.", ((EditText) e.findViewById(R.id.text)).getText().toString());
		send(e, "Use adb logcat -v time.");
		returnTo(t, e, "Use adb logcat -v time.");
		int other = post(t, "Android Studio has a profiler.").postID;
		// Reporting the other post adds it to the server as the latest report, with the typed
		// reason and the reporting user.
		send(editor(new Intent().putExtra("postID", other).putExtra("editorType", 7)), "Off topic");
		Threads.Report report = vb().reports.get(vb().reports.size() - 1);
		assertTrue(report.postID == other && report.reason.equals("Off topic") && report.username.equals("bob"));
	}

	@Test
	public void closedThreadsTakeNoReplies() {
		login("bob");
		ThreadViewActivity t = open("Old news", "This thread is closed.");
		// A RoboMenu is created and prepared by hand so that the visibility set in
		// onPrepareOptionsMenu can be read.
		Menu menu = new RoboMenu(t);
		t.onCreateOptionsMenu(menu);
		t.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.reply).isVisible() || menu.findItem(R.id.moderation).isVisible());
		// Even when the editor is reached directly, the server refuses the reply and the thread
		// keeps its single post.
		EditorActivity e = editor(replyExtras(t));
		send(e, "Still open?");
		assertEquals("Error: This thread is closed.", alert());
		assertEquals(1, thread("Old news").posts.size());
	}

	@Test
	public void subscribesAndUnsubscribes() {
		login("carol");
		ThreadViewActivity t = open(TIPS, "Use adb logcat");
		shadowOf(t).clickMenuItem(R.id.subscribe);
		waitFor(() -> "You are now subscribed to this thread.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(vb().user("carol").subscribed.contains(thread(TIPS).id));
		// Picking the same menu item again unsubscribes.
		shadowOf(t).clickMenuItem(R.id.subscribe);
		waitFor(() -> vb().user("carol").subscribed.isEmpty());
	}

	@Test
	public void votesInAPoll() {
		login("carol");
		ThreadViewActivity t = open(HOME, "View Poll");
		tapRow((ListView) t.findViewById(R.id.list), "View Poll");
		// Before carol votes, the poll already holds one vote, for Nova.
		PollActivity poll = open(PollActivity.class, shadowOf(t).getNextStartedActivity(), "Favourite launcher?, Stock (0 votes - 0%), Nova (1 votes - 100%)");
		((RadioButton) ((RadioGroup) poll.findViewById(R.id.radiogroup)).getChildAt(2)).setChecked(true);
		// After carol picks the third radio button, Nova and Other each hold one of the two votes.
		poll.findViewById(R.id.vote_button).performClick();
		waitShown(poll, "You have voted on this poll., Stock (0 votes - 0%), Nova (1 votes - 50%), Other (1 votes - 50%)]");
		assertEquals("[3]", thread(HOME).poll.votes.get(vb().user("carol").id).toString());

		// a long press on the poll's row offers no post menu; turned, the screen keeps its title and that row
		row(t, "View Poll").performLongClick();
		// Rebuilding the activity from its saved state is how the test turns the screen.
		t = Robolectric.buildActivity(ThreadViewActivity.class, t.getIntent()).setup(saved(t)).get();
		assertEquals(HOME, ((TextView) t.findViewById(R.id.title_left)).getText().toString());
		assertEquals(View.VISIBLE, t.findViewById(R.id.title_container).getVisibility());
		assertTrue(shown(t), shown(t).contains("View Poll"));
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp")
	public void diggsATopicOnce() {
		login("bob");
		ListView list = (ListView) forum.getCurrentActivity().findViewById(R.id.list);
		waitFor(() -> rows(list).toString().contains("Show and Tell"));
		// Opens the board that holds the threads.
		tapRow(list, "Show and Tell");
		waitShown(forum.getCurrentActivity(), "Old news");
		// on a phone's screen the voted thread is scrolled to, into rows the others leave
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			// The main looper is idled after each selection, so rows scrolled into view are bound
			// before the next step.
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitShown(forum.getCurrentActivity(), HOME);
		assertTrue(shown(forum.getCurrentActivity()), texts(row(forum.getCurrentActivity(), HOME)).contains("1 Vote"));
		ThreadViewActivity t = open(HOME, "1 Vote");
		// Clicking the digg image records the user's vote on the server and raises the count from
		// 1 to 2.
		row(t, "1 Vote").findViewById(R.id.diggimage).performClick();
		waitShown(t, "2 Votes");
		assertTrue(thread(HOME).diggers.contains(vb().user("bob").id));
		shadowOf(t).clickMenuItem(R.id.refresh);
		waitShown(t, "2 Votes");
		// After a refresh the image has no click listener, so the same user cannot vote a second
		// time from the screen.
		assertFalse(row(t, "2 Votes").findViewById(R.id.diggimage).hasOnClickListeners());
	}

	@Test
	public void savesAPostImageFromTheGallery() throws Exception {
		login(null);
		ThreadViewActivity t = open(HOME, "Nice! Mine:");
		// The post image is the ImageView tagged with a String. Clicking it starts the gallery
		// with the image URL, with w and h added as query parameters.
		find(row(t, "Nice! Mine:"), v -> v instanceof ImageView && v.getTag() instanceof String).performClick();
		Intent started = shadowOf(t).getNextStartedActivity();
		assertEquals(vb().url() + "/images/homescreen.png?w=320&h=480", started.getStringExtra("selectedImage"));
		GalleryViewActivity gallery = Robolectric.buildActivity(GalleryViewActivity.class, started).setup().get();
		shadowOf(gallery).clickMenuItem(R.id.saveimage);
		assertEquals(null, ShadowToast.getTextOfLatestToast()); // the download runs off the main thread
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("ForumRunner_"));
		// Bytes 1 to 3 of a PNG file spell "PNG", so this checks that the saved file is a PNG
		// image.
		assertEquals("PNG", new String(Files.readAllBytes(saved[0].toPath()), "ISO-8859-1").substring(1, 4));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image saved as ForumRunner_"));
	}

	@Test
	public void opensAnAnnouncementAndACmsArticle() {
		login(null);
		// Each screen is opened with only the extras its kind needs, and each must show its item's
		// text.
		open(ThreadViewActivity.class, new Intent().putExtra("threadType", 3).putExtra("forumID", 1).putExtra("announcementID", 1)
				.putExtra("threadTitle", "Welcome to the lounge"), "Read the rules before you post.");
		open(ThreadViewActivity.class, new Intent().putExtra("threadID", 1).putExtra("threadType", 2).putExtra("threadTitle", "Lounge turns one"),
				"A year of Android talk. Thanks to everyone!, alice, Moderator, Posts: ");
	}

	@Test
	public void uploadsDeletesAndInlinesAttachments() throws Exception {
		// Inserts a picture into the media store and writes a real 40 by 30 PNG to the path it
		// reports, so the upload has a file to read.
		ContentValues photo = new ContentValues();
		photo.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
		Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
		Cursor gallery = app.getContentResolver().query(picked, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		gallery.moveToFirst();
		File file = new File(gallery.getString(0));
		gallery.close();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		login("bob");
		EditorActivity e = editor(new Intent().putExtra("threadID", thread(TIPS).id).putExtra("forumID", 5));
		e.findViewById(R.id.attachments_button).performClick();
		Intent attach = shadowOf(e).getNextStartedActivity();
		AttachmentsActivity a = Robolectric.buildActivity(AttachmentsActivity.class, attach).setup().get();
		// The same picture is added twice. Each time its row first shows 0%, and the loop waits
		// until the upload is listed and no percentage is left on screen.
		for (int n = 1; n <= 2; n++) {
			labelled(a.getWindow().getDecorView(), "Add Attachment").performClick();
			Intent picker = shadowOf(a).getNextStartedActivity();
			assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData());
			shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
			assertTrue(rows((ListView) a.findViewById(R.id.list)).toString().contains("0%"));
			int count = n;
			waitFor(() -> app.attachments.size() == count && !shown(a).contains("%"));
		}
		// The first upload is the one deleted, and the second is the one kept and inlined.
		int gone = app.attachments.get(0).attachmentID, kept = app.attachments.get(1).attachmentID;
		assertTrue(vb().attachments.get(gone).bytes.length > 0);
		labelled(row(a, "Delete"), "Delete").performClick();
		waitFor(() -> app.attachments.size() == 1 && !vb().attachments.containsKey(gone));
		labelled(row(a, "Delete"), "Insert Inline").performClick();
		// The attachments screen's result is handed back to the editor, which puts the inline tag
		// into its text.
		shadowOf(e).receiveResult(attach, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		send(e, "Screenshot: " + ((EditText) e.findViewById(R.id.text)).getText());
		Forum.Post sent = thread(TIPS).last();
		// The sent post holds the inline image tag with the kept attachment's ID, and the server
		// links that attachment to the post.
		assertEquals("Screenshot: <img src=\"attachments/" + kept + ".jpg\" />", sent.text);
		assertEquals(sent.id, vb().attachments.get(kept).postID);
	}

	/** Picks the moderation menu's action and waits for the dialog that holds the view, if one is given. */
	static AlertDialog moderate(ThreadViewActivity t, String action, int view) {
		shadowOf(t).clickMenuItem(R.id.moderation);
		choose(action);
		// A view ID of 0 means no dialog is expected, so the wait ends at once.
		waitFor(() -> view == 0 || ShadowAlertDialog.getLatestAlertDialog().findViewById(view) != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void thanksAndUnthanksAPost() {
		Branding.IS_LIMITED = false;
		login("bob");
		ThreadViewActivity t = open(TIPS, "Android Studio has a profiler.");
		Forum.Post post = thread(TIPS).posts.get(1);
		// The user's own post offers no thanks item.
		assertFalse(contextMenu(t, "Use adb logcat", R.id.like, false));
		contextMenu(t, "Android Studio has a profiler.", R.id.like, true);
		waitShown(t, "bob thanked this post");
		assertTrue(post.likes.contains(vb().user("bob").id));
		// Picking the item again removes the thanks, both on screen and on the server.
		contextMenu(t, "Android Studio has a profiler.", R.id.like, true);
		waitFor(() -> !shown(t).contains("thanked this post") && post.likes.isEmpty());
	}

	@Test
	public void closesOpensSticksUnsticksAndMovesAThread() {
		Branding.IS_LIMITED = false;
		login("alice");
		ThreadViewActivity t = open("Rearrange me", "Move or lock this as you like.");
		Forum.Thread thread = thread("Rearrange me");
		String[] actions = { "Close Thread", "Open Thread", "Stick Thread", "Unstick Thread" };
		// Each entry is the bit the test waits for in the activity's private moderation field
		// after the action at the same index.
		int[] offeredNext = { 0x10, 0x20, 0x04, 0x02 };
		for (int i = 0; i < actions.length; i++) {
			int bit = offeredNext[i];
			moderate(t, actions[i], 0);
			waitFor(() -> ((int) ReflectionHelpers.getField(t, "moderation") & bit) != 0);
			// Close leaves the thread closed and not sticky. Open reopens it, Stick makes it
			// sticky, and Unstick clears that while it stays open.
			assertTrue(actions[i], thread.open == (i != 0) && thread.sticky == (i == 2));
		}
		AlertDialog move = moderate(t, "Move Thread", R.id.forum);
		((EditText) move.findViewById(R.id.title)).setText("Rearranged");
		// The move dialog preselects General Discussion.
		assertEquals("General Discussion", ((Spinner) move.findViewById(R.id.forum)).getSelectedItem());
		move.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> thread.boardID == 1 && thread.title.equals("Rearranged"));
		// The thread itself goes to board 1, and a "Moved:" thread is left behind in board 5.
		assertEquals(5, thread("Moved: Rearranged").boardID);
		ListView list = (ListView) forum.getCurrentActivity().findViewById(R.id.list);
		tapRow(list, "General Discussion");
		waitFor(() -> rows(list).toString().contains("Rearranged"));

		// moved away by another moderator: the forum list can't be read, so no move dialog
		vb().threads.remove(thread.id);
		moderate(t, "Move Thread", 0);
		waitFor(() -> alert().startsWith("Error: The forum sent a response that could not be read."));
	}

	@Test
	public void deletesPostsAsSpamWithABanUndeletesThemAndDeletesTheThread() {
		Branding.IS_LIMITED = false;
		login("alice");
		ThreadViewActivity t = open("Cheap phones", "Buy cheap phones at example.com");
		Forum.Thread thread = thread("Cheap phones");
		contextMenu(t, "Any tips on cheap phones?", R.id.select, true);
		// The first delete dialog is cancelled with its negative button, so nothing is deleted,
		// and both posts are then selected for the real run.
		moderate(t, "Delete Selected Posts", R.id.deleteasspam).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		contextMenu(t, "Any tips on cheap phones?", R.id.select, true);
		contextMenu(t, "Buy cheap phones", R.id.select, true);
		AlertDialog delete = moderate(t, "Delete Selected Posts", R.id.deleteasspam);
		((EditText) delete.findViewById(R.id.reason)).setText("Advertising");
		for (int box : new int[] { R.id.deleteasspam, R.id.spamdeleteall, R.id.banaffectedusers }) {
			((CheckBox) delete.findViewById(box)).setChecked(true);
		}
		// Checking "ban affected users" shows the ban options.
		assertTrue(delete.findViewById(R.id.banoptions).isShown());
		((Spinner) delete.findViewById(R.id.banliftwhen)).setSelection(1);
		((EditText) delete.findViewById(R.id.banreason)).setText("Spam");
		delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitShown(t, "This post was deleted by alice. Reason: Advertising");
		// Only the two selected posts are deleted, and the opening post stays.
		assertTrue(thread.posts.get(1).deleted && thread.posts.get(2).deleted && !thread.posts.get(0).deleted);
		assertEquals("Spam", vb().user("mallory").banReason);
		// Carol is not banned at the time of the check, while mallory's ban ends within a day of
		// it, with a minute of slack.
		assertTrue(vb().user("carol").bannedUntil < System.currentTimeMillis());
		assertTrue(vb().user("mallory").bannedUntil < System.currentTimeMillis() + 86400000L + 60000);

		contextMenu(t, "Reason: Advertising", R.id.select, true);
		// Undeleting brings back the spam post's text.
		moderate(t, "Undelete Selected Posts", 0);
		waitShown(t, "Buy cheap phones at example.com");
		assertFalse(thread.posts.get(1).deleted);

		delete = moderate(t, "Delete Thread", R.id.deletehow);
		((RadioButton) delete.findViewById(R.id.remove)).setChecked(true);
		// With the remove option chosen, deleting the thread closes the view and takes the thread
		// off the server.
		delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(t::isFinishing);
		assertFalse(vb().threads.containsKey(thread.id));
	}
}
