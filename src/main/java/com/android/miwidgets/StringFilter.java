/*
 * Predicate that decides whether a given string is accepted.
 */
package com.android.miwidgets;

public interface StringFilter
{
	public boolean accept(String paramString);
}
