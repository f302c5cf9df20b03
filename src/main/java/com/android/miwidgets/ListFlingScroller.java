package com.android.miwidgets;

import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import com.android.mixplorer.options.FileUtils;

/**
 * Scrolls a {@link FileListView} automatically while a position is held near
 * its top or bottom edge. The animation runs as a posted {@link Runnable}.
 * 
 */
class ListFlingScroller implements Runnable {

  /**
   * IDLE means that no run() step is pending or acting.
   */
  private ScrollDirection flingState = ScrollDirection.IDLE;

  private int scrollRange;
  private int lowerBound;
  private int upperBound;
  private float speedFactor;

  private long startTime;
  private int scrollPosition;
  private FileListView listView;

  /**
   * Moves this helper from IDLE to the given state, unless the list already
   * shows its end in that direction, and posts {@link #run()}.
   * 
   */
  private void transitionTo(ScrollDirection ds) {
    // The state changes only from IDLE, which is why onScroll stops a scroll in the other
    // direction first. No scroll starts toward an end the list already shows.
    if (flingState == ScrollDirection.IDLE && !(ds == ScrollDirection.DOWN && listView.getLastVisiblePosition() == listView.getCount() - 1) && !(ds == ScrollDirection.UP && listView.getFirstVisiblePosition() == 0)) {
      flingState = ds;
      startTime = SystemClock.uptimeMillis();
      listView.post(this);
    }
  }

  public void stop() {
    if (flingState != ScrollDirection.IDLE) {
      flingState = ScrollDirection.IDLE;

      // Clear any pending messages and move back to our initial state
      if (listView != null) {
        listView.removeCallbacks(this);
      }
    }
  }

  /**
   * Computes the edge zones that start scrolling for a list of the given
   * height and paddings.
   */
  public void computeBounds(int height, int topPadding, int bottomPadding) {
    // height available between the paddings
    scrollRange = height - topPadding - bottomPadding;

    // the top and bottom 30% of that height start the scroll animation
    float bound = scrollRange * .30f;
    // Example: a height of 1000 with no padding gives bound 300, so scrolling starts above 300 or
    // below 700.
    upperBound = topPadding + (int) bound;
    lowerBound = height - bottomPadding - (int) bound;

    // At the very edge, a step moves about one pixel per elapsed millisecond, falling to zero at
    // the inner edge of the zone. This must run before onScroll, because both zones are 0 until
    // then.
    speedFactor = 1f / bound;
  }

  public void onScroll(int position, FileListView listView) {
    scrollPosition = position;
    // A list with a different id replaces the current one. If the new list is empty, scrolling
    // stops.
    if (this.listView == null || !(this.listView.getId() == listView.getId())) {
      this.listView = listView;
      if (this.listView.getCount() <= 0) {
        stop();
        return;
      }
    }

    /*
     * State transition logic i.e. below range - scroll down, above range -
     * scroll up if upper flinger is up and the user scrolls below, stop the
     * upper fling and move to scrolling down and vice versa
     */
    if (scrollPosition > lowerBound) {
      if (flingState == ScrollDirection.UP) {
        stop();
      }
      transitionTo(ScrollDirection.DOWN);
    }
    else if (scrollPosition < upperBound) {
      if (flingState == ScrollDirection.DOWN) {
        stop();
      }
      transitionTo(ScrollDirection.UP);
    }
    else {
      // the position is in the middle zone, so stop the animation
      if (flingState != ScrollDirection.IDLE) {
        stop();
      }
    }

  }

  @Override
  public void run() {
    // scrolling has been stopped
    if (flingState == ScrollDirection.IDLE) {
      listView.removeCallbacks(this);
    }
    // perform one animation step
    else {
      float difference = SystemClock.uptimeMillis() - startTime;

      // distance into the edge zone, scaled by the elapsed time
      int delta = (flingState == ScrollDirection.UP) ? upperBound : lowerBound;
      // UP gives a positive delta and DOWN a negative one. The list is scrolled by -delta.
      delta = Math.round((delta - scrollPosition) * speedFactor * difference);

      // move only if scrolling hasn't stopped
      if (delta != 0) {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        if (flingState == ScrollDirection.UP) {
          // stop once the first item is at the top
          if (first == 0 && listView.getChildAt(first).getTop() == listView.getPaddingTop()) {
            flingState = ScrollDirection.IDLE;
            return;
          }

          --first;
          // Capping delta keeps a single step from moving more than one visible height.
          delta = Math.min(scrollRange, delta);
        }
        else {
          // stop once the last item is at the bottom
          if (last == listView.getCount() - 1) {
            // Child indexes count from the first visible position.
            View lastView = listView.getChildAt(last - first);
            int bottom = lastView.getBottom();
            if (bottom <= listView.getPaddingTop() + scrollRange) {
              flingState = ScrollDirection.IDLE;
              return;
            }
          }

          ++first;
          delta = Math.max(-scrollRange, delta);
        }

        // change the position of the list, using smoothscroll if supported.
        if (FileUtils.getSdkVersion() >= Build.VERSION_CODES.FROYO) {
          listView.smoothScrollBy(-delta, 1);
        }
        else {
          // smooth scrolling not available - setSelection instead
          listView.setSelection(first);
        }
      }

      // startTime moves forward, so the next step measures only the time since this one.
      startTime += difference;

      // schedule the next step
      if (FileUtils.getSdkVersion() >= Build.VERSION_CODES.FROYO) {
        listView.post(this);
      }
      else {
        // Before FROYO the delay shrinks as the step grows larger.
        int milliSleep = scrollRange - Math.abs(delta);
        listView.postDelayed(this, milliSleep);
      }
    }
  }

}
