/*
 * Applies the outcome of a finished search once FindTask posts it to the editor. No matches clears
 * the search and shows "not found"; otherwise it either selects the current match or, when the
 * search's wholeWord flag is set, calls replaceCurrentMatch repeatedly. An open dialog is
 * dismissed at the end.
 */
package com.android.mixplorer.activities;

import com.android.mixplorer.R;
import com.android.mixplorer.options.FileUtils;

/** @noinspection ALL */
class FindResultTask implements Runnable {
    final FindTask owner;
    final Thread thread;

    FindResultTask(FindTask paramFindTask, Thread paramThread) {
        this.owner = paramFindTask;
        this.thread = paramThread;
    }

    public void run() {
        if (this.owner.activity.editor.search.size() <= 0) {
            this.owner.activity.editor.search = null;
            FileUtils.showToast(this.owner.activity, Integer.valueOf(R.string.not_found));
            return;
        }
        if (owner.activity.editor.search.wholeWord) {
            // total is taken once before the loop and passed unchanged to every
            // replaceCurrentMatch call.
            int total = owner.activity.editor.search.size();
            // The loop ends only when search becomes null or empty, or when the thread captured by
            // FindTask is interrupted; an interrupt returns early and skips dismissing the dialog.
            while ((this.owner.activity.editor.search != null) && (this.owner.activity.editor.search.size() > 0)) {
                if (this.thread.isInterrupted())
                    return;
                this.owner.activity.replaceCurrentMatch(total);
            }
        } else {
            this.owner.activity.updateToolbarMode();
            this.owner.activity.selectMatch();
        }
        if ((this.owner.activity.dialog != null) && (this.owner.activity.dialog.isShowing()))
            this.owner.activity.dialog.dismiss();
    }
}
