/*
 * Serializable poll result holding four lists, each created empty and never null unless
 * reassigned: vote counts and percentages as strings, titles, and per-entry voted flags.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;
import java.util.ArrayList;

public class PollGraph implements Serializable {
	private static final long serialVersionUID = 2221550L;
	public ArrayList<String> votes = new ArrayList<String>();
	public ArrayList<String> percent = new ArrayList<String>();
	public ArrayList<String> titles = new ArrayList<String>();
	public ArrayList<Boolean> voted = new ArrayList<Boolean>();
	
}
