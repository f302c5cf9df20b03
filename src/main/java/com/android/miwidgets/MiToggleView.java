/*
 * Image view that draws a menu icon drawable centered over its image and morphs it with a 300 ms
 * value animator. Callers set the transition and shape on the icon, then playForward or
 * playReverse drives its progress and redraws on each frame.
 */
package com.android.miwidgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class MiToggleView extends MiImageView {
  private MenuIconDrawable icon = new MenuIconDrawable(MenuIconThickness.THIN);

  public MiToggleView(Context context) {
    this(context, null);
  }

  public MiToggleView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MiToggleView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setupRipple() {
    // Stops the icon's animation, the same call resetAnimation makes.
    icon.stopAnimation();
  }

  public void setIconLevel(int v) {
    icon.setColor(v);
  }

  public void resetAnimation() {
    icon.stopAnimation();
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.save();
    // Integer halves of the leftover space center the icon; e.g. a 48-wide view and a 24-wide icon
    // give an offset of 12.
    canvas.translate((getWidth() - icon.getIntrinsicWidth()) / 2, (getHeight() - icon.getIntrinsicHeight()) / 2);
    icon.draw(canvas);
    canvas.restore();
  }

  /**
   * Morphs the icon along its transition: forward runs progress 0 to 1, reverse 1 to 2 (drawn
   * as 1 back to 0).
   */
  public void playForward() {
    play(0f, 1f);
  }

  public void playReverse() {
    play(1f, 2f);
  }

  private void play(float from, float to) {
    // Each call starts a new animator, and earlier animators are not cancelled.
    final ValueAnimator animator = ValueAnimator.ofFloat(from, to);
    animator.setDuration(300);
    animator.addUpdateListener(a -> {
      icon.setProgress((Float) a.getAnimatedValue());
      invalidate();
    });
    animator.start();
  }

  public void setAnimationState(AnimationState state) {
    icon.setTransition(state);
  }

  public void setIconState(IconState state) {
    icon.setShape(state);
  }

}
