/*
 * Places a content view and a left panel inside one ViewGroup and slides the panel between fully
 * hidden and fully shown, through drags, flings and Scroller animations. The panel's left edge is
 * kept in offsetX, from -drawerWidth when closed to 0 when open. setScrollLeft moves the panel and
 * turns that edge into a 0 to 1 fraction in drawerOffset, which drives listener progress, panel
 * visibility, the scrim over the content and the panel position on relayout. onInterceptTouchEvent
 * decides whether a gesture starts a drag, onTouchEvent follows it and settles it through
 * animateToState, and computeScroll steps the scroller each frame until it snaps to the end state.
 * setPager must be called before any touch or animation, since those paths call
 * pager.isDragging().
 */
package com.android.miwidgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Scroller;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

/**
 * Side drawer that slides a list panel from the left over the content view.
 */
public class MiDrawer extends ViewGroup {

	private ViewGroup listView;
	private ViewGroup contentView;
	private MiPager pager;

	/**
	 * Touches at or above this y never start an edge drag; it starts at -1 and is set by
	 * recalculateBounds once contentView exists.
	 */
	private int topBoundary = -1;
	private int bottomDisableHeight;
	private int handleWidth;
	private int touchSlop;
	private int minFlingVelocity;
	/**
	 * True while the scroller runs, and also set during a drag; isOpen, isClosed, isOpening and
	 * isClosing all combine it with opened or targetOpen.
	 */
	public boolean animating;
	private float edgeWidth;
	private int drawerWidth;
	/**
	 * Open fraction of the panel, 0 when hidden and 1 when fully shown; it sets the scrim alpha
	 * and where onLayout puts the panel.
	 */
	private float drawerOffset;
	private boolean dragging;
	private boolean opened;
	private Scroller scroller;
	private float downX;
	private boolean locked;
	private boolean targetOpen;
	/**
	 * Current left edge of the panel in pixels, kept between -drawerWidth and 0 by onTouchEvent's
	 * clamping.
	 */
	private float offsetX;
	private VelocityTracker velocityTracker;
	private float lastX;
	private Context context;
	private TouchCallback drawerListener;
	private final Paint shadowPaint = new Paint();
	/**
	 * Set only during onLayout so the requestLayout override drops the layout requests that
	 * visibility changes raise mid-layout.
	 */
	private boolean inLayout;

	public MiDrawer(Context context) {
		this(context, null);
	}

	public MiDrawer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MiDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	/**
	 * Used by drawChild: only a panel whose background reports OPAQUE lets the content be clipped
	 * behind it.
	 */
	private static boolean hasOpaqueBackground(View v) {
		final Drawable bg = v.getBackground();
		return bg != null && bg.getOpacity() == PixelFormat.OPAQUE;
	}

	private void init() {
		// Set handle Width
		handleWidth = (int) (64 * context.getResources().getDisplayMetrics().density + 0.5f);

		// Set drawer width
		drawerWidth = context.getResources().getDimensionPixelSize(R.dimen.drawer_width);

		// Set scroller to load special interpolator
		scroller = new Scroller(context, ThemeManager.loadInterpolator(R.anim.drawer_interpolator));

		final ViewConfiguration vc = ViewConfiguration.get(context);

		// Set minimum fling velocity
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();

		// Touch slop
		touchSlop = vc.getScaledTouchSlop();

		// Disable drawing cache
		setAlwaysDrawnWithCacheEnabled(false);
	}

	private int getTopDisableHeight() {
		// Adds up the heights of whichever top bars the settings show, so edge drags cannot start
		// over them.
		return (AppImpl.appSettings.isBottomBar() ? 0 : Dimens.TEXT_SIZE_SMALL)
				+ (AppImpl.appSettings.isShowTabBar() ? Dimens.TEXT_SIZE_LARGE : 0)
				+ (pager != null && pager.headerEnabled ? context.getResources().getDimensionPixelSize(
						R.dimen.category_bar_height)
						: 0);
	}

	private void abortScroll() {
		if (!scroller.isFinished()) {
			scroller.forceFinished(true);
		}
	}

	/**
	 * Listener progress fires only when the value passed through FileUtils.round changes, so
	 * repeated frames at the same position send nothing.
	 */
	private void setDrawerViewOffset(float offset) {
		final float fixed_value = FileUtils.round(offset, 1);
		if (drawerOffset == fixed_value)
			return;
		drawerOffset = fixed_value;
		if (drawerListener != null)
			drawerListener.onProgress(fixed_value);
	}

	private void setListVisibility(int visibility) {
		if (listView.getVisibility() != visibility) {
			listView.setVisibility(visibility);
		}
	}

	/**
	 * The parameter is the new left edge, not a width. With drawerWidth 300 and an edge of -150,
	 * the fraction is (300 - 150) / 300 = 0.5. At exactly 0 the panel is made INVISIBLE.
	 */
	private void setScrollLeft(float drawerWidth) {
		offsetX = drawerWidth;
		if (listView.getLeft() != offsetX) {
			listView.offsetLeftAndRight((int) offsetX - listView.getLeft());
			float offset = (this.drawerWidth + drawerWidth) / (float) this.drawerWidth;
			setDrawerViewOffset(offset);
			setListVisibility(offset == 0.0f ? View.INVISIBLE : View.VISIBLE);

		}
		// Invalidates even when the edge did not move, so the scrim is redrawn on every scroller
		// step.
		postInvalidateCompat();

	}

	@TargetApi(16)
	public void postInvalidateCompat() {
		if (FileUtils.getSdkVersion() >= /* JELLY_BEAN */16) {
			// Available for >= JB
			super.postInvalidateOnAnimation();
		} else
			super.postInvalidate();
	}

	public void recalculateBounds() {
		// Get the top Boundary and edge width
		edgeWidth = Dimens.DIALOG_WIDTH;
		topBoundary = contentView.getTop() + getTopDisableHeight();
		bottomDisableHeight = (AppImpl.appSettings.isBottomBar() ? Dimens.TEXT_SIZE_SMALL : 0)
				+ Dimens.MARGIN_MEDIUM;
	}

	/**
	 * A locked drawer, or a pager mid-drag, ignores the call. Duration is 400 only when moving
	 * toward an end the panel has not reached; opening with animate false, or a move to where it
	 * already is, uses duration 0 and finishes on the next computeScroll. Closing always animates,
	 * whatever animate is. Example: offsetX -300, open: startX -300, dX 300.
	 */
	public void animateToState(boolean animate, boolean open) {
		if (!locked && !pager.isDragging()) {
			abortScroll();

			targetOpen = open;
			animating = true;

			int startX = (int) offsetX;
			int dX = 0;
			int duration = 0;

			if ((animate && targetOpen && offsetX < 0)
					|| (!targetOpen && offsetX > -drawerWidth)) {
				duration = 400;
			}

			if (drawerListener != null)
				drawerListener.onBegin();

			dX = targetOpen ? 0 : -drawerWidth;
			dX -= startX;
			scroller.startScroll(startX, 0, dX, 0, duration);

			postInvalidateCompat();
		}
	}

	public boolean isOpening() {
		return targetOpen && animating;
	}

	public boolean isClosing() {
		return !targetOpen && animating;
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams && super.checkLayoutParams(p);
	}

	@Override
	public void computeScroll() {
		// Does nothing during a drag, so the finger and the scroller never both move the panel.
		if (animating && !dragging) {
			animating = scroller.computeScrollOffset();
			if (animating) {
				setScrollLeft(scroller.getCurrX());
			} else {
				// The scroller has ended: snap to the exact end position and commit opened.
				// Opening reports onEnd and closing reports onCancel, each with an accessibility
				// event.
				opened = targetOpen;
				setScrollLeft(opened ? 0 : -drawerWidth);
				if (targetOpen) {
					listView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
					if (drawerListener != null)
						drawerListener.onEnd();
				} else {
					sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
					if (drawerListener != null)
						drawerListener.onCancel();
				}
			}
		}
	}

	public boolean isClosed() {
		return !opened && !animating;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		final int height = getHeight();
		final int width = getWidth();
		boolean result;

		// Only the content view gets clipping and the scrim; the panel is drawn as is.
		final boolean drawShadow = child == contentView;

		final int save = canvas.save();
		int clipLimit = 0;
		if (drawShadow) {
			// Clip against the opaque region of the sliding pane.
			if (listView.getVisibility() == View.VISIBLE
					&& hasOpaqueBackground(listView) && !(listView.getHeight() < height)) {
				// Content under an opaque, full-height panel is clipped off; the max keeps a panel
				// pushed off-screen from giving a negative clip.
				clipLimit = Math.max(listView.getRight(), 0);
			}
			canvas.clipRect(clipLimit, 0, width, getHeight());
		}

		result = super.drawChild(canvas, child, drawingTime);

		canvas.restoreToCount(save);

		final float alpha = drawerOffset;
		if (alpha > 0 && drawShadow) {
			// The scrim is black with alpha 153 times the open fraction; at 0.5 that is (int) 76.5
			// = 76, so the colour is 0x4C000000.
			final int baseAlpha = (int) (0.6f * 255);
			final int imag = (int) (baseAlpha * alpha);
			final int color = imag << 24;
			shadowPaint.setColor(color);
			canvas.drawRect(clipLimit, 0, width, getHeight(), shadowPaint);
		}

		return result;
	}

	public boolean isOpen() {
		return opened && !animating;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(context, attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		recalculateBounds();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		listView = (ViewGroup) findViewById(R.id.drawer_left);

		// Starts closed: the panel's left moves from 0 to -drawerWidth and it is made invisible.
		// listView must be found first, and recalculateBounds needs contentView, so the order
		// matters.
		setScrollLeft(-drawerWidth);

		contentView = (ViewGroup) findViewById(R.id.drawer_content);
		recalculateBounds();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (locked == true || pager.isDragging()) {
			return false;
		}
		boolean intercept = false;
		lastX = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downX = lastX;
			// A drag can start in three cases: an edge touch (x below edgeWidth, inside the
			// vertical band) while closed; a touch right of the open panel; or a touch on the
			// visible part of a moving panel.
			if ((event.getY() > topBoundary && event.getY() < (getHeight() - bottomDisableHeight)
					&& downX < edgeWidth && !opened)

					|| (downX > drawerWidth && opened)

					|| (downX <= drawerWidth + offsetX &&

					animating)) {
				abortScroll();
				dragging = true;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				final float dx = event.getX() - downX;
				// hypot with 0 is just the absolute horizontal distance, so vertical movement
				// never counts toward the slop.
				double dis = Math.hypot(dx, 0);
				if (dis > touchSlop) {
					intercept = true;
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			dragging = false;
			float planToX = downX;
			lastX = downX = -1;
			// A tap right of an open panel's edge, or a release mid-animation, closes the drawer
			// and consumes the up event.
			if (animating || (opened && planToX > drawerWidth + offsetX)) {
				animateToState(true, false);
				intercept = true;
				break;
			}
			animating = false;
			break;
		}
		return intercept;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		inLayout = true;

		if (contentView.isLayoutRequested()) {
			final MarginLayoutParams contentViewLp = (MarginLayoutParams) contentView.getLayoutParams();
			assert contentViewLp != null;
			// Moving the content changes its top, so the touch bounds are recomputed right after.
			contentView.layout(contentViewLp.leftMargin, contentViewLp.topMargin, contentViewLp.leftMargin
					+ contentView.getMeasuredWidth(), contentViewLp.topMargin
					+ contentView.getMeasuredHeight());

			recalculateBounds();

		}

		if (listView.isLayoutRequested()) {
			final int listWidth = listView.getMeasuredWidth();
			final int listHeight = listView.getMeasuredHeight();
			// The panel's left edge comes from drawerOffset, so a relayout keeps its open
			// fraction; at 0.5 with width 300, childLeft = -150.
			final int childLeft = -listWidth + (int) (listWidth * drawerOffset);

			final MarginLayoutParams listViewLp = (MarginLayoutParams) contentView.getLayoutParams();
			assert listViewLp != null;

			listView.layout(childLeft, listViewLp.topMargin, childLeft + listWidth, listViewLp.topMargin
					+ listHeight);

			final float newOffset = (float) (listWidth + childLeft) / listWidth;
			setDrawerViewOffset(newOffset);
		}

		setListVisibility(drawerOffset > 0 ? View.VISIBLE : View.INVISIBLE);
		inLayout = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(widthSize, heightSize);

		final MarginLayoutParams contentViewLp = (MarginLayoutParams) contentView.getLayoutParams();
		assert contentViewLp != null;
		final int contentWidthSpec = MeasureSpec.makeMeasureSpec(widthSize - contentViewLp.leftMargin
				- contentViewLp.rightMargin, MeasureSpec.EXACTLY);
		final int contentHeightSpec = MeasureSpec.makeMeasureSpec(heightSize - contentViewLp.topMargin
				- contentViewLp.bottomMargin, MeasureSpec.EXACTLY);
		contentView.measure(contentWidthSpec, contentHeightSpec);

		final MarginLayoutParams listViewLp = (MarginLayoutParams) listView.getLayoutParams();
		assert listViewLp != null;
		// handleWidth plus margins counts as used space, so a MATCH_PARENT panel is measured 64dp
		// narrower than this view.
		final int listWidthSpec = getChildMeasureSpec(widthMeasureSpec, handleWidth
				+ listViewLp.leftMargin + listViewLp.rightMargin, listViewLp.width);
		final int listhHeightSpec = getChildMeasureSpec(heightMeasureSpec, listViewLp.topMargin
				+ listViewLp.bottomMargin, listViewLp.height);
		listView.measure(listWidthSpec, listhHeightSpec);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (locked || pager.isDragging())
			return false;

		boolean consume = true;

		// lastX is also set in onInterceptTouchEvent, so the first move after an intercept gets a
		// delta from the last seen point.
		final float dx = event.getX() - lastX;

		lastX = event.getX();

		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
			assert velocityTracker != null;
		}
		velocityTracker.addMovement(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			animating = false;
			boolean opening;
			final VelocityTracker vt = velocityTracker;
			vt.computeCurrentVelocity(1000);
			final float xVel = vt.getXVelocity();
			// A fast fling takes its direction from velocity; otherwise the drawer opens if more
			// than half shown. With drawerWidth 300 and offsetX -100, 200 > 150 opens it.
			if (Math.abs(xVel) > minFlingVelocity) {
				// Fast fling - go in direction of
				// movement
				opening = xVel > 0;
			} else {
				// Settle by offset from center
				opening = offsetX + drawerWidth > drawerWidth / 2;
			}
			opened = !opening ? true : false;

			animateToState(true, opening);

			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging && !animating) {
				animating = true;
			}
			// Moves are clamped to [-drawerWidth, 0]; a move that pushes past an edge already
			// reached returns false so a parent can use the event.
			if (offsetX + dx > 0) {
				if (offsetX != 0) {
					opened = true;
					setScrollLeft(0);
				} else {
					consume = false;
				}
			} else if (offsetX + dx < -drawerWidth) {
				if (offsetX != -drawerWidth) {
					opened = false;
					setScrollLeft(-drawerWidth);
				} else {
					consume = false;
				}
			} else {
				setScrollLeft(offsetX + dx);
			}
			break;
		default:
			consume = false;
		}

		return consume;
	}

	@Override
	public void requestLayout() {
		if (!inLayout) {
			super.requestLayout();
		}
	}

	public void setDrawerListener(TouchCallback listener) {
		this.drawerListener = listener;
	}

	public void setPager(MiPager lv) {
		this.pager = lv;
	}

	/**
	 * A locked drawer stays where it is: no drag or animation opens or closes it.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

}
