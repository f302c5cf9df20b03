/*
 * Posted to the counting fragment's handler to set one text on its size view only.
 */
package com.android.mixplorer.dialogs;

class SizeTextUpdater implements Runnable {
    final FileCountTask owner;
    final String sizeText;

    SizeTextUpdater(FileCountTask task, String s) {
        owner = task;
        sizeText = s;
    }

    @Override
    public void run() {
        owner.owner.sizeView.setText(sizeText);
    }
}
