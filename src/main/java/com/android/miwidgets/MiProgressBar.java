/*
 * Horizontal progress view that draws a background drawable and, over it, a progress drawable
 * whose width is proportional to a progress value from 0 to 100. setDrawables installs both
 * drawables and may raise the maximum height to fit the progress drawable. onMeasure sizes the
 * view from the progress drawable's intrinsic size, clamped to the min/max fields, plus padding.
 * onSizeChanged sizes the background. Reading and setting progress, measuring and drawing all
 * synchronize on the view.
 */
package com.android.miwidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class MiProgressBar extends View {
  private Drawable background;
  private Drawable progressDrawable;
  private int minWidth = 24;
  private int maxWidth = 48;
  private int minHeight = 24;
  private int maxHeight = 48;
  private int progress = 0;
  /**
   * While true, postInvalidate does nothing; the constructor clears it as its last step.
   */
  private boolean initializing = true;

  public MiProgressBar(Context context) {
    this(context, null);
  }

  public MiProgressBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MiProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setProgress(progress);
    initializing = false;
  }

  public void setDrawables(Drawable background, Drawable progress) {
    if (progress != null) {
      progress.setCallback(this);
      int minProgressHeight = progress.getMinimumHeight();
      // The max height is raised so onMeasure's clamp never squeezes a taller progress drawable;
      // requestLayout triggers a remeasure.
      if (maxHeight < minProgressHeight) {
        maxHeight = minProgressHeight;
        requestLayout();
      }
    }

    this.background = background;
    this.progressDrawable = progress;

    postInvalidate();
  }

  public synchronized int getProgress() {
    return progress;
  }

  @Override
  protected synchronized void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (background != null) {
      background.draw(canvas);
    }

    if (progressDrawable != null) {
      // Width runs from 0 up to the right edge minus the drawable's intrinsic width, multiplied
      // before dividing; e.g. progress 50, right 300, intrinsic 20 gives 50*280/100 = 140.
      progressDrawable.setBounds(0, 0, progress * (getRight() - progressDrawable.getIntrinsicWidth()) / 100, getBottom());

      progressDrawable.draw(canvas);
    }
  }

  @Override
  protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int w = 0;
    int h = 0;
    if (progressDrawable != null) {
      // Intrinsic size is clamped into [min, max], e.g. an intrinsic width of 100 gives 48; with
      // no progress drawable only the padding counts.
      w = Math.max(minWidth, Math.min(maxWidth, progressDrawable.getIntrinsicWidth()));
      h = Math.max(minHeight, Math.min(maxHeight, progressDrawable.getIntrinsicHeight()));
    }

    w += getPaddingLeft() + getPaddingRight();
    h += getPaddingTop() + getPaddingBottom();

    w = resolveSize(w, widthMeasureSpec);
    h = resolveSize(h, heightMeasureSpec);

    setMeasuredDimension(w, h);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    int right = w - getPaddingRight();
    int left = getPaddingLeft();
    
    int bottom = h - getPaddingBottom();
    int top = getPaddingTop();

    if (background != null) {
      // The background spans the size inside the padding, with its origin at 0,0.
      background.setBounds(0, 0, right - left, bottom - top);
    }
  }

  @Override
  public void postInvalidate() {
    if (!initializing) {
    	super.postInvalidate();
    }
  }

  public synchronized void setProgress(int progress) {
    // Progress is clamped to 0..100 (e.g. 150 becomes 100), and an unchanged value skips the
    // redraw.
    if (progress < 0) {
      progress = 0;
    }
    if (progress > 100) {
      progress = 100;
    }
    if (progress != this.progress) {
      this.progress = progress;
      invalidate();
    }
  }
}
