package net.dradebex.android.forumrunner.data;

/**
 * Essentially a bare-bones implementation of the settings for the app.
 *
 */
public class ForumRunnerSettings {
	/**
	 * Unlike the other data classes this is not Serializable; it defaults to 0.
	 */
	public int threadsPerLoad;
}
