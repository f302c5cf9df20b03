/*
 * Scrolls a MiDraggableListView on its own while an item is dragged near the top or bottom edge.
 * startScroll records the start time and the header and footer limits, then posts this object to
 * the list. Each run turns the touch depth into a speed, turns the time since the last frame into
 * a pixel shift, moves the list with setSelectionFromTop, updates the drop slot and float view,
 * and posts itself again. As the scroll listener it passes events on to the fast scroller and
 * keeps the floating window off header and footer rows.
 */
package com.android.miwidgets;

import android.os.SystemClock;
import android.widget.AbsListView;

class AutoScroller implements AbsListView.OnScrollListener, Runnable {
   /**
    * scrolling stays true from startScroll until run ends it or stopScroll(true) is called;
    * pendingStop lets the frame already posted end the scroll on its next run.
    */
   private boolean scrolling;private boolean pendingStop;
   /**
    * lastFrameTime moves forward by each frame's elapsed time; topBoundary is the index of the
    * last header row, bottomBoundary the index of the first footer row, and direction 0 means
    * scrolling up.
    */
   private double frameElapsed;private double velocity;private long startTime;private long lastFrameTime;private int scrollDelta;private int topBoundary;private int bottomBoundary;private int direction;
   final MiDraggableListView listView;

   public AutoScroller(final MiDraggableListView listView) {
      this.listView = listView;
      this.scrolling = false;
   }

   /**
    * Calls made while a scroll is running are ignored, so repeated calls during a drag neither
    * reset the timing nor post a second copy of this runnable.
    */
   public void startScroll(final int direction) {
      if (!this.scrolling) {
         this.pendingStop = false;
         this.scrolling = true;
         this.startTime = SystemClock.uptimeMillis();
         this.lastFrameTime = this.startTime;
         // For example, with 2 headers topBoundary is 1, and with 20 items and 1 footer
         // bottomBoundary is 19.
         this.topBoundary = this.listView.getHeaderViewsCount() - 1;
         this.bottomBoundary = this.listView.getCount() - this.listView.getFooterViewsCount();
         this.direction = direction;
         this.listView.post((Runnable)this);
      }
   }

   /**
    * With true the pending frame is removed and the state clears at once; with false the next run
    * sees pendingStop and clears scrolling instead of moving.
    */
   public void stopScroll(final boolean immediately) {
      if (immediately) {
         this.listView.removeCallbacks((Runnable)this);
         this.scrolling = false;
      }
      else {
         this.pendingStop = true;
      }
   }

   public boolean isScrolling() {
      return this.scrolling;
   }

   /**
    * Returns -1 when idle, so callers can compare the result with the direction values without
    * checking isScrolling first.
    */
   public int getScrollDirection() {
      if (this.scrolling) {
         return this.direction;
      }
      return -1;
   }

   @Override
   public void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
      if (this.listView.fastScroller != null) {
         this.listView.fastScroller.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
      }
      // The check on visibleItemCount keeps getChildAt from running on an empty layout.
      if (this.scrolling && visibleItemCount != 0) {
         // Keep the floating view clear of header and footer views
         if (firstVisibleItem <= this.topBoundary) {
            final int floatTop = this.listView.touchY - this.listView.dragOffsetY;
            // Child indexes count from the first visible position, so this index picks the view of
            // the last header row.
            final int bottom = this.listView.getChildAt(this.topBoundary - firstVisibleItem).getBottom();
            if (floatTop < bottom) {
               // floatParams.y is in window coordinates, which is why windowOffsetY is added to
               // the row's bottom edge.
               this.listView.floatParams.y = bottom + this.listView.windowOffsetY;
               this.listView.windowManager.updateViewLayout(this.listView.floatView, (android.view.ViewGroup.LayoutParams)this.listView.floatParams);
            }
         }
         else if (firstVisibleItem + visibleItemCount > this.bottomBoundary) {
            final int floatBottom = this.listView.touchY - this.listView.dragOffsetY + this.listView.floatViewHeight;
            final int top = this.listView.getChildAt(this.bottomBoundary - firstVisibleItem).getTop();
            if (floatBottom > top) {
               // The float height is subtracted so the float view's bottom edge rests on the first
               // footer's top edge.
               this.listView.floatParams.y = top + this.listView.windowOffsetY - this.listView.floatViewHeight;
               this.listView.windowManager.updateViewLayout(this.listView.floatView, (android.view.ViewGroup.LayoutParams)this.listView.floatParams);
            }
         }
      }
   }

   @Override
   public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
   }

   @Override
    public void run() {
      if (this.pendingStop) {
         this.scrolling = false;
      }
      else {
         // Direction 0 scrolls towards the top of the list, anything else towards the bottom
         if (this.direction == 0) {
            // The speed is in pixels per millisecond and grows with how far touchY has gone into
            // the scroll zone compared with its height. For example, a quotient of 0.5 gives 0.15,
            // so a 16 ms frame shifts round(2.4) = 2 px.
            this.velocity = 0.3 * ((this.listView.upScrollStartY - this.listView.touchY) / this.listView.upScrollHeight);
         }
         else {
            this.velocity = -0.3 * ((this.listView.touchY - this.listView.downScrollStartY) / this.listView.downScrollHeight);
         }
         this.frameElapsed = SystemClock.uptimeMillis() - this.lastFrameTime;
         this.scrollDelta = (int)Math.round(this.velocity * this.frameElapsed);
         // When the rounded shift is zero the list is left alone, but the frame time is still used
         // up and the next frame is posted.
         if (this.scrollDelta == 0) {
            this.lastFrameTime += (long)this.frameElapsed;
            this.listView.post((Runnable)this);
         }
         else {
            int firstVisiblePosition = this.listView.getFirstVisiblePosition();
            int lastVisiblePosition = this.listView.getLastVisiblePosition();
            final int count = this.listView.getCount();
            final int paddingTop = this.listView.getPaddingTop();
            final int listHeight = this.listView.getHeight() - paddingTop - this.listView.getPaddingBottom();
            // A positive shift moves content down, toward the top of the list; it stops once item
            // 0 already sits at the top padding.
            if (this.scrollDelta > 0) {
               if (firstVisiblePosition == 0 && this.listView.getChildAt(0).getTop() == paddingTop) {
                  this.scrolling = false;
                  return;
               }
               // Limits the shift to one content height per frame.
               this.scrollDelta = Math.min(listHeight, this.scrollDelta);
               // When scrolling up, the first visible row is the anchor; otherwise the last
               // visible row stays the anchor.
               lastVisiblePosition = firstVisiblePosition;
            }
            else {
               // It stops once the last item's bottom lies within the padded content area.
               if (lastVisiblePosition == count - 1 && this.listView.getChildAt(lastVisiblePosition - firstVisiblePosition).getBottom() <= listHeight + paddingTop) {
                  this.scrolling = false;
                  return;
               }
               this.scrollDelta = Math.max(-listHeight, this.scrollDelta);
            }
            // top is where the anchor row will sit after the shift, and findDropPosition uses it
            // to work out which slot lies under touchY.
            final int top = this.listView.getChildAt(lastVisiblePosition - firstVisiblePosition).getTop() + this.scrollDelta;
            final int newPosition = this.listView.findDropPosition(this.listView.touchY, lastVisiblePosition, top);
            int adjustedTop = top;
            // When the drop slot changes, the gap moves, so the anchor's top is moved by one float
            // height plus the divider to keep the rows still on screen.
            if (newPosition != this.listView.dropPosition) {
               if (this.direction == 1 && newPosition == lastVisiblePosition) {
                  adjustedTop = top - (this.listView.floatViewHeight + this.listView.getDividerHeight());
               }
               else {
                  adjustedTop = top;
                  if (newPosition < lastVisiblePosition) {
                     adjustedTop = top;
                     if (this.direction == 0 || (this.direction == 1 && lastVisiblePosition == this.listView.dropPosition)) {
                        adjustedTop = top + this.listView.floatViewHeight + this.listView.getDividerHeight();
                     }
                  }
               }
            }
            this.listView.updateDropPosition(newPosition);
            // setSelectionFromTop measures its offset from the top padding, which is why the
            // padding is subtracted.
            this.listView.setSelectionFromTop(lastVisiblePosition, adjustedTop - this.listView.getPaddingTop());
            this.listView.updateFloatView();
            this.lastFrameTime += (long)this.frameElapsed;
            this.listView.post((Runnable)this);
         }
      }
   }
}
