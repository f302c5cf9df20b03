/*
 * Filters the current list as the user types. onTextChanged shows the clear button when text
 * appears and hides it when the box empties, runs the adapter's query with the new text and the
 * saved search mode, and hands the result to a SearchFilterRunnable on the UI thread.
 */
package com.android.mixplorer;

import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;

import com.android.miwidgets.FileListView;
import com.android.mixplorer.listing.FileListAdapter;

class SearchTextWatcher implements TextWatcher {
   final ActionBarManager actionBar;
   final ImageView clearButton;

   SearchTextWatcher(final ActionBarManager actbar, final ImageView ivClear) {
      this.actionBar = actbar;
      this.clearButton = ivClear;
   }

   @Override
   public void afterTextChanged(final Editable s) {
   }

   @Override
   public void beforeTextChanged(final CharSequence s, final int start,
              final int count, final int after) {
   }

   @Override
   public void onTextChanged(final CharSequence s, final int start, final int before,
              final int count) {
      final String needle = s.toString();
      final boolean isEmpty = needle.length() <= 0;
      // Visibility changes only on a switch between empty and non-empty text, not on every
      // keystroke.
      final boolean isClearVisible = this.clearButton.getVisibility() == View.VISIBLE;
      if (!isClearVisible && !isEmpty) {
         this.clearButton.setVisibility(View.VISIBLE);
      } else if (isClearVisible && isEmpty) {
         this.clearButton.setVisibility(View.GONE);
      }
      final FileListView listView = this.actionBar.currentList;
      // The current list's adapter must be a FileListAdapter; anything else throws
      // ClassCastException.
      final FileListAdapter adapter = (FileListAdapter) listView.getAdapter();
      final Point statusInfo = adapter.refreshQuery(needle,
                 AppImpl.appSettings.getSearchAlign());
      this.actionBar.owner.getActivity().runOnUiThread(
                 new SearchFilterRunnable(this, listView, statusInfo, adapter));
   }
}
