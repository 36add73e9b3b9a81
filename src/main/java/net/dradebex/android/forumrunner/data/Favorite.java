/*
 * Serializable favorite entry holding forum and sub-forum IDs, a name, an icon and a URL, plus
 * subs and pms counts kept as plain ints.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class Favorite  implements Serializable{
	private static final long serialVersionUID = 584999851L;
	public int forumID;
	public String forumName;
	public String forumIcon;
	public String forumURL;
	public int subForumID;
	public int subs;
	public int pms;
	public Favorite() {}
}
