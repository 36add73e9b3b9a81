package net.dradebex.android.forumrunner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.tab.ScrollableTabActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

/** Starts the stand-in servers once, points the app at them, and drives screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static StandIn server;

	/** Runs before the application is created, which reads the setting. */
	@BeforeClass
	public static void startStandIn() throws Exception {
		// Static, so the server starts once per test JVM and is shared by every test class. The
		// property must be set before the application's onCreate reads it.
		if (server == null) {
			server = new StandIn(0);
			System.setProperty("forumrunner.url", server.base + "/service/request.php");
		}
	}

	protected ForumRunnerApplication app;

	@Before
	public void setUpApp() {
		// embedded tab activities need the SDK sandbox check off under Robolectric
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// Resets the DataManager singleton and the tab statics, so no state carries over from an
		// earlier test.
		ReflectionHelpers.setStaticField(DataManager.class, "instanceSingleton", null);
		ScrollableTabActivity.CURRENT_TAB_IDX = 0;
		ScrollableTabActivity.CURRENT_TAB = "";
		app = (ForumRunnerApplication) RuntimeEnvironment.getApplication();
		// Forum 1 points at the server's support forum for every test.
		app.db.cacheForum(1, "Forum Runner Support", server.forums.get("support").url());
	}

	/** The stand-in's vBulletin forum. */
	protected static standin.Forum vb() {
		return server.forums.get("vb");
	}

	/** Lets the main looper run until the condition holds (answers arrive from worker threads). */
	protected static void waitFor(BooleanSupplier condition) {
		// Gives up after 10 seconds. Idling the main looper lets Handlers run that were posted
		// from worker threads.
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}

	/** What the activity keeps for its next instance, as the system asks before the screen turns or the process ends. */
	protected static Bundle saved(Activity a) {
		Bundle b = new Bundle();
		// onSaveInstanceState is protected, so it is called by reflection.
		ReflectionHelpers.callInstanceMethod(Activity.class, a, "onSaveInstanceState", ReflectionHelpers.ClassParameter.from(Bundle.class, b));
		return b;
	}

	/** The texts a view tree shows, in order. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// Invisible views are skipped with all their children, as are empty texts.
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	/** The texts of a list's rows, laid out as the list would. */
	protected static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Passing null as the convertView builds a fresh row each time.
			out.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
		}
		return out;
	}

	/** Long-presses the row with the given text and picks the context menu item with the given title. */
	protected static void contextMenu(ListView list, String row, String item) {
		// Measuring and laying out creates the child views getChildAt needs. The 4000 height keeps
		// the rows on screen.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(row)) {
				// Child indexes count from the first visible row, not from the adapter.
				list.showContextMenuForChild(list.getChildAt(i - list.getFirstVisiblePosition()));
				android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
				tapRow(menu.getListView(), item);
				// Idles the main looper once so the chosen item is handled.
				waitFor(() -> true);
				return;
			}
		}
		throw new AssertionError("no row with " + row + " in " + rows);
	}

	/** Taps the first row whose texts contain the given text. */
	protected static void tapRow(ListView list, String text) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				// Position and ID are both the row index.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no row with " + text + " in " + rows);
	}
}
