/*
 * Flips the editor between view and edit mode from a toolbar icon.
 */
package com.android.mixplorer.activities;

import android.view.View;
import android.widget.ImageView;

import com.android.mixplorer.R;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

class ToggleImageClickListener implements View.OnClickListener {
   final ImageView icon;
   final TextEditorActivity activity;

   ToggleImageClickListener(TextEditorActivity paramTextEditorActivity, ImageView paramImageView) {
      this.activity = paramTextEditorActivity;
      this.icon = paramImageView;
   }

   public void onClick(View paramView) {
      this.activity.editor.viewMode = (!this.activity.editor.viewMode);
      // The new mode is saved before the icon is redrawn: pressed when viewMode is true, default
      // otherwise.
      this.activity.saveSettings();
      FileUtils.setImage(this.icon, ThemeManager.loadDrawable(this.activity.editor.viewMode ? R.drawable.toggle_pressed : R.drawable.toggle_default, false));
      // After the keyboard is hidden, setEditable is called with true in both modes, then a syntax
      // refresh is scheduled.
      FileUtils.setKeyboardVisible(this.activity, false);
      this.activity.setEditable(this.activity.editor, true);
      this.activity.scheduleSyntaxRefresh();
   }
}
