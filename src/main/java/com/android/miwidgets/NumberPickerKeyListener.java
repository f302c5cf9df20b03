package com.android.miwidgets;

import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;

/**
 * Input filter for the picker's text: with no displayed values it takes digits up to maxValue,
 * otherwise it autocompletes to a displayed value.
 */
class NumberPickerKeyListener extends NumberKeyListener
{
	final MiNumberPicker	picker;

	NumberPickerKeyListener(final MiNumberPicker paramNumberPicker)
	{
		this.picker = paramNumberPicker;
	}

	@Override
	public CharSequence filter(final CharSequence paramCharSequence, final int paramInt1, final int paramInt2,
			final Spanned paramSpanned, final int paramInt3, final int paramInt4)
	{
		if (this.picker.displayedValues == null)
		{
			CharSequence localCharSequence = super.filter(paramCharSequence, paramInt1, paramInt2, paramSpanned,
					paramInt3, paramInt4);
			if (localCharSequence == null)
			{
				localCharSequence = paramCharSequence.subSequence(paramInt1, paramInt2);
			}
			// Builds the whole text as it would be after the edit so the full number can be
			// checked.
			final String str = "" + paramSpanned.subSequence(0, paramInt3) + localCharSequence
					+ paramSpanned.subSequence(paramInt4, paramSpanned.length());
			// An empty result is allowed, so the field can be cleared.
			if ("".equals(str))
			{
				return str;
			}
			// Rejects the edit if the resulting number would exceed maxValue.
			if (this.picker.getSelectedPos(str) > this.picker.maxValue)
			{
				return "";
			}
			return localCharSequence;
		}
		// Deletions arrive as an empty source and are rejected while displayed values are set.
		final String filterString = String.valueOf(paramCharSequence.subSequence(paramInt1, paramInt2));
		if (TextUtils.isEmpty(filterString))
		{
			return "";
		}
		final String resultStr = "" + paramSpanned.subSequence(0, paramInt3) + filterString
				+ paramSpanned.subSequence(paramInt4, paramSpanned.length());
		// Matching ignores case.
		final String lowerResultStr = String.valueOf(resultStr).toLowerCase();
		// complete the input with the first displayed value it prefixes
		for (final String str : this.picker.displayedValues)
		{
			final String lowerStr = str.toLowerCase();
			if (lowerStr.startsWith(lowerResultStr))
			{
				// Selects the completed tail so further typing overwrites it; posted because
				// selection cannot change inside filtering.
				this.picker.postSetSelection(resultStr.length(), str.length());
				// Returns the rest of the match from the edit start, replacing the typed text.
				return str.subSequence(paramInt3, str.length());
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
		// 1 is the plain text input class.
		return 1;
	}
}
