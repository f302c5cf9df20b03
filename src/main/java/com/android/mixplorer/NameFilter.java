/*
 * Single test deciding whether a name matches.
 */
package com.android.mixplorer;

public interface NameFilter {
	boolean matches(String str);
}
