/*
 * Reacts to editor scrolling by updating cached state and redrawing, then lets the activity check
 * whether a page boundary was crossed.
 */
package com.android.mixplorer.activities;

import com.android.miwidgets.MiEditor;
import com.android.miwidgets.ScrollChangeListener;

class EditorSelectionListener implements ScrollChangeListener {
    final MiEditor editor;
    final TextEditorActivity activity;

    EditorSelectionListener(TextEditorActivity textEditorActivity, MiEditor editor) {
        this.activity = textEditorActivity;
        this.editor = editor;
    }

    @Override
    public void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        this.editor.lastInvalidateTime = System.currentTimeMillis();
        if (scrollY != oldScrollY) {
            // Any vertical move drops the cached lineStarts.
            this.editor.lineStarts = null;
        }
        // A purely vertical scroll leaves the work to the scheduled refreshes; a horizontal one
        // zeroes the timestamp and redraws at once.
        if (oldScrollX == scrollX) {
            this.activity.scheduleHighlight();
            this.activity.scheduleSyntaxRefresh();
        } else {
            this.editor.lastInvalidateTime = 0;
            this.editor.invalidate();
        }
        // Boundary checks are skipped during a selection or while busy is set.
        if (!this.editor.hasSelection() && !this.activity.busy) {
            this.activity.checkPageBoundary(scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }
}
