/*
 * Serializable pager state holding the current page and a text-position flag, alongside action
 * codes 0 to 4 for the first, previous, next and last page and for a specific page.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class Pager implements Serializable {
	private static final long serialVersionUID = 1112152L;
	
	public boolean textTop;
	public int currentPage;
	
	public static final int PAGER_FIRST = 0;
	public static final int PAGER_PREV = 1;
	public static final int PAGER_NEXT = 2;
	public static final int PAGER_LAST = 3;
	public static final int PAGER_PAGE = 4;
}
