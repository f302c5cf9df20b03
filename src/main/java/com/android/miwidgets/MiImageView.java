/*
 * Image view that draws a touch ripple, in the theme's pressed tint, beneath its image.
 */
package com.android.miwidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.android.mixplorer.menu.RippleEffect;
import com.android.mixplorer.menu.RippleMode;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;

public class MiImageView extends ImageView
{
    private RippleEffect rippleEffect;

    public MiImageView(Context context)
    {
        this(context, null);
    }

    public MiImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MiImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupRipple();
    }

    private void setupRipple()
    {
        setWillNotDraw(false);

        rippleEffect = new RippleEffect(new InvalidateRunnable(this), ThemeManager.getColor(ThemeKey.TINT_STATE_PRESSED), RippleMode.RIPPLE);
    }

    /**
     * The ripple is painted before the image, and a true result from its draw requests another
     * frame so the animation keeps going.
     */
    @Override
    public void draw(Canvas canvas)
    {
        if (rippleEffect.draw(canvas, getWidth(), getHeight()))
        {
            invalidate();
        }
        super.draw(canvas);
    }

    /**
     * Every touch event goes to the ripple first; the return value comes from the default
     * handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        rippleEffect.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public void setRippleColor(int color)
    {
        rippleEffect.setColor(color);
    }
}
