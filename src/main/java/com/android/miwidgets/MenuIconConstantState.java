/*
 * Drawable.ConstantState for MenuIconDrawable. newDrawable builds a new, separate icon from the
 * owner's thickness, stroke color, shape and mirroring as they stand when it is called.
 */
package com.android.miwidgets;

import android.graphics.drawable.Drawable;

/**
 * Constant State
 */
final class MenuIconConstantState extends Drawable.ConstantState
{
	MenuIconConstantState(MenuIconDrawable owner)
	{
		this.owner = owner;
	}

	/**
	 * Filled in by MenuIconDrawable.getConstantState just before it returns this object.
	 */
	int changingConfigurations;

	final MenuIconDrawable owner;

	@Override
	public int getChangingConfigurations()
	{
		return changingConfigurations;
	}

	@Override
	public Drawable newDrawable()
	{
		MenuIconDrawable copy = new MenuIconDrawable(owner.thickness);
		copy.setColor(owner.fillPaint.getColor());
		// When pendingShape is non-null it is used instead of shape, and setShape on the copy
		// turns it into a transition and an end progress.
		copy.setShape(owner.pendingShape != null ? owner.pendingShape : owner.shape);
		copy.setMirrored(owner.mirrored);
		return copy;
	}

}
