/*
 * Plain constants naming tab actions, with no behavior of their own.
 */
package com.android.mixplorer.activities;

public enum TabAction
{
	FIRST_PATH, UPDATE_TITLE, SHARE, TAB
}
