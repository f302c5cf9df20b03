/*
 * Builds a replace-mode TextSearch from the replace dialog and starts it. The query options work
 * as in the find dialog, and the replacement text and replace-all checkbox are passed on too.
 */
package com.android.mixplorer.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.regex.Pattern;

import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.BaseDialog;

class ReplaceClickListener implements View.OnClickListener {
   final TextEditorActivity activity;

   ReplaceClickListener(TextEditorActivity paramTextEditorActivity) {
      this.activity = paramTextEditorActivity;
   }

   public void onClick(View paramView) {
      EditText localEditText2 = (EditText) BaseDialog.findSiblingView(paramView, R.string.enter_text);
      // If checkNotEmpty returns true for the query field, nothing is built or started.
      if (BaseDialog.checkNotEmpty(this.activity, localEditText2, R.string.enter_text)) {
         return;
      }
      String query = localEditText2.getText().toString();
      // The replacement is not checked, so it may be empty.
      String replaceBy = ((EditText) BaseDialog.findSiblingView(paramView, R.string.replace)).getText().toString();
      boolean matchCase = ((CheckBox) BaseDialog.findSiblingView(paramView, R.string.match_case)).isChecked();
      boolean regex = ((CheckBox) BaseDialog.findSiblingView(paramView, R.string.regex)).isChecked();
      CheckBox localCheckBox1 = (CheckBox) BaseDialog.findSiblingView(paramView,
              R.string.words);
      if (localCheckBox1.isChecked()) {
         // Whole words forces regex; literal text is quoted first, e.g. a.b becomes \b\Qa.b\E\b.
         query = "\\b" + (regex ? query : Pattern.quote(query)) + "\\b";
         regex = true;
      }
      CheckBox localCheckBox2 = (CheckBox) BaseDialog.findSiblingView(paramView,
              R.string.replace_all);
      // Flags as in find: 8 always, plus 2 when case-insensitive and 16 for literal text; e.g.
      // match case off and regex off gives 26. Here the first boolean is true, followed by the
      // replace-all state and the replacement.
      activity.editor.search = new TextSearch(this.activity, query, ((0x8 | (matchCase ? 0 : 2)) |
              (regex ? 0 : 16)), true, localCheckBox2.isChecked(), replaceBy);
      this.activity.startSearch();
   }
}
