/*
 * Serializable row that holds a single text string.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class TextRow implements Serializable{
	private static final long serialVersionUID = 156885L;
	public String text;
}
