/*
 * Package-private states a scroll bar moves through as it enters, is dragged and exits.
 */
package com.android.miwidgets;

/**
 * ScrollBar States
 */
enum ScrollBarState
{
	STATE_NONE,
	STATE_ENTER,
	STATE_VISIBLE,
	STATE_DRAG_Y,
	STATE_DRAG_X,
	STATE_EXIT
}
