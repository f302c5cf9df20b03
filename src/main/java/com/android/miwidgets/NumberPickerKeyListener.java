/*
 * Filters text typed into the picker's field, with two modes. Without displayed values,
 * NumberKeyListener's character filter runs first. The edit is then refused when the resulting
 * text maps to a position above maxValue. With displayed values, the typed text is matched
 * case-insensitively as a prefix of each value and completed to the first match.
 */
package com.android.miwidgets;

import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;

class NumberPickerKeyListener extends NumberKeyListener
{
	final MiNumberPicker	picker;

	NumberPickerKeyListener(final MiNumberPicker paramNumberPicker)
	{
		this.picker = paramNumberPicker;
	}

	@Override
	public CharSequence filter(final CharSequence source, final int start, final int end,
			final Spanned dest, final int dstart, final int dend)
	{
		if (this.picker.displayedValues == null)
		{
			CharSequence localCharSequence = super.filter(source, start, end, dest,
					dstart, dend);
			if (localCharSequence == null)
			{
				// A null result from the parent filter means the source is accepted unchanged, so
				// the source span itself is used.
				localCharSequence = source.subSequence(start, end);
			}
			final String str = "" + dest.subSequence(0, dstart) + localCharSequence
					+ dest.subSequence(dend, dest.length());
			// An edit that leaves the field empty skips the range check.
			if ("".equals(str))
			{
				return str;
			}
			if (this.picker.getSelectedPos(str) > this.picker.maxValue)
			{
				return "";
			}
			return localCharSequence;
		}
		final String filterString = String.valueOf(source.subSequence(start, end));
		if (TextUtils.isEmpty(filterString))
		{
			return "";
		}
		final String resultStr = "" + dest.subSequence(0, dstart) + filterString
				+ dest.subSequence(dend, dest.length());
		final String lowerResultStr = String.valueOf(resultStr).toLowerCase();
		// complete the input with the first displayed value it prefixes
		for (final String str : this.picker.displayedValues)
		{
			final String lowerStr = str.toLowerCase();
			if (lowerStr.startsWith(lowerResultStr))
			{
				this.picker.postSetSelection(resultStr.length(), str.length());
				// Example: typing "f" into an empty field when a value is "Feb" returns "Feb" and
				// posts a selection from 1 to 3. Further typing then replaces the completed tail.
				return str.subSequence(dstart, str.length());
			}
		}
		return "";
	}

	@Override
	protected char[] getAcceptedChars()
	{
		return MiNumberPicker.acceptedChars;
	}

	@Override
	public int getInputType()
	{
		return 1;
	}
}
