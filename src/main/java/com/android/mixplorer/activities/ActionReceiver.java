/*
 * Handles broadcasts for a BaseActivity. Each broadcast first invalidates the shared bookmarks. If
 * the intent has an action, the receiver, action and intent are then passed to an
 * IntentDispatchRunnable that runs on the UI thread.
 */
package com.android.mixplorer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.mixplorer.AppImpl;

class ActionReceiver extends BroadcastReceiver {
    final BaseActivity activity;

     ActionReceiver(BaseActivity baseActivity) {
        this.activity = baseActivity;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        AppImpl.bookmarks.invalidate();
        final String action = intent.getAction();
        // An intent with no action still invalidates the bookmarks, but nothing is dispatched for
        // it.
        if (action != null) {
            this.activity.runOnUiThread(new IntentDispatchRunnable(this, action, intent));
        }
    }
}
