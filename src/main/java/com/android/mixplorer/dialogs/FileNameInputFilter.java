/*
 * Blocks an edit when any inserted character is a backslash, slash, colon, asterisk, question
 * mark, double quote, angle bracket or pipe.
 */
package com.android.mixplorer.dialogs;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects input containing characters that are not allowed in file names.
 */
final class FileNameInputFilter implements InputFilter
{
	private final String	forbiddenChars;

	FileNameInputFilter()
	{
		this.forbiddenChars = "\\/:*?\"<>|";
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		for (int i = start; i < end; i++)
		{
			if (forbiddenChars.contains(Character.toString(
					source.charAt(i))))
			{
				// An empty result drops the whole inserted range, so pasting "a/b" inserts
				// nothing; null keeps the input unchanged.
				return "";
			}
		}
		return null;
	}
}
