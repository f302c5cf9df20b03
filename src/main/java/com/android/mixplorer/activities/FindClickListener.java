/*
 * Builds a find-only TextSearch from the find dialog's text field and checkboxes and starts it.
 * Each view is looked up as a sibling of the clicked button by a string resource id.
 */
package com.android.mixplorer.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.regex.Pattern;

import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.BaseDialog;

class FindClickListener implements View.OnClickListener {
   final TextEditorActivity activity;

   FindClickListener(TextEditorActivity paramTextEditorActivity) {
      this.activity = paramTextEditorActivity;
   }

   public void onClick(View paramView) {
      EditText localEditText = (EditText) BaseDialog.findSiblingView(paramView, R.string.enter_text);
      // When checkNotEmpty returns true the click ends here and no search is created.
      if (BaseDialog.checkNotEmpty(this.activity, localEditText, R.string.enter_text)) {
         return;
      }
      String query = localEditText.getText().toString();
      boolean matchCase = ((CheckBox) BaseDialog.findSiblingView(paramView, R.string.match_case)).isChecked();
      boolean regex = ((CheckBox) BaseDialog.findSiblingView(paramView, R.string.regex)).isChecked();
      if (((CheckBox) BaseDialog.findSiblingView(paramView, R.string.words)).isChecked()) {
         // Whole-word matching wraps the query in \b and forces regex mode, so literal text is
         // quoted first to keep its regex metacharacters literal.
         query = "\\b" + (regex ? query : Pattern.quote(query)) + "\\b";
         regex = true;
      }
      // Flag 8 is always set, 2 is added when case-insensitive and 16 for literal text; e.g. match
      // case on with regex off gives 8|16 = 24, and match case off with whole words gives 8|2 =
      // 10. The trailing false, false and null differ from the replace dialog, which passes true,
      // the replace-all state and the replacement.
      activity.editor.search = new TextSearch(this.activity, query, ((0x8 | (matchCase ? 0 : 2)) |
              (regex ? 0 : 16)), false, false, null);
      this.activity.startSearch();
   }
}
