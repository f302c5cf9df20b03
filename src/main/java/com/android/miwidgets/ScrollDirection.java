/*
 * Three states: scrolling up, scrolling down, or idle.
 */
package com.android.miwidgets;

enum ScrollDirection
{
	UP, DOWN, IDLE;
}
