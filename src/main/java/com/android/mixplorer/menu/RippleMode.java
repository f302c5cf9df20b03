/*
 * Selects how RippleEffect paints a frame: a growing circle or a full-area fade.
 */
package com.android.mixplorer.menu;

public enum RippleMode {
	RIPPLE,FADE
}
