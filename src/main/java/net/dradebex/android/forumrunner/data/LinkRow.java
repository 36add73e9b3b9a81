/*
 * Serializable list row whose only content is a poll ID.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class LinkRow implements Serializable {
	private static final long serialVersionUID = 117155110L;
	public int pollID;
}
