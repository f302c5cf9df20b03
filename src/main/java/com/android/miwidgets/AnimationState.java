package com.android.miwidgets;

/**
 * Which animation to show (specifies from and to shapes)
 */
public enum AnimationState
{
    /**
     * Each value names a pair of shapes: progress 0 is the first, 1 the second.
     */
    BURGER_ARROW, BURGER_X, ARROW_X, ARROW_CHECK, BURGER_CHECK, X_CHECK
}
