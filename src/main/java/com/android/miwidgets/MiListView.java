/*
 * List view styled with no selector, cache or fading edge, with a themed divider and a custom fast
 * scroller in place of the platform scrollbar. The scroller gets first chance at touches, is drawn
 * over the rows and is told of size changes. With enableAdapterMeasure set, onMeasure also sizes
 * the list to its content from the adapter whenever a dimension is not exact.
 */
package com.android.miwidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.mixplorer.R;
import com.android.mixplorer.menu.ThemeManager;

public class MiListView extends ListView
{
    /**
     * Null while fast scrolling is off; every use checks for null except updateScrollbarThumb.
     */
    protected FastScroller fastScroller;

    private boolean measureWithAdapter;

    int scrollState;

    public MiListView(Context context)
    {
        this(context, null);
    }

    public MiListView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MiListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupScrolling();
    }

    private void setupScrolling()
    {
        this.setFastScrollEnabled(true);
        setDrawSelectorOnTop(false);
        setScrollingCacheEnabled(false);
        setAnimationCacheEnabled(false);
        setCacheColorHint(android.R.color.transparent);
        setPadding(0, 0, 0, 0);
        setSelector(android.R.color.transparent);
        setFadingEdgeLength(0);
        setTranscriptMode(0);
        setBackgroundColor(0);

        // The overridden setDivider also sets the divider height to this drawable's intrinsic
        // height.
        setDivider(ThemeManager.loadDrawable(R.drawable.menu_divider,true));
        
        super.setOnScrollListener(new ListScrollListener(this));
    }

    /**
     * Requires fastScroller to exist; it reloads the themed thumb drawable into it.
     */
    public void updateScrollbarThumb()
    {
        fastScroller.init(this.getContext(), ThemeManager.loadDrawable(R.drawable.scroll_thumb_list,false), null, null);
    }

    public void enableAdapterMeasure()
    {
        measureWithAdapter = true;
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        if (fastScroller != null)
        {
            // When the list itself is scrolled, the canvas is shifted by the scroll amount so the
            // scroller is drawn in view coordinates.
            int amount = getScrollY();
            if (amount != 0)
            {
                int count = canvas.save();
                canvas.translate(0, amount);
                fastScroller.draw(canvas);
                canvas.restoreToCount(count);
            }
            else
            {
                fastScroller.draw(canvas);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // The scroller claims the event first; the list handles it only when the scroller does
        // not.
        return fastScroller != null && fastScroller.onInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The normal measure runs first; its result is replaced only while measureWithAdapter is
        // set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (measureWithAdapter)
        {

            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            View child = null;
            int childHeight = 0;
            int childWidth = 0;
            // At most the first five adapter rows are measured.
            final int count = getAdapter() == null ? 0 : Math.min(5, getAdapter().getCount());

            // Rows are measured only when the adapter has rows and some dimension is not EXACTLY.
            final boolean countChildren = count > 0 && (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY);

            if (countChildren)
            {
                for (int i = 0; i < count; i++)
                {
                    // Existing children are passed to getView for reuse; a new view gets
                    // wrap-content params if it has none and is added without a layout request.
                    View recycled = getChildAt(i);
                    child = getAdapter().getView(i, recycled, this);
                    assert child != null;
                    if (recycled == null)
                    {
                        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                        if (layoutParams == null)
                        {
                            child.setLayoutParams(layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                        addViewInLayout(child, i, layoutParams);
                    }

                    if (child.getLayoutParams() instanceof MarginLayoutParams)
                    {
                        measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                    }
                    else
                    {
                        measureChild(child, widthMeasureSpec, heightMeasureSpec);
                    }

                    childWidth = Math.max(childWidth, child.getMeasuredWidth());
                    childHeight += child.getMeasuredHeight();

                }
                assert child != null;
                // Rows past the first five are taken as tall as the last measured row, plus one
                // divider between each pair: 20 rows, 250 px over the first five, a 50 px fifth
                // row and 1 px dividers give 250 + 15 × 50 + 19 = 1019.
                childHeight += ((getAdapter().getCount() - count) * child.getMeasuredHeight()) + ((getAdapter().getCount() - 1) * getDividerHeight());
            }

            int w = widthSize;
            int h = heightSize;

            // A non-exact dimension takes the content size plus padding, capped at the given size
            // for AT_MOST.
            if (widthMode != MeasureSpec.EXACTLY)
            {
                w = childWidth + getPaddingLeft() + getPaddingRight();
                if (widthMode == MeasureSpec.AT_MOST)
                {
                    w = Math.min(widthSize, w);
                }
            }
            if (heightMode != MeasureSpec.EXACTLY)
            {
                h = childHeight + getPaddingTop() + getPaddingBottom();
                if (heightMode == MeasureSpec.AT_MOST)
                {
                    h = Math.min(heightSize, h);
                }
            }

            super.setMeasuredDimension(w, h);

        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        if (fastScroller != null)
        {
            fastScroller.onSizeChanged(w, h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return fastScroller != null && fastScroller.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

    @Override
    public void setDivider(Drawable divider)
    {
        super.setDivider(divider);

        // A null divider keeps the previous divider height.
        if (divider != null)
        {
            setDividerHeight(divider.getIntrinsicHeight());
        }
    }

    @Override
    public void setFastScrollEnabled(boolean enabled)
    {

        // Enabling creates the scroller only once and hides the platform scrollbar; disabling
        // releases it and shows the platform scrollbar again.
        if (enabled)
        {
            if (fastScroller == null)
            {
                fastScroller = new FastScroller(this);
                setVerticalScrollBarEnabled(false);
                updateScrollbarThumb();
            }
        }
        else
        {
            if (fastScroller != null)
            {
                fastScroller.release();
                fastScroller = null;
                setVerticalScrollBarEnabled(true);
            }
        }
    }

    public void setScrollbarPosition(int position)
    {
        if (fastScroller != null)
        {
            fastScroller.setPosition(position);
        }
    }
}
