/*
 * Linear layout that draws a ripple effect beneath its children and passes every touch event to
 * the ripple before normal handling.
 */
package com.android.miwidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.android.mixplorer.menu.RippleEffect;
import com.android.mixplorer.menu.RippleMode;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;

public class MiSpinner extends LinearLayout {
  private RippleEffect ripple;

  public MiSpinner(Context context) {
    this(context, null);
  }

  public MiSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
    initRipple();
  }

  private void initRipple() {
    // Layouts skip drawing by default; this enables draw so the ripple renders.
    this.setWillNotDraw(false);
    ripple = new RippleEffect(new SpinnerInvalidator(this), ThemeManager.getColor(ThemeKey.TINT_STATE_PRESSED), 230, RippleMode.RIPPLE);
  }

  @Override
  public void draw(Canvas canvas) {
    // The ripple is drawn before the children, and invalidation repeats for as long as its draw
    // returns true.
    if (ripple.draw(canvas, getWidth(), getHeight())) {
      invalidate();
    }
    super.draw(canvas);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    ripple.onTouchEvent(event);
    return super.onTouchEvent(event);
  }

  public void setRippleColor(int color) {
    ripple.setColor(color);
  }
}
