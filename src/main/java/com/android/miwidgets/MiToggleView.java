package com.android.miwidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * An image view that draws a MenuIconDrawable centred over its own image.
 */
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
    // Example: a 48-wide view with a 24-wide icon translates by 12. save and restore keep the
    // translation from reaching later drawing.
    canvas.translate((getWidth() - icon.getIntrinsicWidth()) / 2, (getHeight() - icon.getIntrinsicHeight()) / 2);
    icon.draw(canvas);
    canvas.restore();
  }

  public void setAnimationState(AnimationState state) {
    icon.setTransition(state);
  }

  public void setIconState(IconState state) {
    icon.setShape(state);
  }

}
