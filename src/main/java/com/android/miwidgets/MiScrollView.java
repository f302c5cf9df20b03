/*
 * Vertical scroll view that keeps a single child, optionally wrapped in an inner horizontal scroll
 * host so the content can scroll both ways. A ScrollBarHelper draws custom thumbs, takes touches
 * that begin on a thumb before normal scrolling does, receives every scroll position, and resets
 * its ranges on size or configuration changes. Vertical scroll changes go to an optional listener
 * with the horizontal values zeroed. An optional shadow is drawn along the visible top edge.
 */
package com.android.miwidgets;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.android.mixplorer.R;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

public class MiScrollView extends ScrollView {
  /**
   * Created lazily the first time a child asks for two-way scrolling, then reused for later
   * children.
   */
  private ScrollCallbackScrollView horizontalHost;
  ScrollChangeListener scrollListener;
  private boolean drawShadow;
  ScrollBarHelper thumbHelper;

  public MiScrollView(Context context) {
    this(context, null);
  }

  public MiScrollView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MiScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    // The built-in scrollbar is off because the helper draws its own thumbs.
    setFadingEdgeLength(0);
    setVerticalScrollBarEnabled(false);
    thumbHelper = new ScrollBarHelper(this);
    thumbHelper.setThumb(ThemeManager.loadDrawable(R.drawable.scroll_thumb_list, false));
  }

  public void setupFocus() {
    setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    setFocusable(true);
    setFocusableInTouchMode(true);
    setOnTouchListener(new ScrollViewTouchListener(this));
  }

  public void setScrollbarDrawables(Drawable v, Drawable h) {
    if (thumbHelper != null) {
      thumbHelper.setThumbs(v, h);
    }
  }

  @Override
  public void addView(View child) {
    // Every addView overload funnels into the three-argument form, defaulting to index 0 and
    // MATCH_PARENT on both axes.
    addView(child, 0);
  }

  @Override
  public void addView(View child, int index) {
    addView(child, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {
    // Only one child is kept, so any existing child, including one inside the horizontal host, is
    // removed first.
    if (getChildCount() > 0) {
      removeAllViews();
    }
    if (horizontalHost != null && horizontalHost.getChildCount() > 0) {
      horizontalHost.removeAllViews();
    }

    // a width of -3 asks for an additional horizontal scroll host
    if (params.width == -3) {
      // The -3 marker becomes MATCH_PARENT before the child enters the host; the host, not the
      // child, becomes this view's direct child.
      params.width = ViewGroup.LayoutParams.MATCH_PARENT;
      if (horizontalHost == null) {
        horizontalHost = new ScrollCallbackScrollView(getContext());
        horizontalHost.setPadding(0, 0, 0, 0);
      }
      horizontalHost.addView(child, index, params);
      // The host's scroll-change listener is a forwarder built around this view.
      horizontalHost.setOnScrollChanged(new ScrollChangeForwarder(this));
      if (thumbHelper != null) {
        thumbHelper.setHorizontalView(horizontalHost);
      }
      super.addView(horizontalHost, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    else {
      if (thumbHelper != null) {
        // A plain child clears any horizontal view the helper was tracking.
        thumbHelper.setHorizontalView((HorizontalScrollView) null);
      }
      super.addView(child, index, params);
    }
  }

  @Override
  public void addView(View child, ViewGroup.LayoutParams params) {
    addView(child, 0, params);
  }

  public void refreshScrollbars() {
    if (thumbHelper != null) {
      thumbHelper.resetRanges();
    }
  }

  /**
   * True when the horizontal host holds content wider than itself.
   */
  public boolean canScrollHorizontal() {
    return thumbHelper != null && thumbHelper.horizontalVisible;
  }

  public boolean isHorizontalScrollbarOnly() {
    return thumbHelper != null && !thumbHelper.verticalVisible && thumbHelper.horizontalVisible;
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    // The shadow needs API 9 or later and a theme background dim of at least 100; its bounds are
    // offset by the scroll values so it stays at the visible top.
    if (FileUtils.getSdkVersion() >= 9 && drawShadow) {
      if (ThemeManager.backgroundDim >= 100) {
        int scrollX = this.getScrollX();
        int scrollY = this.getScrollY();

        ThemeManager.getBarShadowTop().setBounds(scrollX, scrollY, getWidth() + scrollX, ThemeManager.getBarShadowTop().getMinimumHeight() + scrollY);
        ThemeManager.getBarShadowTop().draw(canvas);
      }
    }

    if (thumbHelper != null) {
      // Thumbs are drawn last, above both the content and the shadow.
      thumbHelper.drawThumbs(canvas);
    }
  }

  public int getHScrollX() {
    // When the host exists the horizontal offset comes from it, since this view itself only
    // scrolls vertically.
    return horizontalHost != null ? horizontalHost.getScrollX() : super.getScrollX();
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    refreshScrollbars();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // A touch that starts a thumb drag is intercepted so children never see it; otherwise normal
    // interception applies.
    return (thumbHelper != null && thumbHelper.startDragIfOnThumb(ev)) || super.onInterceptTouchEvent(ev);
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);

    // l is swapped for the host's offset so the helper positions the horizontal thumb from the
    // inner scroller.
    l = horizontalHost != null ? horizontalHost.getScrollX() : l;

    if (scrollListener != null) {
      /* dont dispatch horizontal */
      scrollListener.onScrollChanged(0, t, 0, oldt);
    }

    if (thumbHelper != null) {
      thumbHelper.updatePosition(l, t);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    refreshScrollbars();
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    return (thumbHelper != null && thumbHelper.onTouchEvent(ev)) || super.onTouchEvent(ev);
  }

  @Override
  public void scrollTo(int x, int y) {
    // A non-negative y scrolls vertically with x forced to 0. A negative y instead moves only the
    // host to x, leaving the vertical position alone; e.g. scrollTo(120, -1) moves the host to
    // x=120.
    if (y >= 0) {
      super.scrollTo(0, y);
    }
    else if (horizontalHost != null) {
      if (x >= 0) {
        horizontalHost.scrollTo(x, 0);
      }
    }
  }

  public void setDrawShadow(boolean v) {
    this.drawShadow = v;
  }

  public void setOnScrollChanged(ScrollChangeListener listener) {
    this.scrollListener = listener;
  }

  public void setThumb(Drawable v) {
    if (thumbHelper != null) {
      thumbHelper.setThumb(v);
    }
  }
}
