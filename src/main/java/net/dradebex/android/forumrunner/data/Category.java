/*
 * Serializable listing entry holding category or forum details; isCategory starts true, so a new
 * instance counts as a category until the flag is cleared.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class Category implements Serializable{
	private static final long serialVersionUID = 2L;
	public int categoryID;
	public String categoryName;
	public String categoryDescription;
	public String categoryIconURL;
	public String forumURL;
	public int forumID;
	public boolean isCategory = true;
	public Category() {}
}
