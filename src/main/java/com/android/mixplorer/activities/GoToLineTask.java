/*
 * Moves the editor to the target held in line, read as a character offset when the chars button is
 * checked and as a line index otherwise. A fully loaded file is jumped to in place; otherwise the
 * target is stored and a RELOAD follows.
 */
package com.android.mixplorer.activities;

import com.android.miwidgets.ActionType;
import com.android.mixplorer.R;

/** @noinspection ALL */
class GoToLineTask implements Runnable {
    final int line;
    final GoToLineClickListener owner;

    GoToLineTask(GoToLineClickListener paramGoToLineClickListener, int paramInt) {
        this.owner = paramGoToLineClickListener;
        this.line = paramInt;
    }

    public void run() {
        if (this.owner.group.getCheckedRadioButtonId() == R.string.chars) {
            if (this.owner.activity.editor.fullyLoaded) {
                this.owner.activity.editor.focusInput();
                this.owner.activity.editor.setSelection(this.line);
                this.owner.activity.editor.invalidate();
            } else {
                this.owner.activity.editor.cursorPosition = this.line;
                // Reading starts 1.3 buffer lengths before the cursor, floored at 0; e.g. offset
                // 10000 with a 4096-char buffer gives 10000 - 5324 = 4676.
                this.owner.activity.editor.readPosition = Math.max(this.owner.activity.editor.cursorPosition - (int) (1.3D * this.owner.activity.editor.buffer.length), 0L);
                this.owner.activity.navigate(ActionType.RELOAD);
            }
        } else if (this.owner.activity.editor.fullyLoaded) {
            this.owner.activity.editor.focusInput();
            this.owner.activity.editor.setSelection(this.owner.activity.editor.lineStartOffset(this.line));
            this.owner.activity.editor.invalidate();
        } else {
            // The line is only stored in lastSelectionLine here, before the RELOAD.
            this.owner.activity.editor.lastSelectionLine = this.line;
            this.owner.activity.navigate(ActionType.RELOAD);
        }
    }
}
