package net.dradebex.android.forumrunner.utils.dragdrop;

/**
 * Methods that should be implemented by
 * DropListeners
 *
 */
public interface DropListener {

	/**
	 * Gets the dragged item's start position and the position it was dropped at.
	 */
	public void onDrop(int from, int to);
}
