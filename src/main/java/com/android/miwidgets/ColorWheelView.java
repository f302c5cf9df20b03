/*
 * Draws an HSV color picker. A hue and saturation disc sits at the left, with a half ring around
 * it: the left half is filled with the current color and the right half, which sets the value,
 * carries a gradient, a hand and an optional triangle. A two-column grid of preset swatches sits
 * to the right. onSizeChanged works out every radius, path and the disc bitmap from the view
 * height, so it must run before onDraw. Touches change the shared hsv array, then invalidate and
 * post a delayed ColorNotifier. setColor only writes hsv.
 */
package com.android.miwidgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.android.mixplorer.menu.Dimens;

public class ColorWheelView extends View {
   /**
    * Package visible so ColorNotifier can read it; while it is null no notification is posted.
    */
   OnColorChangedListener colorListener;
   /**
    * hsv holds hue from 0 to 360 and saturation and value from 0 to 1. Touch handling, drawing and
    * getColor all share it, and it starts as 0, 0, 1.
    */
   private float[] hsv;   private int outerRadius;
   private int innerRadius;
   private int triangleOffset;
   /**
    * outerRadius and innerRadius bound the value ring, and wheelRadius bounds the hue disc, which
    * sits one spacing step inside the ring.
    */
   private int wheelRadius;
   private int swatchSize;
   private int[] presetColors;
   private int swatchLeft;   private Paint handPaint;   private Paint trianglePaint;   private Paint swatchPaint;   private Paint selectorPaint;   private Paint sweepPaint;   private Paint shadePaint;   private Paint fillPaint;   private Path colorPath;   private Path sweepPath;   private Path trianglePath;   private RectF outerRect;   private RectF innerRect;   private RectF selectorRect;   private Bitmap wheelBitmap;   private Matrix rotationMatrix;   private boolean tracking;
   private final Handler handler;
   private final Runnable colorNotifier;

    public ColorWheelView(Context context) {
        // There are eight presets, which onSizeChanged lays out as four rows of two; tracking
        // starts true so the first move is handled.
        super(context);      this.presetColors = new int[] { Color.BLACK, Color.WHITE, Color.parseColor("#fcad08"), Color.parseColor("#d80b43"), Color.parseColor("#a6b8b8"), Color.parseColor("#fa805b"), Color.parseColor("#5dd6f3"), Color.parseColor("#555464") };      this.tracking = true;
      // The no-argument Handler binds to the looper of the thread that builds the view, so the
      // delayed notification runs on that thread.
      this.hsv = new float[] { 0.0f, 0.0f, 1.0f };      this.handler = new Handler();
      this.colorNotifier = (Runnable)new ColorNotifier(this);
      this.initialize();
   }

   // Returns the preset color whose swatch contains the point, or 1001 when none does.
   private int presetColorAt(final int x, final int y) {
      // Walks the same grid as drawPresetColors, so a hit test matches what is drawn. For example,
      // with swatchSize 40 the second swatch spans swatchLeft+80 to swatchLeft+120 in the first
      // row.
      int swatchLeft = this.swatchLeft;
      int top = Dimens.SPACING_XL;
      final int[] presetColors = this.presetColors;
      final int length = presetColors.length;
      int count = 0;
      for (int i = 0; i < length; ++i) {
         final int color = presetColors[i];

         final Rect rect = new Rect(swatchLeft, top, this.swatchSize + swatchLeft, top + this.swatchSize);
         if (rect.contains(x, y)) {
            return color;
         }
         ++count;
         // Swatches are laid out two per row
         if (count % 2 == 0) {
            swatchLeft = this.swatchLeft;
            top += this.swatchSize * 2;
         }
         else {
            swatchLeft += this.swatchSize * 2;
         }
      }
      return 1001;
   }

   private void initialize() {
      // The selector ring is a thin, half-transparent stroke, so the disc shows through it; the
      // other paints are set up once here and only get their color or shader at draw time.
      this.swatchPaint = new Paint();       (this.selectorPaint = new Paint()).setStyle(Paint.Style.STROKE);
      this.selectorPaint.setStrokeWidth(2.0f);
      this.selectorPaint.setARGB(128, 0, 0, 0);
      (this.handPaint = new Paint()).setStyle(Paint.Style.STROKE);
      this.handPaint.setStrokeWidth(2.0f);      this.trianglePaint = new Paint();      (this.shadePaint = new Paint()).setAntiAlias(true);
      this.shadePaint.setDither(true);      (this.sweepPaint = new Paint()).setAntiAlias(true);
      this.sweepPaint.setDither(true);      (this.fillPaint = new Paint()).setAntiAlias(true);      this.colorPath = new Path();      this.sweepPath = new Path();      this.trianglePath = new Path();      this.outerRect = new RectF();      this.innerRect = new RectF();      this.selectorRect = new RectF();
      this.setLongClickable(true);
      // setLongClickable must be on for the long-click listener to fire from View's own touch
      // handling.
      this.setOnLongClickListener((OnLongClickListener)new ColorLongClickListener(this));
   }

   private void drawPresetColors(final Canvas canvas) {
      int swatchLeft = this.swatchLeft;
      int top = Dimens.SPACING_XL;
      int count = 0;
      final int[] presetColors;
      final int length = (presetColors = this.presetColors).length;
      for (int i = 0; i < length; ++i) {
         final int color = presetColors[i];
         this.swatchPaint.setColor(color);
         canvas.drawRect((float)swatchLeft, (float)top, (float)(swatchLeft + this.swatchSize), (float)(top + this.swatchSize), this.swatchPaint);
         ++count;
         // Each swatch is followed by a gap of one swatch width, both across and down.
         if (count % 2 == 0) {
            swatchLeft = this.swatchLeft;
            top += this.swatchSize * 2;
         }
         else {
            swatchLeft += this.swatchSize * 2;
         }
      }
   }

   private Bitmap createWheelBitmap(final int width, final int height) {
      final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      final int[] colors;
      // 13 stops spaced 30 degrees apart cover the full circle. Hue starts at 180 at angle 0,
      // which matches the hue formula in onTouchEvent.
      final int length = (colors = new int[13]).length;
      final float[] hsvColor = { 0.0f, 1.0f, 1.0f };
      for (int i = 0; i < length; ++i) {
         hsvColor[0] = (180 + i * 30) % 360;
         colors[i] = Color.HSVToColor(hsvColor);
      }
      // The last stop repeats the first so the sweep closes without a seam at angle 0.
      colors[colors.length - 1] = colors[0];

      final SweepGradient shader = new SweepGradient((float)(width / 2), (float)(height / 2), colors, (float[])null);
      // A radial gradient from the center to the rim is drawn over the hue sweep with SRC_OVER,
      // which gives the disc its change with distance from the center.
      final RadialGradient radialGradient = new RadialGradient((float)(width / 2), (float)(height / 2), (float)this.wheelRadius, -1, 16777215, Shader.TileMode.CLAMP);

      final ComposeShader composeShader = new ComposeShader((Shader)shader, (Shader)radialGradient, PorterDuff.Mode.SRC_OVER);      this.shadePaint.setShader((Shader)composeShader);

      final Canvas canvas = new Canvas(bitmap);

      // The bitmap is square with side 2 * wheelRadius, so the circle fills it exactly.
      canvas.drawCircle((float)(width / 2), (float)(height / 2), (float)this.wheelRadius, this.shadePaint);
      return bitmap;
   }

   private void scheduleColorNotify() {
      this.invalidate();
      if (this.colorListener != null) {
         // Removing the pending post before posting again means a quick drag produces one
         // callback, 30 ms after the last change.
         this.handler.removeCallbacks(this.colorNotifier);
         this.handler.postDelayed(this.colorNotifier, 30L);
      }
   }

   private void drawTriangle(final Canvas canvas) {
      // Both center coordinates use the height because the wheel is a square of height size at the
      // left edge.
      final double centerX = this.getHeight() / 2;
      final double centerY = this.getHeight() / 2;
      // Value 0 maps to -π/2 (the top) and value 1 to +π/2 (the bottom), matching the hand drawn
      // in onDraw.
      final double angle = (this.hsv[2] - 0.5f) * 3.141592653589793;
      final double leftAngle = angle + 0.032724923474893676;
      final double rightAngle = angle - 0.032724923474893676;
      // The tip sits on the outer ring edge, and the two base corners lie triangleOffset further
      // out, a small fixed angle to either side.
      final double tipX = Math.cos(angle) * this.outerRadius;
      final double tipY = Math.sin(angle) * this.outerRadius;
      final double leftX = Math.cos(leftAngle) * (this.outerRadius + this.triangleOffset);
      final double leftY = Math.sin(leftAngle) * (this.outerRadius + this.triangleOffset);
      final double rightX = Math.cos(rightAngle) * (this.outerRadius + this.triangleOffset);
      final double rightY = Math.sin(rightAngle) * (this.outerRadius + this.triangleOffset);
      this.trianglePath.reset();
      this.trianglePath.moveTo((float)tipX + (float)centerX, (float)tipY + (float)centerY);
      this.trianglePath.lineTo((float)leftX + (float)centerX, (float)leftY + (float)centerY);
      this.trianglePath.lineTo((float)rightX + (float)centerX, (float)rightY + (float)centerY);
      this.trianglePath.lineTo((float)tipX + (float)centerX, (float)tipY + (float)centerY);
      // The marker is filled with the current color, then outlined by the same path in a stroke.
      this.trianglePaint.setColor(Color.HSVToColor(this.hsv));
      this.trianglePaint.setStyle(Paint.Style.FILL);
      canvas.drawPath(this.trianglePath, this.trianglePaint);
      this.trianglePaint.setStyle(Paint.Style.STROKE);
      this.trianglePaint.setStrokeJoin(Paint.Join.ROUND);
      this.trianglePaint.setColor(Color.BLACK);
      canvas.drawPath(this.trianglePath, this.trianglePaint);
   }

   public int getColor() {
      return Color.HSVToColor(this.hsv);
   }

    @Override
    protected void onDraw(final Canvas canvas) {
        final int centerX = this.getHeight() / 2;
        final int centerY = this.getHeight() / 2;
        // The order matters because each layer covers the last: disc bitmap, left half-ring fill,
        // right half-ring gradient, selector, hand, triangle, then swatches.
        canvas.drawBitmap(this.wheelBitmap, (float)(centerX - this.wheelRadius), (float)(centerY - this.wheelRadius), (Paint)null);
        this.fillPaint.setColor(Color.HSVToColor(this.hsv));
        canvas.drawPath(this.colorPath, this.fillPaint);      final float[] fullValueHsv = { this.hsv[0], this.hsv[1], 1.0f };
        // The gradient is rotated 270 degrees so it starts at the top; down the right half it runs
        // from the first stop at the top to the full-value hue at the bottom.
        final SweepGradient shader = new SweepGradient((float)centerX, (float)centerY, new int[] { -16777216, Color.HSVToColor(fullValueHsv), -1 }, (float[])null);
        shader.setLocalMatrix(this.rotationMatrix);
        this.sweepPaint.setShader((Shader)shader);
        canvas.drawPath(this.sweepPath, this.sweepPaint);
        final float radians = (float)Math.toRadians((double)this.hsv[0]);
        // This is the inverse of the touch formula. Hue adds 180 degrees, so negating cos and sin
        // puts the selector back where the finger was, at saturation times wheelRadius from the
        // center.
        final int selectorX = (int)(-Math.cos(radians) * this.hsv[1] * this.wheelRadius) + centerX;
        final int selectorY = (int)(-Math.sin(radians) * this.hsv[1] * this.wheelRadius) + centerY;
        final float selectorSize = 0.075f * this.wheelRadius;
        final int selectorLeft = (int)(selectorX - selectorSize / 2.0f);
        final int selectorTop = (int)(selectorY - selectorSize / 2.0f);
        this.selectorRect.set((float)selectorLeft, (float)selectorTop, selectorLeft + selectorSize, selectorTop + selectorSize);
        // The hand is a gray whose brightness is 1 - value, so it darkens as the ring gets
        // lighter.
        canvas.drawOval(this.selectorRect, this.selectorPaint);      this.handPaint.setColor(Color.HSVToColor(new float[] { 0.0f, 0.0f, 1.0f - this.hsv[2] }));
        final double angle = (this.hsv[2] - 0.5f) * 3.141592653589793;
        final float cos = (float)Math.cos(angle);
        final float sin = (float)Math.sin(angle);
        canvas.drawLine(this.innerRadius * cos + centerX, this.innerRadius * sin + centerY, this.outerRadius * cos + centerX, this.outerRadius * sin + centerY, this.handPaint);
        // triangleOffset is set in onSizeChanged, so the marker appears only after sizing has
        // happened.
        if (this.triangleOffset > 0) {
            this.drawTriangle(canvas);
        }
        this.drawPresetColors(canvas);
    }

   @Override
   protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
      final int center = h / 2;
      final int wheelGap = Dimens.SPACING_XXL;
      this.triangleOffset = Dimens.SPACING_XL;
      final int ringWidth = Dimens.SPACING_XXL;

      // For example, if SPACING_XL were 16 and SPACING_XXL were 24, h = 400 would give outerRadius
      // 184, innerRadius 160 and wheelRadius 136, with a 272 by 272 bitmap.
      this.outerRadius = h / 2 - 0 - this.triangleOffset;
      this.innerRadius = this.outerRadius - ringWidth;
      this.wheelRadius = this.innerRadius - wheelGap;      this.outerRect.set((float)(center - this.outerRadius), (float)(center - this.outerRadius), (float)(center + this.outerRadius), (float)(center + this.outerRadius));      this.innerRect.set((float)(center - this.innerRadius), (float)(center - this.innerRadius), (float)(center + this.innerRadius), (float)(center + this.innerRadius));      this.wheelBitmap = this.createWheelBitmap(this.wheelRadius * 2, this.wheelRadius * 2);      this.rotationMatrix = new Matrix();
      this.rotationMatrix.preRotate(270.0f, (float)(h / 2), (float)(h / 2));
      this.colorPath.reset();
      this.sweepPath.reset();
      // colorPath runs counterclockwise along the outer edge from the top through the left to the
      // bottom, then back along the inner edge, which closes the left half ring.
      this.colorPath.arcTo(this.outerRect, 270.0f, -180.0f);
      this.colorPath.arcTo(this.innerRect, 90.0f, 180.0f);
      // sweepPath traces the right half ring in the same way, running clockwise on the outer edge.
      this.sweepPath.arcTo(this.outerRect, 270.0f, 180.0f);
      // Seven swatch heights fit in the height left after the top spacing, and the grid ends flush
      // with the right edge at w.
      this.sweepPath.arcTo(this.innerRect, 90.0f, -180.0f);      this.swatchSize = (h - Dimens.SPACING_XXL) / 7;      this.swatchLeft = w - this.swatchSize * 3;
   }

   @Override
   public boolean onTouchEvent(final MotionEvent motionEvent) {
      final int x = (int)motionEvent.getX();
      final int y = (int)motionEvent.getY();
      switch (motionEvent.getAction()) {
         // Action 0 is ACTION_DOWN.
         case 0:
            // Touches right of the wheel pick a preset swatch
            if (x > this.getHeight()) {
               // A hit sets tracking to false, so moves in this gesture do not touch the wheel.
               // Returning false means this view gets no more events from that gesture.
               final int presetColor = this.presetColorAt(x, y);
               if (presetColor != 1001) {
                  this.setColor(presetColor);
                  this.scheduleColorNotify();
                  this.tracking = false;
               }
               return false;
            }
            // A down press on the wheel turns tracking on and falls through into the move
            // handling, so a single tap also picks a color.
            this.tracking = true;
         // Action 2 is ACTION_MOVE; when tracking is false it falls through to the up case below.
         case 2: {
            if (this.tracking) {
               final int dx = x - this.getHeight() / 2;
               final int dy = y - this.getHeight() / 2;
               final double sqrt = Math.sqrt(dx * dx + dy * dy);
               // For example, a touch wheelRadius/2 straight right of the center gives atan2 0, so
               // hue is 180 and saturation is 0.5.
               if (sqrt <= this.wheelRadius) {
                  this.hsv[0] = (float)(Math.toDegrees(Math.atan2(dy, dx)) + 180.0);
                  this.hsv[1] = Math.max(0.0f, Math.min(1.0f, (float)(sqrt / this.wheelRadius)));
                  this.scheduleColorNotify();
               }
               else if (x >= this.getHeight() / 2 && sqrt >= this.innerRadius) {
                  this.hsv[2] = (float)Math.max(0.0, Math.min(1.0, Math.atan2(dy, dx) / 3.141592653589793 + 0.5));
                  this.scheduleColorNotify();
               }
               // super still receives every event so View's long-press detection keeps running.
               super.onTouchEvent(motionEvent);
               return true;
            }
         }
         // Action 1 is ACTION_UP. It turns tracking back on for the next gesture and is also
         // reached by falling through from a move that was not tracked.
         case 1: {
            this.tracking = true;
         }
         default: {
            return super.onTouchEvent(motionEvent);
         }
      }
   }

   public void setColor(final int color) {
      // Only the hsv array changes here; a redraw or notification needs scheduleColorNotify or
      // invalidate.
      Color.colorToHSV(color, this.hsv);
   }

   public void setOnColorChangedListener(final OnColorChangedListener colorListener) {
      this.colorListener = colorListener;
   }
}
