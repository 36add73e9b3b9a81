/*
 * Serializable search holding a search ID and a string-to-string criteria map that is created
 * empty.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;
import java.util.HashMap;

public class Search implements Serializable {
	private static final long serialVersionUID = 1958810L;
	public HashMap<String, String> criteria = new HashMap<String, String>();
	public int searchID;
	public Search() {}

}
