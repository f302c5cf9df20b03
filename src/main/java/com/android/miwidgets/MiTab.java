/*
 * A one-line, centered, uppercase tab label with ripple touch feedback. When selected it switches
 * to the primary text color and draws the theme's tab indicator along its bottom edge. Clicks
 * select the tab and tell the listener its index among the parent's children, and long clicks go
 * to the listener when one is set. The view must sit three parents below a MiTabHost, which it
 * reaches for selection and scrolling.
 */
package com.android.miwidgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.RippleEffect;
import com.android.mixplorer.menu.RippleMode;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;

public class MiTab extends TextView implements    View.OnClickListener,View.OnLongClickListener
{
  
	private OnTabActionListener listener;
	private ColorStateList selectedTextColor; 
	private ColorStateList unselectedTextColor;   
	private boolean selected;	
	private RippleEffect ripple;

	public MiTab(Context c)
	{
		this(c, null);
	}

	public MiTab(Context c, AttributeSet attrs)
	{
		this(c, attrs, 0);
	}

	public MiTab(Context c, AttributeSet attrs,	int defStyle)
	{
		super(c, attrs, defStyle);
		
	    // The ripple is given a TabViewInvalidator so it can make this view redraw.
	    ripple = new RippleEffect(new TabViewInvalidator(this), ThemeManager.getColor(ThemeKey.HIGHLIGHT),RippleMode.RIPPLE);
		selectedTextColor = ThemeManager.getBarMainPrimaryTextColors();
		unselectedTextColor = ThemeManager.getBarMainSecondaryTextColors();
		
		setMaxLines(1);
		setEllipsize(TextUtils.TruncateAt.END);
		setMaxWidth(16 * Dimens.SPACING_XXL);
		setGravity(Gravity.CENTER);
		setPadding(Dimens.SPACING_XXL, 0, Dimens.SPACING_XXL, 0);
		setTextSize(TypedValue.COMPLEX_UNIT_PX,Dimens.ICON_SIZE_MEDIUM);
		// -1 is MATCH_PARENT for both width and height.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -1);
		setLayoutParams(lp);
		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	private void handleClick()
	{
		select();

		if (listener != null)
			listener.onTabSelected(((ViewGroup)getParent()).indexOfChild(this));
	}

	public MiTab setListener(OnTabActionListener listener)
	{
		this.listener = listener;
		return this;
	}

	public MiTab setTitle(String title)
	{
		// The raw title is compared with the current text, which holds the uppercase form. A
		// mixed-case title such as "Files" against "FILES" therefore always counts as changed.
		boolean changed = !title.equals(getText());
		setText(title.toUpperCase());

		// If a selected tab's label changes, the host is asked to scroll to this tab's index.
		if (changed && selected)
			getTabHost().scrollToTab(((ViewGroup)getParent()).indexOfChild(this));

		return this;
	}

	public void deselect()
	{
		setTextColor(unselectedTextColor);
		selected = false;
		invalidate();
	}

	/**
	 * Marks only this tab as selected. Clearing the others is left to setCurrentTab on the host.
	 */
	public void select()
	{
		selected = true;
		invalidate();
		setTextColor(selectedTextColor);
		getTabHost().setCurrentTab(this);
	}

	@Override
	public void draw(Canvas canvas)
	{
	  // A true result from the ripple means it needs another frame, so the view invalidates again.
	  // The ripple is drawn before super, which puts the text on top.
	  if(ripple.draw(canvas,getWidth(),getHeight()))
        invalidate();
		super.draw(canvas);
	}

	public MiTabHost getTabHost()
	{
		// This is a cast three parents up, so any other nesting throws ClassCastException.
		return (MiTabHost) getParent().getParent().getParent();
	}

	@Override
	public void onClick(View v)
	{
	   handleClick();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if (selected)
		{
			// The indicator spans the full width and is as tall as its intrinsic height, measured
			// up from the bottom.
			ThemeManager.getTabIndicator().setBounds(0,getHeight() 
			    - ThemeManager.getTabIndicator().getIntrinsicHeight(),getWidth(),getHeight());
			ThemeManager.getTabIndicator().draw(canvas);
		}

	}
	
	@Override
	public boolean onLongClick(View v)
	{
	    // The long click is consumed only when a listener receives it.
	    boolean ret = false;
	    if(listener!=null)
	    {
	       listener.onTabLongClicked(this,((ViewGroup)getParent()).indexOfChild(this));
	       ret=true;
	    }

	    return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) 
	{
	  // The ripple sees every touch event before normal handling, so clicks and long clicks still
	  // fire.
	  ripple.onTouchEvent(e);
	  return super.onTouchEvent(e);
	}
	
	
}
