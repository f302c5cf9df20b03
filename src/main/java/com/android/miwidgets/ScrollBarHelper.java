/*
 * Draws and drags scroll-bar thumbs for a MiScrollView, vertically and, through an attached
 * HorizontalScrollView, horizontally. Scroll updates go through updatePosition, which derives
 * thumb offsets from scroll positions, shows the thumbs and posts FadeRunnable for 1500 ms later.
 * drawThumbs paints the thumbs, taking alpha from that runnable while they fade. A touch on a
 * thumb enters a drag state, in which onTouchEvent maps the finger position back to a scroll
 * position. The state field, shared with FadeRunnable through getState and setState, decides what
 * is drawn and handled. setThumbs must run before any update or draw, because the thumb sizes come
 * from it.
 */
package com.android.miwidgets;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

class ScrollBarHelper
{
	/**
	 * Runs the delayed fade and is bound to the looper of the thread that creates the helper.
	 */
	private final Handler handler = new Handler();
	private final FadeRunnable fadeRunnable = new FadeRunnable(this);
	private ScrollBarState state = ScrollBarState.STATE_NONE;
	private Drawable verticalThumb;
	private Drawable horizontalThumb;
	private Point verticalThumbSize;
	private Point horizontalThumbSize;
	/**
	 * Thumb offsets in pixels from the top or left edge of the visible area, with padding
	 * included.
	 */
	private int verticalThumbPos;
	private int horizontalThumbPos;
	/**
	 * Scrollable content sizes. A value of -1 marks them stale, so updateRanges measures both
	 * again on next use.
	 */
	private int verticalRange = -1;
	private int horizontalRange = -1;
	/**
	 * Set by updateRanges; true only when the content is larger than the viewport on that axis.
	 */
	public boolean verticalVisible;
	public boolean horizontalVisible;
	MiScrollView scrollView;
	/**
	 * Decides whether dragging a thumb also scrolls the content; updatePosition sets it back to
	 * true.
	 */
	private boolean scrollToTouch = true;
	private HorizontalScrollView horizontalView;

	public ScrollBarHelper(MiScrollView paramMiScrollView)
	{
		this.scrollView = paramMiScrollView;
	}

	/**
	 * Tests x only: any point in the right-hand strip as wide as the thumb counts as a hit,
	 * whatever its y.
	 */
	private boolean isInVerticalThumb(float paramFloat)
	{
		return paramFloat > this.scrollView.getWidth() - this.verticalThumbSize.x;
	}

	/**
	 * Invalidates the vertical thumb's rectangle, whose right edge is horizontalPos. With a
	 * horizontal view, it also invalidates the horizontal thumb's rectangle, whose bottom is
	 * verticalPos. Both are shifted by the current vertical scroll.
	 */
	private void invalidateThumbs(int horizontalPos, int verticalPos)
	{
		this.scrollView.invalidate(horizontalPos - this.verticalThumbSize.x,
				this.scrollView.getScrollY() + this.verticalThumbPos, horizontalPos,
				this.scrollView.getScrollY() + this.verticalThumbPos + this.verticalThumbSize.y);
		if (this.horizontalView != null)
		{
			this.horizontalView.invalidate(this.horizontalThumbPos, this.scrollView.getScrollY() + verticalPos
					- this.horizontalThumbSize.y, this.horizontalThumbPos + this.horizontalThumbSize.x,
					this.scrollView.getScrollY() + verticalPos);
		}
	}

	/**
	 * Tests y only: the bottom strip as tall as the horizontal thumb, and only when a horizontal
	 * view is attached.
	 */
	private boolean isInHorizontalThumb(float paramFloat)
	{
		return (this.horizontalView != null)
				&& (paramFloat > this.scrollView.getHeight() - this.horizontalThumbSize.y);
	}

	/**
	 * Measures only when a range is stale. The content is the horizontal view's child when one is
	 * set, and the scroll view's child otherwise, minus top and left padding.
	 */
	private void updateRanges()
	{
		if ((this.verticalRange < 0) || (this.horizontalRange < 0))
		{
			View possibleHorizontalScroll;
			if (this.horizontalView != null)
				possibleHorizontalScroll = this.horizontalView.getChildAt(0);
			else
				possibleHorizontalScroll = this.scrollView.getChildAt(0);
			assert possibleHorizontalScroll != null;
			this.verticalRange = (possibleHorizontalScroll.getHeight() - this.scrollView.getPaddingTop());
			this.horizontalRange = (possibleHorizontalScroll.getWidth() - this.scrollView.getPaddingLeft());
			// Example: content 1200 px high inside an 800 px high view makes the vertical thumb
			// visible.
			this.verticalVisible = (this.verticalRange > this.scrollView.getHeight());
			this.horizontalVisible = ((this.horizontalView != null) && (this.horizontalRange > this.horizontalView
					.getWidth()));
		}
	}

	/**
	 * Sends a synthetic cancel event (action 3) through onTouchEvent and then recycles it.
	 */
	private void cancelTouch()
	{
		MotionEvent localMotionEvent = MotionEvent.obtain(0L, 0L, 3, 0.0F, 0.0F, 0);
		if (localMotionEvent != null)
		{
			onTouchEvent(localMotionEvent);
			localMotionEvent.recycle();
		}
	}

	/**
	 * Marks both ranges stale, so the next updatePosition measures the content again.
	 */
	protected void resetRanges()
	{
		this.horizontalRange = -1;
		this.verticalRange = -1;
	}

	/**
	 * Maps scroll offsets to thumb offsets. Example: viewHeight 800, range 2000, thumb 100 and
	 * scroll 600 give 600*700/1200 = 350 plus the bottom padding. The thumb end is reached at the
	 * maximum scroll of 1200.
	 */
	protected void updatePosition(int horizontalScroll, int verticalScroll)
	{
		int viewHeight = this.scrollView.getHeight()
				- (this.scrollView.getPaddingTop() + this.scrollView.getPaddingBottom());
		int viewWidth = this.scrollView.getWidth()
				- (this.scrollView.getPaddingLeft() + this.scrollView.getPaddingRight());
		updateRanges();
		// The content fits on both axes, so the thumbs are hidden.
		if ((viewHeight >= this.verticalRange) && (viewWidth >= this.horizontalRange))
		{
			if (this.state != ScrollBarState.STATE_NONE)
			{
				setState(ScrollBarState.STATE_NONE);
			}
		}
		else
		{
			// Skipped during a vertical drag, so the position set by the finger is not
			// overwritten.
			if ((this.state != ScrollBarState.STATE_DRAG_Y) && (viewHeight < this.verticalRange))
			{
				this.verticalThumbPos = this.scrollView.getPaddingBottom()
						+ (int) ((float) (verticalScroll * (viewHeight - this.verticalThumbSize.y)) / (this.verticalRange - viewHeight));
			}

			if ((this.state != ScrollBarState.STATE_DRAG_X) && (this.horizontalView != null) && (viewWidth < this.horizontalRange))
			{
				this.horizontalThumbPos = this.scrollView.getPaddingRight()
						+ (int) ((float) (horizontalScroll * (viewWidth - this.horizontalThumbSize.x)) / (this.horizontalRange - viewWidth));
			}
			this.scrollToTouch = true;
			// Outside a drag, shows the thumbs and schedules the fade for 1500 ms later.
			if ((this.state != ScrollBarState.STATE_DRAG_Y) && (this.state != ScrollBarState.STATE_DRAG_X))
			{
				setState(ScrollBarState.STATE_VISIBLE);
				this.handler.postDelayed(this.fadeRunnable, 1500L);
			}
		}
	}

	/**
	 * Thumbs are aligned to the right and bottom inside the padding, in content coordinates
	 * shifted by scrollY.
	 */
	protected void drawThumbs(Canvas paramCanvas)
	{
		if (this.state == ScrollBarState.STATE_NONE)
			return;
		int localInt1 = this.scrollView.getWidth() - this.scrollView.getPaddingRight();
		int localInt2 = this.scrollView.getHeight() - this.scrollView.getPaddingBottom();
		FadeRunnable alpha = this.fadeRunnable;
		int i1 = -1;
		if (this.state == ScrollBarState.STATE_EXIT)
		{
			i1 = alpha.currentAlpha();
			// While fading, alpha is applied only once it drops below 100, and then it is doubled.
			// The thumbs keep 200 for the first half of the fade and then fall from about 198 to
			// 0.
			if (i1 < 100)
			{
				this.verticalThumb.setAlpha(i1 * 2);
				if (this.horizontalThumb != null)
					this.horizontalThumb.setAlpha(i1 * 2);
			}
		}
		else
		{
			this.verticalThumb.setAlpha(200);
			if (this.horizontalThumb != null)
				this.horizontalThumb.setAlpha(200);
		}
		if (this.verticalVisible)
		{
			this.verticalThumb.setBounds(localInt1 - this.verticalThumbSize.x, this.scrollView.getScrollY()
					+ this.verticalThumbPos, localInt1, this.scrollView.getScrollY() + this.verticalThumbPos
					+ this.verticalThumbSize.y);
			this.verticalThumb.draw(paramCanvas);
		}
		if ((this.horizontalThumb != null) && (this.horizontalVisible))
		{
			this.horizontalThumb.setBounds(this.horizontalThumbPos, this.scrollView.getScrollY() + localInt2
					- this.horizontalThumbSize.y, this.horizontalThumbSize.x + this.horizontalThumbPos,
					this.scrollView.getScrollY() + localInt2);
			this.horizontalThumb.draw(paramCanvas);
		}
		// Each faded frame either ends at alpha 0 by switching to none, or invalidates the thumb
		// areas to ask for another frame.
		if (this.state == ScrollBarState.STATE_EXIT)
		{
			if (i1 == 0)
			{
				setState(ScrollBarState.STATE_NONE);
			}
			else
			{
				invalidateThumbs(localInt1, localInt2);
			}
		}
	}

	public void setThumb(Drawable thumb)
	{
		setThumbs(thumb, null);
	}

	/**
	 * The vertical thumb must be non-null because its intrinsic size is read. A null horizontal
	 * thumb leaves its size null.
	 */
	public void setThumbs(Drawable vertical, Drawable horizontal)
	{
		this.verticalThumb = vertical;
		this.verticalThumbSize = new Point(this.verticalThumb.getIntrinsicWidth(),
				this.verticalThumb.getIntrinsicHeight());
		this.horizontalThumb = horizontal;
		this.horizontalThumbSize = (horizontal != null ? new Point(this.horizontalThumb.getIntrinsicWidth(),
				this.horizontalThumb.getIntrinsicHeight()) : null);
	}

	protected void setHorizontalView(HorizontalScrollView paramHorizontalScrollView)
	{
		this.horizontalView = paramHorizontalScrollView;
	}

	protected void setState(ScrollBarState paramState)
	{
		// Exit stores the state and redraws the thumb areas, then returns early. Drag states
		// cancel the pending fade. None cancels the fade and redraws both views. Visible only
		// stores the state.
		switch (paramState)
		{
		case STATE_EXIT:
			int i1 = this.scrollView.getWidth();
			int j = this.scrollView.getHeight();
			this.state = paramState;
			invalidateThumbs(i1, j);
			return;
		case STATE_DRAG_X:
		case STATE_DRAG_Y:
			this.handler.removeCallbacks(this.fadeRunnable);
			break;
		case STATE_VISIBLE:

			if (this.state == ScrollBarState.STATE_VISIBLE)
			{
			}
			break;
		case STATE_NONE:
			this.handler.removeCallbacks(this.fadeRunnable);
			this.scrollView.invalidate();
			if (this.horizontalView != null)
				this.horizontalView.invalidate();
			break;
		default:
			break;
		}
		this.state = paramState;
	}

	protected boolean startDragIfOnThumb(MotionEvent paramMotionEvent)
	{
		// Acts only on ACTION_DOWN (0) in a state ordered after STATE_NONE. The vertical test wins
		// when both match, and true tells the caller the touch was taken.
		if ((this.state.ordinal() > ScrollBarState.STATE_NONE.ordinal()) && (paramMotionEvent.getAction() == 0))
		{
			if (isInVerticalThumb(paramMotionEvent.getX()))
			{
				cancelTouch();
				setState(ScrollBarState.STATE_DRAG_Y);
				return true;
			}
			if (isInHorizontalThumb(paramMotionEvent.getY()))
			{
				cancelTouch();
				setState(ScrollBarState.STATE_DRAG_X);
				return true;
			}
		}
		return false;
	}

	protected ScrollBarState getState()
	{
		return this.state;
	}

	protected boolean onTouchEvent(MotionEvent paramMotionEvent)
	{
		if (this.state == ScrollBarState.STATE_NONE)
			return false;
		boolean bool = false;
		// Actions handled: 0 is down, 2 is move and 1 is up; other actions return false.
		switch (paramMotionEvent.getAction())
		{
		case 0:
			if (isInVerticalThumb(paramMotionEvent.getX()))
			{
				setState(ScrollBarState.STATE_DRAG_Y);
			}
			else if (isInHorizontalThumb(paramMotionEvent.getY()))
			{
				setState(ScrollBarState.STATE_DRAG_X);
				break;
			}
			break;
		case 2:
			if (this.state == ScrollBarState.STATE_DRAG_Y)
			{
				int i1 = this.scrollView.getHeight() - this.scrollView.getPaddingTop()
						- this.scrollView.getPaddingBottom();
				// Puts the thumb's bottom edge 10 px below the finger, then clamps the top to
				// between 0 and i1 minus the thumb height.
				int i2 = (int) paramMotionEvent.getY() + 10 - this.verticalThumbSize.y;
				int tempPos;
				if (i2 < 0)
					tempPos = 0;
				else if (this.verticalThumbSize.y + i2 > i1)
					tempPos = (i1 - this.verticalThumbSize.y);
				else
					tempPos = i2;
				// Moves smaller than 2 px are ignored. Example: i1 800, range 2000, thumb 100 and
				// tempPos 350 scroll to 350*1200/700 = 600, the reverse of updatePosition.
				if (Math.abs(this.verticalThumbPos - tempPos) >= 2)
				{
					this.verticalThumbPos = (tempPos + this.scrollView.getPaddingTop());
					if (this.scrollToTouch)
					{
						this.scrollView.scrollTo(0, tempPos * (this.verticalRange - i1)
								/ (i1 - this.verticalThumbSize.y));
					}
				}
				bool = true;
			}
			else if (this.state == ScrollBarState.STATE_DRAG_X)
			{
				int i = this.scrollView.getWidth() - this.scrollView.getPaddingLeft()
						- this.scrollView.getPaddingRight();
				int i2 = (int) paramMotionEvent.getX() + 10 - this.horizontalThumbSize.x;
				int tempPos;
				if (i2 < 0)
					tempPos = 0;
				else if (this.horizontalThumbSize.x + i2 > i)
					tempPos = (i - this.horizontalThumbSize.x);
				else
					tempPos = i2;
				// Same clamping and mapping along x, scrolling the horizontal view instead.
				if (Math.abs(this.horizontalThumbPos - tempPos) >= 2)
				{
					this.horizontalThumbPos = (tempPos + this.scrollView.getPaddingLeft());
					if (this.scrollToTouch)
					{
						this.horizontalView.scrollTo(tempPos * (this.horizontalRange - i)
								/ (i - this.horizontalThumbSize.x), 0);
					}
				}
				bool = true;
			}
			break;
		case 1:
			// On up, lets the dragged view's parent intercept touches again. It then returns to
			// visible, restarts the 1500 ms fade and marks the ranges stale.
			if (this.state == ScrollBarState.STATE_DRAG_Y)
				this.scrollView.requestDisallowInterceptTouchEvent(false);
			else if (this.state == ScrollBarState.STATE_DRAG_X)
				this.horizontalView.requestDisallowInterceptTouchEvent(false);
			if ((this.state == ScrollBarState.STATE_DRAG_Y) || (this.state == ScrollBarState.STATE_DRAG_X))
			{
				setState(ScrollBarState.STATE_VISIBLE);
				bool = true;
				this.handler.removeCallbacks(this.fadeRunnable);
				this.handler.postDelayed(this.fadeRunnable, 1500L);
				resetRanges();
			}
			break;
		}

		return bool;
	}
}
