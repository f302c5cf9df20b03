/*
 * Holds an action and its intent so they can run later as a Runnable, which hands both to the
 * receiver's activity through onIntentAction.
 */
package com.android.mixplorer.activities;

import android.content.Intent;

class IntentDispatchRunnable implements Runnable {
    final ActionReceiver owner;
    final String action;
    final Intent intent;

    IntentDispatchRunnable(ActionReceiver receiver, String str, Intent intent) {
        this.owner = receiver;
        this.action = str;
        this.intent = intent;
    }

    @Override
    public void run() {
        this.owner.activity.onIntentAction(this.action, this.intent);
    }
}
