/*
 * Serializable tab state holding a setup flag, plus whichTab beside TAB_THREADS (0) and TAB_FORUMS
 * (1).
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class SubscribedForumsTab implements Serializable{
	private static final long serialVersionUID = 1817156164L;
	public boolean setup = false;
	
	public static final int TAB_THREADS = 0;
	public static final int TAB_FORUMS = 1;
	
	public int whichTab;
}
