/*
 * Serializable row holding a title, the thread ID it belongs to, a digg count and a hasDigged
 * flag.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class DiggTitle implements Serializable{
	private static final long serialVersionUID = 1958887550L;
	public int diggCount;
	public boolean hasDigged;
	public String title;
	public int threadID;
	
}
