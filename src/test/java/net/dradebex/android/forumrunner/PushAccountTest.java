/*
 * Exercises the push-notification account screen in three cases: creating an account and then
 * logging out, sending a saved account's token again on launch, and the errors shown for an empty
 * name and a wrong password. The tests read the device token and the push flags from the
 * application object. They also check that the server's account records hold the token the app
 * sent.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import net.dradebex.android.forumrunner.activity.ForumRunnerActivity;
import net.dradebex.android.forumrunner.activity.NotificationSettingsActivity;
import net.dradebex.android.forumrunner.utils.MD5;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The push account screen (hidden from the limited edition's settings, so started behind that check). */
public class PushAccountTest extends AppTest {
	@Test
	public void createAccountLogInShowsLoggedInPageThenLogOut() {
		Robolectric.buildActivity(ForumRunnerActivity.class).setup();
		// Starting the main activity is what fills app.deviceToken here, and account creation
		// below needs it, as the token check after login shows.
		waitFor(() -> app.deviceToken != null);

		NotificationSettingsActivity push = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
		push.findViewById(R.id.togglebutton).performClick();
		((EditText) push.findViewById(R.id.username)).setText("newpush");
		((EditText) push.findViewById(R.id.password)).setText("secret");
		((EditText) push.findViewById(R.id.email)).setText("newpush@example.com");
		push.findViewById(R.id.login).performClick();
		// The logout button only exists once the logged-in page has replaced the form, so finding
		// it marks the login as done.
		waitFor(() -> push.findViewById(R.id.logout) != null);
		assertEquals("newpush", ((TextView) push.findViewById(R.id.username)).getText().toString());
		// A newly created account is reported as not verified.
		assertTrue(((TextView) push.findViewById(R.id.pushlogoutstring)).getText().toString().contains("not verified"));
		JSONObject account = server.pushAccounts.get("newpush");
		assertEquals(app.deviceToken, account.optString("token"));
		assertTrue(app.usingPush);

		push.findViewById(R.id.logout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Once the confirmation is given, the form comes back. Logging out also clears the token
		// on the server, the usingPush flag and the credentials saved under forum ID 0.
		waitFor(() -> push.findViewById(R.id.login) != null);
		assertFalse(app.usingPush);
		assertFalse(account.has("token"));
		assertTrue(app.db.getForumCredentials(0).isEmpty());
	}

	@Test
	public void aSavedAccountSendsTheNewTokenOnLaunchAndIsVerifiedAgain() {
		// Forum ID 0 holds the saved push account, and its password is stored as an MD5 hash.
		app.db.setForumCredentials(0, "pushuser", MD5.md5("pushpass"));
		Robolectric.buildActivity(ForumRunnerActivity.class).setup();
		// On launch the app sends the current token for the saved account, and pushVerified is set
		// once the server has answered.
		waitFor(() -> app.pushVerified);
		assertEquals(app.deviceToken, server.pushAccounts.get("pushuser").optString("token"));
		assertEquals("pushuser", app.pushUsername);
	}

	@Test
	public void emptyUserNameAndWrongPasswordShowTheirErrors() {
		// The token is set by hand so the screen can be used without starting the main activity
		// first.
		app.deviceToken = "APA91test";
		NotificationSettingsActivity push = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
		push.findViewById(R.id.login).performClick();
		// With an empty username the error shows right after the click, with no wait, so the check
		// happens before any request.
		assertEquals("Please enter your username to log in.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		((EditText) push.findViewById(R.id.username)).setText("pushuser");
		((EditText) push.findViewById(R.id.password)).setText("wrong");
		push.findViewById(R.id.login).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Invalid push account user name or password.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertFalse(app.usingPush);
		assertNotNull(push.findViewById(R.id.login));
	}

	/**
	 * Narrows the Shadows lookup to ShadowAlertDialog so that getMessage() can be called on the
	 * result.
	 */
	private static org.robolectric.shadows.ShadowAlertDialog shadowOf(android.app.AlertDialog d) {
		return org.robolectric.Shadows.shadowOf(d);
	}
}
