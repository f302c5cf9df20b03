/*
 * Names the text editor's settings; toString gives the lowercase name, e.g. "line_numbers".
 */
package com.android.mixplorer.activities;

public enum EditorOption
{
	ENCODING, WRAP, FONTSIZE, LINE_NUMBERS, HIGHLIGHT, VIEW_MODE;

	@Override
	public String toString()
	{
		return name().toLowerCase();
	}
}
