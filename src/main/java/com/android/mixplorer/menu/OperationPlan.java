package com.android.mixplorer.menu;

import android.graphics.Point;

/**
 * Holds the last time and point sample.
 */
class OperationPlan {
    long lastTime;
    Point lastPoint = new Point();
}
