/*
 * Settles a number picker after a scroll. With no offset left, it refreshes the text and shows the
 * input controls. Otherwise it scrolls the remainder over 800 ms.
 */
package com.android.miwidgets;

class SnapScroller implements Runnable
{
	final MiNumberPicker	picker;

	SnapScroller(final MiNumberPicker paramNumberPicker)
	{
		this.picker = paramNumberPicker;
	}

	@Override
	public void run()
	{
		this.picker.previousScrollY = 0;
		if (this.picker.initialScrollOffset == this.picker.currentScrollOffset)
		{
			this.picker.updateInputTextView();
			this.picker.showInputControls(this.picker.inputControlsDuration);
		}
		else
		{
			int i = this.picker.initialScrollOffset - this.picker.currentScrollOffset;
			// snap to the nearest element
			if (Math.abs(i) > this.picker.selectorElementHeight / 2)
			{
				if (i > 0)
				{
					// Example: with an element height of 40 and i = 25, 25 > 20, so i becomes -15.
					i -= this.picker.selectorElementHeight;
				}
				else
				{
					i += this.picker.selectorElementHeight;
				}
			}
			this.picker.adjustScroller.startScroll(0, 0, 0, i, 800);
			this.picker.invalidate();
		}
	}
}
