package com.android.mixplorer.dialogs;

class FinalCountUpdater implements Runnable {
    final FileCountTask owner;
    final String countText;
    final String sizeText;

    /**
     * The second argument is stored as countText and the third as sizeText. Callers pass size
     * first, so the size string ends up in countView.
     */
    FinalCountUpdater(FileCountTask task, String s, String cnt) {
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
