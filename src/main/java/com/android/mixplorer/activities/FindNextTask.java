/*
 * Wraps a NEXT navigation on TextEditorActivity in a Runnable so it can be posted and run later.
 */
package com.android.mixplorer.activities;

import com.android.miwidgets.ActionType;

/** @noinspection ALL */
class FindNextTask implements Runnable {
    final TextEditorActivity activity;

    FindNextTask(TextEditorActivity paramTextEditorActivity) {
        this.activity = paramTextEditorActivity;
    }

    public void run() {
        this.activity.navigate(ActionType.NEXT);
    }
}
