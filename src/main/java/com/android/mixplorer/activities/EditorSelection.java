/*
 * Holds a text editor position and range as plain public fields.
 */
package com.android.mixplorer.activities;

class EditorSelection
{
	public int line, column, endPos, startPos;
	public long offset;
	final TextEditorActivity activity;

	EditorSelection(TextEditorActivity act)
	{
		this.activity = act;
	}
}
