/*
 * Draws a three-bar icon on a 40dp square and morphs it between burger, arrow, X and check shapes.
 * Each draw turns progress into a 0 to 1 scale, then draws the top, middle and bottom bars in that
 * order, each moved, trimmed, rotated or faded by the current transition. setShape jumps straight
 * to a shape by choosing a transition and an end progress, while setTransition and setProgress
 * drive in-between frames. The three bar methods share one canvas save stack: the top bar saves,
 * the middle restores and saves again, and the bottom restores, so they only balance in that
 * order. Sizes come from the app context's display metrics.
 */
package com.android.miwidgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.android.mixplorer.AppImpl;

public class MenuIconDrawable extends Drawable
{

    /**
     * Held only inside setShape. The other setters and draw do not take it.
     */
    private final Object lock = new Object();
    private final Paint strokePaint = new Paint();
    final Paint fillPaint = new Paint();
    /**
     * 0 to 1 while morphing forward and above 1 up to 2 while morphing back. Draw folds it into a
     * 0 to 1 scale.
     */
    private float progress = 0f;
    private float offsetProgress = 0f;
    private boolean animating = false;

    /**
     * The shape most recently applied by setShape. The constant state reads it to build copies.
     */
    IconState shape = IconState.BURGER;
    private AnimationState transition = AnimationState.BURGER_ARROW;

    /**
     * Spacing in pixels, converted from dp once per instance with the app context's resources. The
     * trailing factor of 1 leaves each value unchanged.
     */
    private final float hairline = dpToPx(AppImpl.appContext.getResources(), 1) * 1;
    private final float gap = dpToPx(AppImpl.appContext.getResources(), 3) * 1;
    private final float smallGap = dpToPx(AppImpl.appContext.getResources(), 2) * 1;
    private final float largeGap = dpToPx(AppImpl.appContext.getResources(), 6) * 1;
    private final float mediumGap = dpToPx(AppImpl.appContext.getResources(), 4) * 1;
    private final float edgeGap = dpToPx(AppImpl.appContext.getResources(), 8) * 1;

    private final float halfHairline = hairline / 2;
    private final int width;
    private final int height;
    /**
     * The horizontal and vertical margins that center the bars. They are set in the constructor.
     */
    private final float insetX;
    private final float insetY;
    /**
     * A new one is made in the constructor and in mutate. The constant state keeps a reference
     * back to this drawable.
     */
    private MenuIconConstantState constantState;
    private final float strokeWidth;

    private final float innerSize;

    boolean mirrored;
    final MenuIconThickness thickness;
    /**
     * When non-null, copies made through the constant state take this shape instead of shape.
     */
    IconState pendingShape;

    public MenuIconDrawable(MenuIconThickness thickness)
    {
        // Setup
        Resources res = AppImpl.appContext.getResources();
        // Width and height are fixed at 40dp. Stroke width is the thickness enum's value taken as
        // dp, so REGULAR gives 3dp.
        this.thickness = thickness;
        width = (int) (dpToPx(res, 40) * 1);
        height = (int) (dpToPx(res, 40) * 1);
        innerSize = (dpToPx(res, 18) * 1);
        strokeWidth = (dpToPx(res, thickness.strokeWidth) * 1);
        // The bars are 20dp long and centered, so insetX is (40dp - 20dp) / 2 = 10dp.
        insetX = (width - dpToPx(res, 20) * 1) / 2f;
        // Five gaps (15dp) make up the bar block, so insetY is (40dp - 15dp) / 2 = 12.5dp. The top
        // bar sits at 12.5 + 2 = 14.5dp, the middle at 20dp and the bottom at 25.5dp.
        insetY = (height - gap * 5) / 2f;

        constantState = new MenuIconConstantState(this);
    }

    /**
     * Returns how far to trim a bar's end at this scale. The trim grows with scale, except for
     * ARROW_X and X_CHECK, where it shrinks. For REGULAR with gap 3dp, scale 0.5 gives 1.5dp,
     * while ARROW_X at scale 0.25 gives 3 - 0.75 = 2.25dp. For EXTRA_THIN in ARROW_X it runs from
     * 4dp down to 0, because gap + hairline is also 4dp. The local variable hides the thickness
     * field.
     */
    private float scaledThickness(float scale)
    {
        float thickness = 0;
        switch (this.thickness)
        {
            case REGULAR:
                if (transition == AnimationState.ARROW_X || transition == AnimationState.X_CHECK)
                    thickness = gap - (gap * scale);
                else
                    thickness = gap * scale;
                break;
            case THIN:
                thickness = (gap + halfHairline);
                if (transition == AnimationState.ARROW_X || transition == AnimationState.X_CHECK)
                    thickness -= thickness * scale;
                else
                    thickness *= scale;
                break;
            case EXTRA_THIN:
                if (transition == AnimationState.ARROW_X || transition == AnimationState.X_CHECK)
                    thickness = (mediumGap) - (gap + hairline) * scale;
                else
                    thickness = (mediumGap) * scale;
                break;
        }
        return thickness;
    }

    static float dpToPx(Resources res, float dp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }

    /**
     * Animate the middle dash
     */
    private void drawMiddleBar(Canvas canvas, float scale)
    {
        // Pops the save made in drawTopBar so the top bar's rotations do not affect this bar, then
        // saves again for drawBottomBar to restore. drawTopBar must therefore run first.
        canvas.restore();
        canvas.save();

        float rotation = 0;
        // The icon is square, so width / 2 serves for both anchor coordinates. It is integer
        // division.
        float anchorX = width / 2, anchorY = width / 2;
        // insetY + 2.5 gaps is 12.5dp + 7.5dp = 20dp, the vertical center.
        float startX = insetX, startY = insetY + (gap / 2) * 5;
        float stopX = width - insetX, stopY = insetY + (gap / 2) * 5;
        int alpha = 255;
        switch (transition)
        {
            case BURGER_ARROW:
                float rotateScale = scale;
                // Going forward the bar turns 0 to 180 degrees. Going back, scale falls from 1 to
                // 0, so 180 + 180 * (1 - scale) runs from 180 to 360 and the bar keeps turning the
                // same way instead of unwinding.
                if (isMorphingForward())
                    rotation = 180 * rotateScale;
                else // Morph backward
                    rotation = 180 + (180 * (1 - rotateScale));
                stopX -= (scaledThickness(scale) * rotateScale) / 2;
                break;
            case BURGER_X:
                rotation = 0;
                // Fades out as scale rises. For example, scale 0.5 gives (int) 127.5 = 127.
                alpha = (int) (255 * (1 - scale));
                break;
            case ARROW_X:
                rotation = 0;
                alpha = (int) (255 * (1 - scale));
                startX += smallGap * (1 - scale);
                break;
            case ARROW_CHECK:
                if (isMorphingForward())
                    rotation = 135 * scale;
                else
                    // Un-morph
                    rotation = 135 - (135 * (1 - scale));
                startX += gap / 2 + mediumGap - smallGap * (1 - scale);
                stopX += hairline * scale;
                // In the check transitions this bar turns about a point gap + halfHairline to the
                // right of center.
                anchorX = (width / 2) + gap + halfHairline;
                break;
            case BURGER_CHECK:
                rotation = 135 * scale;
                startX += (mediumGap + gap / 2) * scale;
                stopX += hairline * scale;
                anchorX = (width / 2) + gap + halfHairline;
                break;
            case X_CHECK:
                alpha = (int) (255 * scale);
                rotation = 135 * scale;
                startX += (mediumGap + gap / 2) * scale;
                stopX += hairline * scale;
                anchorX = (width / 2) + gap + halfHairline;
                break;
        }
        // The alpha is put back to 255 after drawing because drawBottomBar sets no alpha of its
        // own and draws with the paint as left here.
        strokePaint.setAlpha(alpha);
        canvas.rotate(rotation, anchorX, anchorY);
        canvas.drawLine(startX, startY, stopX, stopY, strokePaint);
        strokePaint.setAlpha(255);
    }

    /**
     * Draw the top bar
     */
    private void drawTopBar(Canvas canvas, float scale)
    {
        // This save is popped by the restore at the start of drawMiddleBar.
        canvas.save();

        float rotation1 = 0, rotation2 = 0;
        float point1X = 0, point1Y = 0;
        // rotation1 turns about a point gap/2 right of center on the top bar's line. rotation2
        // turns about point1.
        float anchorX = (width / 2) + (gap / 2f), anchorY = insetY + smallGap;
        float startX = insetX, startY = insetY + smallGap;
        float stopX = width - insetX, stopY = insetY + smallGap;
        int alpha = 255;
        switch (transition)
        {
            case BURGER_ARROW:
                float rotateScale = scale;
                // Going forward the bar turns 0 to 225 degrees. Going back it runs from 225 to 360
                // as scale falls from 1 to 0, matching the middle bar's one-way spin.
                if (isMorphingForward())
                    rotation2 = 225 * rotateScale;
                else // Reverse animation
                    rotation2 = 225 + ((1 - rotateScale) * 135);
                point1X = width / 2;
                point1Y = height / 2;
                stopX -= scaledThickness(scale);
                startX += gap * scale;
                break;
            case BURGER_X:
                rotation1 = 90 * scale;
                rotation2 = 44 * scale;
                point1X = insetX + mediumGap;
                point1Y = insetY + gap;
                startX += gap * scale;
                break;
            case ARROW_X:
                rotation1 = 90 * scale;
                rotation2 = 225 + (-181 * scale);
                // point1 moves in a straight line from the icon center at scale 0 to (insetX +
                // mediumGap, insetY + gap) at scale 1, where BURGER_X puts it.
                point1X = (width / 2) + (((insetX + mediumGap) - (width / 2)) * scale);
                point1Y = (height / 2) + (((insetY + gap) - (height / 2)) * scale);
                startX = startX += gap;
                stopX -= scaledThickness(scale);
                break;
            case ARROW_CHECK:
                rotation2 = 225;
                point1X = width / 2;
                point1Y = height / 2;
                startX += gap;
                // The trim is fixed at its full value because the bar keeps its arrow shape while
                // it fades out.
                stopX -= scaledThickness(1);
                alpha = (int) (255 * (1 - scale));
                break;
            case BURGER_CHECK:
                alpha = (int) (255 * (1 - scale));
                break;
            case X_CHECK:
                rotation1 = 90;
                rotation2 = 44;
                point1X = insetX + mediumGap;
                point1Y = insetY + gap;
                startX += gap;
                stopX += gap - (gap * (1 - scale));
                alpha = (int) (255 * (1 - scale));
                break;
        }
        strokePaint.setAlpha(alpha);
        // Canvas.rotate pre-concatenates, so the line is first turned by rotation1 about the
        // anchor and then by rotation2 about point1. Swapping these two calls changes the result.
        canvas.rotate(rotation2, point1X, point1Y);
        canvas.rotate(rotation1, anchorX, anchorY);
        canvas.drawLine(startX, startY, stopX, stopY, strokePaint);
        strokePaint.setAlpha(255);
    }

    /**
     * Exactly 1 counts as forward, so setShape's end value of 1 draws at full scale.
     */
    private boolean isMorphingForward()
    {
        return progress <= 1;
    }

    /**
     * Draw the bottom bar
     */
    private void drawBottomBar(Canvas canvas, float scale)
    {
        // Pops the save made by drawMiddleBar and saves once more. The restore at the end returns
        // the canvas to the level draw began with.
        canvas.restore();
        canvas.save();

        float rotation1 = 0, rotation2 = 0;
        float point1X = 0, point1Y = 0;
        float anchorX = (width / 2) + (gap / 2f), anchorY = height - insetY - smallGap;
        float startX = insetX, startY = height - insetY - smallGap;
        float stopX = width - insetX, stopY = height - insetY - smallGap;
        switch (transition)
        {
            case BURGER_ARROW:
                float rotateScale = scale;
                // Going forward the bar turns 0 to 135 degrees. Going back it runs from 135 to 360
                // as scale falls.
                if (isMorphingForward())
                    rotation2 = 135 * rotateScale;
                else // Reverse animation
                    rotation2 = 135 + ((1 - rotateScale) * 225);
                point1X = width / 2;
                point1Y = height / 2;
                stopX = width - insetX - scaledThickness(scale);
                startX = insetX + gap * scale;
                break;
            case BURGER_X:
                // The sign of rotation1 flips with direction, so going back the bar folds the
                // other way.
                rotation1 = isMorphingForward() ? -90 * scale : 90 * scale;
                rotation2 = -44 * scale;
                point1X = insetX + mediumGap;
                point1Y = height - insetY - gap;
                startX += gap * scale;
                break;
            case ARROW_X:
                rotation1 = -90 * scale;
                rotation2 = 135 + (181 * scale);
                point1X = (width / 2) + (((insetX + mediumGap) - (width / 2)) * scale);
                // Moves from the center to (insetX + mediumGap, height - insetY - gap), mirroring
                // the top bar's point about the middle line.
                point1Y = (height / 2) + (((height / 2) - insetY - gap) * scale);
                startX += gap;
                stopX -= scaledThickness(scale);
                break;
            case ARROW_CHECK:
                rotation2 = 135 + (-90 * scale);
                point1X = (width / 2) + gap * scale;
                point1Y = (height / 2) - gap * scale;
                startX += gap + (mediumGap + hairline) * scale;
                stopX -= scaledThickness(1);
                break;
            case BURGER_CHECK:
                rotation2 = 0 + (45 * scale);
                point1X = (width / 2) + gap * scale;
                point1Y = (height / 2) - gap * scale;
                startX += edgeGap * scale;
                stopX -= scaledThickness(scale);
                break;
            case X_CHECK:
                rotation1 = -90 * (1 - scale);
                rotation2 = -44 + (89 * scale);
                // At scale 0 this is the X pivot (insetX + mediumGap, height - insetY - gap). At
                // scale 1 it reaches (width/2 + gap, height/2 - gap), the same pivot that
                // BURGER_CHECK and ARROW_CHECK reach at scale 1.
                point1X = (insetX + mediumGap) + ((width / 2 + gap - insetX - mediumGap) * scale);
                point1Y = (height - insetY - gap) + (((insetY + height / 2) - height) * scale);
                startX += edgeGap - (mediumGap + hairline) * (1 - scale);
                stopX -= scaledThickness(1 - scale);
                break;
        }
        canvas.rotate(rotation2, point1X, point1Y);
        canvas.rotate(rotation1, anchorX, anchorY);
        canvas.drawLine(startX, startY, stopX, stopY, strokePaint);
        canvas.restore();
    }

    /**
     * Clears the flag and asks the host to redraw.
     */
    public void stopAnimation()
    {
        animating = false;
        invalidateSelf();
    }

    /**
     * This is the only place that sets the stroke paint's width, style and anti-aliasing, so call
     * it before the first draw. It also resets the bounds to the intrinsic 40dp size.
     */
    public void setColor(int color)
    {
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(color);

        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);
        fillPaint.setAlpha(200);

        setBounds(0, 0, width, height);
    }

    /**
     * Sets the morph position (0 to 1 forward, 1 to 2 back) and redraws.
     */
    public void setProgress(float value)
    {
        // Leaves the transition as it is, so call setTransition first to choose which morph the
        // value drives.
        progress = value;
        invalidateSelf();
    }

    public void setTransition(AnimationState tran)
    {
        // Does not redraw. The next setProgress or invalidation shows the change.
        transition = tran;
    }

    /**
     * Shows a shape at once, with no animation. It uses a transition that starts from BURGER and
     * sets progress to that transition's end point. For example, X gives BURGER_X at progress 1,
     * so draw gets scale 1 and draws a full X. Asking for the current shape does nothing, not even
     * a redraw.
     */
    public void setShape(IconState stateToSet)
    {
        synchronized (lock)
        {
            if (animating)
                animating = false;

            if (shape != stateToSet)
            {
                switch (stateToSet)
                {
                    case BURGER:
                        transition = AnimationState.BURGER_ARROW;
                        progress = 0;
                        break;
                    case ARROW:
                        transition = AnimationState.BURGER_ARROW;
                        progress = 1;
                        break;
                    case X:
                        transition = AnimationState.BURGER_X;
                        progress = 1;
                        break;
                    case CHECK:
                        transition = AnimationState.BURGER_CHECK;
                        progress = 1;
                        break;
                }
                shape = stateToSet;
                invalidateSelf();
            }
        }
    }

    public void setMirrored(boolean mirrored)
    {
        this.mirrored = mirrored;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas)
    {
        // For example, progress 1.25 gives a scale of 2 - 1.25 = 0.75.
        float truncatedProgress = 0;

        // While morphing forward the value is from 0 to 1
        // While morphing backward the value is from 1 to 2

        // <= 1 means not morphing/morphing forward
        // > 1 means morphing back (value from 2 to 1)
        if (progress <= 1)
            truncatedProgress = progress;
        else
            truncatedProgress = 2 - progress;

        // Scaling by -1 and then translating by -width maps each x to width - x, which flips the
        // icon inside its own square.
        if (mirrored)
        {
            canvas.save();
            canvas.scale(-1, 1, 0, 0);
            canvas.translate(-getIntrinsicWidth(), 0);
        }
        // This order is required by the shared canvas save stack in the bar methods.
        drawTopBar(canvas, truncatedProgress);
        drawMiddleBar(canvas, truncatedProgress);
        drawBottomBar(canvas, truncatedProgress);
        if (mirrored)
            canvas.restore();
    }

    @Override
    public ConstantState getConstantState()
    {
        // Copies the current changing configurations into the shared state before returning it.
        constantState.changingConfigurations = getChangingConfigurations();
        return constantState;
    }

    @Override
    public int getIntrinsicHeight()
    {
        return height;
    }

    @Override
    public int getIntrinsicWidth()
    {
        return width;
    }

    @Override
    public int getOpacity()
    {
        // Always reports TRANSPARENT, whatever the color.
        return PixelFormat.TRANSPARENT;
    }

    @Override
    public Drawable mutate() {
        // Replaces the constant state with a new one owned by this drawable and returns this same
        // instance.
        constantState = new MenuIconConstantState(this);
        return this;
    }

    @Override
    public void setAlpha(int alpha)
    {
        // Affects only the stroke paint, whose alpha the bar methods also set while drawing.
        strokePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        // The filter is applied to the stroke paint only.
        strokePaint.setColorFilter(cf);
    }
}
