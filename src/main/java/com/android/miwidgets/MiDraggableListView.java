/*
 * A drag starts in onInterceptTouchEvent when a press lands on a row's handle view. startDrag then
 * snapshots the row into a bitmap shown in a window of its own, and onTouchEvent moves that
 * window, recomputes the drop position and starts or stops AutoScroller. srcPosition, dropPosition
 * and dragState are the shared drag state that the DraggableListAdapter (built with this view)
 * reads when the rows are redrawn. measureViewHeight lays out a row container so the gap opens on
 * the right side. stopDrag removes the floating window and clears that state before it moves or
 * removes the item in the wrapped ArrayAdapter, reporting every neighbour swap and the final drop
 * to the DragListener.
 */
package com.android.miwidgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.android.mixplorer.dialogs.ListItem;

import java.util.ArrayList;

/**
 * List whose rows can be dragged by their icon (the row's file_image, kept as the row tag by
 * DraggableListAdapter) to a new place, and flung to the right to be removed. The dragged row
 * floats in its own window; the list scrolls by itself while it is held near the top or bottom.
 */
public class MiDraggableListView extends MiListView {
	/**
	 * Finger y in list coordinates, updated on each move; both the floating window's place and the
	 * drop position are derived from it.
	 */
	int touchY;
	/**
	 * Distance from the dragged row's top to the finger at drag start, so the floating row keeps
	 * the same grip point under the finger.
	 */
	int dragOffsetY;
	/**
	 * Difference between screen and list coordinates (raw y minus local y), added to place the
	 * floating window on screen.
	 */
	int windowOffsetY;
	/**
	 * Height of the dragged row; with the divider it makes up the size of the gap that opens at
	 * the drop position.
	 */
	int floatViewHeight;
	/**
	 * Adapter positions including headers; INVALID_POSITION when no drag runs. While the two are
	 * equal the gap stays where the row was.
	 */
	int srcPosition = INVALID_POSITION;
	int dropPosition = INVALID_POSITION;
	/**
	 * Auto-scroll zones set by startDrag: a finger above upScrollStartY scrolls up, one below
	 * downScrollStartY scrolls down.
	 */
	float upScrollStartY;
	float upScrollHeight;
	float downScrollStartY;
	float downScrollHeight;
	/**
	 * Non-null while a drag runs; both touch handlers test it to tell a drag from ordinary list
	 * touches.
	 */
	View floatView;
	final Rect floatViewRect = new Rect();
	final WindowManager windowManager;
	WindowManager.LayoutParams floatParams;
	/**
	 * SRC_EXP: the gap sits at the source row; SRC_ABOVE: the drop is below the source; SRC_BELOW:
	 * the drop is above it. Written only by startDrag, updateDropPosition and stopDrag.
	 */
	DragSource dragState = DragSource.NO_DRAG;

	private final AutoScroller autoScroller;
	private GestureDetector gestureDetector;
	private DraggableListAdapter adapter;
	private DragListener dragListener;

	public MiDraggableListView(Context context) {
		this(context, null);
	}

	public MiDraggableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		autoScroller = new AutoScroller(this);
		// AutoScroller passes the positions on to the fast scroller.
		setOnScrollListener(autoScroller);
	}

	public void setDragListener(DragListener listener) {
		dragListener = listener;
	}

	public void setRemoveMode(RemoveMode mode) {
		// Any mode other than FLING drops the detector, so a drag can then only end by lifting or
		// cancelling.
		gestureDetector = mode == RemoveMode.FLING ? new GestureDetector(getContext(), new DraggableGestureListener(this)) : null;
	}

	@Override
	public void setAdapter(ListAdapter listAdapter) {
		// Any adapter given is wrapped in a DraggableListAdapter built with this list and two
		// fresh lists; getWrappedAdapter returns the original one.
		adapter = listAdapter == null ? null : new DraggableListAdapter(this, new ArrayList(), new ArrayList(), listAdapter);
		super.setAdapter(adapter);
	}

	/**
	 * Removes the item from the wrapped adapter, which must be an ArrayAdapter.
	 */
	public void removeItem(ListItem item) {
		// With no adapter, or a wrapped adapter of any other kind, the call does nothing.
		if (adapter != null && adapter.getWrappedAdapter() instanceof ArrayAdapter) {
			((ArrayAdapter) adapter.getWrappedAdapter()).remove(item);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only a fresh press, with an adapter and no floating row, can start a drag.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && adapter != null && floatView == null) {
			final int x = (int) ev.getX();
			final int y = (int) ev.getY();
			final int position = pointToPosition(x, y);
			// Header and footer rows can never be dragged.
			if (position != INVALID_POSITION && position >= getHeaderViewsCount()
					&& position < getCount() - getFooterViewsCount()) {
				final View row = getChildAt(position - getFirstVisiblePosition());
				// The row's tag must be a View (the handle); a tag of another type would fail the
				// cast.
				final View handle = (View) row.getTag();
				if (handle != null) {
					// The handle's left edge in row coordinates.
					int left = 0;
					// Adds up each ancestor's left offset up to the row, so a handle nested inside
					// layouts still gets its x inside the row.
					for (View v = handle; v != row && v != null; v = (View) v.getParent()) {
						left += v.getLeft();
					}
					// Only the handle's horizontal span is tested; the row was already found from
					// y by pointToPosition.
					if (x >= left && x < left + handle.getWidth()) {
						touchY = y;
						dragOffsetY = y - row.getTop();
						// Example: a press at local y 100 with raw y 340 gives windowOffsetY 240,
						// which is added to every floating-window y after this.
						windowOffsetY = (int) ev.getRawY() - y;
						startDrag(row, position);
						// True even when startDrag turned down a zero-size row; floatView then
						// stays null and onTouchEvent hands the gesture back to the list.
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (gestureDetector != null && floatView != null) {
			// The detector is fed only while a row floats, so ordinary list scrolling never counts
			// as a fling.
			gestureDetector.onTouchEvent(ev);
		}
		// A fling may have ended the drag just above.
		if (floatView == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Lifting keeps the item; stopDrag moves it to dropPosition.
				stopDrag(false);
				break;
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				touchY = (int) ev.getY();
				updateFloatView();
				// While auto-scrolling the rows move under the finger, so the drop position is not
				// recomputed from them here.
				if (!autoScroller.isScrolling()) {
					final int first = getFirstVisiblePosition();
					// Passing the first child's current top as top makes the shift inside
					// findDropPosition zero for the layout as it stands.
					updateDropPosition(findDropPosition(touchY, first, getChildAt(0).getTop()));
				}
				if (dragListener != null) {
					dragListener.onDragPositionChanged(touchY);
				}
				// Only a move into the top or bottom zone scrolls; leaving the zones stops it.
				if (ev.getAction() != MotionEvent.ACTION_MOVE) {
					break;
				}
				if (touchY < upScrollStartY) {
					// 0 asks AutoScroller to scroll up and 1 to scroll down, matching the zone the
					// finger entered.
					autoScroller.startScroll(0);
				} else if (touchY > downScrollStartY) {
					autoScroller.startScroll(1);
				} else if (autoScroller.isScrolling()) {
					autoScroller.stopScroll(true);
				}
				break;
		}
		return true;
	}

	private void startDrag(View row, int position) {
		// A row not yet laid out cannot be drawn into a bitmap, so the drag does not start and
		// floatView stays null.
		if (row.getWidth() <= 0 || row.getHeight() <= 0) {
			return;
		}
		final Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(bitmap));
		final ImageView image = new ImageView(getContext());
		image.setImageBitmap(bitmap);

		floatParams = new WindowManager.LayoutParams();
		floatParams.gravity = Gravity.TOP | Gravity.LEFT;
		int[] location = new int[2];
		getLocationOnScreen(location);
		floatParams.x = location[0];
		// Same formula as updateFloatView: the row's top in list coordinates plus windowOffsetY
		// gives its screen y.
		floatParams.y = touchY - dragOffsetY + windowOffsetY;
		floatParams.width = row.getWidth();
		floatParams.height = row.getHeight();
		// The floating window takes neither focus nor touches, so every event of the gesture keeps
		// reaching this list.
		floatParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		floatParams.format = PixelFormat.TRANSLUCENT;
		floatParams.windowAnimations = 0;
		// The list's window token ties the floating window to the window this list is shown in.
		floatParams.token = getWindowToken();
		windowManager.addView(image, floatParams);
		floatView = image;
		floatViewHeight = row.getHeight();

		// The top and bottom quarters are the auto-scroll zones.
		final int listHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// Example: an 800 px list without padding scrolls up above y 200 and down below y 600.
		upScrollHeight = listHeight / 4f;
		upScrollStartY = getPaddingTop() + upScrollHeight;
		downScrollHeight = listHeight / 4f;
		downScrollStartY = getHeight() - getPaddingBottom() - downScrollHeight;

		srcPosition = position;
		// With dropPosition equal to srcPosition the gap stays at the source row until the finger
		// moves.
		dropPosition = position;
		dragState = DragSource.SRC_EXP;
		// Redraws the rows so the adapter picks up the new drag state.
		invalidateViews();
	}

	/**
	 * Moves the floating row with the finger.
	 */
	void updateFloatView() {
		if (floatView == null) {
			return;
		}
		floatParams.y = touchY - dragOffsetY + windowOffsetY;
		windowManager.updateViewLayout(floatView, floatParams);
	}

	/**
	 * Where the dragged item would land if the row at position sat at top: the index it takes
	 * once moved, counting the non-dragged rows whose middle lies above the floating row's middle.
	 */
	int findDropPosition(int y, int position, int top) {
		final int first = getFirstVisiblePosition();
		final View anchor = getChildAt(position - first);
		// shift moves every row by the distance between where the anchor row is now and where it
		// would be with its top at top.
		final int shift = anchor == null ? 0 : top - anchor.getTop();
		// The floating row's middle in list coordinates: finger y minus the grip offset plus half
		// the row height.
		final int center = y - dragOffsetY + floatViewHeight / 2;
		// How much taller the expanded row at the drop position is than its content.
		final int gap = floatViewHeight + getDividerHeight();
		// Rows scrolled off above all lie above the floating row.
		int lastAbove = first - 1;
		for (int i = 0; i < getChildCount(); i++) {
			final int p = first + i;
			// The source row is not a neighbour; it shows as the gap or collapses, so it must not
			// count.
			if (p == srcPosition) {
				continue;
			}
			final View child = getChildAt(i);
			int contentTop = child.getTop() + shift;
			int contentHeight = child.getHeight();
			// Only the row at the drop position carries the gap, and only once the drop has left
			// the source.
			if (p == dropPosition && dropPosition != srcPosition) {
				// The expanded row holds the gap below (SRC_ABOVE) or above (SRC_BELOW) its content.
				contentHeight -= gap;
				if (dragState == DragSource.SRC_BELOW) {
					contentTop += gap;
				}
			}
			// Rows are scanned top-down and the scan stops at the first middle below the floating
			// row's middle, so lastAbove ends as the last row above it.
			if (contentTop + contentHeight / 2 < center) {
				lastAbove = p;
			} else {
				break;
			}
		}
		// When the scan stopped right at the source, the row before it is the last real neighbour
		// above.
		if (lastAbove == srcPosition) {
			lastAbove--;
		}
		// Example: source 2 with lastAbove 5 gives drop 5, since rows 3 to 5 move up one; source 2
		// with lastAbove 0 gives drop 1, right after row 0.
		int drop = lastAbove < srcPosition ? lastAbove + 1 : lastAbove;
		// Clamped to the draggable range: never into the headers and at most the last row before
		// the footers.
		drop = Math.max(getHeaderViewsCount(), Math.min(drop, getCount() - getFooterViewsCount() - 1));
		return drop;
	}

	/**
	 * Moves the gap to position and lays the rows out again.
	 */
	void updateDropPosition(int position) {
		// The same position needs no state change and no relayout.
		if (position == dropPosition) {
			return;
		}
		dropPosition = position;
		if (position == srcPosition) {
			dragState = DragSource.SRC_EXP;
		} else if (position > srcPosition) {
			dragState = DragSource.SRC_ABOVE;
		} else {
			dragState = DragSource.SRC_BELOW;
		}
		invalidateViews();
	}

	/**
	 * Lays out a row container for its new height: with the source above, the row content stays
	 * at the top and the gap opens below it; otherwise the gap opens above.
	 */
	void measureViewHeight(View row, boolean sourceAbove) {
		((RelativeLayout) row).setGravity(sourceAbove ? Gravity.TOP : Gravity.BOTTOM);
		// A row with a fixed height keeps it; WRAP_CONTENT and MATCH_PARENT are negative and
		// measure without a height limit.
		final int height = row.getLayoutParams().height;
		row.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), height >= 0
				? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	/**
	 * Ends the drag. With remove the dragged item leaves the list; otherwise it moves to the drop
	 * position one neighbour at a time, each step reported as a swap.
	 */
	void stopDrag(boolean remove) {
		autoScroller.stopScroll(true);
		if (floatView != null) {
			windowManager.removeView(floatView);
			floatView = null;
		}
		final int headers = getHeaderViewsCount();
		// Positions become wrapped-adapter indexes by removing the headers; with no drag running
		// srcPosition is INVALID_POSITION (-1), so from is negative and nothing moves.
		final int from = srcPosition - headers;
		final int to = dropPosition - headers;
		// The drag state is cleared before the items change, so the rows redrawn afterwards no
		// longer show a gap.
		srcPosition = INVALID_POSITION;
		dropPosition = INVALID_POSITION;
		dragState = DragSource.NO_DRAG;
		// A drag that never started (from below 0), or an adapter other than ArrayAdapter, only
		// gets the redraw below.
		if (adapter != null && from >= 0 && adapter.getWrappedAdapter() instanceof ArrayAdapter) {
			final ArrayAdapter items = (ArrayAdapter) adapter.getWrappedAdapter();
			final ListItem item = (ListItem) items.getItem(from);
			if (remove) {
				items.remove(item);
			} else {
				// Moves the item one slot at a time: from 1 to 3 reinserts it at 2 and then at 3,
				// reporting swaps (1, 2) and (2, 3) with the neighbour passed each time.
				final int step = to > from ? 1 : -1;
				for (int i = from; i != to; i += step) {
					final ListItem other = (ListItem) items.getItem(i + step);
					items.remove(item);
					items.insert(item, i + step);
					if (dragListener != null) {
						dragListener.onEntriesSwapped(item, other, i, i + step);
					}
				}
				// Reported even when the item stayed where it was (to equals from, so the loop did
				// not run).
				if (dragListener != null) {
					dragListener.onEntryDropped(item, to);
				}
			}
		}
		invalidateViews();
	}
}
