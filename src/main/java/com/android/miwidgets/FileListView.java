/*
 * GridView for the file listing that installs its own scroll listener and fast scroller, draws the
 * fast scroller over its content, and can show itself with a fade or hide itself. The fast
 * scroller gets first chance at touch and intercept events, and touch can be switched off
 * entirely. fadeIn and hide share one pending show runnable on the view's handler, so hide cancels
 * a show that is still waiting.
 */
package com.android.miwidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.GridView;

import com.android.mixplorer.R;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

public class FileListView extends GridView {
	/**
	 * Scroll state as recorded by GridScrollListener, which both reads and writes it.
	 */
	int scrollState;
	/**
	 * Set while onLayout runs so requestLayout calls made during layout are dropped.
	 */
	private boolean inLayout;
	private boolean touchDisabled;

	public final Handler handler = new Handler();

	public int lastTouchX;

	public int lastTouchY;

	/**
	 * First visible position saved before a reload, restored after it.
	 */
	public int lastPosition;

	FastScroller fastScroller;

	private DirectionChangeListener directionListener;

	private Animation fadeInAnimation;

	private Runnable pendingShow;

	public FileListView(Context context) {
		this(context, null);
	}

	public FileListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FileListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public void initView() {
		FileUtils.a(this);
		setDrawSelectorOnTop(false);
		setSelector(ThemeManager.transparentDrawable);
		setSmoothScrollbarEnabled(false);
		setCacheColorHint(0);
		setTranscriptMode(TRANSCRIPT_MODE_DISABLED);
		setScrollingCacheEnabled(false);
		setWillNotDraw(false);
		setFastScrollEnabled(true);
		setPadding(0, 0, 0, 0);
		setFadingEdgeLength(0);
		setAnimationCacheEnabled(false);
		setClickable(true);
		setLongClickable(true);
		setPersistentDrawingCache(ViewGroup.PERSISTENT_NO_CACHE);
		setAlwaysDrawnWithCacheEnabled(false);
		setChildrenDrawingCacheEnabled(false);
		setChildrenDrawnWithCacheEnabled(false);
		setDrawingCacheEnabled(false);
		// GridScrollListener uses the core count to decide whether loading pauses during flings.
		final int cpuCores = Runtime.getRuntime().availableProcessors();
		Log.d("MiX", "AVAILABLE CORES: " + cpuCores);
		setOnScrollListener(new GridScrollListener(this, cpuCores));
		fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setInterpolator(new AccelerateInterpolator(1.3f));
		fadeInAnimation.setDuration(180);
	}

	public void cancelTouch() {
		// A synthetic cancel event goes through onTouchEvent so the grid and fast scroller abandon
		// any gesture in progress, then it is recycled; with touch disabled it is swallowed.
		MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		if (cancelEvent != null) {
			onTouchEvent(cancelEvent);
			cancelEvent.recycle();
		}
	}

	public void fadeIn() {
		clearAnimation();
		// Drops an earlier pending show so only the latest fadeIn makes the view visible, 180 ms
		// later, matching the animation length.
		handler.removeCallbacks(pendingShow);
		pendingShow = new DelayedShowRunnable(this);
		handler.postDelayed(pendingShow, 180);
		startAnimation(fadeInAnimation);
	}

	public void hide() {
		// Without this, a show still pending from fadeIn would make the view visible again after
		// it was hidden.
		handler.removeCallbacks(pendingShow);
		clearAnimation();
		if (getVisibility() != INVISIBLE) {
			setVisibility(INVISIBLE);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (fastScroller != null) {
			final int scrollY = getScrollY();
			// The canvas is shifted by the scroll offset so the fast scroller stays fixed in view
			// instead of moving with the content.
			if (scrollY != 0) {
				final int saveCount = canvas.save();
				canvas.translate(0, scrollY);
				fastScroller.draw(canvas);
				canvas.restoreToCount(saveCount);
			} else
				fastScroller.draw(canvas);
		}
	}

	/**
	 * Stops a running fling where it is.
	 */
	public void stopScroll() {
		smoothScrollBy(0, 0);
	}

	public void disableTouch() {
		touchDisabled = true;
	}

	public void enableTouch() {
		touchDisabled = false;
	}

	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent e) {
		// With touch disabled nothing is intercepted, and onTouchEvent consumes events without
		// acting on them.
		if (touchDisabled) {
			return false;
		}
		if (fastScroller != null && fastScroller.onInterceptTouchEvent(e)) {
			return true;
		}
		return super.onInterceptTouchEvent(e);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		inLayout = true;
		super.onLayout(changed, left, top, right, bottom);
		inLayout = false;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (fastScroller != null) {
			fastScroller.onSizeChanged(w, h);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent e) {
		if (touchDisabled) {
			return true;
		}
		// Only the X position is recorded here; lastTouchY is not set in this class.
		lastTouchX = (int) e.getX();
		if (fastScroller != null && fastScroller.onTouchEvent(e))
			return true;
		return super.onTouchEvent(e);
	}

	@Override
	public void requestLayout() {
		if (!inLayout) {
			super.requestLayout();
		}
	}

	public void setDirectionChanged(DirectionChangeListener listener) {
		directionListener = listener;
	}

	@Override
	public void setFastScrollEnabled(final boolean e) {
		// Enabling creates the fast scroller only once and hides the standard scroll bar; its
		// drawables are loaded only outside the layout editor. Disabling releases it and restores
		// the scroll bar.
		if (e) {
			if (fastScroller == null) {
				fastScroller = new FastScroller(this);
				if (!isInEditMode()) {
					fastScroller.init(getContext(), ThemeManager.loadDrawable(R.drawable.scroll_thumb_grid, false),
							ThemeManager.loadDrawable(R.drawable.scroll_track_grid, true),
							ThemeManager.loadDrawable(R.drawable.scroll_overlay, false));
				}
				setVerticalScrollBarEnabled(false);
			}
		} else {
			if (fastScroller != null) {
				fastScroller.release();
				fastScroller = null;
				setVerticalScrollBarEnabled(true);
			}
		}
	}

	@Override
	public void setFriction(final float friction) {
		super.setFriction(friction);
	}
}
