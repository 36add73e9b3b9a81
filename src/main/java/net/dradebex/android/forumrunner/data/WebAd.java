/*
 * Serializable ad placement holding two source flags, both false by default, and a location
 * string.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;

public class WebAd implements Serializable{	
	private static final long serialVersionUID = 8799150L;
	public boolean isAdMob = false;
	public boolean isJumpTap = false;
	public String location;
}
