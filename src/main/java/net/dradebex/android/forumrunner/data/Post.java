/*
 * Serializable post record with author and forum details as display strings, post, thread, forum
 * and user IDs, and permission flags such as canEdit, canLike and canPost. The selection and
 * deletion flags both start false.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class Post implements Serializable{
	private static final long serialVersionUID = 1958571550L;
	public boolean postSelected = false;
	public boolean isDeleted = false;
	public String forumName;
	public int forumID;
	public int postID;
	public String postTitle;
	public String postText;
	public String postDate;
	public int postUserID;
	public String postUsername;
	public String postAvatar;
	public String postJoinDate;
	public String postUserTitle;
	public String postNumPosts;
	public boolean canEdit;
	public boolean likes;
	public boolean canLike;
	public String likesText;
	public String likesUsers;
	public boolean canPost;
	public String editText;
	public String quoteText;
	public int threadID;
}
