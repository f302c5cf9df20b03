/*
 * Touch states: idle, horizontal, vertical, or header.
 */
package com.android.miwidgets;

public enum TouchAxis
{
	IDLE, HORIZONTAL, VERTICAL, HEADER
}
