package net.dradebex.android.forumrunner;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its real code under Robolectric (whose own TabHost shadow builds no tab indicators),
 * as the in-list tab rows need on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	/**
	 * TabSpec gets its own shadow too, so its real code runs with TabHost's.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
