/*
 * Serializable state for inbox and sent tabs: one flag per tab, both starting false, and whichTab
 * beside TAB_INBOX (0) and TAB_SENT (1).
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class PMTab implements Serializable{
	private static final long serialVersionUID = 1281725661L;
	public boolean inbox = false;
	public boolean sent = false;
	
	public static final int TAB_INBOX= 0;
	public static final int TAB_SENT = 1;
	
	public int whichTab;
}
