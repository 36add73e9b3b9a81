/*
 * Serializable entry for one listed user, holding a name, a user ID and an avatar string.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class Online implements Serializable{
	private static final long serialVersionUID = 1171550L;
	public String userName;
	public int userID;
	public String avatar;
}
