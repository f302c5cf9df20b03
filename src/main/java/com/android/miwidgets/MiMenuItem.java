/*
 * Checkable row layout that shows its checked state as state_checked in its drawable state, pushes
 * it to checkable children and draws a fading ripple in the theme's highlight color. The ripple
 * receives every touch and starts animating whenever a drawable state change leaves the background
 * unpressed.
 */
package com.android.miwidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mixplorer.menu.RippleEffect;
import com.android.mixplorer.menu.RippleMode;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;

public class MiMenuItem extends LinearLayout implements Checkable
{

    private boolean checked;
    private RippleEffect rippleEffect;
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    public MiMenuItem(Context context)
    {
        this(context, null);
    }

    public MiMenuItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupRipple();
    }

    private void setupRipple()
    {
        setWillNotDraw(false);
        rippleEffect = new RippleEffect(new MenuItemInvalidator(this), ThemeManager.getColor(ThemeKey.HIGHLIGHT), RippleMode.FADE);
    }

    /**
     * Walks the children depth-first: TextView and ImageView children must implement Checkable, as
     * they are cast to it; nested groups are searched and other views are left unchanged.
     */
    private void setCheckedRecursive(ViewGroup v, boolean checked)
    {

        int number = v.getChildCount();
        for (int i = 0; i < number; i++)
        {
            View view = v.getChildAt(i);
            if (view instanceof TextView)
            {
                ((Checkable) view).setChecked(checked);
            }
            else
            {
                if (view instanceof ImageView)
                {
                    ((Checkable) view).setChecked(checked);
                }
                else
                {
                    if (view instanceof ViewGroup)
                    {
                        setCheckedRecursive((ViewGroup) view, checked);
                    }
                }
            }
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        // The ripple is drawn below the children, and a true result requests another frame.
        if (rippleEffect != null && rippleEffect.draw(canvas, getWidth(), getHeight()))
        {
            invalidate();
        }
        super.draw(canvas);
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        Drawable background = getBackground();
        if (background != null)
        {
            // The background's state is refreshed from the view's state before it is searched for
            // state_pressed.
            background.setState(super.getDrawableState());
            if (background.getState() != null)
            {
                boolean pressed = false;
                for (int a : background.getState())
                {
                    if (a == android.R.attr.state_pressed)
                    {
                        pressed = true;
                        break;
                    }
                }
                // A state change without pressed, such as a release, starts the ripple animation.
                if (rippleEffect != null && !pressed)
                {
                    rippleEffect.startAnimation();
                }
                invalidate();
            }
        }
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        // One extra slot is reserved for state_checked, which is merged in only while checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (checked)
        {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (rippleEffect != null)
        {
            rippleEffect.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setChecked(boolean checked)
    {
        // Only a real change refreshes the drawable state and updates the children, so repeated
        // calls with the same value do nothing.
        if (this.checked != checked)
        {
            this.checked = checked;
            refreshDrawableState();
            setCheckedRecursive(this, checked);
        }
    }

    @Override
    public void toggle()
    {
        setChecked(!checked);
    }
}
