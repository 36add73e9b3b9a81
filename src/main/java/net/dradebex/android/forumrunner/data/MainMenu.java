/*
 * Serializable main-menu entry holding label text, an icon resource ID and an int type code.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class MainMenu implements Serializable{
	private static final long serialVersionUID = 212152156L;
	
	public String menu;
	public int iconResourceID;
	public int type;

}
