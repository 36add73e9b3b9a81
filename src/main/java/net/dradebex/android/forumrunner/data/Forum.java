/*
 * Serializable forum entry with an ID, a name, a URL and an icon URL, plus boolean forumNew and
 * forumPassword flags.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class Forum implements Serializable{
	private static final long serialVersionUID = 128571551L;
	public int forumID;
	public String forumName;
	public boolean forumNew;
	public String forumURL;
	public boolean forumPassword;
	public String iconURL;
	public Forum() {}
}
