/*
 * Gesture callbacks for MiDraggableListView. Every fling is consumed while a floating drag view
 * exists, and flings are passed on otherwise.
 */
package com.android.miwidgets;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

class DraggableGestureListener extends GestureDetector.SimpleOnGestureListener {
   final MiDraggableListView listView;

   DraggableGestureListener(final MiDraggableListView listView) {
      this.listView = listView;
   }

   @Override
   public boolean onFling(final MotionEvent start, final MotionEvent end, final float velocityX, final float velocityY) {
      if (this.listView.floatView != null) {
         // A fast fling ending on the right third of the dragged view removes it
         if (velocityX > 1000.0f) {
            // Reuses the list's floatViewRect rather than making a new Rect for each fling.
            final Rect rect = this.listView.floatViewRect;
            this.listView.floatView.getDrawingRect(rect);
            // getDrawingRect fills in the view's own bounds, so the threshold is two thirds of its
            // width: a width of 300 gives 200.
            if (end.getX() > rect.right * 2 / 3) {
               this.listView.stopDrag(true);
            }
         }
         // A fling is consumed even when it is too slow to remove anything, so no fling reaches
         // other handling during a drag.
         return true;
      }
      return false;
   }
}
