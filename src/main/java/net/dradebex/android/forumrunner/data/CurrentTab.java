/*
 * Serializable state for a three-tab view, with one flag per tab plus setup, and whichTab beside
 * the tab constants 100, 101 and 102.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class CurrentTab implements Serializable{
	private static final long serialVersionUID = 18171561L;
	public boolean setup = false;
	public boolean lastVisit = false;
	public boolean participated = false;
	public static final int TAB_LASTDAYS = 100;
	public static final int TAB_LASTVISIT = 101;
	public static final int TAB_PARTICIPATED = 102;
	
	public int whichTab;
}
