/*
 * Serializable record of one attachment: its ID, its file name and a progress counter that starts
 * at zero.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class Attachment implements Serializable {
	private static final long serialVersionUID = 19812360L;
	public int attachmentID;
	public String filename;
	public long progress = 0;
}
