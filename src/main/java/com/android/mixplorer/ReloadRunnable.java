/*
 * Runnable that shows the soft keyboard for the activity owning the action bar when it runs.
 */
package com.android.mixplorer;

import com.android.mixplorer.options.FileUtils;

class ReloadRunnable implements Runnable {
   final ActionBarManager actionBar;

   ReloadRunnable(final ActionBarManager actionBar) {
      this.actionBar = actionBar;
   }

   @Override
   public void run() {
      FileUtils.setKeyboardVisible(this.actionBar.owner.getActivity(), true);
   }
}
