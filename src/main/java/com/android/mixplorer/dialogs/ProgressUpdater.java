package com.android.mixplorer.dialogs;

/**
 * The argument order matches FinalCountUpdater: size text, then count text.
 */
class ProgressUpdater implements Runnable {
    final FileCountTask owner;
    final String countText;
    final String sizeText;

    ProgressUpdater(FileCountTask task, String s, String cnt) {
        owner = task;
        countText = cnt;
        sizeText = s;
    }

    @Override
    public void run() {
        owner.owner.countView.setText(countText);
        owner.owner.sizeView.setText(sizeText);
    }
}
