package net.dradebex.android.forumrunner;

import android.app.Activity;

import net.dradebex.android.forumrunner.activity.ForumRunnerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in its host, Robolectric, against the stand-in servers, and prints what the screen shows.
 * Not part of the test run: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTest {
	@Test
	public void start() {
		Activity main = Robolectric.buildActivity(ForumRunnerActivity.class).setup().get();
		// The empty wait runs pending work, so the screen has loaded before its texts are printed.
		waitFor(() -> true);
		System.out.println("Forum Runner is running (stand-in servers at " + server.base + "). The screen shows:");
		// Walks the whole window, so every visible text is printed.
		for (String text : texts(main.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
	}
}
