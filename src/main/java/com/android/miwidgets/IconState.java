/*
 * The four shapes a MenuIconDrawable can be put into through setShape.
 */
package com.android.miwidgets;

/**
 * Available shapes
 */
public enum IconState
{
    BURGER, ARROW, X, CHECK
}
