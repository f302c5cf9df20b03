/*
 * Puts "0" back into the "smaller than" size field when it loses focus while empty; SearchDialog
 * also calls it directly before reading the field.
 */
package com.android.mixplorer.dialogs;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;

import com.android.miwidgets.MiEditText;

class SmallerFocusListener implements View.OnFocusChangeListener
{
	private static final boolean	assertionsDisabled	= !SearchDialog.class
																.desiredAssertionStatus();
	final SearchDialog				dialog;

	SmallerFocusListener(SearchDialog searchDialog)
	{
		this.dialog = searchDialog;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		Editable text = ((MiEditText) view).getText();
		// This check throws only when assertions are enabled for SearchDialog's class.
		if (!assertionsDisabled && text == null)
		{
			throw new AssertionError();
		}
		// Text that is not empty is left unchanged, even if it holds only spaces.
		if (!hasFocus && TextUtils.isEmpty(text))
		{
			((MiEditText) view).setText("0");
		}
	}
}
