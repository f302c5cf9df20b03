/*
 * Performs one second of FileExistsDialog's countdown: it decrements the dialog's counter, shows
 * the seconds left in the title, and at zero makes the choice itself by clicking a synthetic view.
 */
package com.android.mixplorer.dialogs;

import android.view.View;

import com.android.mixplorer.R;
import com.android.mixplorer.menu.StringResources;

class CountdownTick implements Runnable {
    final CountdownTask task;

    CountdownTick(CountdownTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Decrementing first means that, from the initial 30, the first tick (run at once) shows
        // 29s and the 30th tick, about 29 seconds later, reaches 0.
        task.dialog.countdown--;
        if (task.dialog.countdown > 0) {
            task.dialog.setTitleText(StringResources.getPlainString(R.string.file_exists),
                    "(" + task.dialog.countdown + "s)");
        } else {
            // Time is up: choose keep-both when offered, otherwise skip
            View v = new View(task.dialog.getContext());
            v.setId(task.dialog.keepBothButton.getVisibility() == View.VISIBLE ? R.id.keep_both
                    : R.id.skip);
            task.dialog.onClick(v);
            // Stops further runs of this task; the Timer itself is cancelled by the dialog's
            // dismiss.
            task.cancel();
        }
    }
}
