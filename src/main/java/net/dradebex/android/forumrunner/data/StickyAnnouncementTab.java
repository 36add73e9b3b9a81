/*
 * Serializable tab state for threads, sticky threads and announcements: the setup, sticky and
 * announcement flags start false, and whichTab sits beside the constants 0, 1 and 2.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class StickyAnnouncementTab implements Serializable {
	private static final long serialVersionUID = 12857155661L;
	public boolean setup = false;
	public boolean sticky = false;
	public boolean announcement = false;
	
	public static final int TAB_THREADS = 0;
	public static final int TAB_STICKY_THREADS = 1;
	public static final int TAB_ANNOUNCEMENTS = 2;
	
	public int whichTab;
}
