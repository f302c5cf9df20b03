package com.android.mixplorer.dialogs;

/**
 * The argument order matches FinalCountUpdater, so size text goes to countView and count text to
 * sizeView.
 */
class ProgressUpdater implements Runnable {
    final FileCountTask owner;
    final String countText;
    final String sizeText;

    ProgressUpdater(FileCountTask task, String s, String cnt) {
        owner = task;
        countText = s;
        sizeText = cnt;
    }

    @Override
    public void run() {
        owner.owner.countView.setText(countText);
        owner.owner.sizeView.setText(sizeText);
    }
}
