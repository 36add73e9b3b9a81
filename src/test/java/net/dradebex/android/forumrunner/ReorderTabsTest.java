/*
 * Drags the first row of the tab-order screen onto the third row and checks the stored menuOrder
 * setting. It then opens a forum and checks that the bottom tabs follow the same order.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dradebex.android.forumrunner.activity.ForumActivity;
import net.dradebex.android.forumrunner.activity.MenuReorderActivity;
import net.dradebex.android.forumrunner.utils.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReorderTabsTest extends AppTest {
	private static void touch(View v, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, which is enough for a single synthetic event sent
		// straight to the view.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void dragAndDropWritesMenuOrderAndForumTabsFollowIt() {
		MenuReorderActivity reorder = Robolectric.buildActivity(MenuReorderActivity.class).setup().get();
		ListView list = (ListView) reorder.findViewById(R.id.list);
		waitFor(() -> list.getChildCount() > 3);
		View dragger = list.getChildAt(0).findViewById(R.id.dragger);
		int[] at = new int[2], origin = new int[2];
		dragger.getLocationInWindow(at);
		list.getLocationInWindow(origin);
		// Touch coordinates must be in the list's own frame, so the list's window position is
		// subtracted from the dragger's, and half the dragger's size is added to hit its centre.
		int x = at[0] - origin[0] + dragger.getWidth() / 2;
		touch(list, MotionEvent.ACTION_DOWN, x, at[1] - origin[1] + dragger.getHeight() / 2);
		View third = list.getChildAt(2);
		// The move and the release both land in the middle of the third row, which is the drop
		// target.
		touch(list, MotionEvent.ACTION_MOVE, x, third.getTop() + third.getHeight() / 2);
		touch(list, MotionEvent.ACTION_UP, x, third.getTop() + third.getHeight() / 2);
		assertEquals("current,messages,forums,subscribed,news,search,profile,online", ForumRunnerApplication.settings.getString("menuOrder", null));

		app.db.cacheForum(102, "Garden Growers", server.forums.get("xen").url());
		DataManager.getInstance(app).setCurrentForumID(102);
		ForumActivity forum = Robolectric.buildActivity(ForumActivity.class, new Intent(app, ForumActivity.class).putExtra("forumID", 102)).setup().get();
		waitFor(() -> forum.getCurrentActivity() != null);
		List<String> tabs = new ArrayList<String>();
		for (String t : texts(forum.findViewById(R.id.bottomMenu))) {
			tabs.add(t);
		}
		// Only four tabs show for this forum, and they appear in the relative order stored in
		// menuOrder.
		assertEquals("[Current, Forums, Search, Online]", tabs.toString());
	}
}
