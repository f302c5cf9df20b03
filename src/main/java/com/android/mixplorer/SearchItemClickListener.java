/*
 * Switches the search mode when a row is picked: the row's position indexes SearchMode.values(),
 * so rows must follow the enum's declaration order. The mode is saved to settings before the hint
 * and listing are refreshed, and a non-empty search box is then emptied.
 */
package com.android.mixplorer;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.android.mixplorer.archive.SearchMode;

class SearchItemClickListener implements AdapterView.OnItemClickListener {
   final ActionBarManager actionBar;

   SearchItemClickListener(final ActionBarManager actionBar) {
      this.actionBar = actionBar;
   }

   @Override
   public void onItemClick(final AdapterView<?> parent, final View v, final int position,
              final long id) {
      final SearchMode searchMode = SearchMode.values()[position];
      AppImpl.appSettings.setSearchAlign(searchMode);
      this.actionBar.updateFindHint();
      this.actionBar.owner.refresh();
      final CharSequence text = this.actionBar.findBox.getText();
      if (!TextUtils.isEmpty(text))
         this.actionBar.findBox.setText("");
   }
}
