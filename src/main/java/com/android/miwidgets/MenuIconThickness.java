/*
 * Line weights for the menu icon. Each one holds its stroke width in dp.
 */
package com.android.miwidgets;

/**
 * Available thicknesses
 */
public enum MenuIconThickness
{
    REGULAR(3), THIN(2), EXTRA_THIN(1);

    final int strokeWidth;

    private MenuIconThickness(int strokeWidth)
    {
        this.strokeWidth = strokeWidth;
    }
}
