/*
 * Removes all spans from the editor's text; applyingSpans is set to true just for the clearSpans
 * call and reset to false after it.
 */
package com.android.mixplorer.activities;

/** @noinspection ALL */
class HighlightRefreshTask implements Runnable {
    final HighlightItemClickListener owner;

    HighlightRefreshTask(HighlightItemClickListener paramHighlightItemClickListener) {
        this.owner = paramHighlightItemClickListener;
    }

    public void run() {
        this.owner.activity.editor.applyingSpans = true;
        this.owner.activity.editor.clearSpans(this.owner.activity.editor.getText());
        this.owner.activity.editor.applyingSpans = false;
    }
}
