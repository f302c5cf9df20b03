package com.android.mixplorer.thumb;

import com.android.mixplorer.menu.FileIcons;

class DismissProgressTask implements Runnable {
    final CacheClearTask task;

    DismissProgressTask(CacheClearTask cacheClearTask) {
        this.task = cacheClearTask;
    }

    public void run() {
        // The null check and reset make a second dismiss harmless.
        if (this.task.owner.progressDialog != null) {
            this.task.owner.progressDialog.dismiss();
            this.task.owner.progressDialog = null;
        }
        // The loader, paused while the files went, makes new thumbnails again.
        FileIcons.getInstance().onResume();
    }
}
