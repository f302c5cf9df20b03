/*
 * Dispatches taps in the editor's option list to TextEditorActivity. Each item's sort key holds a
 * menu id, and the switch maps it to one activity call; unknown ids do nothing.
 */
package com.android.mixplorer.activities;

import android.view.View;
import android.widget.AdapterView;

import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.ListItem;
import com.android.miwidgets.ActionType;

class EditorMenuClickListener implements AdapterView.OnItemClickListener {
   final TextEditorActivity activity;

   EditorMenuClickListener(TextEditorActivity paramTextEditorActivity) {
      this.activity = paramTextEditorActivity;
   }

   @Override
   public void onItemClick(AdapterView paramAdapterView, View paramView, int paramInt, long paramLong) {
      // The tapped item is cast to ListItem, so the adapter must hold only ListItem entries.
      switch (((ListItem) paramAdapterView.getAdapter().getItem(paramInt)).getSortKey()) {
         case R.id.details:
            this.activity.showDetails();
            break;
         case R.id.toggle_wrap:
            // Toggling wrap changes where lines break, so the cached lineStarts are dropped, the
            // setting is saved and the buffer is rebuilt before the RELOAD navigation redisplays
            // the text.
            this.activity.editor.wrap = !this.activity.editor.wrap;
            this.activity.editor.lineStarts = null;
            this.activity.saveSettings();
            this.activity.initEditorBuffer();
            this.activity.navigate(ActionType.RELOAD);
            break;
         case R.id.toggle_line_numbers:
            // Line numbers only change drawing, so a redraw is enough and no reload happens.
            this.activity.editor.toggleLineNumbers();
            this.activity.saveSettings();
            this.activity.editor.invalidate();
            break;
         case R.id.highlight_as:
            this.activity.showHighlightMenu();
            break;
         case R.id.font_size:
            this.activity.showFontSizeDialog();
            break;
         case R.id.charset:
            this.activity.showCharsetMenu();
            break;
         case R.id.go_to:
            this.activity.showGoToDialog();
            break;
         case R.id.find:
            this.activity.showFindDialog();
            break;
         case R.id.replace:
            this.activity.showReplaceDialog();
            break;
         case R.id.share:
            this.activity.shareFile();
            break;
         case R.id.execute:
            this.activity.executeScript();
            break;
         default:
            break;
      }
      // Runs after every branch, the default included, so the list always closes after a tap.
      this.activity.contentHelper.dismiss();
   }
}
