/*
 * Keeps the matches of a text editor search as two parallel lists of start positions and lengths,
 * plus an index to the current match. Callers add matches in ascending order, move the index with
 * seekAfter, next or previous, and read current and currentLength. removeCurrent drops the current
 * match and shifts later positions by the replacement's length difference, so positions stay valid
 * after a replace.
 */
package com.android.mixplorer.activities;

import java.util.LinkedList;
import java.util.List;

public class TextSearch
{
	public String query, replacement;
	public List matches, lengths;
	public boolean caseSensitive, wholeWord;
	int flags;
	final TextEditorActivity activity;
	/**
	 * Index of the current match; next and previous wrap around at both ends.
	 */
	private int index;

	public TextSearch(TextEditorActivity activity, String query, int flags,
			boolean caseSensitive, boolean wholeWord, String replace)
	{
		this.activity = activity;
		matches = new LinkedList();
		lengths = new LinkedList();
		index = 0;
		this.query = query;
		this.caseSensitive = caseSensitive;
		this.wholeWord = wholeWord;
		this.flags = flags;
		replacement = replace;
	}

	public void clear()
	{
		matches.clear();
		lengths.clear();
	}

	public void seekAfter(int position)
	{
		// Stops at the first match past position, which relies on ascending order; if none is
		// later the index stays where it was.
		for (int i = 0; i < matches.size(); i++)
		{
			if (((Integer) matches.get(i)).intValue() > position)
			{
				index = i;
				break;
			}
		}
	}

	public void next()
	{
		index += 1;
		// Past the last match the index wraps to 0, e.g. with 3 matches, next from 2 gives 0.
		if (index > matches.size() - 1)
		{
			index = 0;
		}
	}

	public void add(int position, int length)
	{
		matches.add(Integer.valueOf(position));
		lengths.add(Integer.valueOf(length));
	}

	public void previous()
	{
		index -= 1;
		if (index < 0)
		{
			// With no matches this sets the index to -1.
			index = matches.size() - 1;
		}
	}

	public int current()
	{
		// Throws IndexOutOfBoundsException when there are no matches.
		return ((Integer) matches.get(index)).intValue();
	}

	/** The length of the current match; regex matches differ in length. */
	public int currentLength()
	{
		return ((Integer) lengths.get(index)).intValue();
	}

	public int size()
	{
		return matches.size();
	}

	/**
	 * Later matches shift by the length difference, e.g. replacing 3 chars with 5 moves them by +2.
	 */
	public void removeCurrent()
	{
		matches.remove(index);
		int matchLength = ((Integer) lengths.remove(index)).intValue();
		// Shift the following matches by the length difference of the replacement
		for (int i = index; i < matches.size(); i++)
		{
			matches.set(
					i,
					Integer.valueOf(((Integer) matches.get(i)).intValue()
							+ replacement.length() - matchLength));
		}
		// Stepping back one makes the next call to next land on the match that moved into the
		// removed slot.
		index -= 1;
	}

	public int getIndex()
	{
		return index;
	}
}
