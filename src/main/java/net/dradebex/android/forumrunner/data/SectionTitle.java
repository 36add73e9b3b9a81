/*
 * Serializable section header holding a title and an int type, with the codes TYPE_THREAD (1),
 * TYPE_STICKY_THREAD (2) and TYPE_ANNOUNCEMENT (3) defined beside it.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class SectionTitle implements Serializable {
	private static final long serialVersionUID = 85177171L;
	public String title;
	public int type;
	
	public static final int TYPE_THREAD = 1;
	public static final int TYPE_STICKY_THREAD = 2;
	public static final int TYPE_ANNOUNCEMENT = 3;
}
