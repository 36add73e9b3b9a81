/*
 * Claims a touch-down only when it lands on a row's visible dragger. startDrag checks the
 * position, snapshots the row into a bitmap, and records where the finger sits within the row.
 * While dragging, onTouchEvent updates dragY, calls the drag listener and redraws, and
 * dispatchDraw paints the snapshot over the rows. Release or cancel runs stopDrag, which works out
 * the target row, clamps it, clears the drag state and bitmap, and only then calls the drop
 * listener. The positions it reports do not count header views.
 */
package net.dradebex.android.forumrunner.utils.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import net.dradebex.android.forumrunner.R;

/**
 * A ListView whose rows can be moved by dragging their R.id.dragger view.
 * While a row is dragged the list draws a copy of it under the finger; on
 * release the DropListener gets the adapter positions it moved from and to.
 */
public class DragNDropListView extends ListView {
	private DragListener dragListener;
	private DropListener dropListener;

	private boolean dragging = false;
	private int startPosition;
	private View dragView;
	private Bitmap dragBitmap;
	private int dragOffsetY;
	private int dragY;
	private Paint dragPaint = new Paint();

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Alpha 200 out of 255 makes the floating copy slightly see-through.
		dragPaint.setAlpha(200);
	}

	public void setDragListener(DragListener listener) {
		dragListener = listener;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true for a touch-down on a dragger makes the list handle the rest of the
		// gesture in onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN
				&& startDrag((int)ev.getX(), (int)ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return super.onTouchEvent(ev);
		}

		int x = (int)ev.getX();
		int y = (int)ev.getY();

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			dragY = y;
			if (dragListener != null) {
				dragListener.onDrag(x, y, this);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopDrag(x, y);
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragging && dragBitmap != null) {
			// The snapshot is drawn at the left edge, with its top at dragY minus dragOffsetY, so
			// the finger keeps its spot within the row. For example, touching 30 px below a row's
			// top and moving to y=200 draws the row's top at 170.
			canvas.drawBitmap(dragBitmap, 0, dragY - dragOffsetY, dragPaint);
		}
	}

	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			return false;
		}

		// getChildAt takes an index among the visible children, so the adapter position is
		// converted first.
		View row = getChildAt(position - getFirstVisiblePosition());
		View dragger = (row != null) ? row.findViewById(R.id.dragger) : null;
		if (dragger == null || dragger.getVisibility() != View.VISIBLE) {
			return false;
		}

		// The dragger's bounds are moved into the list's coordinates, so a touch elsewhere on the
		// row is not claimed and scrolls the list as usual.
		Rect rect = new Rect(0, 0, dragger.getWidth(), dragger.getHeight());
		offsetDescendantRectToMyCoords(dragger, rect);
		if (!rect.contains(x, y)) {
			return false;
		}

		// Converts to a data position by taking away the headers. For example, with one header,
		// list position 3 gives from = 2. Positions outside the data rows, such as headers and
		// footers, are refused.
		int from = position - getHeaderViewsCount();
		if (from < 0 || from >= getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
			return false;
		}
		if (dragListener != null && !dragListener.allowDrag(from)) {
			return false;
		}

		// A row with zero width or height gets no snapshot, and the drag goes ahead without
		// drawing a floating copy.
		if (row.getWidth() > 0 && row.getHeight() > 0) {
			dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
			row.draw(new Canvas(dragBitmap));
		}

		dragging = true;
		startPosition = from;
		dragView = row;
		dragOffsetY = y - row.getTop();
		dragY = y;
		if (getParent() != null) {
			// Keeps parent views from taking over the gesture for the rest of the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (dragListener != null) {
			dragListener.onStartDrag(row);
		}
		invalidate();
		return true;
	}

	private void stopDrag(int x, int y) {
		dragging = false;

		// x is clamped into the list's width, so a finger past either side still finds the row at
		// that height.
		int to = pointToPosition(Math.max(0, Math.min(x, getWidth() - 1)), y);
		if (to == INVALID_POSITION) {
			// above, below or between the rows: take the first row that ends below the finger
			to = getFirstVisiblePosition();
			// If the finger is below every row, the loop ends on the last visible row. If there
			// are no children, the target stays at the first visible position.
			for (int i = 0; i < getChildCount(); i++) {
				to = getFirstVisiblePosition() + i;
				if (y < getChildAt(i).getBottom()) {
					break;
				}
			}
		}
		int count = getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
		// The target loses the headers and is clamped to between 0 and the last data row, so a
		// drop over a header or footer lands on the nearest data row.
		to = Math.max(0, Math.min(to - getHeaderViewsCount(), count - 1));

		if (dragListener != null) {
			dragListener.onStopDrag(dragView);
		}
		dragView = null;
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
		invalidate();

		if (dropListener != null) {
			// onDrop runs last, after the drag state and bitmap are cleared, so the listener can
			// change the adapter safely.
			dropListener.onDrop(startPosition, to);
		}
	}
}
