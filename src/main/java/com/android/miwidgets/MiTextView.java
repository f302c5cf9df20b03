/*
 * Checkable text view that merges its checked flag into the drawable state and, once initRipple is
 * called, draws a fading highlight ripple. Whenever the background's state lacks pressed after a
 * state change, the ripple animation starts. Layout requests made during its own onLayout are
 * dropped.
 */
package com.android.miwidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.TextView;

import com.android.mixplorer.menu.RippleEffect;
import com.android.mixplorer.menu.RippleMode;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;

public class MiTextView extends TextView implements Checkable {
  private RippleEffect ripple;
  private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
  private boolean checked;
  /**
   * True only while super.onLayout runs; requestLayout checks it.
   */
  protected boolean inLayout = false;

  public MiTextView(Context context) {
    this(context, null);
  }

  public MiTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MiTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initTextColor();
  }

  private void initTextColor() {
    setTextColor(ThemeManager.getColor(ThemeKey.TEXT_GRID_PRIMARY));
  }

  public void initRipple() {
    this.setWillNotDraw(false);
    ripple = new RippleEffect(new TextViewInvalidator(this), ThemeManager.getColor(ThemeKey.HIGHLIGHT), RippleMode.FADE);
  }

  @Override
  public void draw(Canvas canvas) {
    // The ripple stays null until initRipple runs, so drawing and touch handling skip it by
    // default.
    if (ripple != null && ripple.draw(canvas, getWidth(), getHeight())) {
      invalidate();
    }
    super.draw(canvas);
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();

    Drawable mBackground = getBackground();

    if (mBackground != null) {
      // The state is pushed to the background and read back to test for pressed; the ripple starts
      // for any resulting state without pressed, such as a release.
      mBackground.setState(super.getDrawableState());
      if (mBackground.getState() != null) {
        boolean isPressed = false;
        int[] states = mBackground.getState();
        for (int i : states) {
          if (i == android.R.attr.state_pressed) {
            isPressed = true;
            break;
          }
        }

        if (ripple != null && !isPressed) {
          ripple.startAnimation();
        }

        invalidate();
      }
    }
  }

  @Override
  public boolean isChecked() {
    return checked;
  }

  @Override
  protected int[] onCreateDrawableState(int extraSpace) {
    // One extra slot is reserved for the checked state merged below.
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
    if (checked) {
      mergeDrawableStates(drawableState, CHECKED_STATE_SET);
    }
    return drawableState;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    inLayout = true;
    super.onLayout(changed, left, top, right, bottom);
    inLayout = false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (ripple != null) {
      ripple.onTouchEvent(ev);
    }
    return super.onTouchEvent(ev);
  }

  @Override
  public void requestLayout() {
    // Requests raised inside onLayout are dropped so layout work done there does not schedule
    // another pass.
    if (inLayout) {
      // do nothing
    }
    else {
      super.requestLayout();
    }
  }

  @Override
  public void setChecked(boolean checked) {
    // Only an actual change refreshes the drawable state.
    if (this.checked != checked) {
      this.checked = checked;
      refreshDrawableState();
    }
  }

  @Override
  public void toggle() {
    setChecked(!checked);
  }

}
