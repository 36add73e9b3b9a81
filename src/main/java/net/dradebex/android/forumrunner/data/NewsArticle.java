/*
 * Serializable news item with display strings for the author name, title, summary, date and
 * thumbnail, plus news, thread and user IDs.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class NewsArticle implements Serializable {
	private static final long serialVersionUID = 115522782L;
	public String username;
	public String newsTitle;
	public String newsSummary;
	public String newsDate;
	public String newsThumbnail;
	public int newsID;
	public int threadID;
	public int userID;
}
