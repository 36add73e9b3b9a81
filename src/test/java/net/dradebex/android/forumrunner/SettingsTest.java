/*
 * Taps the preference screen and checks what each setting changes elsewhere in the app. The
 * settings covered are items per page, theme, font size, clearing the image cache, clearing saved
 * logins and sending a signature with a new thread. A separate test checks the cookie store's host
 * and expiry rules. Preferences are tapped through the screen's root adapter, and list preferences
 * are answered in the dialog they open.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import net.dradebex.android.forumrunner.activity.CategoryBrowserActivity;
import net.dradebex.android.forumrunner.activity.EditorActivity;
import net.dradebex.android.forumrunner.activity.ForumActivity;
import net.dradebex.android.forumrunner.activity.ForumRunnerActivity;
import net.dradebex.android.forumrunner.activity.ForumRunnerSettingsActivity;
import net.dradebex.android.forumrunner.utils.DataManager;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {
	/**
	 * Set by each test that uses click() or choose(), since both read the preference screen from
	 * it.
	 */
	private ForumRunnerSettingsActivity settings;

	/** Taps a preference of the settings screen. */
	private void click(String key) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		// Finds the adapter item that is the preference itself, compared by identity, and hands
		// its position to onItemClick as a real tap would. A key that is not on the screen fails
		// the test.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (screen.getRootAdapter().getItem(i) == settings.findPreference(key)) {
				screen.onItemClick(null, null, i, 0);
				return;
			}
		}
		throw new AssertionError(key);
	}

	/** Taps a list preference and picks an entry in its dialog (which closes itself through a post the host never runs). */
	private void choose(String key, String entry) {
		click(key);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		tapRow(dialog.getListView(), entry);
		// Dismissing here does the close that the dialog's own post would have done.
		dialog.dismiss();
		waitFor(() -> true);
	}

	@Test
	public void themeFontAndItemsPerPageTakeEffect() {
		settings = Robolectric.buildActivity(ForumRunnerSettingsActivity.class).setup().get();
		Preference perPage = settings.findPreference("itemsPerPage");
		// The summary follows the stored value: it starts at 10 and reads 20 right after the pick.
		assertEquals("10 items per page", perPage.getSummary());
		choose("itemsPerPage", "20");
		assertEquals("20 items per page", perPage.getSummary());
		choose("themeColor", "Dark");
		choose("fontSize", "Larger");

		ForumRunnerActivity next = Robolectric.buildActivity(ForumRunnerActivity.class).setup().get();
		// An activity started after the change picks up the dark theme.
		assertEquals(R.style.DarkTheme, (int) shadowOf(next).callGetThemeResId());
		CategoryBrowserActivity directory = Robolectric.buildActivity(CategoryBrowserActivity.class,
				new Intent(app, CategoryBrowserActivity.class).putExtra("categoryName", "Categories")).setup().get();
		ListView list = (ListView) directory.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() > 1);
		// Row 1 of the directory is measured, and the larger font gives its name a text size of 16
		// pixels.
		assertEquals(16f, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.name)).getTextSize(), 0.1);
	}

	@Test
	public void clearImageCacheAndLogins() throws Exception {
		File cached = new File(new File(app.getCacheDir(), "forumrunner"), "image.png");
		// A file in the forumrunner cache folder gives the clear action something to remove.
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		app.db.setForumCredentials(101, "bob", "bobpass");
		BasicClientCookie cookie = new BasicClientCookie("fr_vb", "token");
		cookie.setDomain("127.0.0.1");
		cookie.setPath("/vb");
		// The cookie expires a minute from now, so it is still live when clearLogins runs, and its
		// removal is that action's doing.
		cookie.setExpiryDate(new java.util.Date(System.currentTimeMillis() + 60000));
		app.cookieStore.addCookie(cookie);
		DataManager.getInstance(app).setLoggedIn(true);

		settings = Robolectric.buildActivity(ForumRunnerSettingsActivity.class).setup().get();
		click("clearImageCache");
		assertFalse(cached.exists());
		assertEquals("Image cache cleared.", ShadowToast.getTextOfLatestToast());
		// clearLogins removes the saved forum credentials, the cookies and the logged-in flag
		// together.
		click("clearLogins");
		assertTrue(app.db.getForumCredentials(101).isEmpty());
		assertTrue(app.cookieStore.getCookies().isEmpty());
		assertFalse(DataManager.getInstance(app).getLoggedIn());
	}

	@Test
	public void cookiesGoOnlyToTheirOwnHostAndWhileUnexpired() throws Exception {
		BasicClientCookie session = new BasicClientCookie("fr_vb", "token");
		session.setDomain("127.0.0.1");
		session.setPath("/vb");
		app.cookieStore.addCookie(session);
		// A cookie row is written straight into the database with an expiry of 1, which is far in
		// the past.
		app.db.db.execSQL("INSERT INTO cookies (name, value, domain, path, expiry) VALUES ('old', 'gone', '127.0.0.1', '/vb', 1)");
		// The first cookie the store returns is not expired, even though an expired row was
		// stored.
		assertFalse(app.cookieStore.getCookies().get(0).isExpired(new java.util.Date()));
		// A URI on the cookie's host and under its path gets the cookie. A host whose address
		// merely begins with the same characters gets an empty string, so hosts are matched whole.
		assertEquals("fr_vb=token;", app.cookieStore.getCookieStringForURI(new java.net.URI(vb().url() + "/images/a.png")));
		assertEquals("", app.cookieStore.getCookieStringForURI(new java.net.URI("http://127.0.0.10/vb/images/a.png")));
	}

	@Test
	public void signatureIsSentWithANewThread() {
		settings = Robolectric.buildActivity(ForumRunnerSettingsActivity.class).setup().get();
		// The signature is turned on before its text is edited.
		click("sendSignature");
		click("sendSignatureText");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText("Typed on my test phone");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The summary changes only after the edit dialog's positive button has closed it.
		waitFor(() -> !dialog.isShowing());
		assertEquals("Typed on my test phone", settings.findPreference("sendSignatureText").getSummary());

		app.db.cacheForum(101, "Android Developers Lounge", server.forums.get("vb").url());
		DataManager.getInstance(app).setCurrentForumID(101);
		app.db.setForumCredentials(101, "carol", "carolpass");
		ForumActivity forum = Robolectric.buildActivity(ForumActivity.class, new Intent(app, ForumActivity.class).putExtra("forumID", 101)).setup().get();
		// The editor is opened only after the forum screen has logged in with the saved password.
		waitFor(() -> DataManager.getInstance(app).getLoggedIn());
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, new Intent(app, EditorActivity.class)
				.putExtra("forumID", 1).putExtra("editorType", 4)).setup().get();
		((EditText) editor.findViewById(R.id.title)).setText("Signed thread");
		((EditText) editor.findViewById(R.id.text)).setText("With a signature");
		editor.findViewById(R.id.send_button).performClick();
		waitFor(editor::isFinishing);
		// Every vb thread is scanned because the new thread's ID is unknown. The flag is set when
		// a thread has the title and its first post ends with the signature text.
		boolean signed = false;
		for (standin.Forum.Thread t : server.forums.get("vb").threads.values()) {
			signed |= t.title.equals("Signed thread") && t.first().text.endsWith("Typed on my test phone");
		}
		assertTrue(signed);
	}
}
