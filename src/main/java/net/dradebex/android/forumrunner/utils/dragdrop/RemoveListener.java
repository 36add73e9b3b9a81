package net.dradebex.android.forumrunner.utils.dragdrop;

/**
 * Methods that should be implemented by 
 * RemoveListener classes
 *
 */
public interface RemoveListener {
	
	/**
	 * Gets the position of the item to remove.
	 */
	public void onRemove(int which);

}
