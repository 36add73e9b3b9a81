/*
 * Serializable private-message summary made of display strings, a message ID and pmType, with the
 * type codes PM_NEW (1) and PM_REPLIED (2) defined beside it.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class PM implements Serializable{
	private static final long serialVersionUID = 128599150L;
	public String pmFrom;
	public String pmAvatar;
	public String pmDate;
	public String pmTitle;
	public String pmSummary;
	public int pmID;
	public int pmType;
	public String threadForumName;
	
	public static final int PM_NEW = 1;
	public static final int PM_REPLIED = 2;
	public PM() {}
}
