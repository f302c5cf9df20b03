/*
 * Drag states; the adapter treats only SRC_ABOVE and SRC_BELOW as an active source drag.
 */
package com.android.miwidgets;

public enum DragSource {
    NO_DRAG,
    SRC_EXP,
    SRC_ABOVE,
    SRC_BELOW,
    NONE;
}
