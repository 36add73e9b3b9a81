/*
 * Serializable list row holding an image URL string and an int resource ID.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class ImageRow implements Serializable {
	private static final long serialVersionUID = 117188810L;
	public String imageURL;
	public int imageResourceID;
}
