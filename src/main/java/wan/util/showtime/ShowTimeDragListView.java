/*
 * Lets a row be dragged when a touch begins on its handle view instead of scrolling or clicking
 * the list. onInterceptTouchEvent claims such a down event; onTouchEvent then reports start, each
 * move and stop to the drag listener, and on release over a row passes the start and end positions
 * to the drop listener. The dragged row and its start position are kept between events, and a
 * cancel ends the drag without a drop.
 */
package wan.util.showtime;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows are dragged by their handle (R.id.ImageView01) and dropped on another row.
 */
public class ShowTimeDragListView extends ListView {
	private DropListener dropListener;
	private RemoveListener removeListener;
	private DragListener dragListener;
	private View dragView = null;
	private int dragFrom = INVALID_POSITION;

	public ShowTimeDragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	public void setDragListener(DragListener listener) {
		dragListener = listener;
	}

	// The row whose handle lies under (x, y), or INVALID_POSITION.
	private int handlePosition(int x, int y) {
		int position = pointToPosition(x, y);
		if (position != INVALID_POSITION) {
			// pointToPosition gives an adapter position, so the first visible position is
			// subtracted to get the child index.
			View row = getChildAt(position - getFirstVisiblePosition());
			View handle = row.findViewById(R.id.ImageView01);
			if (handle != null) {
				Rect rect = new Rect();
				handle.getHitRect(rect);
				// The hit rect is relative to the row, so it is shifted by the row's offset into
				// list coordinates before the touch point is tested.
				rect.offset(row.getLeft(), row.getTop());
				if (rect.contains(x, y)) {
					return position;
				}
			}
		}
		return INVALID_POSITION;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true takes the gesture from the child views, so the drag's events reach
		// onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && handlePosition((int) ev.getX(), (int) ev.getY()) != INVALID_POSITION) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dragFrom = handlePosition(x, y);
				if (dragFrom != INVALID_POSITION) {
					dragView = getChildAt(dragFrom - getFirstVisiblePosition());
					if (dragListener != null) {
						dragListener.onStartDrag(dragView);
					}
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragView != null) {
					if (dragListener != null) {
						dragListener.onDrag(x, y, this);
					}
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragView != null) {
					if (dragListener != null) {
						dragListener.onStopDrag(dragView);
					}
					// Clearing dragView ends the drag whether or not a drop follows, so later
					// moves fall through to the list.
					dragView = null;
					// Releasing outside every row gives INVALID_POSITION and no drop.
					int to = pointToPosition(x, y);
					if (ev.getAction() == MotionEvent.ACTION_UP && to != INVALID_POSITION && dropListener != null) {
						dropListener.onDrop(dragFrom, to);
					}
					return true;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}
}
