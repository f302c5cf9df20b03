/*
 * Turns MiTextView into a button by turning on its ripple, making it clickable and focusable, and
 * centring the label. The one-argument constructor passes null attributes to the other.
 */
package com.android.miwidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * Dialog and form button: a focusable, clickable MiTextView with the ripple on.
 */
public class MiButton extends MiTextView {
	public MiButton(Context context) {
		this(context, null);
	}

	public MiButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRipple();
		setClickable(true);
		setFocusable(true);
		setGravity(Gravity.CENTER);
	}
}
