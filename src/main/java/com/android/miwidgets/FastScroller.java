/*
 * Tracks a scroll thumb for an AbsListView but does nothing by itself: the owning view must call
 * init, onSizeChanged, onScroll, draw and the touch methods. onScroll moves the thumb to match the
 * list's position. A touch on the thumb starts a drag that moves the list instead. show posts this
 * Runnable on the list, so run later starts the fade, and draw plays it out by invalidating until
 * alpha reaches zero.
 */
package com.android.miwidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

/**
 * Draggable scroll thumb for a list or grid. The owner draws it, feeds it touches and scroll
 * positions; it shows while the list moves and fades out 1.5 s after the last movement.
 */
public class FastScroller implements Runnable {
	private static final long FADE_DELAY = 1500;
	private static final long FADE_DURATION = 200;

	private final AbsListView list;
	private Drawable thumb;
	private Drawable track;
	private Drawable overlay;
	private int thumbWidth;
	private int thumbHeight;
	private int thumbY;
	private int width;
	private int height;
	private boolean left;
	private boolean visible;
	private boolean dragging;
	/**
	 * 0 means no fade is running; otherwise it holds the uptime at which the fade began.
	 */
	private long fadeStart;

	public FastScroller(AbsListView list) {
		this.list = list;
	}

	/**
	 * Track and overlay may be null; the overlay is drawn in the middle of the list while the
	 * thumb is dragged.
	 */
	public void init(Context context, Drawable thumb, Drawable track, Drawable overlay) {
		this.thumb = thumb;
		this.track = track;
		this.overlay = overlay;
		final float density = context.getResources().getDisplayMetrics().density;
		// Falls back to 6 by 48 dp when the drawable has no intrinsic size, which is 12 by 96 px
		// at density 2.
		thumbWidth = thumb != null && thumb.getIntrinsicWidth() > 0 ? thumb.getIntrinsicWidth() : (int) (6 * density);
		thumbHeight = thumb != null && thumb.getIntrinsicHeight() > 0 ? thumb.getIntrinsicHeight() : (int) (48 * density);
		list.invalidate();
	}

	/**
	 * View.SCROLLBAR_POSITION_LEFT puts the thumb on the left edge, anything else on the right.
	 */
	public void setPosition(int position) {
		left = position == View.SCROLLBAR_POSITION_LEFT;
		list.invalidate();
	}

	public void onSizeChanged(int w, int h) {
		width = w;
		height = h;
		// Keeps the thumb inside the new height. A view shorter than the thumb pins it at 0.
		thumbY = Math.min(thumbY, Math.max(0, h - thumbHeight));
	}

	public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// During a drag the thumb follows the finger and ignores the list's own scroll callbacks.
		if (dragging) {
			return;
		}
		// Nothing to scroll when every item fits.
		if (visibleItemCount <= 0 || totalItemCount <= visibleItemCount) {
			visible = false;
			return;
		}
		// A linear map from the first visible item. With height 1000, thumb 100, and the first
		// visible item 45 of 100 with 10 visible, thumbY is 900 * 45 / 90 = 450.
		thumbY = (height - thumbHeight) * firstVisibleItem / (totalItemCount - visibleItemCount);
		thumbY = Math.max(0, Math.min(thumbY, height - thumbHeight));
		show();
	}

	private void show() {
		visible = true;
		fadeStart = 0;
		// Restarts the fade timer, so the thumb fades 1.5 s after the latest call. No timer is
		// posted during a drag, so the thumb stays until the finger lifts.
		list.removeCallbacks(this);
		if (!dragging) {
			list.postDelayed(this, FADE_DELAY);
		}
		list.invalidate();
	}

	@Override
	public void run() {
		// Starts the fade; draw keeps invalidating until it is over.
		fadeStart = SystemClock.uptimeMillis();
		list.invalidate();
	}

	private int thumbLeft() {
		return left ? 0 : width - thumbWidth;
	}

	private boolean isOnThumb(float x, float y) {
		// The touch area reaches one thumb width past each side of the thumb, three widths in all,
		// which makes a thin thumb easier to grab.
		return visible && x >= thumbLeft() - thumbWidth && x <= thumbLeft() + 2 * thumbWidth
				&& y >= thumbY && y <= thumbY + thumbHeight;
	}

	public void draw(Canvas canvas) {
		if (!visible || thumb == null) {
			return;
		}
		int alpha = 255;
		if (fadeStart > 0) {
			final long elapsed = SystemClock.uptimeMillis() - fadeStart;
			// Once 200 ms have passed, the thumb is hidden and no more frames are requested.
			if (elapsed >= FADE_DURATION) {
				visible = false;
				fadeStart = 0;
				return;
			}
			// Alpha falls linearly: 50 ms into the fade it is 255 * 150 / 200 = 191.
			alpha = (int) (255 * (FADE_DURATION - elapsed) / FADE_DURATION);
			// Requests the next frame so the fade keeps moving forward.
			list.invalidate();
		}
		final int x = thumbLeft();
		if (track != null) {
			track.setBounds(x, 0, x + thumbWidth, height);
			track.setAlpha(alpha);
			track.draw(canvas);
		}
		thumb.setBounds(x, thumbY, x + thumbWidth, thumbY + thumbHeight);
		thumb.setAlpha(alpha);
		thumb.draw(canvas);
		if (dragging && overlay != null) {
			final int w = overlay.getIntrinsicWidth();
			final int h = overlay.getIntrinsicHeight();
			final int l = (width - w) / 2;
			final int t = (height - h) / 2;
			overlay.setBounds(l, t, l + w, t + h);
			overlay.draw(canvas);
		}
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Taking the gesture here claims it before the list starts its own scroll.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && isOnThumb(ev.getX(), ev.getY())) {
			startDrag(ev);
			return true;
		}
		return false;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isOnThumb(ev.getX(), ev.getY())) {
					startDrag(ev);
					return true;
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					scrollTo(ev.getY());
					return true;
				}
				return false;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					show();
					return true;
				}
				return false;
		}
		return false;
	}

	private void startDrag(MotionEvent ev) {
		dragging = true;
		show();
		// The list must not take the gesture as its own scroll or click.
		if (list.getParent() != null) {
			list.getParent().requestDisallowInterceptTouchEvent(true);
		}
		scrollTo(ev.getY());
	}

	/**
	 * Puts the thumb centre under y and shows the matching item first.
	 */
	private void scrollTo(float y) {
		final int range = height - thumbHeight;
		thumbY = Math.max(0, Math.min(range, (int) y - thumbHeight / 2));
		final int count = list.getCount();
		if (range > 0 && count > 0) {
			// Maps the thumb's top across the range to an item: range 900, thumbY 450 and 100
			// items give item 50. The min keeps thumbY == range from selecting past the last item.
			list.setSelection(Math.min(count - 1, count * thumbY / range));
		}
		list.invalidate();
	}

	public void release() {
		// Cancels any pending fade start, so it cannot run later.
		list.removeCallbacks(this);
		visible = false;
		dragging = false;
	}
}
