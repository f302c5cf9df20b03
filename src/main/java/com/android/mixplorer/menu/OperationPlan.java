package com.android.mixplorer.menu;

import android.graphics.Point;

/**
 * Holds the last time and point sample.
 */
class OperationPlan {
    long lastTime;
    Point lastPoint = new Point();
    // What an operation will touch: x files, y folders, and the bytes of the files.
    Point counts = new Point();
    long totalBytes;
}
