package com.android.mixplorer.dialogs;

class FinalCountUpdater implements Runnable {
    final FileCountTask owner;
    final String countText;
    final String sizeText;

    /**
     * Callers pass the size text second and the count text third; each goes to its own view.
     */
    FinalCountUpdater(FileCountTask task, String s, String cnt) {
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
