/*
 * Serializable thread summary holding display strings, thread and post IDs, flags for polls,
 * attachments, announcements, new posts and digg display, and a digg count. Its simple name
 * matches java.lang.Thread, so code in this package, or code that imports this class, gets this
 * class rather than the standard one.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

/**
 * Data structure for a thread.
 * 
 */
public class Thread implements Serializable {
	private static final long serialVersionUID = 128571550L;
	public String threadTitle;
	public String threadPrefix;
	public String threadSummary;
	public String threadPoster;
	public String threadAvatar;
	public String imageURL;
	public String threadForumName;
	public String threadPosts;
	public String threadDate;
	public int threadID;
	public int postID;
	public boolean hasPoll;
	public boolean hasAttachments;
	public boolean isAnnouncement;
	public boolean isTravelstoriesGuide;
	public boolean isTravelstoriesOffers;
	public boolean hasNewPosts;
	public boolean showDiggs;
	public int diggCount;
}
