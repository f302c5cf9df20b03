/*
 * Pages child views side by side along one axis, with a separator gap between them, and moves
 * between them by finger drag or by an animated Scroller. In landscape with the dual-panel setting
 * on, two half-width pages show at once. onInterceptTouchEvent and onTouchEvent sort each gesture
 * into a horizontal swipe, a vertical pull at the top of the list, or a drag across the header
 * bar; ACTION_UP then picks a fling, a snap or a listener callback. While a drag point is set,
 * moves highlight folder rows, flip pages near screen edges and pass a path to dropListener on
 * release. A header bar drawn from draw() shows byte totals and proportional segment blocks, whose
 * values advanceIndicatorAnimation moves toward their targets while the Timer from
 * startIndicatorAnimation runs.
 */
package com.android.miwidgets;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

/**
 * Each direct child must be a ViewGroup whose first child is a FileListView with a
 * FileListAdapter, because getPageView, applyChildLayoutParams, getTabUris and the drag-and-drop
 * code all cast to that shape.
 */
public final class MiPager extends ViewGroup {

    /**
     * Set in onMeasure to one sixth of the page size along the scroll axis. It is the extra
     * distance a horizontal drag may scroll past the last page when swipe-new-tab is on. Being
     * static, the last instance measured sets it for every instance.
     */
    private static int edgeOverscroll;
    /**
     * Finger X minus downX on each move. In HEADER state downX stays at the press point, so this
     * is the total drag; drawIndicator uses it to push segment edges apart.
     */
    private float dragDeltaX;
    /**
     * Distance pulled down from initialDownY, updated only in VERTICAL state. draw() shows the
     * reveal circle instead of the tab indicator once this exceeds touchSlop.
     */
    private float dragDeltaY;
    private int minFlingVelocity;
    /**
     * Index of the focused page. Every assignment in this class goes through clampPage, so it
     * stays within the child range, and is 0 when there are no children.
     */
    private int currentPage;
    private int maxFlingVelocity;
    private boolean scrollLocked;
    private Drawable pageSeparator;
    /**
     * Lazily copied from pageSeparator in draw() so the second landscape separator can have its
     * own bounds.
     */
    private Drawable pageSeparatorRight;
    private boolean landscape;
    /**
     * Intrinsic width of the separator drawable. onLayout leaves this gap after every page, and
     * every page-stride calculation adds it to the page size.
     */
    private int separatorWidth;
    /**
     * Screen-relative X of the last press, or of the last move during a drag-and-drop. It is
     * compared with half the view width to tell which landscape pane was touched.
     */
    private float rawDownX;
    /**
     * Reference X for horizontal motion. It is reset to the current X on each HORIZONTAL move, so
     * each scroll step is only the movement since the previous event.
     */
    private float downX;
    private float lastY;
    private AccelerateInterpolator interpolator;
    /**
     * Time of the last autoFlipAtEdge attempt. Another attempt within 500 ms is refused.
     */
    private long lastEdgeTime;
    private long dragStartTime;
    private boolean dragTextShown;
    private int highlightColor;
    private int textColor;
    /**
     * Null until startIndicatorAnimation first runs. drawIndicator draws nothing while it is null.
     */
    private Timer indicatorTimer;
    private Drawable categoryBackground;
    private int titleSize;
    private int valueSize;
    private int textPadding;
    /**
     * Denominator for segment widths in drawIndicator. A value of zero or less skips both the text
     * labels and the segments.
     */
    private long totalBytes;
    private long freeBytes;
    private String totalLabel;
    private String freeLabel;
    private int tagPath;
    /**
     * Cleared at the end of every gesture. While true, a downward fling does not call
     * stateListener.onStart.
     */
    boolean flipBlocked;
    private PageChangeListener pageSwipeListener;
    PagerCallback stateListener;
    boolean dragging;
    private FileListView currentPageView;
    private ListFlingScroller dragHelper;
    private int tintColor;
    /**
     * Scales the radius of the reveal circle in draw(). It is the accelerated ratio of pull
     * distance to pullThreshold, so it reaches 1 when the pull equals the threshold.
     */
    private float revealProgress;
    private StringFilter dropListener;
    /**
     * Set once a delayed PagerRunnable has been posted during a pull, so only one is posted per
     * gesture. ACTION_UP and ACTION_CANCEL clear it and remove the posted callback.
     */
    boolean autoFlipPending;
    private boolean initialized;
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private Context context;
    /**
     * Page that computeScroll commits to currentPage once the Scroller finishes; -1 means nothing
     * is pending.
     */
    private int pendingPage = -1;
    private final Paint paint = new Paint();
    /**
     * Insertion order is drawing order, left to right, in drawIndicator. Every iteration locks the
     * set itself, and clearSegments swaps in a new set rather than emptying this one.
     */
    private Set segments = new LinkedHashSet();
    private final Handler handler = new Handler();
    /**
     * -1 until the first VERTICAL move on a laid-out view computes the pull distance that
     * completes the reveal.
     */
    private float pullThreshold = -1f;
    /**
     * Finger count recorded on each intercepted move. It multiplies scroll steps and the number of
     * pages a fling or snap jumps.
     */
    private int pointerCount = 1;
    private TouchAxis touchState = TouchAxis.IDLE;
    /**
     * Page size along the scroll axis from the previous onMeasure. A change after the first
     * measure triggers a jump back to the focused page.
     */
    private int lastMeasuredSize = -1;
    /**
     * -1000 marks the value as unset. The first draw() replaces it with the current scroll Y, and
     * the header, indicator and shadow are drawn at that fixed Y from then on.
     */
    private int indicatorY = -1000;
    /**
     * Chooses between the X and Y branches in scrollToPage, onLayout and onMeasure.
     */
    private boolean horizontal = true;
    /**
     * While false, updateDropHighlight highlights nothing. An edge auto-flip clears it, and it is
     * set again when a page is committed or chosen.
     */
    private boolean dragEnabled = true;
    private int highlightedPosition = -1;
    /**
     * Non-null only while an external drag-and-drop runs. It turns on edge flipping, row
     * highlighting, the drop callback and the floating badge.
     */
    private Point dragPoint;
    private String dragText;
    private float dragTextWidth;
    /**
     * While true, onInterceptTouchEvent passes every event to the children and onTouchEvent
     * consumes events without acting on them.
     */
    private boolean touchLocked;
    private int touchSlop;
    private float touchX;
    private float touchY;
    private float initialDownY;
    /**
     * Running sums of the absolute offsets from the press point, one per intercepted move. Their
     * ratio decides whether a gesture counts as horizontal.
     */
    private float verticalTravel;
    private float horizontalTravel;
    public boolean headerEnabled;
    /**
     * Tab indicator height, plus the category bar height when the header is on. It becomes the top
     * margin of every page and the lower edge of the header touch zone.
     */
    private int topPadding;

    public MiPager(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        this.context = ctx;
        init();
    }

    /**
     * Drops two characters at a time from the end until the text fits availableWidth or is three
     * characters or shorter. For example, "abcdefg" that never fits becomes "abcde" and then
     * "abc". No ellipsis mark is added.
     */
    private String ellipsize(String input, int availableWidth, Paint paint) {
        String result = input;
        while (result.length() - 2 > 1 && paint.measureText(result) > availableWidth) {
            result = result.substring(0, result.length() - 2);
        }
        return result;
    }

    /**
     * AccelerateInterpolator with factor 1.5 returns the input cubed. A pull of half the threshold
     * therefore gives 0.125, and a full threshold gives 1.
     */
    void updateRevealProgress(float dragDistance) {
        this.revealProgress = this.interpolator.getInterpolation(dragDistance / this.pullThreshold);
    }

    /**
     * A duration of -1 makes scrollToPage scale the animation length with the distance to travel.
     */
    private void smoothScrollToPage(int targetPage, int overridePage) {
        this.scrollToPage(targetPage, overridePage, -1);
    }

    /**
     * Starts a Scroller animation to targetPage and records overridePage as the page computeScroll
     * will commit. The two can differ, as in the landscape edge flip, where the view scrolls to
     * one page but focus moves to the next.
     */
    private void scrollToPage(int targetPage, int overridePage, int scrollDuration) {
        int clamped = this.clampPage(targetPage);
        this.pendingPage = this.clampPage(overridePage);
        // One page stride is the page size plus the separator. In landscape each step moves half a
        // stride, because two pages share the screen.
        int pw = (this.horizontal ? this.getWidth() : this.getHeight()) + this.separatorWidth;
        if (this.landscape) {
            pw /= 2;
        }
        int delta = clamped * pw - (this.horizontal ? this.getScrollX() : this.getScrollY());
        // A full stride takes 500 ms. Example: width 1080 and separator 8 give a stride of 1088;
        // going from scrollX 0 to page 2 means a delta of 2176 and a duration of 1000 ms.
        int duration = scrollDuration >= 0 ? scrollDuration : (int) ((float) Math.abs(delta) / (float) pw * 500.0f);
        if (this.horizontal) {
            this.scroller.startScroll(this.getScrollX(), 0, delta, 0, duration);
        } else {
            this.scroller.startScroll(0, this.getScrollY(), 0, delta, duration);
        }
        // Redrawing leads the framework to call computeScroll, which drives the Scroller frame by
        // frame.
        this.invalidate();
    }

    /**
     * Draws the header bar across the visible width, from below the tab indicator down to
     * topPadding. The background is drawn whenever a timer exists and the header is on; the
     * free/total text and the segments need totalBytes above zero.
     */
    private void drawIndicator(Canvas canvas, int scrollX, int indicatorOffset, int width) {
        if (this.indicatorTimer == null || !this.headerEnabled) {
            return;
        }
        // The bar's vertical position follows the indicatorY passed in, so it stays at the Y
        // captured on the first draw.
        Rect bar = new Rect(scrollX, this.getIndicatorHeight() + indicatorOffset, scrollX + width, this.topPadding + indicatorOffset);
        this.categoryBackground.setBounds(bar);
        this.categoryBackground.draw(canvas);
        if (this.totalBytes <= 0) {
            return;
        }
        // Draw total/free labels
        paint.setColor(Color.WHITE);
        paint.setTextSize(this.titleSize);
        String labelSummary = freeLabel + "/" + totalLabel;
        canvas.drawText(labelSummary, bar.right - paint.measureText(labelSummary) - textPadding, bar.top + titleSize, paint);
        paint.setTextSize(this.valueSize);
        labelSummary = FileUtils.formatSize(freeBytes) + "/" + FileUtils.formatSize(totalBytes);
        canvas.drawText(labelSummary, bar.right - paint.measureText(labelSummary) - textPadding, bar.top + titleSize + valueSize, paint);

        // Draw usage segments
        synchronized (this.segments) {
            // Segments are laid end to end from the left edge of the visible area, in set order.
            int accumulated = scrollX;
            for (PageState segment : (Set<PageState>) this.segments) {
                // The value shown is the animated endTime capped at the segment's startTime, and
                // the count is currentValue capped at endValue. Both grow in
                // advanceIndicatorAnimation.
                long displayValue = segment.endTime < segment.startTime ? segment.endTime : segment.startTime;
                long displayTotal = segment.currentValue < segment.endValue ? segment.currentValue : segment.endValue;
                if (this.totalBytes <= 0) {
                    break;
                }
                // Width is in proportion to totalBytes, but never less than Dimens.SPACING_XL.
                // Example: a width of 1000, a value of 250 and a total of 1000 give 250 px.
                int barWidth = Math.max(Dimens.SPACING_XL, (int) (width * displayValue / this.totalBytes));
                if (barWidth > 0) {
                    bar.left = accumulated;
                    bar.right = accumulated + barWidth;
                    // While the header is being dragged, each edge on the drag side of the press
                    // point moves by dragDeltaX and then is clipped to the visible area. With a
                    // drag of +40 from X 300, edges right of 300 move 40 px right, so the segment
                    // under the finger widens by 40.
                    if (this.touchState == TouchAxis.HEADER) {
                        if (this.dragDeltaX > 0 && bar.left > scrollX + this.downX || this.dragDeltaX <= 0 && bar.left < scrollX + this.downX) {
                            bar.left += (int) this.dragDeltaX;
                        }
                        if (this.dragDeltaX > 0 && bar.right > scrollX + this.downX || this.dragDeltaX <= 0 && bar.right < scrollX + this.downX) {
                            bar.right += (int) this.dragDeltaX;
                        }
                        bar.left = Math.max(scrollX, bar.left);
                        bar.right = Math.min(this.getWidth() + scrollX, bar.right);
                    }
                    // Segments that end at or before the left edge of the visible area are
                    // skipped, but they still advance the running offset.
                    if (bar.right > scrollX) {
                        segment.thumb.setBounds(bar);
                        segment.thumb.draw(canvas);
                        paint.setTextSize(titleSize);
                        canvas.drawText(ellipsize(segment.title, bar.right - bar.left, paint), bar.left + textPadding, bar.top + titleSize, paint);
                        paint.setTextSize(valueSize);
                        String sizeLabel = FileUtils.formatSize(displayValue);
                        // A negative endValue means no count is shown. Otherwise the capped count
                        // is added in parentheses as a plain number.
                        if (segment.endValue >= 0) {
                            sizeLabel += " (" + displayTotal + ")";
                        }
                        canvas.drawText(ellipsize(sizeLabel, bar.right - bar.left, paint), bar.left + textPadding, bar.top + titleSize + valueSize, paint);
                    }
                    accumulated += barWidth;
                }
            }
        }
    }

    /**
     * When resetScroller is true, dragHelper is stopped before the highlight is removed. A
     * highlight exists only when highlightedPosition is not -1.
     */
    private void clearHighlight(boolean resetScroller) {
        if (resetScroller) {
            this.dragHelper.stop();
        }
        if (this.highlightedPosition != -1) {
            this.highlightedPosition = -1;
            ((FileListAdapter) this.currentPageView.getAdapter()).setFocusPosition(-1);
            this.currentPageView.invalidateViews();
        }
    }

    /**
     * Clamps pageIndex into the child range: with 5 children, -1 becomes 0 and 7 becomes 4. With
     * no children the result is 0.
     */
    private int clampPage(int pageIndex) {
        return Math.max(0, Math.min(pageIndex, this.getChildCount() - 1));
    }

    /**
     * Landscape only. If the touch, in content coordinates, lies past the focused pane's right or
     * left edge, focus moves to the neighbouring pane. It returns true whenever an edge is
     * crossed, even when clamping leaves currentPage unchanged at the first or last page.
     */
    private boolean advanceAtEdge(float touchXRaw) {
        if (!this.landscape) {
            return false;
        }
        // Raw screen X plus scrollX gives the touch position in content coordinates, which can
        // then be compared with the child's layout bounds.
        if ((float) this.getScrollX() + touchXRaw > (float) this.getChildAt(this.currentPage).getRight()) {
            this.currentPage = this.clampPage(this.currentPage + 1);
            this.selectPage(this.currentPage);
            return true;
        }
        if ((float) this.getScrollX() + touchXRaw < (float) this.getChildAt(this.currentPage).getLeft()) {
            this.currentPage = this.clampPage(this.currentPage - 1);
            this.selectPage(this.currentPage);
            return true;
        }
        return false;
    }

    /**
     * Moves currentPageView to the page and notifies the swipe listener. During a drag it first
     * drops the row highlight without stopping dragHelper.
     */
    private void selectPage(int pageIndex) {
        if (this.dragPoint != null) {
            this.clearHighlight(false);
        }
        this.currentPageView = (FileListView) this.getPageView(pageIndex);
        if (this.pageSwipeListener != null) {
            this.pageSwipeListener.onPageSelected(pageIndex);
        }
        this.invalidate();
    }

    /**
     * Flips to the neighbouring page when a drag-and-drop finger sits within 50 px of a screen
     * edge. Attempts are limited to one per 500 ms. It does nothing without a dropListener, or
     * when the target page's adapter still needs a query.
     */
    private boolean autoFlipAtEdge(int touchX) {
        long now = System.currentTimeMillis();
        // lastEdgeTime is updated before the dropListener check, so any call inside the window
        // counts as an attempt.
        if (this.lastEdgeTime >= now - 500L) {
            return false;
        }
        this.lastEdgeTime = now;
        if (this.dropListener == null) {
            return false;
        }
        // touchX here is the raw screen X passed from onTouchEvent, compared with the view width.
        if (touchX > this.getWidth() - 50) {
            if (this.currentPage < this.getChildCount() - 1) {
                int nextPage = this.clampPage(this.currentPage + 1);
                FileListView nextList = (FileListView) this.getPageView(nextPage);
                if (!((FileListAdapter) nextList.getAdapter()).isNeedsQuery()) {
                    this.dragEnabled = false;
                    this.clearHighlight(true);
                    // In landscape the scroll aims at currentPage's position while focus is
                    // committed to nextPage. In portrait both are nextPage.
                    int targetPage = this.landscape ? this.currentPage : nextPage;
                    this.smoothScrollToPage(targetPage, nextPage);
                    return true;
                }
            }
        } else if (touchX < 50 && this.currentPage > 0) {
            // Same rule toward the previous page. Highlighting stays off until computeScroll
            // commits the page.
            int prevPage = this.clampPage(this.currentPage - 1);
            FileListView prevList = (FileListView) this.getPageView(prevPage);
            if (!((FileListAdapter) prevList.getAdapter()).isNeedsQuery()) {
                this.dragEnabled = false;
                this.clearHighlight(true);
                this.smoothScrollToPage(prevPage, prevPage);
                return true;
            }
        }
        return false;
    }

    /**
     * Zero when the settings hide the tab indicator. Otherwise it is the themed indicator's
     * intrinsic height.
     */
    private int getIndicatorHeight() {
        return AppImpl.appSettings.isTabIndicatorHidden() ? 0 : ThemeManager.getTabIndicator().getIntrinsicHeight();
    }

    /**
     * Must run again whenever headerEnabled changes, followed by applyChildLayoutParams, so that
     * the page margins follow.
     */
    private void updateTopPadding() {
        this.topPadding = this.getIndicatorHeight();
        if (this.headerEnabled) {
            this.topPadding += this.context.getResources().getDimensionPixelSize(R.dimen.category_bar_height);
        }
    }

    /**
     * Finds currentPageView on first use. Returns true when the list shows position 0 with its
     * first row flush against the list's top padding, or has no rows.
     */
    private boolean isAtTop() {
        if (this.currentPageView == null) {
            this.currentPageView = (FileListView) this.getPageView(this.currentPage);
            this.dragEnabled = true;
        }
        View firstChild = this.currentPageView.getChildAt(0);
        assert firstChild != null;
        return this.currentPageView.getFirstVisiblePosition() == 0 &&
               (this.currentPageView.getChildCount() == 0 || firstChild.getTop() == this.currentPageView.getPaddingTop());
    }

    /**
     * Highlights the folder row under the finger during drag-and-drop. Any other row, a touch
     * outside the list, or a disabled drag clears the highlight; an unchanged position is left
     * alone.
     */
    private void updateDropHighlight() {
        int listX = (int) this.touchX;
        // In landscape a touch past the first pane's width is moved into the right pane's
        // coordinates. Example: a pane width of 540 and touchX 700 give 160.
        if (this.landscape && listX > this.currentPageView.getWidth()) {
            listX -= this.currentPageView.getWidth();
        }
        int position = this.currentPageView.pointToPosition(listX, (int) this.touchY);
        // pointToPosition can match rows outside the list's vertical span, so a touch above or
        // below the list counts as no row.
        if (this.touchY > (float) this.currentPageView.getBottom() || this.touchY < (float) this.currentPageView.getTop()) {
            position = -1;
        }
        if (position >= 0 && position < this.currentPageView.getCount()) {
            if (this.highlightedPosition != position) {
                if (this.dragEnabled) {
                    FileListAdapter adapter = (FileListAdapter) this.currentPageView.getAdapter();
                    FileItem item = adapter.getItemAt(position);
                    if (item != null && item.isDirectory()) {
                        this.highlightedPosition = position;
                        adapter.setFocusPosition(this.highlightedPosition);
                        this.currentPageView.invalidateViews();
                        return;
                    }
                }
                this.clearHighlight(false);
            }
        } else {
            this.clearHighlight(false);
        }
    }

    /**
     * One animation step. Each segment's endTime grows by startValue and its currentValue by
     * duration. Once endTime reaches startTime, both snap to their targets and the segment counts
     * as done. When every segment is done in the same pass, the timer is stopped. With steps of
     * one thirtieth of the target, a segment finishes in about 30 steps.
     */
    final void advanceIndicatorAnimation() {
        if (this.indicatorTimer != null) {
            int completedCount = 0;
            synchronized (this.segments) {
                for (PageState segment : (Set<PageState>) this.segments) {
                    segment.endTime += segment.startValue;
                    segment.currentValue += segment.duration;
                    if (segment.endTime >= segment.startTime) {
                        segment.endTime = segment.startTime;
                        segment.currentValue = segment.endValue;
                        completedCount++;
                        // Finished segments are snapped and counted again on each pass, so the
                        // count equals the set size only when all of them are finished.
                        if (completedCount >= this.segments.size()) {
                            this.indicatorTimer.cancel();
                            this.indicatorTimer.purge();
                            break;
                        }
                    }
                }
            }
            // postInvalidate can be called from any thread, so this method does not need the UI
            // thread.
            this.postInvalidate();
        }
    }

    /**
     * Every page's list gets the same match-parent FrameLayout params. The top margin of
     * topPadding places the list below the tab indicator and the header bar.
     */
    private void applyChildLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        params.gravity = 0;
        params.setMargins(0, this.topPadding, 0, 0);
        int count = this.getChildCount();
        for (int i = 0; i < count; ++i) {
            this.getPageView(i).setLayoutParams(params);
        }
    }

    /**
     * The highlight is cleared and auto-scroll stopped first. A directory under the finger
     * receives its path; otherwise the current list's path is used unless it is a root
     * path.
     */
    private void finishDrag() {
        this.clearHighlight(true);
        // Only a drag that is still active produces a drop. Clearing dragPoint first makes the
        // drop fire once, even if a cancel follows.
        if (this.dragPoint != null) {
            this.dragPoint = null;
            if (this.dropListener != null) {
                FileListAdapter adapter = (FileListAdapter) this.currentPageView.getAdapter();
                // Same landscape mapping into the right pane as updateDropHighlight, so the drop
                // lands on the row that was highlighted.
                int listX = (int) this.touchX;
                if (this.landscape && listX > this.currentPageView.getWidth()) {
                    listX -= this.currentPageView.getWidth();
                }
                int position = this.currentPageView.pointToPosition(listX, (int) this.touchY);
                // An index outside the adapter's range counts as no row, and the drop falls back
                // to the current list's path.
                FileItem item = position >= 0 && position < this.currentPageView.getCount() ? adapter.getItemAt(position) : null;
                if (item != null && item.isDirectory()) {
                    this.dropListener.accept(item.getPath());
                } else if (!FileUtils.isRootPath(adapter.getPath())) {
                    this.dropListener.accept(adapter.getPath());
                }
            }
            this.invalidate();
        }
    }

    /**
     * Based on screen width rather than this view's width. In landscape the separator is taken out
     * first and the rest halved. Example: screen 1920, separator 8 and paddings of 16 each give
     * 956 - 32 = 924.
     */
    public int getPageWidth(FileListView view) {
        return this.landscape ? (AppImpl.getScreenSize().x - this.separatorWidth) / 2 - (view.getPaddingLeft() + view.getPaddingRight()) : AppImpl.getScreenSize().x - (view.getPaddingLeft() + view.getPaddingRight());
    }

    /**
     * Returns the first child of the page container at pageIndex, which the rest of the class
     * treats as the page's FileListView.
     */
    public View getPageView(int pageIndex) {
        ViewGroup page = (ViewGroup) this.getChildAt(pageIndex);
        assert page != null;
        return page.getChildAt(0);
    }

    /**
     * Reads theme colours, drawables, dimensions, fling limits and the landscape mode once.
     * headerEnabled is still false here, so topPadding starts as just the indicator height.
     */
    public void init() {
        this.setWillNotDraw(false);
        // The tint for the pull-down reveal circle comes from the theme, with a fallback colour
        // adjusted from the highlight colour.
        this.tintColor = ThemeManager.getColor(ThemeKey.TINT_TAB_INDICATOR, FileUtils.colorToHex(FileUtils.adjustColor(ThemeManager.getColor(ThemeKey.HIGHLIGHT), true, true), true, true));
        this.interpolator = new AccelerateInterpolator(1.5f);
        this.dragHelper = new ListFlingScroller();
        this.highlightColor = ThemeManager.getColor(ThemeKey.HIGHLIGHT);
        this.textColor = ThemeManager.getColor(ThemeKey.TEXT_GRID_PRIMARY);
        // Dual-pane layout needs both landscape orientation (value 2) and the dual-panel setting.
        this.landscape = this.context.getResources().getConfiguration().orientation == 2 && AppImpl.appSettings.isDualPanel();
        this.categoryBackground = ThemeManager.loadDrawable(R.drawable.category_bg, true);
        this.totalLabel = StringResources.getPlainString(R.string.total);
        this.freeLabel = StringResources.getPlainString(R.string.free);
        this.titleSize = this.context.getResources().getDimensionPixelSize(R.dimen.category_title_size);
        this.valueSize = this.context.getResources().getDimensionPixelSize(R.dimen.category_value_size);
        this.textPadding = this.context.getResources().getDimensionPixelSize(R.dimen.size_5);
        this.paint.setAntiAlias(true);
        this.pageSeparator = ThemeManager.loadDrawable(R.drawable.page_separator, true);
        // A tiling bitmap repeats over the full-height bounds that draw() gives the separator,
        // instead of stretching.
        if (this.pageSeparator instanceof BitmapDrawable) {
            ((BitmapDrawable) this.pageSeparator).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        // The separator's intrinsic width fixes the gap in layout and in every scroll stride, so
        // the drawable must be loaded before any measuring.
        this.separatorWidth = this.pageSeparator.getIntrinsicWidth();
        this.setPersistentDrawingCache(2);
        this.setChildrenDrawingCacheEnabled(true);
        this.setAlwaysDrawnWithCacheEnabled(true);
        this.updateTopPadding();
        this.scroller = new Scroller(this.context, ThemeManager.loadInterpolator(R.anim.pager_interpolator));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        // The minimum fling speed is 100 dp per second, converted to pixels with the display
        // density.
        this.minFlingVelocity = (int) (displayMetrics.density * 100.0f);
        ViewConfiguration viewConfig = ViewConfiguration.get(this.context);
        this.touchSlop = viewConfig.getScaledTouchSlop();
        this.maxFlingVelocity = viewConfig.getScaledMaximumFlingVelocity();
        this.setVerticalFadingEdgeEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        FileUtils.setBackground(this, ThemeManager.loadDrawable(R.drawable.container_bg, true));
        this.setPadding(0, 0, 0, 0);
    }

    /**
     * Stores the header totals, resets each segment's progress to zero with step sizes of one
     * thirtieth of its targets, and starts a new Timer at a fixed 40 ms period. Example: startTime
     * 3000 gives a step of 100 and finishes in 30 ticks, about 1.2 s.
     */
    public synchronized void startIndicatorAnimation(int tagPath, long totalBytes, long freeBytes, Thread taskHandle) {
        this.tagPath = tagPath;
        this.totalBytes = totalBytes;
        this.freeBytes = freeBytes;

        synchronized (this.segments) {
            for (PageState segment : (Set<PageState>) this.segments) {
                // If taskHandle is interrupted during the reset, the method returns before any
                // timer is cancelled or created. The totals are already stored by then.
                if (taskHandle.isInterrupted()) {
                    return;
                }
                segment.endTime = 0L;
                segment.startValue = segment.startTime / 30L;
                segment.currentValue = 0L;
                segment.duration = segment.endValue / 30L;
            }
        }

        // A running timer is stopped before being replaced, so only one timer ticks the segments.
        if (this.indicatorTimer != null) {
            this.indicatorTimer.cancel();
            this.indicatorTimer.purge();
        }
        this.indicatorTimer = new Timer();
        this.indicatorTimer.scheduleAtFixedRate(new PagerAutoScrollTask(this), 0L, 40L);
    }

    /**
     * Updates the dual-pane flag and tells stateListener. Measuring picks up the new mode, because
     * onMeasure reads landscape.
     */
    public void applyConfiguration(Configuration config) {
        this.landscape = config.orientation == 2 && AppImpl.appSettings.isDualPanel();
        if (this.stateListener != null) {
            this.stateListener.onActiveChanged(this.landscape);
        }
    }

    /**
     * Targets stay as given; startIndicatorAnimation later resets the running values and step
     * sizes.
     */
    public synchronized void addSegment(Drawable thumb, String title, long startTime, long endValue) {
        PageState segment = new PageState(this);
        segment.thumb = thumb;
        segment.title = title;
        segment.startTime = startTime;
        segment.endValue = endValue;
        this.segments.add(segment);
    }

    /**
     * Clamps and focuses the page and tells the swipe listener. Before the first measure it
     * returns false without scrolling, leaving onMeasure to scroll to currentPage.
     */
    public boolean setPage(int pageIndex, boolean animate) {
        this.currentPage = this.clampPage(pageIndex);
        this.currentPageView = (FileListView) this.getPageView(this.currentPage);
        this.dragEnabled = true;

        if (this.pageSwipeListener != null) {
            this.pageSwipeListener.onPageScrollStateChanged(this.currentPage);
        }

        if (!this.initialized) {
            return false;
        }

        // An animated change always takes 500 ms and commits the same page.
        if (animate) {
            this.scrollToPage(this.currentPage, this.currentPage, 500);
        } else {
            int scrollX;
            // In landscape each page is half a stride further. The last page is pulled back by
            // half a stride so it shows as the right pane. Example: width 1920, separator 8, 4
            // pages, page 3: 2892 - 964 = 1928, which shows pages 2 and 3.
            if (this.landscape) {
                scrollX = this.currentPage * (this.getWidth() + this.separatorWidth) / 2;
                if (this.currentPage == this.getChildCount() - 1) {
                    scrollX -= (this.getWidth() + this.separatorWidth) / 2;
                }
            } else {
                scrollX = this.currentPage * (this.getWidth() + this.separatorWidth);
            }
            this.scrollTo(scrollX, 0);
        }
        this.invalidate();
        return true;
    }

    /**
     * Applies the shared layout params again to every page, so a newly added page gets the same
     * top margin.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        this.applyChildLayoutParams();
    }

    /**
     * Compares the last raw press X with half the view width.
     */
    public boolean isTouchOnRightHalf() {
        return this.rawDownX > (float) (this.getWidth() / 2);
    }

    public boolean isLandscape() {
        return this.landscape;
    }

    /**
     * While the Scroller runs, each frame applies its position and asks for another frame. After
     * it finishes, the pending page is committed once and pendingPage returns to -1.
     */
    @Override
    public void computeScroll() {
        if (this.scroller.computeScrollOffset()) {
            this.scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
            this.postInvalidate();
        } else if (this.pendingPage != -1) {
            int targetPage = this.clampPage(this.pendingPage);
            boolean changed = this.currentPage != targetPage;
            this.currentPage = targetPage;
            this.currentPageView = (FileListView) this.getPageView(targetPage);
            this.dragEnabled = true;
            // onPageSelected fires only when the committed page differs from the one focused
            // before.
            if (this.pageSwipeListener != null && changed) {
                this.pageSwipeListener.onPageSelected(targetPage);
            }
            this.pendingPage = -1;
        }
    }

    /**
     * True once the first measure has placed the pages.
     */
    public boolean isReady() {
        return this.initialized;
    }

    /**
     * In landscape two pages fit on screen, so up to two children count as one screen.
     */
    public boolean isSinglePage() {
        return this.getChildCount() <= (this.isLandscape() ? 2 : 1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Draws the floating drag badge over the children. It stays hidden for a set delay after
        // setDragContains, then stays visible until the next call.
        if (this.dragPoint != null) {
            // Switch to drag-mode text rendering after brief delay
            if (this.dragTextShown ||
                System.currentTimeMillis() > this.dragStartTime + 0x2BC) {
                this.dragTextShown = true;
                int boxSize = Dimens.TEXT_SIZE_SMALL;
                // The square is centred horizontally on the finger and drawn two box heights above
                // it. scrollX is added because the canvas is in content coordinates.
                int left = (int) this.touchX + this.getScrollX() - boxSize / 2;
                int top = (int) this.touchY - boxSize * 2;
                paint.setColor(this.highlightColor);
                paint.setAlpha(235);
                canvas.drawRect(left, top, left + boxSize, top + boxSize, paint);
                paint.setColor(this.textColor);
                paint.setAlpha(255);
                paint.setTextSize(Dimens.ICON_SIZE_TINY);
                // dragTextWidth was measured at this same text size in setDragContains, so the
                // text is centred in the box.
                canvas.drawText(this.dragText, left + ((float) boxSize - this.dragTextWidth) / 2.0f, (float) (top + boxSize / 2), paint);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int scrollX = this.getScrollX();
        // The scroll Y at the first draw becomes the fixed Y for the shadow, header and indicator.
        if (this.indicatorY == -1000) {
            this.indicatorY = this.getScrollY();
        }

        int pageW = this.getWidth();
        int childCount = this.getChildCount();

        // Draw top shadow for header area
        if (FileUtils.getSdkVersion() >= 9 && ThemeManager.backgroundDim >= 100) {
            // The top bar shadow is drawn only on SDK 9 and above, and only when the theme's
            // background dim is at least 100.
            ThemeManager.getBarShadowTop().setBounds(scrollX, indicatorY, this.getWidth() + scrollX, indicatorY + ThemeManager.getBarShadowTop().getMinimumHeight());
            ThemeManager.getBarShadowTop().draw(canvas);
        }

        this.drawIndicator(canvas, scrollX, this.indicatorY, pageW);

        // Tab indicator, or the reveal animation while pulling down
        if (this.touchState == TouchAxis.HORIZONTAL || !this.dragging || this.dragDeltaY <= (float)this.touchSlop) {
            if (!AppImpl.appSettings.isTabIndicatorHidden() && childCount > 1 && this.getIndicatorHeight() > 0) {
                // The indicator is one child-count fraction of the width, and it moves along the
                // same fraction of the scroll range. Example: pageW 1080, separator 8, 3 children,
                // scrollX 1088 give a position of 360, so it sits in the second third.
                int indicatorW = pageW / childCount;
                int position = (int) ((float) (scrollX * pageW) / (float) ((this.separatorWidth + pageW) * childCount));
                int indicatorLeft = position + scrollX;
                // In landscape, a touch on the right half shifts the indicator one slot right, to
                // mark the right pane.
                if (this.landscape && this.rawDownX > (float) (this.getWidth() / 2)) {
                    indicatorLeft += indicatorW;
                }
                ThemeManager.getTabIndicator().setBounds(indicatorLeft, this.indicatorY, indicatorW + indicatorLeft, this.indicatorY + this.getIndicatorHeight());
                ThemeManager.getTabIndicator().draw(canvas);
            }
        } else {
            // The reveal circle shows only while pulling vertically past touchSlop. It is centred
            // in the indicator strip, grows to half the width times revealProgress, and is clipped
            // to the strip.
            int cx = pageW / 2 + scrollX;
            int cy = this.indicatorY + ThemeManager.getTabIndicator().getIntrinsicHeight() / 2;
            int save = canvas.save();
            canvas.clipRect(scrollX, this.indicatorY, scrollX + pageW, this.indicatorY + ThemeManager.getTabIndicator().getIntrinsicHeight());
            this.paint.setColor(this.tintColor);
            canvas.drawCircle((float) cx, (float) cy, (float) (pageW / 2) * this.revealProgress, this.paint);
            canvas.restoreToCount(save);
        }

        // Draw page separators
        if (childCount > 1 && this.separatorWidth > 0) {
            // The remainder is how far scrollX sits past the last page start, so currentLeft is
            // the right edge of that page. Example: pageW 1080, separator 8, scrollX 500 put the
            // separator at X 1080.
            int totalSeparators = pageW + this.separatorWidth;
            int remainder = scrollX % totalSeparators;
            int currentLeft = pageW + scrollX - remainder;

            // The separator is drawn only mid-scroll, when the remainder is non-zero, and not
            // beyond the last page.
            if (remainder != 0 && scrollX < totalSeparators * (childCount - 1)) {
                this.pageSeparator.setBounds(currentLeft, this.topPadding, this.separatorWidth + currentLeft, this.getBottom());
                this.pageSeparator.draw(canvas);
            }

            // Landscape double-pane: extra separator on the other side
            if (this.landscape) {
                int altLeft;
                // The second landscape separator sits half a stride to the left of currentLeft
                // when the remainder is at most half a page, and half a stride to the right
                // otherwise.
                if (remainder <= pageW / 2) {
                    altLeft = currentLeft - (pageW + this.separatorWidth) / 2;
                } else {
                    altLeft = (pageW + this.separatorWidth) / 2 + currentLeft;
                }
                if (this.pageSeparatorRight == null) {
                    this.pageSeparatorRight = ThemeManager.copyDrawable(this.pageSeparator);
                }
                this.pageSeparatorRight.setBounds(altLeft, this.topPadding, this.separatorWidth + altLeft, this.getBottom());
                this.pageSeparatorRight.draw(canvas);
            }
        }
    }

    /**
     * Stops the timer and starts a fresh empty segment set. The cancelled timer stays non-null, so
     * drawIndicator still draws the bar background and labels.
     */
    public synchronized void clearSegments() {
        if (this.indicatorTimer != null) {
            this.indicatorTimer.cancel();
            this.indicatorTimer.purge();
        }
        this.segments = new LinkedHashSet<>();
    }

    public boolean isHeaderEnabled() {
        return this.headerEnabled;
    }

    /**
     * Toggles the header and returns its new state. Padding and page margins are recomputed, and
     * segments and their timer are dropped when the header turns off.
     */
    public boolean notifyItemChanged() {
        this.headerEnabled = true ^ this.headerEnabled;
        this.updateTopPadding();
        if (!this.headerEnabled) {
            this.clearSegments();
        }
        this.applyChildLayoutParams();
        return this.headerEnabled;
    }

    public int getFocusedPage() {
        return this.currentPage;
    }

    /**
     * Collects each page adapter's path in page order.
     */
    public List getTabUris() {
        List uris = new ArrayList<>();
        int count = this.getChildCount();
        for (int i = 0; i < count; ++i) {
            FileListView page = (FileListView) this.getPageView(i);
            FileListAdapter adapter = (FileListAdapter) page.getAdapter();
            uris.add(adapter.getPath());
        }
        return uris;
    }

    public int getTagPath() {
        return this.tagPath;
    }

    public int getTopPadding() {
        return this.topPadding;
    }

    public void lockTouch() {
        this.touchLocked = true;
    }

    public void unlockTouch() {
        this.touchLocked = false;
    }

    public boolean isDragging() {
        return this.dragPoint != null;
    }

    /**
     * Decides whether to take the gesture from the children. A press records its start points and
     * may switch the landscape pane. Release or cancel completes any drop. Moves are intercepted
     * once a drag-and-drop is active or a gesture axis is chosen.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.touchLocked) {
            return false;
        }
        boolean intercept = false;
        // Coordinates are cut to whole pixels, so slop comparisons work in integer steps.
        this.touchX = (int) event.getX();
        this.touchY = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.rawDownX = event.getRawX();
                this.downX = event.getX();
                this.lastY = event.getY();
                this.verticalTravel = 0.0f;
                this.horizontalTravel = 0.0f;
                this.initialDownY = this.lastY;
                this.dragging = true;
                this.advanceAtEdge(event.getRawX());
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.finishDrag();
                this.touchState = TouchAxis.IDLE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (this.dragPoint != null) {
                    return true;
                }
                // The finger count is recorded here, before the early return once the axis is
                // known. onTouchEvent does not update it.
                this.pointerCount = event.getPointerCount();
                if (this.touchState != TouchAxis.IDLE) {
                    return true;
                }
                // dx is an absolute offset from the press. dy is signed, so an upward move can
                // never pick the vertical axis.
                int dx = (int) Math.abs((float) this.touchX - this.downX);
                int dy = (int) ((float) this.touchY - this.lastY);
                this.horizontalTravel += (float) dx;
                this.verticalTravel += Math.abs((float) dy);

                // Check if the touch is in the header area
                if (this.headerEnabled && this.touchY < this.topPadding) {
                    // A move that starts in the header zone while the header is on is taken as a
                    // header drag right away.
                    this.touchState = TouchAxis.HEADER;
                    return true;
                }

                // Determine axis based on movement distance
                if ((float) dx > (float) this.touchSlop && this.horizontalTravel * 0.6666667f > this.verticalTravel) {
                    // Horizontal needs dx beyond slop and total horizontal travel two-thirds
                    // larger than vertical travel. Example: slop 16, dx 20 and dy 12 give 13.3 >
                    // 12, so it is horizontal. With dy 14 neither test passes yet.
                    this.touchState = TouchAxis.HORIZONTAL;
                    this.downX = this.touchX;
                    intercept = true;
                } else if ((float) dy > (float) this.touchSlop && this.isAtTop()) {
                    // Vertical needs a downward move beyond slop while the list is scrolled to its
                    // top, so normal list scrolling is left alone.
                    this.touchState = TouchAxis.VERTICAL;
                    this.lastY = this.touchY;
                    intercept = true;
                }
                break;
        }
        return intercept;
    }

    /**
     * Lays out non-GONE children (visibility 8) end to end, each followed by a separator gap. GONE
     * children take no space.
     */
    @Override
    protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
        int offset = 0;
        int count = this.getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = this.getChildAt(i);
            assert child != null;
            if (child.getVisibility() == 8) continue;
            if (this.horizontal) {
                int m = child.getMeasuredWidth();
                child.layout(offset, 0, offset + m, child.getMeasuredHeight());
                offset += m + this.separatorWidth;
                continue;
            }
            int m = child.getMeasuredHeight();
            child.layout(0, offset, child.getMeasuredWidth(), offset + m);
            offset += m + this.separatorWidth;
        }
    }

    /**
     * Both dimensions must be EXACTLY (1073741824), otherwise an exception is thrown. In landscape
     * each child gets half the width left after the separator.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int pageW = View.MeasureSpec.getSize(widthMeasureSpec);
        int pageH = View.MeasureSpec.getSize(heightMeasureSpec);
        edgeOverscroll = (this.horizontal ? pageW : pageH) / 6;
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode != 1073741824) {
            throw new IllegalStateException("Can only be used in EXACTLY mode.");
        }
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != 1073741824) {
            throw new IllegalStateException("Can only be used in EXACTLY mode.");
        }
        int count = this.getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = this.getChildAt(i);
            assert child != null;
            if (this.landscape) {
                child.measure(View.MeasureSpec.makeMeasureSpec((pageW - this.separatorWidth) / 2, widthMode), heightMeasureSpec);
                continue;
            }
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }

        int currentDimension = this.horizontal ? pageW : pageH;
        // On the first measure the view jumps straight to currentPage. Example: page 2, width
        // 1080, separator 8 give 2176, or 1088 in landscape.
        if (!this.initialized) {
            int scrollOffset = this.currentPage * (this.separatorWidth + currentDimension);
            if (this.landscape) {
                scrollOffset /= 2;
            }
            if (this.horizontal) {
                this.scrollTo(scrollOffset, 0);
            } else {
                this.scrollTo(0, scrollOffset);
            }
            this.initialized = true;
        } else if (currentDimension != this.lastMeasuredSize) {
            // After a size change, a zero-length Scroller run realigns to the focused page with a
            // stride taken from the screen size. pendingPage makes computeScroll commit that page.
            int screenSize = this.horizontal ? AppImpl.getScreenSize().x : AppImpl.getScreenSize().y;
            int scrollRange = screenSize + this.separatorWidth;
            if (this.landscape) {
                scrollRange /= 2;
            }
            this.pendingPage = this.clampPage(this.getFocusedPage());
            if (this.horizontal) {
                int delta = scrollRange * this.pendingPage - this.getScrollX();
                this.scroller.startScroll(this.getScrollX(), 0, delta, 0, 0);
            } else {
                int delta = scrollRange * this.pendingPage - this.getScrollY();
                this.scroller.startScroll(0, this.getScrollY(), 0, delta, 0);
            }
        }
        this.lastMeasuredSize = currentDimension;
        this.updateTopPadding();
    }

    /**
     * Passes the new height and vertical padding to dragHelper.
     */
    @Override
    protected void onSizeChanged(int newW, int newH, int oldW, int oldH) {
        super.onSizeChanged(newW, newH, oldW, oldH);
        this.dragHelper.computeBounds(newH, this.getPaddingTop(), this.getPaddingBottom());
    }

    /**
     * Handles gestures this view owns. It always returns true, consuming the event, and while
     * touchLocked it does nothing else.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.touchLocked) {
            return true;
        }
        // The velocity tracker is created on first use and recycled on ACTION_UP, so each gesture
        // starts with fresh samples.
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
            assert this.velocityTracker != null;
        }
        this.velocityTracker.addMovement(event);
        this.touchX = event.getX();
        this.touchY = event.getY();

        switch (event.getAction()) {
            // A press stops any running scroll animation, so the finger catches the page where it
            // is, and clears the previous gesture's deltas.
            case 0: // ACTION_DOWN
                this.rawDownX = event.getRawX();
                this.downX = this.touchX;
                this.lastY = this.touchY;
                this.touchState = TouchAxis.IDLE;
                this.dragDeltaX = 0.0f;
                this.dragDeltaY = 0.0f;
                this.initialDownY = this.lastY;
                this.dragging = true;
                if (!this.scroller.isFinished()) {
                    this.scroller.abortAnimation();
                }
                return true;

            // During drag-and-drop a move first tries a pane switch. Only if that fails does it
            // try an edge flip. It then updates the highlight and passes the touch Y and current
            // list to dragHelper.
            case 2: // ACTION_MOVE
                if (this.dragPoint != null) {
                    this.rawDownX = event.getRawX();
                    if (!this.advanceAtEdge(event.getRawX())) {
                        this.autoFlipAtEdge((int) event.getRawX());
                    }
                    this.updateDropHighlight();
                    this.dragHelper.onScroll((int) this.touchY, this.currentPageView);
                    this.invalidate();
                    return true;
                }

                // Detect drag axis
                if (this.touchState == TouchAxis.IDLE) {
                    // Axis choice here is simpler than in onInterceptTouchEvent: no travel ratio
                    // and no list-top check. Horizontal is checked before vertical.
                    int absDx = (int) Math.abs(this.touchX - this.downX);
                    int deltaY = (int) (this.touchY - this.lastY);
                    if (this.headerEnabled && this.touchY < this.topPadding) {
                        this.touchState = TouchAxis.HEADER;
                    } else if (absDx > this.touchSlop) {
                        this.touchState = TouchAxis.HORIZONTAL;
                    } else if (deltaY > this.touchSlop) {
                        this.touchState = TouchAxis.VERTICAL;
                    }
                }

                // Computed before the HEADER return, so drawIndicator sees the total offset from
                // the press for header drags.
                this.dragDeltaX = this.touchX - this.downX;

                if (this.touchState == TouchAxis.HEADER) {
                    this.invalidate();
                    return true;
                }

                if (this.touchState == TouchAxis.HORIZONTAL) {
                    // A positive motionDx means the finger moved left, which scrolls toward later
                    // pages. downX is reset, so each move applies only its own step.
                    int motionDx = (int) (-this.dragDeltaX);
                    this.downX = this.touchX;
                    if (motionDx > 0) {
                        View lastChild = this.getChildAt(this.getChildCount() - 1);
                        assert lastChild != null;
                        // Content left to the right of the viewport, plus edgeOverscroll when
                        // swipe-new-tab is on and scrolling is not locked. Example: last page
                        // right 3264, scrollX 2176, width 1080 leave 8 px, or 188 with 180 of
                        // overscroll.
                        int maxScroll = lastChild.getRight() - this.getScrollX() - this.getWidth();
                        int overflow = maxScroll + (!this.scrollLocked && AppImpl.appSettings.isSwipeNewTab() ? edgeOverscroll : 0);
                        if (overflow > 0) {
                            this.scrollBy(Math.min(overflow, motionDx * this.pointerCount), 0);
                        }
                    } else if (motionDx < 0) {
                        // Scrolling back is limited to scroll 0. Both directions multiply the step
                        // by the finger count.
                        this.scrollBy(Math.max(-this.getScrollX(), motionDx * this.pointerCount), 0);
                    }
                } else if (this.touchState == TouchAxis.VERTICAL) {
                    // The pull is measured from the original press, not from the previous event.
                    this.dragDeltaY = this.touchY - this.initialDownY;
                    this.lastY = this.touchY;
                    if (this.isAtTop()) {
                        if (this.dragging) {
                            // The threshold is set on the first move with a laid-out view: the
                            // smaller of 60% of the parent's height and 120 dp. Example: density 3
                            // and parent 2000 give 360. That move does not update the progress.
                            if (this.pullThreshold == -1.0f) {
                                if (this.getHeight() > 0) {
                                    DisplayMetrics dm = this.getResources().getDisplayMetrics();
                                    int parentH = ((View) this.getParent()).getHeight();
                                    this.pullThreshold = (int) Math.min(parentH * 0.6f, dm.density * 120.0f);
                                }
                            } else if (this.dragDeltaY > this.pullThreshold && !this.scrollLocked &&
                                       !this.autoFlipPending && this.revealProgress >= 0.99) {
                                // Once the pull passes the threshold with the reveal full, one
                                // PagerRunnable is posted with a 500 ms delay. Releasing before
                                // then removes it.
                                this.handler.postDelayed(new PagerRunnable(this), 500L);
                                this.autoFlipPending = true;
                            } else {
                                updateRevealProgress(this.dragDeltaY);
                            }
                        }
                        this.invalidate();
                    }
                }
                return true;

            // Any drop finishes first. Velocity is then read in pixels per second, capped at the
            // system maximum fling speed.
            case 1: // ACTION_UP
                this.finishDrag();
                VelocityTracker tracker = this.velocityTracker;
                tracker.computeCurrentVelocity(1000, (float) this.maxFlingVelocity);

                if (this.touchState == TouchAxis.HORIZONTAL) {
                    int velocityX = (int) tracker.getXVelocity();
                    int pageCount = this.getChildCount();
                    int currentPageIdx = this.currentPage;
                    int toPage = currentPageIdx;
                    int nextPage = currentPageIdx;

                    // In landscape, a touch on the right half counts the fling from one page
                    // earlier, and a touch on the left half measures forward room from one page
                    // later.
                    if (this.landscape && this.isTouchOnRightHalf()) {
                        --toPage;
                    }
                    if (this.landscape && !this.isTouchOnRightHalf()) {
                        ++nextPage;
                    }

                    // Fling towards the previous page
                    if (velocityX > this.minFlingVelocity && (this.pointerCount <= toPage || toPage == 0)) {
                        // A positive velocity is a rightward fling toward earlier pages. At scroll
                        // 0 with swipe-new-tab on, stateListener.onNext is called, and the scroll
                        // target is clamped to page 0.
                        if (AppImpl.appSettings.isSwipeNewTab() && !this.scrollLocked &&
                            this.getScrollX() <= 0 && this.stateListener != null) {
                            this.stateListener.onNext();
                        }
                        this.smoothScrollToPage(toPage - this.pointerCount, this.currentPage - this.pointerCount);
                    }
                    // Fling towards the next page (or trigger callback at the end)
                    else if (velocityX < -this.minFlingVelocity && nextPage + this.pointerCount < pageCount) {
                        // A leftward fling moves forward by the finger count only when that many
                        // pages remain after nextPage.
                        this.smoothScrollToPage(toPage + this.pointerCount, this.currentPage + this.pointerCount);
                    } else if (velocityX < -this.minFlingVelocity && this.stateListener != null && nextPage == pageCount - 1) {
                        if (AppImpl.appSettings.isSwipeNewTab()) {
                            this.stateListener.onPrevious();
                            if (this.landscape) {
                                this.smoothScrollToPage(this.currentPage - 1, this.currentPage);
                            }
                        }
                    }
                    // Snap to nearest page
                    else {
                        // With no fling, the page snaps. In portrait a drag past half a page (and
                        // over pointerCount percent of a page) moves by the finger count; in
                        // landscape it returns to toPage. Focus stays on currentPage.
                        int pageWidth = this.getWidth() + this.separatorWidth;
                        int offset = this.getScrollX() - pageWidth * toPage;
                        if (!this.landscape) {
                            if (offset < -(pageWidth / 2) && toPage >= this.pointerCount &&
                                this.pointerCount * pageWidth / 100 < -offset) {
                                toPage -= this.pointerCount;
                            } else if (offset > pageWidth / 2 && nextPage + this.pointerCount < pageCount &&
                                       this.pointerCount * pageWidth / 100 < offset) {
                                toPage += this.pointerCount;
                            }
                        }
                        this.smoothScrollToPage(toPage, this.currentPage);
                    }
                } else if (this.touchState == TouchAxis.VERTICAL) {
                    int velocityY = (int) tracker.getYVelocity();
                    // A fast downward fling from the list top calls stateListener.onStart, unless
                    // flipping is blocked or scrolling is locked.
                    if (velocityY > this.minFlingVelocity && !this.flipBlocked && !this.scrollLocked &&
                        this.isAtTop() && this.stateListener != null) {
                        this.stateListener.onStart();
                    }
                    this.invalidate();
                } else if (this.touchState == TouchAxis.HEADER) {
                    this.invalidate();
                }

                // Recycled here because ACTION_UP ends the gesture. A cancel leaves the tracker
                // for the next gesture to reuse.
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                // Fall through to reset state
            case 3: // ACTION_CANCEL
            case 4: // ACTION_OUTSIDE
                // Resets the axis, deltas and reveal, removes every pending callback on the
                // handler, and clears the auto-flip and block flags for the next gesture.
                this.touchState = TouchAxis.IDLE;
                this.dragDeltaX = 0.0f;
                this.dragDeltaY = 0.0f;
                updateRevealProgress(0.0f);
                this.dragging = false;
                this.handler.removeCallbacksAndMessages(null);
                this.autoFlipPending = false;
                this.flipBlocked = false;
                return true;

            default:
                return true;
        }
    }

    public void setActionMode(boolean active) {
    }

    /**
     * A null point ends the drag and redraws to remove the badge. A non-null point starts the
     * badge delay and sets its text to the decimal sum of the point's x and y, measured at the
     * size dispatchDraw uses.
     */
    public void setDragContains(Point point) {
        this.dragPoint = point;
        if (this.dragPoint == null) {
            this.invalidate();
        } else {
            this.dragStartTime = System.currentTimeMillis();
            this.dragTextShown = false;
            this.dragText = String.valueOf(point.x + point.y);
            this.paint.setTextSize(Dimens.ICON_SIZE_TINY);
            this.dragTextWidth = this.paint.measureText(this.dragText);
        }
    }

    /**
     * Without a drop listener, autoFlipAtEdge never flips and finishDrag reports no path.
     */
    public void setDropListener(StringFilter listener) {
        this.dropListener = listener;
    }

    public void setOnChangeStateListener(PagerCallback listener) {
        this.stateListener = listener;
    }

    public void setOnPageSwipeListener(PageChangeListener listener) {
        this.pageSwipeListener = listener;
    }
}
