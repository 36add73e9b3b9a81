package net.dradebex.android.forumrunner.utils.dragdrop;

import android.view.View;
import android.widget.ListView;

/**
 * Methods that should be implemented by 
 * DragListener classes
 *
 */
public interface DragListener {

	/**
	 * Called as the drag moves, with the touch position and the list being dragged over.
	 */
	public void onDrag(int x, int y, ListView listView);
	/**
	 * Returning false keeps the item at this position from being dragged.
	 */
	public boolean allowDrag(int position);
	public void onStopDrag(View itemView);
	public void onStartDrag(View itemView);
}
