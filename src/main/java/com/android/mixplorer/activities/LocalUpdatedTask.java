/*
 * Sends the owner activity a LOCAL_UPDATED intent action with no data when run.
 */
package com.android.mixplorer.activities;

class LocalUpdatedTask implements Runnable {
    final BaseActivity owner;

    LocalUpdatedTask(BaseActivity paramBaseActivity) {
        this.owner = paramBaseActivity;
    }

    public void run() {
        this.owner.onIntentAction("LOCAL_UPDATED", null);
    }
}
