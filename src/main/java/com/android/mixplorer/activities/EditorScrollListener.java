/*
 * Debounces reloads while the editor scrolls: each range change cancels a pending reloadRunnable
 * and posts it again 30 ms later, so a burst of changes yields one reload. The range and visible
 * values are not used.
 */
package com.android.mixplorer.activities;

import com.android.miwidgets.ScrollListener;

class EditorScrollListener implements ScrollListener {
   final TextEditorActivity activity;

   EditorScrollListener(TextEditorActivity paramTextEditorActivity) {
      this.activity = paramTextEditorActivity;
   }

   @Override
   public void onRangeChanged(int range, int visible) {
      this.activity.handler.removeCallbacks(this.activity.reloadRunnable);
      this.activity.handler.postDelayed(this.activity.reloadRunnable, 30L);
   }
}
