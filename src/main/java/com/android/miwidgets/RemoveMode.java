/*
 * Five constants naming removal modes, from NONE through TRASH.
 */
package com.android.miwidgets;

public enum RemoveMode {
    NONE,
    FLING,
    SLIDE,
    SLIDE_LEFT,
    TRASH;
}
