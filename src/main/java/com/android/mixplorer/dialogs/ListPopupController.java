/*
 * Builds and places a drop-down list in a ScrollSafePopupWindow next to an anchor view. Callers
 * set the adapter, click listener, size and offsets, then call show or showAnchored. Each show
 * builds a fresh PopupListView and measures its items against the space around the anchor. It then
 * either updates a popup already showing or shows it as a drop-down. Helper listeners and
 * runnables hold this controller and share its listView, popupWindow and handler. dismiss drops
 * the list, so tasks that run later find it null.
 */
package com.android.mixplorer.dialogs;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.menu.Dimens;

public class ListPopupController {

    private boolean focusable;
    private int height;
    private ListAdapter adapter;
    private int horizontalOffset;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Recreated by every buildDropDown and set to null by dismiss. Helper classes read it directly
     * and check it for null.
     */
    ListView listView;
    Context context;
    final ScrollSafePopupWindow popupWindow;

    private int verticalOffset;
    private boolean verticalOffsetSet;
    final PopupShowRunnable resizePopupRunnable;
    private final PopupTouchListener touchListener;
    private final PopupScrollListener scrollListener;
    private final LayoutRequestTask layoutRunnable;
    /**
     * The values -1 and -2 follow the layout-param match-parent and wrap-content codes. In show,
     * -2 means the anchor's width.
     */
    private int width = -2;
    private View anchorView;
    /**
     * Margin that show uses to detect overflow past the screen's right edge and that PopupHelper
     * uses to shift the popup left.
     */
    public static int horizontalPadding = Dimens.SPACING_XL + Dimens.SPACING_S;
    private final Rect tempRect = new Rect();
    final Handler handler = new Handler();

    public ListPopupController(Context aContext) {
        this(aContext, null, 0);
    }

    public ListPopupController(Context aContext, AttributeSet attrs, int defStyle) {
        resizePopupRunnable = new PopupShowRunnable(this);
        touchListener = new PopupTouchListener(this);
        scrollListener = new PopupScrollListener(this);
        layoutRunnable = new LayoutRequestTask(this);
        height = -2;
        context = aContext;
        popupWindow = new ScrollSafePopupWindow(context, attrs, defStyle);
        // Default input mode. PopupHelper switches it to not-needed, which lets computeMaxHeight
        // use the full display height.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }

    /**
     * Adds list padding, item heights and dividers (only when a divider drawable exists) from
     * startPosition to endPosition, where -1 means the last item. It stops at maxHeight. Example:
     * no padding, divider 1, items 48 tall and maxHeight 120 give 48, then 97, then 146, which is
     * at least 120, so 120 is returned. With disallowPartialChildPosition of 0 or more, the height
     * after the last whole item at or past that position is returned instead of a partly visible
     * overflow.
     */
    private int measureHeight(int widthMeasureSpec, int startPosition, int endPosition, int maxHeight, int disallowPartialChildPosition) {
        View itemView;
        int dividerHeight;
        ListAdapter ourAdapter = this.adapter;
        int heightMaxed = 0;
        if (ourAdapter != null) {
            int returnedHeight = this.listView.getListPaddingTop() + this.listView.getListPaddingBottom();

            dividerHeight = this.listView.getDividerHeight();
            if (dividerHeight <= 0 || this.listView.getDivider() == null) {
                dividerHeight = 0;
            }

            if (endPosition == -1) {
                endPosition = ourAdapter.getCount() - 1;
            }

            for (int i = startPosition; i <= endPosition; ++i) {
                itemView = adapter.getView(i, null, listView);

                if (this.listView.getCacheColorHint() != 0) {
                    itemView.setDrawingCacheBackgroundColor(this.listView.getCacheColorHint());
                }

                measureItem(itemView, widthMeasureSpec);
                if (i > 0) {
                    returnedHeight += dividerHeight;
                }

                returnedHeight += itemView.getMeasuredHeight();
                if (returnedHeight >= maxHeight) {
                    // Cut off a partially visible child after the allowed position
                    if ((disallowPartialChildPosition >= 0) && (i > disallowPartialChildPosition) && (heightMaxed > 0) && (returnedHeight != maxHeight)) {
                        return heightMaxed;
                    }
                    return maxHeight;
                }

                if ((disallowPartialChildPosition >= 0) && (i >= disallowPartialChildPosition)) {
                    heightMaxed = returnedHeight;
                }
            }

            return returnedHeight;
        } else {
            return listView.getListPaddingTop() + listView.getListPaddingBottom();
        }
    }

    /**
     * Items without layout params get full width and wrap-content height. Width is derived from
     * the list's horizontal padding. A positive fixed height is measured exactly; otherwise height
     * is unspecified, so the item takes its natural height.
     */
    private void measureItem(View childView, int widthMeasureSpec) {
        AbsListView.LayoutParams p = (AbsListView.LayoutParams) childView.getLayoutParams();
        if (p == null) {
            p = new AbsListView.LayoutParams(-1, -2, 0);
            childView.setLayoutParams(p);
        }
        int widthMaxed = ViewGroup.getChildMeasureSpec(widthMeasureSpec,
                this.listView.getPaddingLeft() + this.listView.getPaddingRight(), p.width);
        int tempHeight = p.height;
        childView.measure(widthMaxed, tempHeight > 0 ? View.MeasureSpec.makeMeasureSpec(tempHeight,
                View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    /**
     * Returns the larger of the space below and above the anchor, less the background's vertical
     * padding. Example: visible frame from 50 to 1800, anchor at y 300 and 100 tall, offset -10.
     * Below is 1800 - 400 + 10 = 1410. Above is 300 - 50 - 10 = 240, because a top-half anchor
     * adds the offset. The result is 1410. Without an input method, the display height replaces
     * the frame bottom.
     */
    private int computeMaxHeight(int verticalOffset) {
        // First determine the visible frame:
        Rect visibleFrame = new Rect();
        anchorView.getWindowVisibleDisplayFrame(visibleFrame);
        int maxHeight = visibleFrame.bottom;
        int[] heightLocous = new int[2];
        anchorView.getLocationOnScreen(heightLocous);

        boolean isTopPosition = heightLocous[1] < AppImpl.getScreenSize().y / 2;

        if (isInputMethodNotNeeded()) {
            // Without an input method the full display height is usable
            maxHeight = anchorView.getContext().getResources().getDisplayMetrics().heightPixels;
        }

        // Space below the anchor view
        maxHeight = maxHeight - (heightLocous[1] + anchorView.getHeight()) - verticalOffset;
        // Space above the anchor view
        int aih = heightLocous[1] - visibleFrame.top;
        aih = aih + (isTopPosition ? verticalOffset : -verticalOffset);
        // Use whichever side is larger
        maxHeight = Math.max(maxHeight, aih);
        // If popup has background, minus its top/bottom padding
        if (popupWindow.getBackground() != null) {
            popupWindow.getBackground().getPadding(tempRect);
            maxHeight -= (tempRect.top + tempRect.bottom);
        }

        return maxHeight;
    }

    final boolean isInputMethodNotNeeded() {
        return popupWindow.getInputMethodMode() == PopupWindow.INPUT_METHOD_NOT_NEEDED;
    }

    /**
     * Creates a new PopupListView on each call; its focus is forced when the popup is not
     * focusable. It wires the adapter and listeners and makes the list the window content. It
     * returns the height to use: all available space plus padding when height is -1. Otherwise it
     * returns the measured content height plus padding, with padding added only when the content
     * is taller than zero.
     */
    private int buildDropDown() {
        int otherHeights = 0;
        Context dialogContext = context;

        listView = new PopupListView(dialogContext, !focusable);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);
        listView.setOnItemSelectedListener(new ItemSelectedListener(this));
        listView.setOnScrollListener(scrollListener);
        listView.setOnKeyListener(new PopupKeyListener(this));

        ListView contentView = listView;
        popupWindow.setContentView(contentView);
        Drawable background = popupWindow.getBackground();
        if (background != null) {
            background.getPadding(tempRect);
            otherHeights = tempRect.top + tempRect.bottom;

            // By default the offset is minus the background's top padding, which pulls the popup
            // up by that amount. setVerticalOffset sets a flag so its value is kept.
            if (!verticalOffsetSet) {
                verticalOffset = -tempRect.top;
            }
        }

        int maxHeight = computeMaxHeight(verticalOffset);
        if (height == -1) {
            return maxHeight + otherHeights;
        } else {
            // A width spec of 0 is an unspecified measure spec, so items are measured at their
            // natural width.
            int listContent = measureHeight(0, 0, -1, maxHeight, -1);
            return listContent + (listContent > 0 ? otherHeights : 0);
        }
    }

    /**
     * Rebuilds the list, then updates the window in place if it is already showing, or sizes it
     * and shows it as a drop-down below the anchor. Either way, a ScrollToEndTask is queued 50 ms
     * later. Its flag says whether the anchor lies in the top half of the screen.
     */
    public void show() {
        int listAdapterCount = -1;

        int dropDownHeight = buildDropDown();
        int widthSpec = 0;
        int heightSpec = 0;
        Point screenXY = AppImpl.getScreenSize();
        boolean noInputMethod = isInputMethodNotNeeded();

        // Update path: width -2 becomes the anchor's current width, and the height comes from
        // buildDropDown unless a fixed height is set.
        if (popupWindow.isShowing()) {
            if (width == -1) {
                widthSpec = -1;
            } else if (width == -2) {
                widthSpec = anchorView.getWidth();
            } else {
                widthSpec = width;
            }

            heightSpec = dropDownHeight;
            if (height == -1) {
                if (!noInputMethod)
                    heightSpec = -1;
                if (noInputMethod)
                    popupWindow.setWindowLayoutMode(this.width != -1 ? 0 : listAdapterCount, 0);
                else
                    popupWindow.setWindowLayoutMode(this.width == -1 ? -1 : 0, -1);
            } else if (height != -2) {
                heightSpec = height;
            }

            popupWindow.setOutsideTouchable(true);
            popupWindow.update(anchorView, horizontalOffset, verticalOffset, widthSpec, heightSpec);
        } else {
            if (width == -1) {
                widthSpec = -1;
            } else if (width == -2) {
                popupWindow.setWidth(anchorView.getWidth());
            } else {
                popupWindow.setWidth(width);
            }

            if (height == -1) {
                heightSpec = -1;
            } else if (height == -2) {
                popupWindow.setHeight(dropDownHeight);
            } else {
                popupWindow.setHeight(height);
            }

            popupWindow.setWindowLayoutMode(widthSpec, heightSpec);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchInterceptor(touchListener);

            // Shifts the popup when the anchor's left edge plus popup width and both margins, less
            // the offset, passes the screen width. The shift is the screen width minus the root
            // view's width, less the margin when that difference is not zero. A full-screen root
            // gives 0, so the offset is unchanged.
            if (getAnchorView().getLeft() + popupWindow.getWidth()
                    + horizontalPadding * 2 - horizontalOffset > screenXY.x) {
                int parentViewWidth = screenXY.x - getAnchorView().getRootView().getWidth();
                parentViewWidth = parentViewWidth == 0 ? parentViewWidth : parentViewWidth - horizontalPadding;
                horizontalOffset = parentViewWidth + horizontalOffset;
            }

            PopupWindow popup = popupWindow;
            View anchor = anchorView;
            int anchorWidth = horizontalOffset;
            int anchorHeight = verticalOffset;

            popup.showAsDropDown(anchor, anchorWidth, anchorHeight);
            this.listView.setSelection(-1);

            // A non-focusable popup, or a list already in touch mode, starts in forced touch mode.
            // Non-focusable popups repeat this on the next message loop pass through
            // layoutRunnable.
            if (!focusable || listView.isInTouchMode())
                refreshList();

            if (!focusable) {
                handler.post(layoutRunnable);
            }
        }

        int[] anchorLocation = new int[2];
        anchorView.getLocationOnScreen(anchorLocation);
        if (com.android.mixplorer.options.FileUtils.getSdkVersion() >= 8) {
            handler.postDelayed(new ScrollToEndTask(this, anchorLocation[1] < screenXY.y / 2), 50);
        }
    }

    public void setHorizontalOffset(int offset) {
        this.horizontalOffset = offset;
    }

    public void setBackground(Drawable d) {
        this.popupWindow.setBackgroundDrawable(d);
    }

    public void setAnchorView(View view) {
        this.anchorView = view;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    public void setListAdapter(ListAdapter adp) {
        this.adapter = adp;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        this.popupWindow.setOnDismissListener(onDismissListener);
    }

    public void setFocusable(boolean focusable) {
        this.focusable = true;
        this.popupWindow.setFocusable(focusable);
    }

    /**
     * Clearing the content and listView makes later refreshList and scroll tasks do nothing. It
     * also cancels any resize posted by the touch listener.
     */
    public void dismiss() {
        popupWindow.dismiss();
        popupWindow.setContentView(null);
        listView = null;
        handler.removeCallbacks(resizePopupRunnable);
    }

    public void setVerticalOffset(int offset) {
        this.verticalOffset = offset;
        // We set this flag to avoid verticalOffset being overridden
        verticalOffsetSet = true;
    }

    /**
     * Anchors the popup window to a view, and displays it.
     *
     * @param anchor - the view on which to pin the popup window
     */
    public void showAnchored(View anchor) {
        setAnchorView(anchor);
        show();
    }

    /**
     * Sets the list's forced touch mode and requests a fresh layout. It does nothing after
     * dismiss.
     */
    public void refreshList() {
        if (listView != null) {
            ((PopupListView) listView).touchMode = true;
            listView.requestLayout();
        }
    }

    /**
     * Stores the width plus the background's horizontal padding, so set the background first.
     * Example: padding 8 and 8 with a width of 200 stores 216.
     */
    public void setWidth(int width) {
        Drawable background = popupWindow.getBackground();
        if (background != null) {
            background.getPadding(tempRect);
            this.width = tempRect.left + tempRect.right + width;
        } else {
            this.width = width;
        }
    }

    public void setInputMethodMode(int method) {
        this.popupWindow.setInputMethodMode(method);
    }

    public boolean isPopupShowing() {
        return popupWindow.isShowing();
    }

    public View getAnchorView() {
        return anchorView;
    }

    public Context getContext() {
        return context;
    }
}
