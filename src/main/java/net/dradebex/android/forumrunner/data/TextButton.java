/*
 * Serializable row holding a button label and two lines of text.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class TextButton implements Serializable{
	private static final long serialVersionUID = 12551L;
	public String buttonText;
	public String line1;
	public String line2;
}
