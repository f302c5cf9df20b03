/*
 * Applies text loaded for the editor. The message's text replaces the editor content while editing
 * is off. Unless skipLineNumbers is set, the handler then finishes the load: it re-enables
 * editing, restores the cursor or scroll spot, clears busy and schedules highlight and syntax
 * refreshes.
 */
package com.android.mixplorer.activities;

import android.os.Handler;
import android.os.Message;

import com.android.miwidgets.ActionType;
import com.android.mixplorer.options.FileUtils;

class EditorLoadHandler extends Handler {
    final TextEditorActivity activity;

    EditorLoadHandler(TextEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        this.activity.setEditable(this.activity.editor, false);
        // msg.obj must hold a String.
        String content = (String) msg.obj;
        this.activity.editor.setText(content);
        this.activity.editor.scrollContainer.refreshScrollbars();
        // With skipLineNumbers set, only the text is shown: editing stays off and busy is not
        // cleared.
        if (!this.activity.editor.skipLineNumbers) {
            this.activity.updateButtons();
            this.activity.editor.installSpanWatcher();
            this.activity.editor.loadedLength = content.length();
            this.activity.editor.lineNumberBase = this.activity.editor.reader.getLineCount() - FileUtils.splitLines(content, '\n').size();
            this.activity.setEditable(this.activity.editor, true);
            // At most one restore runs, in this order: the saved cursor, then the saved line
            // (reset to -1 after use), then for BACK or RELOAD the saved scroll point on a single
            // axis.
            if (this.activity.editor.cursorPosition >= 0) {
                this.activity.restoreCursor();
            } else if (this.activity.editor.lastSelectionLine >= 0) {
                this.activity.editor.focusInput();
                this.activity.editor.setSelection(this.activity.editor.lineStartOffset(this.activity.editor.lastSelectionLine - this.activity.editor.lineNumberBase));
                this.activity.editor.invalidate();
                this.activity.editor.lastSelectionLine = -1;
            } else if (this.activity.editor.mode == ActionType.BACK || this.activity.editor.mode == ActionType.RELOAD) {
                if (this.activity.editor.scrollContainer.canScrollHorizontal()) {
                    this.activity.editor.scrollContainer.scrollTo(this.activity.editor.cursorPoint.x, -1);
                } else {
                    this.activity.editor.scrollContainer.scrollTo(-1, this.activity.editor.cursorPoint.y);
                }
            }
            this.activity.busy = false;
            this.activity.scheduleHighlight();
            this.activity.scheduleSyntaxRefresh();
        }
    }
}
